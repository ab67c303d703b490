package com.torrazo.xpi.server.common.external;

/**
 * Indicates the data type specified by an argument submitted to a trigger.
 */
public enum TriggerArgumentDataType {
	Blob('B'),
	Numeric('N'),
	Alpha('A');

	public final Character type;

	private TriggerArgumentDataType(Character type) {
		this.type = type;
	}

	/**
	 * Returns the instance in TriggerArgumentDataType having the specified
	 * Character.
	 * 
	 * @param cType
	 *            the Character to search for.
	 * @return the TriggerArgumentDataType instance matching the specified value
	 *         or null if no match found.
	 */
	public static TriggerArgumentDataType typeOf(Character cType) {
		// Codes are compared as Characters, so case matters ('b' matches nothing), and a null or
		// unknown code yields null rather than an exception.
		for (TriggerArgumentDataType item : TriggerArgumentDataType.values()) {
			if (item.type.equals(cType)) {
				return item;
			}
		}
		return null;
	}
}

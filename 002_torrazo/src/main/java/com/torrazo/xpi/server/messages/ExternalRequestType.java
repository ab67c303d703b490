/*
 * Lists the external request kinds, each paired with a fixed integer code, and maps codes back to
 * constants.
 */
package com.torrazo.xpi.server.messages;

/**
 * EXTERNAL_REQUEST_TYPE related constants
 * 
 * 
 */
public enum ExternalRequestType {								// Matches Request-type element in the XML

	UNDEFINED(-99),
	WEB_SERVICE(0),
	SAPR3(1),
	HL7(2),
	TCP_LISTENER(3),
	USER_REQUEST(4),
	CALL_REMOTE(5),
	COMMAND_LINE(6);

	private int externalRequestType;

	ExternalRequestType(int externalRequestType) {
		this.externalRequestType = externalRequestType;
	}

	public int getExternalRequestType() {
		return this.externalRequestType;
	}

	/**
	 * Scans values() linearly; an unknown code such as 7 returns UNDEFINED rather than null or an
	 * exception.
	 */
	public static ExternalRequestType valueOf(int type) {
		ExternalRequestType[] types = values();
		for (ExternalRequestType externalRequestType : types) {
			if (externalRequestType.externalRequestType == type) {
				return externalRequestType;
			}
		}
		return UNDEFINED;
	}
}

package com.torrazo.xpi.server.data;

import com.torrazo.xpi.server.common.Utils;

/**
 * A utility enum to identify the type of different data objects.
 */
public enum SpaceObjectType {
	/**
	 * Error messages print ordinals, so reordering these constants changes the reported numbers.
	 */
	UNDEFINED,
	SERVER,
	WORKER,
	MESSAGE,
	TRIGGER,
	FLOW_SEQUENCE,
	SESSION,
	UNIQUE_COUNTER,
	SERVED_MESSAGES,
	ACTIVITY_MESSAGE;

	/**
	 * Matches names ignoring case, so "session" gives SESSION.
	 */
	public static SpaceObjectType fromString(String value) {
		boolean ignoreCase = true;
		return Utils.resolveEnumFromString(SpaceObjectType.class, value, ignoreCase);
	}
}

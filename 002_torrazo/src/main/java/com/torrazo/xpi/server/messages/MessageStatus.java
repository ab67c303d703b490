/*
 * Lists the lifecycle states a message can be in, with a text lookup that asks Utils to ignore
 * case.
 */
package com.torrazo.xpi.server.messages;

import com.torrazo.xpi.server.common.Utils;

public enum MessageStatus 
{
    UNDEFINED,
    NEW,
    READY_FOR_USE,
    CHECKING,
    IN_PROCESS,
    ABORTED,
    RECOVERING,
    DONE,
    FAILED;
    
    public static MessageStatus fromString(String value)
	{
		Boolean ignoreCase = true;
		return Utils.resolveEnumFromString(MessageStatus.class, value, ignoreCase);
	}
}

/*
 * Maps argument kinds to the integer codes stored in a RequesterArgument type byte. FromInt scans
 * all the constants and returns null for a code that is not listed, such as 2.
 */
package com.torrazo.xpi.server.messages;

public enum RequesterArgumentType {
ALPHA(1),
BINARY(3),
NUMERIC(4),
NUMERIC_FLOAT(5),
NUMERIC_DOUBLE(6),
LOGICAL(7),
NULL(8),
UNICODE(9);

private final int value;
	  
public int getValue() {
	return value;
}

RequesterArgumentType(int value) {
	this.value = value;
}

public static RequesterArgumentType FromInt (int type) {
    for(RequesterArgumentType enumValue : RequesterArgumentType.class.getEnumConstants())
        if(enumValue.getValue() == type)
        	return enumValue;
    return null;
}
}

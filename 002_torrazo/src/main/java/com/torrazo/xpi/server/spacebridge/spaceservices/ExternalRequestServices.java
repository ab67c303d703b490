/*
 * Writes outgoing message objects to the space and later takes back the matching ExternalResponse
 * by context ID, logging each step at debug level, or at error level when the take fails. Both
 * writeMessage and getResponseMessage use the space field, so setSpace must be called before
 * either one.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.ExternalResponse;

class ExternalRequestServices {
	
	
	ExternalRequestServices(final SpaceServices ss) {		
	}

	void setSpace(Space space)
	{
		this.space = space;
	}
	
	// PRIVATE
	private Space space;
	private LogModules module = LogModules.SPACESERVICES_EXTERNAL;
	private static final String RESPONSE_TEMPLATE = "getResponseMessage - result:[%s], contextID:[%s],timeout:[%d seconds]";
	private static final String RESPONSE_FAILURE_TEMPLATE = "getResponseMessage - failed.Unexpected error, contextID:[%s],timeout:[%d seconds]";
	
	int writeMessage(final Object message)	
	{		
		space.write(message);
		String messageLog = "writeMessage - object:[" + message + "] sent to space successfully";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, messageLog);
		// Always returns 0. A failing space.write propagates as an exception rather than changing
		// this value.
		return 0;
	}
	ExternalResponse getResponseMessage(String contextID, int timeOutInMilli) {
		ExternalResponse res = null;
		String id = contextID;
		String routing = contextID;
		try {			
			// takeById removes the response from the space, using contextID as both id and routing
			// key, and waits up to timeOutInMilli. If the take throws, the error is logged and res
			// stays null, so the caller sees null either way.
			res = space.getGigaSpace().takeById(ExternalResponse.class, id, routing, timeOutInMilli);
			// The timeout is logged in whole seconds by integer division, so 2500 ms logs as 2.
			String message = String.format(RESPONSE_TEMPLATE, res , contextID,timeOutInMilli / 1000);
	    	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		} catch (Exception e) {
			String message = String.format(RESPONSE_FAILURE_TEMPLATE,contextID ,timeOutInMilli / 1000);
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, message,e, 0);
		}
		return res;	
	}	
}

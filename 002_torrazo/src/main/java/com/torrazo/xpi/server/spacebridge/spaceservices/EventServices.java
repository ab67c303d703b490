/*
 * Posts project events to the space and lets a caller wait for one by name. postEvent writes an
 * EventData tagged with this instance's project key. waitForEvent removes a matching event with
 * take, so each posted event is consumed by at most one waiter. The Space must be set through
 * setSpace before either call.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.EventData;

public class EventServices {


	
	// ___________________________ Members ________________________________
	
	private String projectKey;
	SpaceServices spaceServices;
	private static final LogModules module = LogModules.SPACESERVICES_EVENT;

	// ------------ Injected members ------------
	private Space space;
	
	// ___________________________ Constructors _______________________________


	public EventServices(String projectKey, SpaceServices spaceServices){
		this.projectKey = projectKey;
		this.spaceServices = spaceServices;
	}
	
	public void postEvent(String eventName, Integer userCode, String userString, byte[] userBlob, Integer createdByWorkerId){
		try {
			EventData eventData;
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "postEvent. eventName = " + eventName);
			eventData = new EventData(projectKey, eventName, userCode, userString, userBlob, createdByWorkerId);
			eventData.calcUid();
			// With WRITE_ONLY, the write fails if an entry with the same identity already exists;
			// that failure is logged below and the event is not stored.
			space.getGigaSpace().write(eventData, 0, 0, WriteModifiers.WRITE_ONLY);
		} catch (Exception e) {
			// Errors are only logged, and the caller is not told whether the post succeeded.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "postEvent. general error. " + eventName + ", error: " + e.getMessage());
		}
	}

	void setSpace(Space space) {
		this.space = space;
	}
	
	private static final String eventDataCriteria = "projectKey=? AND eventName=?";
	/**
	 * The query is a single instance field reused across calls. Placeholders are bound by 1-based
	 * index, projectKey first and eventName second.
	 */
	private SQLQuery<EventData> eventDataQuery = new SQLQuery<EventData>(EventData.class, eventDataCriteria);
	
	public EventData waitForEvent(String eventName){ 
		try{
			eventDataQuery.setParameter(1, projectKey);
			eventDataQuery.setParameter(2, eventName);
			EventData eventData = null;
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "waitForEvent. eventName = " + eventName);
			// Polls by trying take and then sleeping 100 ms on each pass, so even when an event is
			// found the method returns only after one more pause.
			while (eventData == null) {
				// Take event from the space
				eventData = space.getGigaSpace().take(eventDataQuery);
				// Waiting for an event
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, "waitForEvent. Thread.sleep error. " + eventName  + ", error: " + e.getMessage() );
					// Restores the interrupt flag so callers can observe it, and returns the last
					// take result, which is null if nothing was taken.
					Thread.currentThread().interrupt();
					return eventData;
				}
			}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "waitForEvent. event founded, eventName = " + eventName);
			return eventData;
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "waitForEvent. general error. " + eventName + ", error: " + e.getMessage());
		}
	
		// Reached only after an exception, which has been logged.
		return null;
    }
	
}

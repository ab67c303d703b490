/*
 * Writes activity message records into a space and takes them back out, filtered by project key.
 * writeActMessage stamps a formatted time, gets a fresh id from the shared SpaceServices id
 * generator, fills an ActivityMessageData and writes it. getActMessage removes one record whose
 * project key matches the key given at construction. Both methods dereference the space field, so
 * setSpace must be called before either one.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ActivityServices {
	private String projectKey;
	SpaceServices spaceServices;
	private static final LogModules module = LogModules.SPACESERVICES_ACTIVITY;
	private Space space;
	/**
	 * A positional SQLQuery criterion; parameter 1 is bound to the project key in getActMessage.
	 */
	private static final String activityMessageCriteria = "projectKey=? ";
	
	public ActivityServices(String projectKey, SpaceServices spaceServices) {
		this.projectKey = projectKey;
		this.spaceServices =spaceServices;
	}
	
	void setSpace (Space space){
		this.space = space;		
	}
	
	/**
	 * The projectKey argument is stored in the record, not the field, so getActMessage only takes
	 * the record back when the two keys match. Any exception, including a failed id allocation or
	 * write, is logged at error level and swallowed, so the caller gets no signal that nothing was
	 * written.
	 */
	public void writeActMessage(String projectKey, Integer bpId, Integer flowId, Long fsid, Integer stepId, Integer messageTypeId, 
			String messageString, byte[] userBlob, Integer userCode, String ext, Boolean isTrigger){
		String dateTimeStr = "";
		Calendar date = Calendar.getInstance();
		// Produces year/month/day, a dash, then hours, minutes, seconds and milliseconds with no
		// separators.
		SimpleDateFormat dateformatter = new SimpleDateFormat("yyyy/MM/dd-HHmmssSSS");
		dateformatter.format(date.getTime());
		dateTimeStr = dateformatter.format(date.getTime());

		try {
			// The id comes from the shared SpaceServices generator for activity messages, so ids
			// stay unique across writers that use it.
			long actMessageId   = spaceServices.getNextId(SpaceObjectType.ACTIVITY_MESSAGE);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "writeActMessage. writing message. messageId: " + actMessageId + "message: "+ messageString +", messageType: " + messageTypeId );
			
			ActivityMessageData act = new ActivityMessageData();
			 act.setActMessageId(actMessageId);
			 act.setProjectKey(projectKey);
			 act.setBpId(bpId); 
			 act.setFlowId(flowId);
			 act.setFsId(fsid); 
			 act.setStepId(stepId);
			 act.setMessageTypeId(messageTypeId);
			 act.setMessageString(messageString);
			 act.setUserBlob(userBlob);
			 act.setUserCode(userCode);
			act.setDateTimeStr(dateTimeStr);
			 act.setExt(ext);
			 act.setIsTrigger(isTrigger);
			
			space.getGigaSpace().write(act);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "writeActMessage. general error. , error: " + e.getMessage(), e, 0);
		}
	}
	
	

	public ActivityMessageData getActMessage(){
		
		ActivityMessageData activityMessageData= null;
		SQLQuery<ActivityMessageData> query = new SQLQuery<ActivityMessageData>(ActivityMessageData.class, activityMessageCriteria);
		query.setParameter(1, projectKey);
		// take removes the matched object from the space rather than copying it, so each record is
		// handed out once; null comes back when nothing matches.
		activityMessageData = space.getGigaSpace().take(query);
		return activityMessageData;
	}
	
}

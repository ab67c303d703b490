/*
 * Keeps trigger and scheduler entries of a project in a GigaSpaces space. It registers triggers,
 * refreshes their liveness fields and message counter, counts pending flow requests per trigger,
 * and writes, reads and takes scheduler entries per server. Each instance holds a Space and a
 * project key; many queries build SQL criteria from that key, while several read across every
 * project. setSpace must be called before any space operation, and it hands the same space to the
 * counters services that supply new trigger ids. registerTrigger is the only method that runs a
 * transaction; the others make one space call per step.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.TakeModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.TriggerState;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;

import java.util.Date;

import org.springframework.transaction.TransactionStatus;

class TriggerServices {

	/**
	 * Supplies the counters services used for trigger ids; it is null after the no-argument
	 * constructor, so it must be assigned before setSpace or registerTrigger is called.
	 */
	SpaceServices spaceServices;
	private Space space;
	private String projectKey;

	/**
	 * Also passes the space to the counters services, so getNextId in registerTrigger works
	 * against the same space the trigger is written to.
	 */
	void setSpace(Space space) {
		this.space = space;
		
		spaceServices.getCountersServices().setSpace(space);
	}

	/**
	 * Leaves the project key empty and spaceServices null.
	 */
	TriggerServices () {
		this("", null);
	}

	TriggerServices (String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}
	
	void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	
	String getProjectKey() {
		return this.projectKey;
	}
	 
	 /**
	  * Returns the new trigger's id, or 0 when the trigger is stateless and a trigger with the
	  * same project, bp, flow, trigger id, type and external flag already exists.
	  */
	 Long registerTrigger(int serverID, Long bpId, Long flowId, Long triggerId,String StepName,  int bufferSize, int pollingInterval, 
				int keepaliveInterval, Integer triggerTypeId, boolean isExternalTrigger) throws ApplicationException {
		 
		 assert (getProjectKey()!="") : "Unexpected projectKey. projectKey must be provided";
		 
		 // Do not register a stateless trigger if it already exists in space 
		 TransactionStatus status = space.getNewTransaction(500);
		 try {
			 // Reading the project entry exclusively makes concurrent registrations for the same
			 // project wait on this transaction.
			 space.<ProjectData>readExclusive(ProjectData.class, "projectKey='" + getProjectKey() + "'");
			 
			boolean extTriggerExist = false;
			 TriggerData triggerTpl = new TriggerData("", null, getProjectKey(), null, 
	           			bpId, flowId, triggerId, null, 
	           			null, 
	           			null, null,triggerTypeId, isExternalTrigger);
			 boolean isStateless = triggerTpl.isStateless();
			 triggerTpl.initNulls();  
			 // GigaSpaces template matching treats null fields as wildcards, so clearing the
			 // instance counter keeps it out of the match.
			 triggerTpl.setInstanceCounter(null);
			 TriggerData triggerExist = space.<TriggerData>readCommited(triggerTpl);
			 extTriggerExist = triggerExist != null ? true:false;
			 if (isStateless && extTriggerExist) {
				space.rollbackTransaction(status);
				Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACESERVICES, "registerTrigger not registred trigger because it external and exist in space. ");
				return (long)0;
			 }
		 } catch (Exception e) { 
			 // Any failure in the existence check rolls back and registration continues; the
			 // status is then completed, so the isCompleted-guarded commit and rollback below are
			 // skipped.
			 space.rollbackTransaction(status);
		 }

		 // the project stays locked until the trigger is written, so that no other server registers it meanwhile
		 try {
			 // Needs spaceServices set, since the id is drawn from its counters services.
			 Long triggerID = spaceServices. getCountersServices().getNextId(SpaceObjectType.TRIGGER);
            
			 TriggerData trigger = new TriggerData("", triggerID, getProjectKey(), serverID, bpId, flowId, triggerId, StepName, bufferSize, pollingInterval, keepaliveInterval, triggerTypeId, isExternalTrigger);
			 // A new trigger starts with a message counter of 0, which updateLastMessageWritted
			 // increments.
			 trigger.setInstanceCounter(0L);
			 space.write(trigger);				
			 if (!status.isCompleted()) {
				 space.commitTransaction(status);
			 }
			 return triggerID;		 	            
		 } catch (ApplicationException e) {
			 throw e;
		 } catch (Exception e) {
			 throw new ApplicationException(e);
		 } finally {
			 // Runs when the id lookup or write threw before the commit, releasing the project
			 // lock.
			 if (!status.isCompleted()) {
				 space.rollbackTransaction(status);
			 }
		 }
	}	

	 void unregisterTrigger(long triggerInstanceId)
	{
			// Removes the trigger entry by id; if no entry has that id, the take finds nothing and
			// the method just returns.
			space.getGigaSpace().takeById(TriggerData.class, triggerInstanceId);
	}
	
	 int getBufferUsage(Long bpId, Long flowId, Long triggerId)
	{
		 assert (getProjectKey()!="") : "Unexpected projectKey. projectKey must be provided";
		 // Counts this trigger's flow requests that are ready for use or being checked, for
		 // example 3 ready and 2 checking give 5; the ids are concatenated into the SQL text.
		 String criteria = "projectKey='" + getProjectKey() + "'"
					+ " and bpId=" + bpId + " and flowId=" + flowId +" and triggerId=" +  triggerId + " and" 
					+ "( messageStatus='" +  MessageStatus.READY_FOR_USE + "'"
					+ " or messageStatus = '" + MessageStatus.CHECKING + "')";
			SQLQuery<FlowRequest> query = new SQLQuery<FlowRequest>(FlowRequest.class, criteria);
			int bufferUsage =  space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
			return bufferUsage;
	}
	 
	 /**
	  * Polls every 100 ms until the entry appears, so it never returns null but blocks as long as
	  * the trigger is absent; an interrupt is logged and polling continues.
	  */
	 TriggerData getTriggerData(Long triggerId) {
		 TriggerData trigger = null;
		 // Trigger must already be present, but this can be also used as
		 // triggerData update notification. Loop until it is present
		 while (trigger == null) {
			 trigger = space.getGigaSpace().readById(TriggerData.class, triggerId);
			 
			 if (trigger == null) {
				 try {
					Thread.sleep(100);
				 } catch (InterruptedException e) {
					 Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES, "getTriggerData(Thread.sleep) failed", e, 0); 
				 }
			 }
		 }
		 
		 return trigger;
	 }
	 
	 void setTriggerData(TriggerData triggerData) {
		 space.write(triggerData);
	 }
 
	 
	 void updateLastCheckCanWork(Long triggerId)
	 {
		 // Read, change and write back are separate space calls with no transaction around them.
		 TriggerData trigger = getTriggerData(triggerId);
		 trigger.setLastIsAlive(new Date());
		 setTriggerData(trigger);		
	}
	 
	 
	 void updateLastMessageWritted(Long triggerId)
	 {
		 TriggerData trigger = getTriggerData(triggerId);
		 trigger.setLastWriteMessage(new Date());
		 trigger.setLastIsAlive(new Date());
		 // A null counter counts as 0, so the first call sets it to 1; a counter of 4 becomes 5.
		 long instanceCounter = (trigger.getInstanceCounter() == null) ? 0 : trigger.getInstanceCounter();
		 trigger.setInstanceCounter(++instanceCounter);
		 setTriggerData(trigger);
	 }
	 
	
	 void deleteSchedulerTable(int serverId)
	 {
		 assert (getProjectKey()!="") : "Unexpected projectKey. projectKey must be provided";
		 // Takes, and so removes, every scheduler entry of this project for the given server, with
		 // no limit short of Integer.MAX_VALUE.
		 String criteria = "projectKey='" + getProjectKey() + "'"
					+ " AND serverId=" + serverId;
		 SQLQuery<Scheduler> query = new SQLQuery<Scheduler>(Scheduler.class, criteria);
		 space.getGigaSpace().takeMultiple(query, Integer.MAX_VALUE);
	 }
	 
	 void InsertScheduler(int serverId, Integer isn, Integer type, String execDataTime,
				Long bpId, Long flowId, Long schedulerId, Long stepId, String versionKey,
				String execDateTimeOrg, String schedulerName) {
		 	assert (getProjectKey()!="") : "Unexpected projectKey. projectKey must be provided";
	        // The project key and server id stored here are what getSchedulerData,
	        // removeOldSchedulerData and deleteSchedulerTable filter on.
	        Scheduler scheduler = new Scheduler("InsertScheduler_" + serverId, getProjectKey(), serverId , isn, type, execDataTime, bpId, flowId, schedulerId, stepId, versionKey, execDateTimeOrg, schedulerName);
	        space.write(scheduler);
	}
	 
	 public Scheduler[] getSchedulerData(int serverId){
		 // Reads committed entries without removing them; removeOldSchedulerData uses the same
		 // criteria but takes them.
		 String criteria = "projectKey=" +  "'" + getProjectKey() + "'" +  " and serverId=" + serverId;
		 SQLQuery<Scheduler> query = new SQLQuery<Scheduler>(Scheduler.class, criteria);
		 Scheduler[] schedulers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return schedulers; 
	 }

	public void removeOldSchedulerData(int serverId) {
		 // Selects the same set as deleteSchedulerTable, taking it with TakeModifiers.NONE.
		 String criteria = "projectKey=" +  "'" + getProjectKey() + "'" +  " and serverId=" + serverId;
		 SQLQuery<Scheduler> query = new SQLQuery<Scheduler>(Scheduler.class, criteria);
		 Scheduler[] schedulers = space.getGigaSpace().takeMultiple(query, Integer.MAX_VALUE, TakeModifiers.NONE);
	}
	 
	 Scheduler[] getSchedulers()
	 {
		 assert (getProjectKey()!="") : "Unexpected projectKey. projectKey must be provided";
		 // Reads every committed scheduler entry of this project, across all servers.
		 String criteria = "projectKey=" +  "'" + getProjectKey() + "'";
		 SQLQuery<Scheduler> query = new SQLQuery<Scheduler>(Scheduler.class, criteria);
		 Scheduler[] schedulers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return schedulers;		 
	 }	
	 
	 Scheduler[] getSchedulers(String dummy)
	 {
		 // Empty criteria match every scheduler entry in the space, across all projects; the
		 // argument plays no part in the query.
		 String criteria = "";
		 SQLQuery<Scheduler> query = new SQLQuery<Scheduler>(Scheduler.class, criteria);
		 Scheduler[] schedulers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return schedulers;		 
	 }
	 
	 TriggerData[] getServerTriggers(int serverId)
	 {
		 // Filters on server id only, so triggers of every project assigned to that server are
		 // returned.
		 String criteria = "serverId=" + serverId;

		 SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);
		 TriggerData[] triggers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return triggers;		 
	 }
	 
	 
	 TriggerData[] getAllTriggers()
	 {
		 // Empty criteria return every trigger entry of every project.
		 String criteria = "";

		 SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);
		 TriggerData[] triggers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return triggers;		 
	 }
	 
	 
	 TriggerMetadata[] getAllTriggersMD() {
		 // Empty criteria return every trigger metadata entry in the space.
		 String criteria = "";

		 SQLQuery<TriggerMetadata> query = new SQLQuery<TriggerMetadata>(TriggerMetadata.class, criteria);
		 TriggerMetadata[] triggers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		 return triggers;
	 }
	 
	  /**
	   * Matches on the given project and ids; the Integer arguments are unboxed, so a null one
	   * throws NullPointerException. Returns false when no entry matches or the matched trigger's
	   * state is not RUNNING.
	   */
	  boolean isTriggerDataRunning(String projectKey, Integer bpId, Integer flowId, Integer triggerId) {
	     TriggerData triggerTpl = new TriggerData();
	     triggerTpl.initNulls();                
	     triggerTpl.setBpId(bpId.longValue());
	     triggerTpl.setFlowId(flowId.longValue());
	     triggerTpl.setTriggerId(triggerId.longValue());
	     triggerTpl.setProjectKey(projectKey);
            
	     TriggerData trigger = space.getGigaSpace().<TriggerData>read(triggerTpl);
	     
	     if (trigger == null)
	    	 return false;
	     
	     return trigger.getTriggerState() == TriggerState.RUNNING;
	}
	  
	 TriggerData[] getAllTriggers(String projectKey) {
		  
		  // Filters on the given project key, not the instance's own key.
		  String criteria = "projectKey='" + projectKey + "'";
		  
		  SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);
		  TriggerData[] triggers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

			 return triggers;		 
	 }


	 
}

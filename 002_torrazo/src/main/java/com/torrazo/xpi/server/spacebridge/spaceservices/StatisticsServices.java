/*
 * Writes a FlowReqHistory entry to the space for each message and later stamps progress and end
 * times on it. From these entries it also works out per-project and per-trigger statistics.
 * updateInProgressDate, updateDoneDate and updateFailedDate find entries by messageId, and
 * updateInProgresstookTime adds elapsed times to the project's ProjectCounters. The read methods
 * count or read entries by date window, project and trigger, and merge the results with the
 * project and trigger lists from SpaceServices. Each query is an SQLQuery field built once per
 * instance, and its parameters are rebound on every call. Every method reaches the space through
 * the field set by setSpace.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.helpers.StatisticsHistory;
import com.torrazo.xpi.server.data.helpers.TriggerActivityMessages;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class StatisticsServices  {

	SpaceServices spaceServices;

	private String projectKey;
	private Space space;

	/**
	 * This constructor leaves spaceServices null, so getStatisticsMessages and
	 * getTriggersActivityStatistics need an instance built with the two-argument constructor.
	 */
	StatisticsServices(){
		this("",null);
	}

	StatisticsServices(String projectKey,SpaceServices spaceServices){
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}

	void setSpace(Space space){
		this.space = space;
	}
	void setProjectKey(String projectKey){
		this.projectKey = projectKey;
	}


	String getProjectKey(){
		return this.projectKey;
	}

	/**
	 * Write the FlowRequest history to the Space
	 * @param flowReq - message flow request
	 */
	void writeFlowReqHistory(FlowRequest flowReq){
		// Any exception, including the one thrown when space was never set, is caught and dropped.
		// The caller is not told whether the entry was written, and the update methods below
		// behave the same way.
		try{
			FlowReqHistory f = new FlowReqHistory(flowReq);
			Long incomeDate = Utils.getDateCalculated(0, 0).getTime();
			f.setIncomeDate(incomeDate);
			space.write(f);
		}			
		catch(Exception e){

		}
	}


	String criteria = "messageId = ?";
	SQLQuery<FlowReqHistory> query =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteria);
	void updateInProgressDate(Long msgId){
		try{
			// change applies to every FlowReqHistory entry whose messageId matches, setting the
			// start time and the IN_PROCESS reason.
			query.setParameter(1, msgId);
			Long inProgressDate = Utils.getDateCalculated(0, 0).getTime();
			space.getGigaSpace().change(query, new ChangeSet().set("inProgressDate",inProgressDate).set("endReason", MessageStatus.IN_PROCESS));
		}
		catch(Exception e){

		}	
	}
	String criteriap = "projectKey = ?";
	SQLQuery<ProjectCounters> queryp =  new SQLQuery<ProjectCounters>(ProjectCounters.class, criteriap);
	void updateInProgresstookTime(String projectKey , long incomeDate,long inprogressDate,long endDate ){
		try{
			queryp.setParameter(1, projectKey);

			// Adds two durations to the project's running totals. Example: incomeDate 1000,
			// inprogressDate 1500 and endDate 4000 add 500 to messagesTimeIncomeToInprogress and
			// 2500 to messagesTimeInprogressToDone. The dates are not checked for order, so an end
			// before the start adds a negative amount.
			space.getGigaSpace().change(
					queryp, 
					new ChangeSet().increment("messagesTimeIncomeToInprogress",inprogressDate - incomeDate)
					.increment("messagesTimeInprogressToDone", endDate-inprogressDate));
		}
		catch(Exception e){
			int i = 0;
		}	
	}
	
	String criteria1 = "messageId = ?";
	SQLQuery<FlowReqHistory> query1 =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteria1);


	/**
	 * updateDoneDate and updateFailedDate share query1 and differ only in the end reason they set.
	 * Both stamp the endDate that the processed and pending counts read.
	 */
	void updateDoneDate(Long msgId){
		try{
			query1.setParameter(1, msgId);
			Long endDate = Utils.getDateCalculated(0, 0).getTime();
			space.getGigaSpace().change(query1, new ChangeSet().set("endDate",endDate).set("endReason", MessageStatus.DONE));
		}
		catch(Exception e){

		}
	}

	void updateFailedDate(Long msgId){
		try{
			query1.setParameter(1, msgId);
			Long endDate = Utils.getDateCalculated(0, 0).getTime();
			space.getGigaSpace().change(query1, new ChangeSet().set("endDate",endDate).set("endReason", MessageStatus.FAILED));
		}
		catch(Exception e){

		}
	}

	String criteriaGetFlowReqHistory = "";
	/**
	 * The empty criteria matches every FlowReqHistory entry, so getFlowReqHistory() returns the
	 * whole history, up to Integer.MAX_VALUE entries, as committed data.
	 */
	SQLQuery<FlowReqHistory> queryGetFlowReqHistory =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaGetFlowReqHistory);

	FlowReqHistory[] getFlowReqHistory(){
		FlowReqHistory[] res = space.getGigaSpace().readMultiple(queryGetFlowReqHistory,Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return res;
	}
	String criteriaGetFlowReqHistorySince = "incomeDate > ? ";
	SQLQuery<FlowReqHistory> queryGetFlowReqHistorySince =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaGetFlowReqHistorySince);
	FlowReqHistory[] getFlowReqHistory(int sinceSec){
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		Date currentTime = cal.getTime();
		// sinceSec * 1000 is computed as an int before it is subtracted, so a sinceSec above
		// 2,147,483 wraps. Example: sinceSec 60 sets since to now minus 60000 ms, and the query
		// keeps entries whose incomeDate is strictly later.
		long since = currentTime.getTime() - (sinceSec * 1000);
		queryGetFlowReqHistorySince.setParameter(1, since);
		FlowReqHistory[] res = space.getGigaSpace().readMultiple(queryGetFlowReqHistorySince,Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return res;
	}
	
	/**
	 * Builds one StatisticsHistory per project. Processed counts entries that ended in [fromDate,
	 * toDate), arrived counts entries that came in within the same half-open window, and pending
	 * counts entries still open at toDate.
	 */
	ArrayList<StatisticsHistory> getStatisticsMessages(long fromDate , long toDate){
		ProjectData[] projects = spaceServices.getProjects();		
		ArrayList<StatisticsHistory> res = new ArrayList<StatisticsHistory>();
		for (int i=0;i<projects.length;i++){
			StatisticsHistory st = new StatisticsHistory();
			String projectK  = projects[i].getProjectKey();
			st.setProjectKey(projectK);
			st.setProcessedMessages(getProcessedFlowReq(projectK, fromDate,toDate));
			st.setArrivedMessages(getArrivedFlowReq(projectK, fromDate,toDate));
			st.setPendingMessages(getPendingHistoryFlowReqHistory(projectK,toDate));
			res.add(st);
		}
		return res;
	}
	
	ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey){
		
		//-- prepare all of the triggers
		ArrayList<TriggerActivityMessages> triggers = new ArrayList<TriggerActivityMessages> ();
		TriggerData[] projectTriggers  = spaceServices.getTriggers(projectKey);
	
		for (TriggerData triggerData : projectTriggers) {
			// Triggers with a negative type id are skipped. Here the processed figure is the
			// trigger's own instance counter, not a count of history entries.
			if (triggerData.getTriggerTypeId() >= 0) {
				TriggerActivityMessages t = new TriggerActivityMessages();
				t.setBpId(triggerData.getBpId());
				t.setFlowId(triggerData.getFlowId());
				t.setProcessedMessages(triggerData.getInstanceCounter());
				t.setProjectKey(projectKey);
				t.setTriggerId(triggerData.getTriggerId());
				
				// Example: a trigger named Poll with bpId 3, flowId 7 and triggerId 12 is listed
				// as Poll_3_7_12, while type 18 keeps its bare name.
				if (triggerData.getTriggerTypeId()!=18) {
				t.setTriggerName(triggerData.getTriggerName() + '_' + t.getBpId() + '_' + t.getFlowId() + '_' + t.getTriggerId());
				}
				else {
					t.setTriggerName(triggerData.getTriggerName());
				}
				
				t.setTriggerTypeId(triggerData.getTriggerTypeId());
				triggers.add(t);
			}
		}
				
		return triggers;
	}
	
	/**
	 * Builds the same list as the overload above, but the processed figure is the number of
	 * history entries with incomeDate at or after fromDate.
	 */
	ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey,long fromDate){
		
		//-- prepare all of the triggers
		ArrayList<TriggerActivityMessages> triggers = new ArrayList<TriggerActivityMessages> ();
		TriggerData[] projectTriggers  = spaceServices.getTriggers(projectKey);
	
		for (TriggerData triggerData : projectTriggers) {
			if (triggerData.getTriggerTypeId() >= 0) {
				TriggerActivityMessages t = new TriggerActivityMessages();
				int cnt = 0;
				// Type 18 is counted by trigger type across the whole project, so every type-18
				// trigger of a project gets the result of the same query. Other triggers are
				// counted by their own triggerId and triggerInstanceId.
				if (triggerData.getTriggerTypeId()==18) {
				    cnt = getTriggerInsertedCountScheduler(projectKey, fromDate, triggerData.getTriggerTypeId());
				
				}
				else {
					Long triggerInstanceId = triggerData.getTriggerInstanceId();
					 cnt = getTriggerInsertedCount(projectKey, fromDate, triggerData.getTriggerId(), triggerInstanceId);
				}
				t.setBpId(triggerData.getBpId());
				t.setFlowId(triggerData.getFlowId());
				t.setProcessedMessages(cnt);
				t.setProjectKey(projectKey);
				t.setTriggerId(triggerData.getTriggerId());
				if (triggerData.getTriggerTypeId()!=18) {
					t.setTriggerName(triggerData.getTriggerName() + '_' + t.getBpId() + '_' + t.getFlowId() + '_' + t.getTriggerId());
				}
				else
				{
					t.setTriggerName(triggerData.getTriggerName());
				}
				t.setTriggerTypeId(triggerData.getTriggerTypeId());
				triggers.add(t);
			}
		}
				
		return triggers;
	}
	//-- check whether a trigger exists in the list of triggers	
	private boolean isExist(TriggerData triggerData,	ArrayList<TriggerActivityMessages> triggers) {
		// Returns true at the first element whose bpId, flowId and triggerId all equal the
		// trigger's, and false when the list is empty or nothing matches.
		boolean ret = false;
		for (TriggerActivityMessages triggerActivityMessages : triggers) {
			if ((triggerData.getBpId() == triggerActivityMessages.getBpId()) &&
				(triggerData.getFlowId() == triggerActivityMessages.getFlowId()) && 
				(triggerData.getTriggerId() == triggerActivityMessages.getTriggerId()) )
				return true;
				
		}
		return ret;
	}

	String criteriaGetProcessedFlowReqHistory = "projectKey =? and endDate >= ? and endDate < ? ";
	SQLQuery<FlowReqHistory> queryGetProcessedFlowReqHistory =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaGetProcessedFlowReqHistory);

	/**
	 * Counts entries whose endDate lies in [fromDate, toDate). The lower bound is inclusive and
	 * the upper bound exclusive, so adjacent windows do not double-count.
	 */
	int getProcessedFlowReq(String projectKey , long fromDate,long toDate ){
		queryGetProcessedFlowReqHistory.setParameter(1, projectKey);
		queryGetProcessedFlowReqHistory.setParameter(2, fromDate);
		queryGetProcessedFlowReqHistory.setParameter(3, toDate);
		return space.getGigaSpace().count(queryGetProcessedFlowReqHistory,CountModifiers.READ_COMMITTED);
	}

	String criteriaGetArrivedFlowReqHistory = "projectKey =? and incomeDate >= ? and incomeDate < ? ";
	SQLQuery<FlowReqHistory> queryGetArrivedFlowReqHistory =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaGetArrivedFlowReqHistory);
	int getArrivedFlowReq(String projectKey , long fromDate,long toDate ){
		queryGetArrivedFlowReqHistory.setParameter(1, projectKey);
		queryGetArrivedFlowReqHistory.setParameter(2, fromDate);
		queryGetArrivedFlowReqHistory.setParameter(3, toDate);
		return space.getGigaSpace().count(queryGetArrivedFlowReqHistory,CountModifiers.READ_COMMITTED);
	}
	
	String criteriaByTriggerReqHistory = "projectKey =? and incomeDate >= ? and triggerId = ? and triggerInstanceId=?";
	SQLQuery<FlowReqHistory> queryGetTriggerInsertFlowReqHistory =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaByTriggerReqHistory);
	/**
	 * There is no upper date bound, so the count covers everything from fromDate up to the moment
	 * of the call.
	 */
	int getTriggerInsertedCount(String projectKey , long fromDate,long triggerId , Long triggerInstanceId){
		queryGetTriggerInsertFlowReqHistory.setParameter(1, projectKey);
		queryGetTriggerInsertFlowReqHistory.setParameter(2, fromDate);
		queryGetTriggerInsertFlowReqHistory.setParameter(3, triggerId);
		queryGetTriggerInsertFlowReqHistory.setParameter(4, triggerInstanceId);
		return space.getGigaSpace().count(queryGetTriggerInsertFlowReqHistory,CountModifiers.READ_COMMITTED);
	}
	
	String criteriaByTriggerReqHistoryScheduler = "projectKey =? and incomeDate >= ? and triggerTypeId = ?";
	SQLQuery<FlowReqHistory> queryGetTriggerInsertFlowReqHistoryScheduler =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaByTriggerReqHistoryScheduler);
	
	int getTriggerInsertedCountScheduler(String projectKey , long fromDate,int triggerTypeId ){
		queryGetTriggerInsertFlowReqHistoryScheduler.setParameter(1, projectKey);
		queryGetTriggerInsertFlowReqHistoryScheduler.setParameter(2, fromDate);
		queryGetTriggerInsertFlowReqHistoryScheduler.setParameter(3, triggerTypeId);
		return space.getGigaSpace().count(queryGetTriggerInsertFlowReqHistoryScheduler,CountModifiers.READ_COMMITTED);
	}
	

	/**
	 * An entry is pending at calcDate if it arrived at or before calcDate and had not ended before
	 * it. Example: with calcDate 5000, an entry with incomeDate 4000 counts if its endDate is 6000
	 * or missing, but not if it ended at 4500.
	 */
	String criteriaGetPendingHistoryFlowReqHistory = "projectKey =? and  incomeDate <= ?   AND (endDate >= ?  or endDate is null  )";
	SQLQuery<FlowReqHistory> queryGetPendingHistoryFlowReqHistory =  new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteriaGetPendingHistoryFlowReqHistory);

	int getPendingHistoryFlowReqHistory( String projectKey ,long calcDate){
		queryGetPendingHistoryFlowReqHistory.setParameter(1, projectKey);
		queryGetPendingHistoryFlowReqHistory.setParameter(2, calcDate);
		queryGetPendingHistoryFlowReqHistory.setParameter(3, calcDate);
		return space.getGigaSpace().count(queryGetPendingHistoryFlowReqHistory,CountModifiers.READ_COMMITTED);
	}

	/**
	 * Counts every FlowReqHistory entry regardless of projectKey.
	 */
	public int getFlowRequestHistoryCount() {
		return space.getGigaSpace().count(FlowReqHistory.class, CountModifiers.READ_COMMITTED);
	}
}

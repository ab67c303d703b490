/*
 * Describes one server process in the space: its id (the space id), name, process and GSA ids,
 * worker count, load flags, license fields, host list, lifecycle Status, and retry and restart
 * counters. setStatus records start and stop request times as a side effect, and recording a start
 * clears the stop time, so the two times reflect the latest transition. The copy constructor
 * builds a replacement entry from an older one. It carries configuration and host lists across but
 * not the id, status or counters.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.BaseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SpaceClass
public class ServerData extends BaseData implements Serializable {

    public enum Status {
        START_REQUESTED,
        SERVER_INITIALIZING,
        START_IN_PROGRESS,
        START_FAILED,
        RUNNING,
        STOP_REQUESTED,
        STOP_IN_PROGRESS,
        STOPPED, 
        STOPPED_FAILED                
    }
	private static final long serialVersionUID = 1L;
	/**
	 * The first %s takes BaseData's toString output. The %d slots take Integer values, and a null
	 * one prints as "null".
	 */
	private static String TO_STRING_FORMAT = "ServerData{[%s,NAME:%s],[ID:%d],[PROCESS:%d],[GSA:%d],[STATUS:%s]}";
	private Integer serverId;
	private Integer numberOfWorkers;
	private String licenseFeature;
	private String licenseSN;
	private String serverName;
	private List<String> servers;
	private Integer cycleRetryCount;
	private ArrayList<Integer> previousServersId;
	private Boolean onHold;
	private Integer processId;
	private Boolean loadTriggers;
	private Boolean loadScheduler;
	/**
	 * isDebugMode, lastUpdated, restartTimes and loadInDebugMode start with defaults here;
	 * initNulls sets these and the two server lists back to null.
	 */
	private Boolean isDebugMode	= false;
	private Boolean autoStartFlow;
	private Boolean autoStartFlowExecuted;
	private Date validateStateTime;
	private Date startRequestedTime;
	private Date stopRequestedTime;
	private Integer retryCount;
	private String failureReason;
	private String projectsDirectory; 
	private Integer gsaID; 
	private Status status;
	private Date lastUpdated = Calendar.getInstance().getTime();
	private Integer restartTimes = 0;
	private Boolean loadInDebugMode = false;
	private List<TriggerLoadData> triggerLoadData;
	
	
	/**
	 * Sets only the project key; every field without an initializer stays null.
	 */
	public ServerData(String projectKey) {
		super(projectKey);
		
	}

	/**
	 * Leaves serverId, status and the counters unset; the caller must assign serverId before the
	 * object can be told apart in the space.
	 */
	public ServerData(String creator, String projectKey, String serverName, int pID, boolean loadTriggers, boolean loadScheduler,
			int numberOfWorkers) {

		super(creator, projectKey);
		this.setServerName(serverName);
		this.setProcessId(pID);
		this.loadTriggers = loadTriggers;
		this.loadScheduler = loadScheduler;
		this.numberOfWorkers = numberOfWorkers;
		this.setIsDebugMode(false);
	}
	
	public ServerData() {
		 
	}

	@SpaceId
	public Integer getServerId() {
		return serverId;
	}

	public void setServerId(Integer serverId) {
		this.serverId = serverId;
	}

	public Integer getNumberOfWorkers() {
		return this.numberOfWorkers;
	}

	public void setNumberOfWorkers(Integer NumberOfWorkers) {
		this.numberOfWorkers = NumberOfWorkers;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getServerName() {
		return serverName;
	}

	public void setProcessId(Integer pID) {
		this.processId = pID;
	}

	public Integer getProcessId() {
		return this.processId;
	}

	public void setLoadTriggers(Boolean loadTriggers) {
		this.loadTriggers = loadTriggers;
	}

	public Boolean getLoadTriggers() {
		return loadTriggers;
	}

	public void setLoadScheduler(Boolean loadScheduler) {
		this.loadScheduler = loadScheduler;
	}

	public Boolean getLoadScheduler() {
		return loadScheduler;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setIsDebugMode(Boolean isDebugMode) {
		this.isDebugMode = isDebugMode;
	}

	public Boolean getIsDebugMode() {
		return isDebugMode;
	}

	public Date getValidateStateTime() {
		return validateStateTime;
	}

	public Integer getRetryCount() {
		return retryCount;
	}
	public void setRetryCount(Integer retryCount) {
		this.retryCount = retryCount;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public String getProjectsDirectory() {
		return projectsDirectory;
	}

	public Integer getGsaID() {
		return gsaID;
	}
	public Status getStatus() {
		return status;
	}
	public void setFailureReason(String failureReason) {
		this.failureReason = failureReason;
	}
	/**
	 * START_REQUESTED stamps the start time and, through setStartRequestedTime, clears the stop
	 * time. STOPPED and STOPPED_FAILED stamp the stop time. Any other status changes neither time.
	 */
	public void setStatus(Status status) {
		this.status = status;

		if (status == Status.START_REQUESTED) {
			setStartRequestedTime (new Date());
		}
		if(status == Status.STOPPED || status == Status.STOPPED_FAILED){
			setStopRequestedTime(new Date());
		}
	}
	/**
	 * Counts from the current time, not from the previous validateStateTime. For example,
	 * incrementTime(30, Calendar.SECOND) sets it to 30 seconds from now.
	 */
	public void incrementTime(int timeUnit, int timeUnitType) 
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(timeUnitType, timeUnit);
	
		validateStateTime = calendar.getTime();
	}

	/**
	 * Treats a null count as 0, so the first call leaves retryCount at 1.
	 */
	public void incementRetries() {
		if (retryCount == null) {
			retryCount = 0;
		}
		retryCount++;
	}

	public void setValidateStateTime(Date validateStateTime) {
		this.validateStateTime = validateStateTime;
	}
	
	public void setProjectsDirectory(String projectsDirectory) {
		this.projectsDirectory = projectsDirectory;
	}
	public void setGsaID(Integer gsaID) {
		this.gsaID = gsaID;
	}
	
	@Override
	public void initNulls() {
		super.initNulls();
		isDebugMode = null;
		lastUpdated = null;
		loadInDebugMode = null;
		servers = null;
		previousServersId = null;
		restartTimes = null;
	}
	
	@Override
	public String toString() {
		return String.format(TO_STRING_FORMAT, super.toString(), serverName, serverId, processId, gsaID, status);
	}
	
	public Date getStartRequestedTime() { return startRequestedTime;}
	/**
	 * A null stop time reads as the current moment, so the value changes from call to call until a
	 * stop is recorded.
	 */
	public  Date getStopRequestedTime() { return stopRequestedTime == null ? new Date() : stopRequestedTime;}
	
	public void setStartRequestedTime(Date startRequestedTime) 	{ 
		this.startRequestedTime = startRequestedTime;
		// Clearing the stop time means a new start is never paired with the previous run's stop
		// time.
		stopRequestedTime = null;
	}
	
	public void setStopRequestedTime( Date stopRequestedTime) {this.stopRequestedTime = stopRequestedTime;}
	
	public void setAutoStartFlow(Boolean autoStartFlow) {
		this.autoStartFlow = autoStartFlow;
	}
	public Boolean getAutoStartFlow() {
		return autoStartFlow;
	}

	public void setRestartTimes(Integer crashedTimes) {
		this.restartTimes = crashedTimes;
	}

	public Integer getRestartTimes() {
		return restartTimes;
	}
	
	/**
	 * Increments restartTimes, treating null as 0; setRestartTimes writes the same field.
	 */
	public void incCrashedTimes() {
		if (restartTimes == null) {
			restartTimes = 0;
		}
		restartTimes++;
	}

	public void setLoadInDebugMode(Boolean loadInDebugMode) {
		this.loadInDebugMode = loadInDebugMode;
	}

	public Boolean getLoadInDebugMode() {
		return loadInDebugMode;
	}
	
	public void setLicenseFeature(String licenseFeature) {
		this.licenseFeature = licenseFeature;
	}

	public String getLicenseFeature() {
		return licenseFeature;
	}
	public void setLicenseSN(String licenseSN) {
		this.licenseSN = licenseSN;
	}

	public String getLicenseSN() {
		return licenseSN;
	}
	
	public void setServers(List<String> servers) {
		this.servers = servers;
	}

	public List<String> getServers() {
		return this.servers;
	}
	
	public void setPreviousServersId(ArrayList<Integer> previousServersId) {
		this.previousServersId = previousServersId;
	}

	public ArrayList<Integer> getPreviousServersId() {
		return this.previousServersId;
	}
	
	/**
	 * Creates the list on first use and inserts at index 0, so the newest id comes first and older
	 * ids shift right.
	 */
	public void addPreviousServersId(Integer newId){
		if(this.previousServersId == null)
		{
			this.previousServersId = new ArrayList<Integer>();
		}
		this.previousServersId.add(0,newId);
	}

	
	public void setCycleRetryCount(Integer cycleRetryCount) {
		this.cycleRetryCount = cycleRetryCount;
	}

	public Integer getCycleRetryCount() {
		return cycleRetryCount;
	}
	
	public void setOnHold(Boolean onHold) {
		this.onHold = onHold;
	}

	public Boolean getOnHold() {
		return onHold;
	}

	/**
	 * Requires servers to be non-null and non-empty, because it reads element 0 directly.
	 */
	public String getPrimaryHost()
	{
		return this.servers.get(0);
	}
	
	/**
	 * Builds a fresh entry from an older one. Its name comes from the old entry's primary host, so
	 * oldServer.servers must hold at least one host. The servers, previousServersId and
	 * triggerLoadData lists are the same list objects as in oldServer, so a change through either
	 * entry shows in both. serverId, status, processId, gsaID, retryCount and failureReason are
	 * not copied and stay null. Field initializers still apply, so restartTimes is 0 and
	 * lastUpdated is the time of the copy.
	 */
	public ServerData (ServerData oldServer)
	{
		super(oldServer);
		this.autoStartFlow = oldServer.autoStartFlow;
		// Marks the copy as created now instead of keeping the old entry's creation time.
		this.createdTimestamp = Calendar.getInstance().getTime();
		this.loadScheduler = oldServer.loadScheduler;
		this.loadTriggers = oldServer.loadTriggers;
		this.numberOfWorkers = oldServer.numberOfWorkers;
		this.projectKey = oldServer.projectKey;		
		this.projectsDirectory = oldServer.projectsDirectory;
		this.serverName = oldServer.getPrimaryHost();
		this.servers = oldServer.servers;
		this.autoStartFlowExecuted = oldServer.autoStartFlowExecuted;
		this.previousServersId = oldServer.previousServersId;
		this.setTriggerLoadData(oldServer.getTriggerLoadData());
	}
	public void setTriggerLoadData(List<TriggerLoadData> triggerLoadData) {
		this.triggerLoadData = triggerLoadData;
	}

	public List<TriggerLoadData> getTriggerLoadData() {
		return triggerLoadData;
	}
	
	public void setAutoStartFlowExecuted(Boolean autoStartFlowExecuted) {
		this.autoStartFlowExecuted = autoStartFlowExecuted;
	}
	
	public Boolean getAutoStartFlowExecuted() {
		return autoStartFlowExecuted;
	}

}

/*
 * Builds monitoring reports about projects in the space as XML strings and passes control requests
 * (flow enable state, server start, stop, delete and create, lock and PSS clearing, the component
 * logging flag, license recalculation) on to SpaceServices. Cross-project reads go through the
 * spaceServices field that the constructor assigns. Most per-project methods instead build a fresh
 * SpaceServices bound to the given project key for each call. Report methods gather arrays from
 * the space and append one element per item by string concatenation. The only state shared between
 * calls is that field and the static date formatter, which is guarded by synchronizing on it.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.license.LicenseDetail;
import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.BpData;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Report methods return a complete XML document as a String. Most declare ISO-8859-1 in their
 * header, but getProjecstList declares UTF-8. Control methods report their outcome through return
 * values: an empty string, 0, a boolean or a null ServerData. They do not throw for ordinary
 * failures.
 */
public class MonitorEntity extends ExternalAppEntity {

	/**
	 * Templates that fill in the debug log lines of SetFlowStatus, getFlowsStatus and getServer
	 * through String.format.
	 */
	private static final String SET_FLOW_STATUS_FORMAT = "SetFlowStatus {projectKey:%s,bpId:%d,flowId:%d,isEnabled:%b}";
	private static final String GET_FLOW_STATUS_FORMAT = "GetFlowStatus {projectKey:%s}";
	private static final String GET_FLOW_STATUS_FLOWS_FORMAT = "GetFlowStatus {projectKey:%s,flows:%d}";
	private static final String GET_SERVER_PARAMETERS = "getServer - Parameters[project:%s] [server:%d] started";
  /**
   * SimpleDateFormat keeps mutable state and is not thread-safe, so every use goes through
   * getDateTime, which locks on this instance. The pattern gives a 14-digit year-to-second stamp
   * with no separators.
   */
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");


	/**
	 * Hands the MONITOR log module and the entity name to the superclass. It then creates the
	 * unscoped SpaceServices that getProjectsList, getLicenseFeatures, getLocksList, getPSSList,
	 * clearLocks and clearPSS use.
	 */
	public MonitorEntity() {
		super(LogModules.MONITOR, "Monitor");
		spaceServices = new SpaceServices();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "created");
	}

	/**
	 * Lists every project the unscoped services return. For each project it opens a project-scoped
	 * SpaceServices to count workers and read servers. The checked-out license count comes from
	 * the unscoped license services, filtered by CHECKED_OUT status and this project key. With no
	 * projects, the result is just the header plus an empty projects element.
	 */
	public String getProjectsList() {
		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<projects>";
		ProjectData[] projects = spaceServices.getProjects();
		for (ProjectData projectData : projects) {
			String projectKey = projectData.getProjectKey();
			SpaceServices services = new SpaceServices(projectKey);
			ret += "<row>";
			ret += "<projectKey>" + projectKey + "</projectKey>";
			ret += "<projectStatus>" + projectData.getProjectState() + "</projectStatus>";
			ret += "<workers>" + services.getWorkersCount() + "</workers>";
			// getMessageServed gives -1 when the project has no counters record, and that -1 is
			// written into the report as is.
			ret += "<messagesServed>" + getMessageServed(projectKey) + "</messagesServed>";
			// The project's creation timestamp is rendered in the compact yyyyMMddHHmmss form, not
			// with Date.toString.
			ret += "<startDateTime>" + getDateTime(projectData.getCreatedTimestamp()) + "</startDateTime>";
			ret += "<reservedLicenseThreads>" + projectData.getReservedLicenseThreads() + "</reservedLicenseThreads>";
			ret += "<checkedOutLicense>" + spaceServices.getLicenseServices().getWorkersCount(null, null, null, WorkerData.LicenseStatus.CHECKED_OUT, projectKey) + "</checkedOutLicense>";
			ServerData[] servers = services.getServers();
			ret += "<servers>" + servers.length + "</servers>";
			ret += "<serversDetails>";
			// One nested row per server with host, process id and status. An empty server array
			// leaves serversDetails empty.
			for (int i = 0; i < servers.length; i++) {
				ret += "<row>";
				ret += "<host>" + servers[i].getServerName() + "</host>";
				ret += "<pid>" + servers[i].getProcessId() + "</pid>";
				ret += "<status>" + servers[i].getStatus() + "</status>";
				ret += "</row>";
			}
			ret += "</serversDetails>";

			ret += "</row>";
		}
		ret += "</projects>";
    		
		// The whole document is logged at trace level, so large project lists produce large log
		// entries.
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getProjectsList - " + ret);
		return ret;
	}
	
	/**
	 * Builds one row per committed license feature. "used" counts workers whose license status is
	 * CHECKED_OUT for that feature. The feature name is trimmed before lookup, and the project-key
	 * argument is null. "total" is the feature's trimmed license count.
	 */
	public String getLicenseFeatures() {
    String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<licenseFeatures>";
		LicenseFeature[] features = spaceServices.getLicenseFeaturesCommited();
		for (LicenseFeature featureData : features) {
			ret += "<row>";
			ret += "<feature>" + featureData.getLicenseFeature().trim() + "</feature>";
			ret += "<used>" + spaceServices.getLicenseServices().getWorkersCount(featureData.getLicenseFeature().trim(), null, null, WorkerData.LicenseStatus.CHECKED_OUT, null) + "</used>";
			ret += "<total>" + featureData.getLicenseCount().toString().trim() + "</total>";
			ret += "<expirationDate>" + featureData.getExpDate() + "</expirationDate>";
			String serialNumbers ="";
			String serialNumbersExtended="";
			// Builds two comma-joined lists from the feature's license details. Each separator is
			// added only once its list is non-empty. For details SN1 with count 5 and SN2 with
			// count 3, the lists come out as "SN1,SN2" and "SN1 (5),SN2 (3)".
			ArrayList<LicenseDetail> licenseDetails = featureData.getLicenseDetails(); 		
			for(LicenseDetail serialDetails: licenseDetails){
			  String addNewLineString = serialNumbersExtended !="" ? "," : "";
			  String addCommaString = serialNumbers !="" ? "," : "";
			  
			  serialNumbers = serialNumbers.trim() + addCommaString  + serialDetails.getSerialNumber().trim();
			  serialNumbersExtended = serialNumbersExtended.trim() + addNewLineString.trim() + serialDetails.getSerialNumber().trim() + " (" + serialDetails.getLicenseCount().toString().trim() + ")"; 
			  
			}
      
			ret += "<serialNumbers>" + serialNumbers.trim()+"</serialNumbers>";
			ret += "<serialNumbersExt>" + serialNumbersExtended.trim()+"</serialNumbersExt>";
			ret += "</row>";
		}
		ret += "</licenseFeatures>";    		
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getLicenseFeatures - " + ret);
		return ret;
	}
	
	/**
	 * Opens a project-scoped SpaceServices and returns its messages-served counter. It returns -1
	 * as a sentinel when no ProjectCounters object exists. getProjecstList turns that -1 into 0,
	 * while getProjectsList prints it.
	 */
	private long getMessageServed(String projectKey) {
		SpaceServices spaceServices = new SpaceServices(projectKey);
		ProjectCounters pc = spaceServices.getProjectCounter();
		if (pc != null) {
			return pc.getMessagesServed();
		} else {
			return -1;
		}
	}

	/**
	 * Locks the shared static formatter so that concurrent report calls cannot corrupt its
	 * internal calendar state.
	 */
	private String getDateTime(Date date) {
		synchronized (DATE_FORMAT) {
			return DATE_FORMAT.format(date);
		}
	}

	/**
	 * Asks the project's space to change the enable flag of one flow. It writes an activity
	 * message only after the update reports success. It returns an empty string on success and a
	 * readable failure text otherwise, so callers test the result for emptiness rather than
	 * catching an exception.
	 */
	public String SetFlowStatus(String projectKey, long bpId, long flowId, boolean isEnable) throws ApplicationException {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(SET_FLOW_STATUS_FORMAT, projectKey, bpId, flowId, isEnable));
		SpaceServices spaceServices = new SpaceServices(projectKey);
		if (spaceServices.updateFlowEnableStatus(bpId, flowId, isEnable)) {
			String messageString = "from monitor.";
			// activity message type: 55 when enabling, 54 when disabling
			Integer messageTypeId = isEnable ? 55 : 54;
			// The activity message carries the project key, the bp and flow ids narrowed to int,
			// the chosen message type and the text "from monitor.". The remaining arguments are
			// zero, empty or false.
			spaceServices.writeActMessage(projectKey, (int) bpId, (int) flowId, 0L, 0, messageTypeId, messageString, null, 0, "", false);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "flow status updated successfully");
			return "";
		} else {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "failed to update flow status");
			return "Fail to update flow status to" + (isEnable ? "enable" : "disable");
		}
	}

	/**
	 * Convenience overload that delegates to the two-argument startProject with componentLog set
	 * to false.
	 */
	public int startProject(String configXML) {
		boolean componentLog = false;
		return startProject(configXML, componentLog);
	}

	// returns 1 when running with active servers, 0 when running without, -99 otherwise, -2 on error
	public int checkProjectIsRunning(String projectKey) {
		int result = -99;
		// The project key is formatted in right away, but one %s slot is left for the phase word
		// filled in by each log call. For project P1, the first line reads "checkProjectIsRunning
		// - started.Project:[P1]".
		String messageFormat = "checkProjectIsRunning - %s." + String.format("Project:[%s]", projectKey);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "started"));
		try {
			SpaceServices spaceServices = new SpaceServices(projectKey);
			ProjectState projectState = spaceServices.getProjectComittedState(); 
			Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, "State:[" + projectState + "]"));
			// Only RUNNING changes the result, by counting the project's running servers.
			// NOT_EXIST sets -99 explicitly, and every other state keeps the initial -99.
			switch (projectState) {
			case RUNNING:
				result = spaceServices.getServerRunningCount(projectKey) > 0 ? 1 : 0; 
				break;
			case NOT_EXIST:
				result = -99;
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "failed"), e, 0);
			return -2;
		}
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "finished"));
		return result;
	}

	/**
	 * Reports each committed flow of the project with its bp and flow ids, enable and active
	 * flags, and current instance count. The flow count is logged before the XML is built.
	 */
	public String getFlowsStatus(String projectKey) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(GET_FLOW_STATUS_FORMAT, projectKey));
		SpaceServices spaceServices = new SpaceServices(projectKey);
		FlowData[] flows = spaceServices.getFlowsDataCommited();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(GET_FLOW_STATUS_FLOWS_FORMAT, projectKey, flows.length));
		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<flows>";
		for (FlowData flowData : flows) {
			ret += "<row>";
			ret += "<bpId>" + flowData.getBpId() + "</bpId>";
			ret += "<flowId>" + flowData.getFlowId() + "</flowId>";
			ret += "<isEnable>" + flowData.getIsEnable() + "</isEnable>";
			ret += "<isActive>" + flowData.getIsActive() + "</isActive>";
			ret += "<flowInstances>" + flowData.getCurrentInstances() + "</flowInstances>";
			ret += "</row>";
		}
		ret += "</flows>";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getFlowStatus - res = " + ret);
		return ret;
	}

	/**
	 * Lists the project's schedulers from a project-scoped SpaceServices, one row per entry, with
	 * owning server, bp and flow, scheduler id, isn, step, type and execution time.
	 */
	public String getSchedulerList(String projectKey) {
		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<schedulers>";
		SpaceServices spaceServices = new SpaceServices(projectKey);
		Scheduler[] schedulers = spaceServices.getSchedulers();
		for (Scheduler scheduler : schedulers) {
			ret += "<row>";
			ret += "<serverId>" + scheduler.getServerId() + "</serverId>";
			ret += "<bpId>" + scheduler.getBpId() + "</bpId>";
			ret += "<flowId>" + scheduler.getFlowId() + "</flowId>";
			ret += "<schedulerId>" + scheduler.getSchedulerId() + "</schedulerId>";
			ret += "<isn>" + scheduler.getIsn() + "</isn>";
			ret += "<stepId>" + scheduler.getStepId() + "</stepId>";
			ret += "<type>" + scheduler.getType() + "</type>";
			ret += "<exec>" + scheduler.getExecDataTime() + "</exec>";
			ret += "</row>";
		}
		ret += "</schedulers>";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getSchedulerList for project " + projectKey + " - " + ret);
		return ret;
	}

	/**
	 * Unlike most per-project reads, this one uses the shared unscoped services and passes the
	 * project key as an argument. Each lock row gives the resource name, the creating fsId and the
	 * creation date via toString.
	 */
	public String getLocksList(String projectKey) {
		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<locks>";
		Lock[] locks = spaceServices.getLocks(projectKey);
    for (Lock lock : locks) {
      ret += "<row>";
			ret += "<resourceName>" + lock.getName() + "</resourceName>";
			ret += "<fsId>" + lock.getFsidCreated() + "</fsId>";
			ret += "<createDateTime>" + lock.getCreateDate().toString() + "</createDateTime>";
			ret += "</row>";
		}
		ret += "</locks>";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getLocksList for project " + projectKey + " - " + ret);
		return ret;
	}
	
	/**
	 * Builds one row per PSS entry of the project. Any exception is logged at debug level and
	 * rethrown, so callers never get a partial document.
	 */
	public String getPSSList(String projectKey) throws Exception {
	  try{
	    String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
	    ret += "<PSS>";
	    PSSData[] pssList = spaceServices.getProjectPssData(projectKey);
	    for (PSSData pss: pssList) {
	      ret += "<row>";
	      ret += "<name>" + pss.getPssName() + "</name>";
	      ret += "<bpId>" + pss.getBpId() + "</bpId>";
	      ret += "<flowId>" + pss.getFlowId() + "</flowId>";
	      ret += "<oneTime>" + pss.getOneTime() + "</oneTime>";
	      ret += "</row>"; 
	    }
      ret += "</PSS>";
      return ret; 
	  }catch(Exception e){
	    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "PSS:" + e.toString());
      throw e;
	  }
	}
	
	/**
	 * Clears the project's worker lock objects through the shared services and always returns 0.
	 * The outcome is not checked.
	 */
	public int clearLocks(String projectKey){
	  spaceServices.clearProjectWorkersLockObjects(projectKey);
	  return 0;
	}
	
	/**
	 * Clears every PSS entry of the project through the shared services and always returns 0.
	 */
	public int clearPSS(String projectKey){
	  spaceServices.clearAllPSS(projectKey);
	  return 0;
	}
  
	/**
	 * Builds an unscoped SpaceServices and has it reload the message types for projectKey. Only
	 * projectKey is passed on to the reload.
	 */
	public void setActiveMessages(String projectKey, String msgs) throws Exception, ApplicationException, InstantiationException,
			IllegalAccessException {
		SpaceServices spaceServices = new SpaceServices();
		spaceServices.reloadMessagesTypes(projectKey);
	}

	/**
	 * Stores the flag under the shared-value key G.sys.ComponentLogging, which isComponentLogged
	 * reads back.
	 */
	public void setComponentLogging(String projectKey, boolean isLogged) {
		SpaceServices spaceServices = new SpaceServices(projectKey);
		spaceServices.sharedValSet("L", "G.sys.ComponentLogging", isLogged, "G", null);
	}
	
	public boolean isProjectLogged(String projectKey){
    return true;
  }
	
	public boolean isComponentLogged(String projectKey) {
		SpaceServices spaceServices = new SpaceServices(projectKey);
		// The stored value is cast to Boolean and unboxed. A null result from sharedValGet would
		// throw NullPointerException here.
		boolean isLogged = (Boolean) spaceServices.sharedValGet("G.sys.ComponentLogging");
		return isLogged;
	}
		
	/**
	 * Builds the detailed single-project report. It reads the project data, servers, flow
	 * requests, triggers, flows, bps and license features up front. It then appends sections in
	 * fixed order: project header, license, servers with their workers, flow requests, triggers,
	 * flows and bps. Names that become attributes go through replaceSpecialChars.
	 */
	public String getProjecstList(String projectKey) {
	  String ret = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>";
	  ret += "<Projects>";
	  SpaceServices spaceServices = new SpaceServices(projectKey);
	  ProjectData projectData = null;
	  try {
	    projectData = spaceServices.getProjectDataComitted(projectKey);
	    ServerData[] servers = spaceServices.getServers();
	    FlowRequest[] flowRequests = spaceServices.getFlowRequests();
	    TriggerData[] triggersData = spaceServices.getTriggers();
	    FlowData[] flowsData       = spaceServices.getFlowsDataCommited();
	    BpData[] bpdDta            = spaceServices.getBpDataCommited();
	    LicenseFeature[] licenseFeateData = spaceServices.getLicenseFeaturesCommited();
	    ret += "<Project projectKey=\"" + projectKey + "\">";
	    // With no committed project data, the status, start time and reserved thread elements are
	    // left out rather than written empty.
	    if(projectData != null){
	      ret += "<ProjectStatus>" + projectData.getProjectState().toString() + "</ProjectStatus>";
	      ret += "<StartDateTime>" + projectData.getCreatedTimestamp().toString() + "</StartDateTime>";
	      ret += "<ReservedLicenseThreads>" + projectData.getReservedLicenseThreads() + "</ReservedLicenseThreads>";
	    }
	    // The pending count is queried only when there is a flow request array. A null array is
	    // reported as 0.
	    if (flowRequests != null){
	      ret += "<PendingRequests>" + spaceServices.getPendingFlowRequests() + "</PendingRequests>";
	    }else{
	      ret += "<PendingRequests>0</PendingRequests>";
	    }
	    ret += "<ServersCount>" + servers.length + "</ServersCount>";
	    if(triggersData != null && triggersData.length > 0){
	      ret += "<LastTriggerInvocation>" + spaceServices.getLastTriggerInvocation() + "</LastTriggerInvocation>";
	    }else{
	      ret += "<LastTriggerInvocation></LastTriggerInvocation>";
	    }
	    // The last worker activity is read only when at least one server exists. Otherwise the
	    // element is written empty.
	    if(servers != null && servers.length > 0){
	      ret += "<LastWorkerActivity>" + spaceServices.getLastWorkerActivity() + "</LastWorkerActivity>";
	    }else{
	      ret += "<LastWorkerActivity></LastWorkerActivity>";
	    }
	    ret += "<Workers>" + spaceServices.getWorkersCount() + "</Workers>";
	    // The counter is fetched twice, each time through a fresh SpaceServices, and -1 is
	    // reported as 0.
	    if(getMessageServed(projectKey) == -1){
	      ret += "<MessagesServed>0</MessagesServed>";
	    }else{
	      ret += "<MessagesServed>" + getMessageServed(projectKey) + "</MessagesServed>";
	    }
	    if(licenseFeateData != null){
	      ret += "<License>";
	      for(int i=0; i<licenseFeateData.length; i++){
	        ret += "<Feature name=\"" + licenseFeateData[i].getLicenseFeature().toString() + "\">";
	        ret += "<LicenseCount>" + licenseFeateData[i].getLicenseCount() + "</LicenseCount>";
	        ret += "</Feature>";
	      }
	      ret += "</License>";
	    }
	    ret += "<Servers>";
	    if(servers != null){
	      ret += "<NumberOfServers>" + servers.length + "</NumberOfServers>"; 
	      for(int srvCnt=0; srvCnt<servers.length; srvCnt++){
	        int idleCount=0;
	        int inProcessCount=0;
	        // Workers are loaded per server, each time through a new project-scoped SpaceServices,
	        // keyed by that server's id.
	        WorkerData[] wrkData = getWorkersData(projectKey, servers[srvCnt].getServerId());
	        ret += "<Server host=\"" + servers[srvCnt].getServerName() + "\">";
	        ret += "<ServerId>" + servers[srvCnt].getServerId() + "</ServerId>";
	        ret += "<ProcessId>" + servers[srvCnt].getProcessId() + "</ProcessId>";
	        ret += "<LoadScheduler>" + servers[srvCnt].getLoadScheduler() + "</LoadScheduler>";
	        ret += "<LoadTriggers>" + servers[srvCnt].getLoadTriggers() + "</LoadTriggers>";
	        ret += "<StartRequestedTime>" + servers[srvCnt].getStartRequestedTime().toString() + "</StartRequestedTime>";
	        ret += "<LastUpdatedTime>" + servers[srvCnt].getLastUpdated().toString() + "</LastUpdatedTime>";
	        ret += "<ServerStatus>" + servers[srvCnt].getStatus().toString() + "</ServerStatus>";
	        ret += "<LicenseFeature>" + servers[srvCnt].getLicenseFeature() + "</LicenseFeature>";
	        ret += "<LicenseSN>" + servers[srvCnt].getLicenseSN() + "</LicenseSN>";
	        if(wrkData != null && wrkData.length > 0){
	          ret += "<NumberOfWorkers>" + wrkData.length + "</NumberOfWorkers>";
	        }else{
	          ret += "<NumberOfWorkers>0</NumberOfWorkers>";
	        }
	        ret += "<NumberOfRestarts>" + servers[srvCnt].getRestartTimes() + "</NumberOfRestarts>";
	        // The Workers block and the idle and in-process totals are written only when the
	        // server has at least one worker. A server with none gets just NumberOfWorkers 0.
	        if(wrkData != null && wrkData.length > 0){
	          ret += "<Workers>";
	          if(wrkData != null){
	            for(int wrkCount=0; wrkCount<wrkData.length; wrkCount++){
	              ret += "<Worker>";
	              Date createdTimeStamp = wrkData[wrkCount].getCreatedTimestamp();
	              ret += "<WorkerId>" + wrkData[wrkCount].getWorkerId() + "</WorkerId>";
	              ret += "<CreatedTimeStamp>" + createdTimeStamp.toString() + "</CreatedTimeStamp>";
	              // A null worker status stays null and is appended as the text "null". The WFC
	              // branch below is then skipped.
	              String workerStatus = null;
	              if(wrkData[wrkCount].getStatus() != null){
	                workerStatus = wrkData[wrkCount].getStatus().toString();
	              }
	              ret += "<WorkerStaus>" + workerStatus + "</WorkerStaus>";
	              // Waiting message ids are listed only for a status whose name matches
	              // WAIT_FOR_COMPLETION, ignoring case. They are joined with commas, so ids 12 and
	              // 15 give "12,15", and a null list gives an empty element.
	              if(workerStatus != null && workerStatus.equalsIgnoreCase("WAIT_FOR_COMPLETION")){
	                ArrayList<Long> wfcMessages = wrkData[wrkCount].getWFCMessages();
	                String wfcMessageList="";
	                if(wfcMessages != null){
	                  for(int wfcMessagesCnt=0; wfcMessagesCnt<wfcMessages.size(); wfcMessagesCnt++){
	                    if(wfcMessageList.equalsIgnoreCase("")){
	                      wfcMessageList = wfcMessageList + wfcMessages.get(wfcMessagesCnt);
	                    }else{
	                      wfcMessageList = wfcMessageList + "," + wfcMessages.get(wfcMessagesCnt);
	                    }
	                  }
	                  ret += "<WFCMessage>" + wfcMessageList + "</WFCMessage>";
	                }else{
	                  ret += "<WFCMessage></WFCMessage>";  
	                }
	              }else{
	                ret += "<WFCMessage></WFCMessage>";
	              }
	              ret += "<WorkerLastIsAlive>" + wrkData[wrkCount].getWorkerLastIsAlive().toString() + "</WorkerLastIsAlive>";
	              ret += "<WorkerServerLastIsAlive>" + wrkData[wrkCount].getServerLastIsAlive().toString() + "</WorkerServerLastIsAlive>";
	              ret += "<CurrentflowrequestId>" + wrkData[wrkCount].getCurrentMessageId() + "</CurrentflowrequestId>";
	              ret += "<TotalMessagesDone>" + wrkData[wrkCount].getMessagesDone() + "</TotalMessagesDone>";
	              Date currentTimestamp  = new Date();
	              // The elapsed milliseconds since creation are split into total hours, leftover
	              // minutes and leftover seconds, with no zero padding. For 3,725,000 ms the
	              // result is 1:2:5, and hours keep counting past 24.
	              long diff = Math.abs(currentTimestamp.getTime() - createdTimeStamp.getTime());
	              String runningTime = String.format("%d:%d:%d", 
	                  TimeUnit.MILLISECONDS.toHours(diff),
	                  TimeUnit.MILLISECONDS.toMinutes(diff)-TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)),
	                  TimeUnit.MILLISECONDS.toSeconds(diff)-TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diff))
	                  );
	              ret += "<RunningTime>" + runningTime + "</RunningTime>";
	              ret += "<WorkerHealth></WorkerHealth>";
	              ret += "<MessageId>" + wrkData[wrkCount].getCurrentMessageId() + "</MessageId>";
	              ret += "<WorkerLicenseFeature>" + wrkData[wrkCount].getLicenseFeature() + "</WorkerLicenseFeature>";
	              ret += "<LicenseStatus>" + wrkData[wrkCount].getLicenseStatus().toString() + "</LicenseStatus>";
	              ret += "<LicenseType>" + wrkData[wrkCount].getLicenseType().toString() + "</LicenseType>";
	              ret += "</Worker>";
	              // A current message id above zero counts the worker as in process, and exactly
	              // zero counts it as idle. A negative id is counted in neither total.
	              if(wrkData[wrkCount].getCurrentMessageId() > 0){
	                inProcessCount++;
	              }
	              if(wrkData[wrkCount].getCurrentMessageId() == 0){
	                idleCount++;
	              }
	            }
	          }
	          ret += "</Workers>";
	          ret += "<IdleWorkers>" + idleCount + "</IdleWorkers>";
	          ret += "<InProcessWorkers>" + inProcessCount + "</InProcessWorkers>";
	        }
	        ret += "</Server>";
	      }
	    }
	    ret += "</Servers>";
	    ret += "<FlowRequests>";
	    if(flowRequests != null && flowRequests.length > 0){
	      for(int flowReqCnt=0; flowReqCnt<flowRequests.length; flowReqCnt++){
	        ret += "<FlowRequest>"; 
	        ret += "<CreatedTimestamp>" + flowRequests[flowReqCnt].getCreatedTimestamp().toString() + "</CreatedTimestamp>";
	        ret += "<MsgId>" + flowRequests[flowReqCnt].getMessageId() + "</MsgId>";
	        ret += "<MsgStatus>" + flowRequests[flowReqCnt].getMessageStatus() + "</MsgStatus>";
	        // The numeric invoke component type is turned into a label by getInvocationType.
	        // Unknown codes give an empty Description.
	        ret += "<Description>" + getInvocationType(flowRequests[flowReqCnt].getInvokeComponentType()) + "</Description>";
	        ret += "<TriggerType>"+ flowRequests[flowReqCnt].getMessageStatus() + "</TriggerType>";
	        ret += "<BpId>" + flowRequests[flowReqCnt].getBpId() + "</BpId>";
	        ret += "<FlowId>" + flowRequests[flowReqCnt].getFlowId() + "</FlowId>";
	        ret += "<Timeout></Timeout>";
	        ret += "<WorkerId>" + flowRequests[flowReqCnt].getWorkerId() + "</WorkerId>";
	        ret += "</FlowRequest>";
	      }
	    }
	    ret += "</FlowRequests>";
	    ret += "<Triggers>";
	    int totalMessagesCreated=0;
	    if(triggersData != null && triggersData.length>0){
	      ret += "<TotalTriggers>" + triggersData.length + "</TotalTriggers>";
	      ret += "<TotalServers>" + "</TotalServers>";
	      // For each trigger, host details come from the servers whose id equals the trigger's
	      // server id. With no match the host elements are left out, and repeated ids would repeat
	      // them.
	      for(int trgCount=0; trgCount<triggersData.length; trgCount++){
	        ret += "<Trigger name=\"" + replaceSpecialChars(triggersData[trgCount].getTriggerName()) + "\">";
	        ret += "<BPId>" + triggersData[trgCount].getBpId() + "</BPId>";
	        ret += "<FlowId>" + triggersData[trgCount].getFlowId() + "</FlowId>";
	        ret += "<TriggerId>" + triggersData[trgCount].getTriggerId() + "</TriggerId>";
	        ret += "<CreatedTimestamp>" + triggersData[trgCount].getCreatedTimestamp() + "</CreatedTimestamp>";
	        ret += "<TriggerState>" + triggersData[trgCount].getTriggerState().toString() + "</TriggerState>";
	        int serverID = triggersData[trgCount].getServerId();
	        for(int serverCnt=0; serverCnt<servers.length; serverCnt++){
	          if(serverID == servers[serverCnt].getServerId()){
	            ret += "<HostName>" + servers[serverCnt].getServerName() + "</HostName>";
	            ret += "<HostProcessId>" + servers[serverCnt].getProcessId() + "</HostProcessId>";
	            ret += "<ServerId>" + servers[serverCnt].getServerId() + "</ServerId>";
	          }
	        }
	        ret += "<LastMessage>" + triggersData[trgCount].getLastWriteMessage().toString() + "</LastMessage>";
	        ret += "<LastIsAlive>" + triggersData[trgCount].getLastIsAlive().toString() + "</LastIsAlive>";
	        ret += "<NumberOfMessagesCreated>" + triggersData[trgCount].getInstanceCounter() + "</NumberOfMessagesCreated>";
	        // The running total of messages created adds each trigger's instance counter, cast
	        // back to int after the addition.
	        totalMessagesCreated = (int) (totalMessagesCreated + triggersData[trgCount].getInstanceCounter());
	        ret += "</Trigger>";
	      }
	    }
	    ret += "<TotalMessagesGenerated>" + totalMessagesCreated + "</TotalMessagesGenerated>";
	    ret += "</Triggers>";
	    ret += "<Flows>";
	    int activeFlowCount=0;
	    int enableFlowCount=0;
	    // Each flow element carries escaped name, bp id and flow id as attributes. The active and
	    // enabled totals below stay 0 when the flow array is null.
	    if(flowsData != null){
	      ret += "<TotalFlows>" + flowsData.length + "</TotalFlows>";
	      for(int flowCount=0; flowCount<flowsData.length; flowCount++){
	        String flowName = replaceSpecialChars(flowsData[flowCount].getFlowName());
	        int bpId = flowsData[flowCount].getBpId();
	        int flowId = flowsData[flowCount].getFlowId();
	        ret += "<Flow name=\"" + flowName + "\" bpId=\"" + bpId + "\" flowId=\"" + flowId + "\">";
	        ret += "<CurrentInstances>" + flowsData[flowCount].getCurrentInstances() + "</CurrentInstances>";
	        ret += "<TotalInvocations>" + flowsData[flowCount].getInstanceCounter() + "</TotalInvocations>";
	        ret += "<Enable>" + flowsData[flowCount].getIsEnable() + "</Enable>";
	        ret += "<Active>" + flowsData[flowCount].getIsActive() + "</Active>";
	        ret += "<MaxInstance>" + flowsData[flowCount].getMaxInstance() + "</MaxInstance>";
	        if(flowsData[flowCount].getIsActive()){
	          activeFlowCount++;
	        }
	        if(flowsData[flowCount].getIsEnable()){
	          enableFlowCount++;
	        }
	        ret += "</Flow>";
	      }
	    }
	    ret += "<TotalActive>" + activeFlowCount + "</TotalActive>";
	    ret += "<TotalEnable>" + enableFlowCount + "</TotalEnable>";
	    ret += "</Flows>";
	    ret += "<Bps>";
	    // Each bp is written as a self-closing element whose name is escaped.
	    if(bpdDta != null && bpdDta.length > 0){
	      for(int bpCount=0; bpCount<bpdDta.length; bpCount++){
	        int  bpId   = bpdDta[bpCount].getBpId();
	        String bpName = replaceSpecialChars(bpdDta[bpCount].getBpName());
	        ret += "<BP bpId=\"" + bpId + "\" bpName=\"" + bpName + "\"/>";
	      }
	    }
	    ret += "</Bps>";
	    ret += "</Project>";
	    ret += "</Projects>";
	  } catch (ApplicationException e) {
      Logger.logMessage(LogLevel.LEVEL_ERROR, module, "error in getProjects", e, 0);
      ret += "</Projects>";
      return ret;
    }
    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getProjectstList for project " + projectKey + " - " + ret);
	  return ret;
	}
	
	/**
	 * Opens a project-scoped SpaceServices and returns the workers registered under the given
	 * server id.
	 */
	private WorkerData[] getWorkersData(String projectKey, int serverID){
	  SpaceServices spaceServices = new SpaceServices(projectKey);
	  return spaceServices.getWorkers(serverID);
	}
	
	/**
	 * Maps the component invocation code of a flow request to the label shown in the Description
	 * element. Codes not listed fall to the default branch and give an empty string.
	 */
	private String getInvocationType(int invokeType){
	  String invocationType = "";
	  switch(invokeType){
	    case 0:
	      invocationType = "Empty (Regular)-NOT ALLOW"; 
	      break;
	    case 4:
	      invocationType = "Stand alone flow";
	      break;
	    case 1:
	      invocationType = "Empt (Sched)-NOT ALLOW";
	      break;
	    case 2:
	      invocationType = "Empty (Call Flow (Deprecated))-NOT ALLOW";
	      break;
	    case 6:
	      invocationType = "Call Flow";
	      break;
	    case 5: //deprecated http recovery
      invocationType = "Empty (HTTP Recovery (Deprecated))-NOT ALLOW";
      break;
	    case 3:
	      invocationType = "Empty (used by Recovery Flow , but not any more)";
	      break;
	    case -1:
	      invocationType = "LogicFlow";
	      break;
	    case 15:
	      invocationType = "Trigger (Sync)";
        break;
        
      case 7:
      invocationType = "Call Flow Mapper";
      break;
    case 8:
      invocationType = "ErrorFlow Mapper";
      break;
	      
	  case -53:
      invocationType = "Auto Repeat";
      break;
	  case -52:
      invocationType = "Auto Start";
      break;
	  case -54:
      invocationType = "PSS Invoke";
      break;
	    case -50:
	      invocationType = "Scheduler";
	      break;
	    case -51:
	      invocationType = "Trigger (Async)";
	      break;
	    case -56:
	      invocationType = "InvokeFlow(Async)";
	      break;
	    case -57:
	      invocationType = "Recovery after Project Restart (Recovery Policy)";
	      break;
	    case -58:
	      invocationType = "Restart of Timeout (Timeout Policy)";
	      break;
	    case -55:
	      invocationType = "CleanUpFlow";
	      break;
	    case -2:
	      invocationType = "ErrorFlow";
	      break;
	    case 9:
	        invocationType = "parallel";
	        break;
     default:
       break;
	    
	  }
	  
	  
	  return invocationType;
	}
	
	/**
	 * Delegates license type recalculation for the project to a project-scoped SpaceServices. Its
	 * checked exceptions propagate to the caller.
	 */
	public void RecalculateLicenseType(String projectKey) throws ApplicationException, InstantiationException,IllegalAccessException {
		SpaceServices services = new SpaceServices(projectKey);
		services.RecalculateLicenseType(projectKey);
	}
	
  /**
   * Asks the space to start the server only from the START_FAILED, STOPPED or STOPPED_FAILED
   * statuses. A null ServerData means the start did not happen. The log lines use the
   * "restartServer" label.
   */
  public ServerData startServer(String projectKey, int serverID) {
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "restartServer - started");
    List<ServerData.Status> statuses = Arrays.asList(ServerData.Status.START_FAILED, ServerData.Status.STOPPED,
            ServerData.Status.STOPPED_FAILED);
    SpaceServices services = new SpaceServices(projectKey);
    ServerData server = services.startServer(serverID, statuses);
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "restartServer - updatedServer = " + server);
    boolean success = server != null;
    LogLevel level = success ? LogLevel.LEVEL_INFO : LogLevel.LEVEL_ERROR;
    Logger.logMessage(level, module, "restartServer - " + (success ? "finished successfully" : "failed to restart"));
    return server;
  }

  /**
   * The stop is requested only for a server in RUNNING status, with the given timeout in seconds.
   * Success is the boolean the space returns.
   */
  public boolean stopServer(String projectKey, int serverID, int timeoutInSeconds) {
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "stopServer - started");
    List<ServerData.Status> statuses = Arrays.asList(ServerData.Status.RUNNING);
    boolean success = new SpaceServices(projectKey).stopServer(serverID, timeoutInSeconds, statuses);
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "stopServer - stop server command sent to space");
    LogLevel level = success ? LogLevel.LEVEL_INFO : LogLevel.LEVEL_ERROR;
    Logger.logMessage(level, module, "stopServer - " + (success ? "finished successfully" : "failed to stop server"));
    return success;
  }
  
  /**
   * Deletion is allowed from the same stopped or failed statuses as startServer. A non-null
   * returned ServerData counts as success.
   */
  public boolean deleteServer(String projectKey, int serverID) {
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "deleteServer - started");
    List<ServerData.Status> statuses = Arrays.asList(ServerData.Status.START_FAILED, ServerData.Status.STOPPED,
            ServerData.Status.STOPPED_FAILED);
    ServerData server = new SpaceServices(projectKey).deleteServer(serverID, statuses);
    boolean success = server != null;
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "deleteServer - stop server command sent to space");
    LogLevel level = success ? LogLevel.LEVEL_INFO : LogLevel.LEVEL_ERROR;
    Logger.logMessage(level, module, "deleteServer -" + (success ? "finished successfully" : "failed to delete server"));
    return success;
  }
  
  /**
   * Builds a new ServerData for the project with restart and retry counts at zero and a server
   * list holding only the host. It returns that object when the space accepts it. It returns null
   * when startNewServer returns false or throws.
   */
  public ServerData startNewServer(String projectKey, String host, String projects,
                             Boolean loadTriggers, Boolean loadScheduler,
                             Boolean loadAutoStart, Integer workersNumber) {
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "startNewServer - started");
    SpaceServices services = new SpaceServices(projectKey);
    ServerData data = new ServerData(projectKey);
    data.setAutoStartFlow(loadAutoStart);
    data.setServerName(host);
    data.setProjectsDirectory(projects);
    data.setLoadTriggers(loadTriggers);
    data.setLoadScheduler(loadScheduler);
    data.setNumberOfWorkers(workersNumber);
    data.setRestartTimes(0);
    data.setRetryCount(0);
    List<String> servers = new ArrayList<String>();
    servers.add(host);
    data.setServers(servers);
    try {
      if (services.startNewServer(data)) {
        Logger.logMessage(LogLevel.LEVEL_INFO, module, "startNewServer - server started");
      } else {
        Logger.logMessage(LogLevel.LEVEL_ERROR, module, "startNewServer - server started");
        data = null;
      }  
    } catch (Exception e) {
      data = null;
      Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected exception in startNewServer", e, 0);
    }

    Logger.logMessage(LogLevel.LEVEL_INFO, module, "startNewServer - finished, data = " + data);
    return data; 
  }
  
  /**
   * Fetches one server's data from the project-scoped space. Any exception is logged and turned
   * into a null result, so callers cannot tell a failure from a missing server.
   */
  public ServerData getServer(String projectKey, Integer serverID) {
    String message = null;
    message = String.format(GET_SERVER_PARAMETERS, projectKey, serverID);
    Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
    SpaceServices services = new SpaceServices(projectKey);
    ServerData data = null;
    try {
      data = services.getServer(serverID);
      message = "getServer - data found " + data;  
      Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
    } catch (Exception e) {
      Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected exception while getting server from space ", e, 0);
    }
    Logger.logMessage(LogLevel.LEVEL_INFO, module, "getServer - finished");
    return data;
  }
  
	/**
	 * Escapes the five XML special characters for use in attribute values. The ampersand is
	 * replaced first so the entities added afterwards are not escaped again. For example, a<b&c
	 * becomes a&lt;b&amp;c. Null and empty input is returned unchanged.
	 */
	private String replaceSpecialChars(String s) {
    String strNew = s;
    if (strNew != null && !strNew.equalsIgnoreCase("")) {
      strNew = strNew.replaceAll("&", "&amp;");
      strNew = strNew.replaceAll("<", "&lt;");
      strNew = strNew.replaceAll(">", "&gt;");
      strNew = strNew.replaceAll("\"", "&quot;");
      strNew = strNew.replaceAll("'", "&apos;");
    }

    return strNew;
   }
	     
}

/*
 * Manages one server process of a project against a shared space through the inherited
 * spaceServices: it connects to the space, registers the server, loads project metadata and
 * license data, polls for commands with keep-alive updates, tracks worker liveness and decides
 * which triggers and scheduler entries this server takes. A constructor connects to the space
 * first, then connect() registers the server and stores the returned ServerData. After that come
 * loadProject, updateProjectStateInitialized and updateServerRunning, then repeated getCommand
 * polling; disconnect deletes the server entry. Many later calls dereference the serverData field
 * set by connect(), so connect() must have returned non-null before they run. processId and
 * LICENSE_FEATURE are static, so they are shared by every instance in the JVM.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.ibolt.commons.logging.SystemInfo;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.Sapr3Data;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.TriggerLoadData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ServerManagerEntity extends BaseEntity {

	private String serverName;
	/**
	 * Static, so each constructor overwrites it for every instance; the last one built wins.
	 */
	public static int processId; // server process id
	/**
	 * Set only by the first constructor, as are loadScheduler and numberOfWorkers; the validating
	 * constructor leaves them false and 0.
	 */
	private boolean loadTriggers;
	private boolean loadScheduler;
	private int numberOfWorkers;
	/**
	 * Assigned by connect() and read by most later calls; it stays null until connect() succeeds.
	 */
	private ServerData serverData;
	/**
	 * Lazily computed result of sapTriggerShouldRunOnCurrentServer, reused by every later
	 * canTriggerLoad call.
	 */
	private boolean sapTriggerShouldRunOnCurrentServer;
	/**
	 * Guard that makes the SAP lookup run at most once per instance, even when the computed answer
	 * is false.
	 */
	private boolean sapTriggerShouldRunOnCurrentServer_Checked;

	private LogModules module = LogModules.SERVER;
	/**
	 * Arguments, in order: toString(), the step text, project key, server id, process id.
	 */
	private static final String SERVER_GET_COMMAND_FORMAT = "%s - %s.[PROJECT:%s],[ID:%d],[PROCESS:%d]";
	/**
	 * Static copy of the trimmed feature name, written by loadLicenseData and visible to all
	 * instances.
	 */
	public static String LICENSE_FEATURE;
	
	static{
		// Runs once, when the class loads, so the logger knows the module enum before any message
		// is logged.
		Logger.setLogModuleClass(LogModules.class.getName());
	}

	public ServerManagerEntity(String spaceName, String spaceGroup, String spaceLocators, String projectKey,
			String serverName, int serverId, int processId, boolean loadTriggers, boolean loadScheduler, int numberOfWorkers)
			throws ApplicationException {
		// Both keys are trimmed here, so a null projectKey fails with a NullPointerException
		// before any validation or logging.
		super(projectKey.trim(),serverId);
		this.serverName=serverName.trim();
		ServerManagerEntity.processId = processId;
		this.loadTriggers = loadTriggers;
		this.loadScheduler = loadScheduler;
		this.numberOfWorkers = numberOfWorkers;
		// Relies on the inherited spaceServices, which this constructor does not assign itself.
		connectToSpace(spaceName, spaceGroup, spaceLocators);
	}

	private void connectToSpace(String spaceName, String spaceGroup,
			String spaceLocators) throws ApplicationException {
		// A null discovery result counts as not connected, as does one that reports itself
		// invalid.
		SpaceDiscoveryObject discovery=spaceServices.initGS(spaceName,spaceGroup,spaceLocators);
		boolean connected = (discovery!=null)? discovery.isValid() : false;
		String message="";
		LogLevel level;
		// Failure is only logged at error level and no exception is thrown, so the caller goes on
		// even when the space is unreachable.
		if (connected) {
			message += "********** Connection to space established **********";
			level = LogLevel.LEVEL_INFO;
		}
		else {
			message = "FAILED to connect";
			level = LogLevel.LEVEL_ERROR;
		}
		Logger.logMessage(level, module, String.format("connectToSpace - %s.Space:[%s],Group:[%s],Locators:[%s]",message, spaceName, spaceGroup, spaceLocators));
	}

	public ServerManagerEntity(String spaceName, String spaceGroup,	String spaceLocators, String projectKey, String serverName,	 int spaceServerId) throws ApplicationException {
		// The identity hash in the prefix ties the constructor's log lines to this instance.
		String prefix = "ServerManagerEntity@"+Integer.toHexString(hashCode())+".constructor - ";
		Logger.logMessage(LogLevel.LEVEL_DEBUG,module,prefix+"====== validating parameters =======");
		// validate projectKey
		if (projectKey == null) {
			throw exception("Project is NULL", false);
		} else {
			this.projectKey = projectKey.trim();
		}
		// Built from the untrimmed projectKey argument, while the field holds the trimmed value.
		spaceServices=new SpaceServices(projectKey);
		if (serverName == null) {
			throw exception("ServerName is NULL",false);
		}
		else{
			this.serverName=serverName.trim();
		}
		// validate spaceServerId
		if (spaceServerId == 0) {
			// true makes the helper build an IllegalArgumentException; the null checks above pass
			// false and get a NullPointerException.
			throw exception("Wrong SpaceServerId - 0",true);
		}else{
			this.serverId=spaceServerId;
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG,module,prefix+"======= all parameters valid =======");
		// trying to establish connection to the server
		String messageFormat = String.format("ServerManagerEntity@%x - MSG.Project:[%s],ServerID:[%d],ServerName:[%s]", this.hashCode(), this.projectKey, spaceServerId, this.serverName);
		messageFormat = messageFormat.replaceFirst("MSG", "%s");
		// This message uses the template as its own step text.
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat,messageFormat));
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "creating processID"));
		// create process identifier
		String processIdString = SystemInfo.getProcessId(); // Server process
		String message = String.format(messageFormat,String.format("ProcessID:[%s]",processIdString));
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		try {
			// A process id string that is not a decimal integer throws NumberFormatException; it
			// is logged and rethrown unchecked, ending construction.
			processId = new Integer(processIdString);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "processID created sucessfully");
		} catch (NumberFormatException e) {
			// store error in log
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "failed to parse processID"),e,0);
			e.printStackTrace();
			throw e;
		}
		// An ApplicationException is rethrown as is and any other Throwable is wrapped in one, so
		// callers only see the declared checked type.
		try {
			// Try to connect to space
			connectToSpace(spaceName, spaceGroup, spaceLocators);
		}  catch (Throwable e){
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected error",e,0);
			if (e instanceof ApplicationException){
				ApplicationException exception=(ApplicationException)e;
				throw exception;
			}else
				throw new ApplicationException(e);
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "*********** Created successfully ***********"));
	}

	private static RuntimeException exception(String message, boolean isIllegalArgument) {
		// For example "Project is NULL" becomes "Project is NULL.Constructor terminated with
		// exception".
		message+=".Constructor terminated with exception";
		Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SERVER, message);
		RuntimeException exception = (isIllegalArgument)? new IllegalArgumentException(message) : new NullPointerException(message);
		// Drops the first stack frame, which belongs to this helper, so the printed and thrown
		// trace starts at the constructor that called it.
		StackTraceElement[] elements = exception.getStackTrace();
		StackTraceElement[] trimmedElements = Arrays.copyOfRange(elements, 1, elements.length);
		exception.setStackTrace(trimmedElements);
		exception.printStackTrace();
		// Returned, not thrown, so the caller writes throw exception(...) and the compiler sees
		// the branch end.
		return exception;
	}
	/**
	 * Method in charge of connecting to space and pull all project information from space
	 * @return null or {@link ServerData} - if null the operations in {@link ServerMain} should be stopped
	 * @throws Exception - any exception that was thrown
	 */
	public ServerData connect() throws Exception{
		// Shared parameter suffix for every log line of this call; %s in messageFormat takes the
		// step text.
		String parameteres=String.format("Project:[%s],ServerID:[%d],ServerName:[%s],Process:[%d]", projectKey, serverId, serverName,processId);
		String messageFormat = "connect - %s." + parameteres;
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "started"));
		// Get project object from space
		if (spaceServices.isProjectExist(projectKey)){
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat, "found in space"));		        
			String projectStateName=spaceServices.getProjectState(projectKey);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat,"ProjectState:["+projectStateName+"]"));
			// valueOf throws IllegalArgumentException when the stored name matches no
			// ProjectState, and that exception propagates out of connect().
			ProjectState state=ProjectState.valueOf(projectStateName);	            
			// A project being shut down yields null without registering the server, which callers
			// treat as a signal to stop.
			if (state==ProjectState.SHUTDOWN_IN_PROGRESS){
				String message=String.format(messageFormat,"project in SHUTDOWN_IN_PROGRESS state.Method terminated");
				Logger.logMessage(LogLevel.LEVEL_WARN, module, message);
				return null;
			}
		}
		String message=String.format(messageFormat,"try to connect to space");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,message);
		// The result replaces the serverData field even when it is null, so later calls see the
		// failed state.
		serverData = spaceServices.connect(serverId,serverName, processId);
		LogLevel level;
		if (serverData != null) {
			// A null restart count is treated as 0 before the last-update refresh.
			int restartTimes=serverData.getRestartTimes() == null ? 0 : serverData.getRestartTimes();
			spaceServices.updateServerLastUpdate(serverId,restartTimes,serverData.getProcessId());		
			message = String.format(messageFormat,"*********** Server CONNECTED to space ***********");
			level = LogLevel.LEVEL_INFO;
		} 
		else{
			message = String.format(messageFormat,"*********** Server FAILED to connect to space ***********");
			level = LogLevel.LEVEL_WARN;			
		}
		Logger.logMessage(level,module,message);
		return serverData;
	}

	public void updateServerRunning() throws Exception {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "updateServerRunning - ServerID:[" + serverId + "]");
		// Marks the server RUNNING with no reason, then refreshes its last update using the stored
		// serverData values.
		spaceServices.updateServerStatus(serverId, ServerData.Status.RUNNING, null);
		LogLevel info=LogLevel.LEVEL_INFO;
		spaceServices.updateServerLastUpdate(serverData.getServerId(), serverData.getRestartTimes(), serverData.getProcessId());
		// Banner lines are padded to 75 characters: "*%74s" with "*" gives a star, 73 spaces and a
		// star, and "*%47s%27s" gives 1+47+27 columns.
		String message=String.format("***************************************************************************");
		Logger.logMessage(info, module, message);
		message=String.format("*%74s","*");
		Logger.logMessage(info, module, message);
		message=String.format("*%47s%27s","SERVER IS RUNNING NOW", "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%74s","*");
		Logger.logMessage(info, module, message);
		// The hash is padded to 8 hex digits so the Reference line keeps the same 75-character
		// width.
		message=String.format("*%30s%2s [%8x]%31s", "Reference", "=", hashCode(), "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%25s%7s %-20s%21s", "Name","=", "["+serverName+"]", "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%23s%9s [%-19s%21s", "Id","=", serverId+"]", "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%28s%4s [%-19s%21s", "Process","=", processId+"]", "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%28s%4s %-20s%21s", "Project","=", "["+projectKey+"]", "*");
		Logger.logMessage(info, module, message);
		message=String.format("*%74s","*");
		Logger.logMessage(info, module, message);		
		message=String.format("***************************************************************************");
		Logger.logMessage(info, module, message);		
	}

	public void updateServerFailed(String reason) {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "updateServerFailed - ServerID:[" + serverId + "], Reason : "+reason);
		// Records START_FAILED together with the reason text, so the cause is kept with the server
		// entry.
		spaceServices.updateServerStatus(serverId, ServerData.Status.START_FAILED, reason);
	}
	/**
	 * Disconnect from space
	 *
	 */
	public void disconnect() {
		String messageFormat = "disconnect - %s." + String.format("Project:[%s],ServerID:[%d],ServerName:[%s],ProcessID:[%d]", projectKey, serverId, serverName,processId);
		// Deleting the server entry ends the registration made by connect().
		spaceServices.deleteServer(serverId);
		Logger.logMessage(LogLevel.LEVEL_INFO, module,String.format(messageFormat,"************* Server Disconnected **************"));
	}
	public void updateAutoFlowsExecuted(){
		try {
			// Any exception here is logged and swallowed, so callers never see a failure from this
			// keep-alive style update.
			spaceServices.updateServerAutoFlowExecuted(serverData.getServerId(), serverData.getRestartTimes(), serverData.getProcessId());
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format("failed to updateServerAutoFlowExecuted "+ e));
		}
	}

	public String getProjectState () throws Exception {
		// An absent project reports NOT_EXIST instead of querying a state that is not stored.
		boolean isExist = spaceServices.isProjectExist(projectKey);
		if (!isExist)
			return ProjectState.NOT_EXIST.toString();
		else{
			return spaceServices.getProjectState(projectKey).toString();
		}
	}

	public boolean getProjectDebugMode() throws ApplicationException {
		return spaceServices.getProjectDebugMode(projectKey);
	}

	public String getProjectIbpBuildVersion() throws Exception{
		return spaceServices.getProjectIbpBuildVersion(projectKey);
	}


	public void updateServerDataDebugModeState(boolean isDebugMode) throws Exception{
		spaceServices.setServerDebugMode(serverId, isDebugMode);
	}
	/**
	 * Loading metadata into GigaSpaces:  write projectMetaObj to space.
	 * @throws java.lang.Exception 
	 **/
	public void loadProject(ProjectMetadata projectObj, boolean isDebugModeLoaded) throws Exception {		
		// Includes the debug flag in every log line so the two load modes can be told apart.
		String messageFormat = "loadProject - %s."  + String.format("Project:[%s],ServerID:[%d],ServerName:[%s],ProcessID:[%d],IsDebugModeLoaded:[%b]", projectKey, serverId, serverName,processId,isDebugModeLoaded);
		Logger.logMessage(LogLevel.LEVEL_TRACE,module,String.format(messageFormat, "started"));
		// Refreshes the server's last update before the transactional load, the same keep-alive
		// that getCommand logs, so the server entry looks current while the load runs.
		int restartTimes=serverData.getRestartTimes() == null ? 0 : serverData.getRestartTimes();
		spaceServices.updateServerLastUpdate(serverData.getServerId(), restartTimes, serverData.getProcessId());
		spaceServices.loadProjectTransactional(projectObj,isDebugModeLoaded);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat, "*********** Metadata LOADED ***********"));
	}

	/**
	 * upon completion of metadata initializations  - write project with state RUNNING to space.
	 * @throws java.lang.Exception 
	 **/
	public void updateProjectStateInitialized() throws Exception {		
		// Called after loadProject; the project is set to RUNNING only after metadata is written.
		String messageFormat = "updateProjectStateInitialized - %s." + String.format("Project:[%s],ServerID:[%d],ServerName:[%s],ProcessID:[%d]", projectKey, serverId, serverName,processId);
		Logger.logMessage(LogLevel.LEVEL_DEBUG,module,String.format(messageFormat, "started"));
		int restartTimes=serverData.getRestartTimes() == null ? 0 : serverData.getRestartTimes();
		// Keep-alive refresh before the state change, using a null-safe restart count.
		spaceServices.updateServerLastUpdate(serverData.getServerId(), restartTimes, serverData.getProcessId());
		spaceServices.updateProjectStatePUTransactional(projectKey, ProjectState.RUNNING);
		Logger.logMessage(LogLevel.LEVEL_INFO,module,String.format(messageFormat, "*********** Project RUNNING ***********"));
	}

	public ServerCommand getCommand() throws Exception{
		String message="";
		message = String.format(SERVER_GET_COMMAND_FORMAT, toString(), "started",projectKey,serverId,processId);
		Logger.logMessage(LogLevel.LEVEL_TRACE,module,message);
		ServerCommand serverCommand=null;
		try {
			int restartTimes=serverData.getRestartTimes() == null ? 0 : serverData.getRestartTimes();
			// Each poll doubles as the keep-alive; a false result means no server entry is in the
			// space.
			boolean ret=spaceServices.updateServerLastUpdate(serverId,restartTimes,serverData.getProcessId());
			if(ret)
				message = String.format(SERVER_GET_COMMAND_FORMAT, toString(), "KEEP-ALIVE (updateServerLastUpdate)",projectKey,serverId,processId);
			else // There is no server in space
				throw new Exception("EntryNotInSpaceException");

			Logger.logMessage(LogLevel.LEVEL_TRACE,module,message);

			// Null means no pending command; the log level drops to trace for that case to keep
			// idle polling quiet.
			serverCommand=spaceServices.getServerCommand(serverId);
			message = String.format(SERVER_GET_COMMAND_FORMAT, toString(), "finished",projectKey,serverId,processId);
			LogLevel level=(serverCommand==null? LogLevel.LEVEL_TRACE : LogLevel.LEVEL_DEBUG);
			Logger.logMessage(level,module,message +" " + serverCommand);
		} catch (Exception e) {
			message = toString() + " general ERROR";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message,e,0);
			throw e;
		}
		return serverCommand;
	}

	public void updateMessageCommandStatus(long msgCommandId, String status) {
		// The status string is turned into a MessageStatus through Utils before it is written to
		// the command.
		MessageStatus messageStatus=Utils.resolveEnumFromString(MessageStatus.class, status, true);
		spaceServices.updateCommandStatus(msgCommandId, messageStatus);
	}

	public boolean isWorkerWorkedOnFsId(int workerId, long fsId) {
		// The worker record is dereferenced directly, so an id with no worker data throws
		// NullPointerException.
		WorkerData worker=spaceServices.getWorkerData(workerId);
		return worker.isWorkingOnFsId(fsId);
	}

	public ArrayList<Integer> getServerWorkerList() {
		ArrayList<Integer> res = spaceServices.getWorkersIdx(serverId);
		String parameteres = String.format("Project:[%s],ServerID:[%d]", projectKey, serverId);
		String messageFormat = "getServerWorkerList - %s." + parameteres;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "Result:" + res));
		return res;
	}


	public ArrayList<Integer> getServerWorkerListWorkingOnFsId(long fsid) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		// Does one getWorkerData lookup per worker of this server and keeps the ids whose worker
		// reports fsid.
		ArrayList<Integer> serverWorkers = spaceServices.getWorkersIdx(serverId);
		for (Integer integer : serverWorkers) {
			if (isWorkerWorkedOnFsId(integer, fsid))
				result.add(integer);
		}
		String parameteres = String.format("Project:[%s],ServerID:[%d],FsID:[%d]", projectKey, serverId, fsid);
		String messageFormat = "getServerWorkerListWorkingOnFsId - %s." + parameteres;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "Result:" + result));
		return result;
	}

	public String getSuspiciousWorkers() {
		String res = ""; // holds all suspicious workers, seperated by commas
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.MINUTE, -1);
		// Cutoff is one minute before now; a worker is suspicious when its last is-alive stamp is
		// older than that but it is still flagged alive.
		Date currentTime = Utils.getDateCalculated(Calendar.MINUTE, -1);
		WorkerData[] serverWorkers=spaceServices.getWorkers(serverId);
		for (WorkerData workerData : serverWorkers) {
			if (workerData.getWorkerLastIsAlive().before(currentTime) && workerData.getIsAlive())
				res += "," + workerData.getWorkerId();
		}
		if (res.length() > 0)
			res = res.substring(1); // if workers exist remove extra comma at the
		// beginnig.
		String messageFormat="getSuspiciousWorkers - %s.Project:["+String.format("%s],ServerID:[%d],ServerName:[%s]", projectKey, serverId, serverName);
		LogLevel level;
		String message;
		// No suspicious workers returns an empty string and logs at trace; any hit is logged as a
		// warning.
		if (res.isEmpty()) {
			level=LogLevel.LEVEL_TRACE;
			message = "Result:[0]";
		} else {
			level=LogLevel.LEVEL_WARN;
			message = String.format("Result:[%s]", res);			
		}
		Logger.logMessage(level,module, String.format(messageFormat,message));
		return res;
	}

	public void reportWorkerExist(int workerId) {
		// Refreshes the worker's is-alive stamp under this server and project, which keeps it out
		// of getSuspiciousWorkers results.
		spaceServices.updateLastIsAlveServer(serverId, workerId,projectKey);
	}

	public void reportWorkerNotExist(int workerId) {
		// Marks the worker as not alive, so getSuspiciousWorkers no longer lists it even with a
		// stale stamp.
		spaceServices.updateNotIsAlve(serverId, workerId,projectKey);
	}

	public WorkerData getWorkerData(int workerId) {
		return spaceServices.getWorkerData(workerId);
	}

	public String getServerName() {
		return serverName;
	}

	public int getProcessId() {
		return processId;
	}

	public boolean isLoadTriggers() {
		return loadTriggers;
	}

	public boolean isLoadScheduler() {
		return loadScheduler;
	}

	public int getNumberOfWorkers() {
		return numberOfWorkers;
	}

	public void stopProject() {
		// Stops the project by key, passing 3 as the second argument.
		spaceServices.stopProject(projectKey, 3);
	}

	public void loadLicenseData(String licenseFeature, String serialNumber,
			Integer licenseCount, Integer numberOfFixedLicense,
			String vendorString, String expDate, String checkSum) {	
		String messageFormat = "loadLicenseData - %s."+String.format("Project:[%s],ServerID:[%d],ServerName:[%s],ProcessID:[%d]", projectKey, serverId, serverName,processId);
		// The feature name is trimmed for the static field, the server record and the license
		// load; licenseFeature must not be null.
		LICENSE_FEATURE=licenseFeature.trim();
		serverData.setLicenseFeature(licenseFeature.trim());
		// The serial number is stored on serverData as given but trimmed for the license load
		// below.
		serverData.setLicenseSN(serialNumber);
		// The Integer is unboxed into updateProjectData's int parameter, so a null
		// numberOfFixedLicense throws NullPointerException before anything is written.
		updateProjectData(numberOfFixedLicense);
		// Writes the updated serverData back to the space before the license itself is loaded.
		spaceServices.writeMessage(serverData);
		spaceServices.loadLicenseData(licenseFeature.trim(),serialNumber.trim(),licenseCount, expDate, vendorString, checkSum);
		String message = String.format("************ License LOADED ************** Feature:[%s],SerialNumber:[%s],LicenseCount:[%d],NumberOfFixedLicenses:[%d],VendorString:[%s],ExpDate:[%s],CheckSum:[%s]",licenseFeature, serialNumber, licenseCount, numberOfFixedLicense, vendorString, expDate, checkSum);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat,message));
	}

	public LicenseFeature getLicenseData(String feature) {
		LicenseFeature featureObj=spaceServices.getLicenseServices().getLicenseFeatureCommited(feature);
		String messageFormat = "getLicenseData - %s."+String.format("Project:[%s],ServerID:[%d],ServerName:[%s],ProcessID:[%d]", projectKey, serverId, serverName,processId);
		// When no committed feature is found the log shows the requested name and null is
		// returned.
		String message="Result:["+(featureObj==null? feature : featureObj.getLicenseFeature())+"].Feature:["+feature+"]";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,message));
		return featureObj;
	}

	public int  getWorkersCheckedOutFeature(String feature) {
		// Counts workers whose license status is CHECKED_OUT for the feature; the other filters
		// are left null.
		int ret = spaceServices.getLicenseServices().getWorkersCount(feature, null, null, WorkerData.LicenseStatus.CHECKED_OUT, null);
		return ret;
	}

	private void updateProjectData(int numberOfFixedLicense) {
		spaceServices.updateProjectnumberOfFixedLicense(projectKey, numberOfFixedLicense);		
	}

	/**
	 * Decides in order: no serverData or LoadTriggers off gives false, a null or empty load list
	 * gives true, a matching list entry gives true, then the type 140 case with the cached SAP
	 * flag. Example: list holds bp 1, flow 2, trigger 3; (1,2,3,any) loads, (1,2,4,140) loads only
	 * if the SAP flag is true, (1,2,4,5) does not.
	 */
	public boolean canTriggerLoad(int bpId, int flowId, int triggerId, int triggerTypeId) {
		String message="canTriggerLoad. checking for bpId : "+bpId+", flowId : "+flowId+", triggerId : "+triggerId;
		try {
			
			if(serverData == null)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR,module, "canTriggerLoad :serverData is null." );
				return false;
			} 
				
			
			if(! serverData.getLoadTriggers())
			{
				Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", LoadTriggers = false. trigger will not load");
				return false;
			}
			List<TriggerLoadData> triggerLoadData = serverData.getTriggerLoadData();
			// No load list means no restriction, so every trigger loads on this server.
			if(triggerLoadData == null)
			{
				Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", triggerLoadData = null. trigger will load");
				return true;
			}
				
			if(triggerLoadData.size() == 0)
			{
				Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", triggerLoadData.size = 0. trigger will load");
				return true;
			}
			// Computed only once a non-empty load list exists, then reused for every later call.
			if(!sapTriggerShouldRunOnCurrentServer_Checked){
				sapTriggerShouldRunOnCurrentServer_Checked=true;
				sapTriggerShouldRunOnCurrentServer=sapTriggerShouldRunOnCurrentServer(triggerLoadData);
			}
			for(TriggerLoadData loadDataItem : triggerLoadData) 
			{
				// Matches on bp, flow and trigger ids only; the trigger type plays no part in this
				// match.
				if( 
						(loadDataItem.getBpId() == bpId )                      && 
						(loadDataItem.getFlowId() == flowId )                  && 
						(loadDataItem.getTriggerId() == triggerId )
				)
				{
					Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", the trigger in the list. trigger will load");
					return true ;
				}
			}
			// Sap trigger: if current server load only this (pending) sap trigger ( while other sap triggers defined in another server ),
			// in order to save memory, or server crash , we dont like to load not-pending sap triggers,
			// but in this case (pending sap trigger) we must load pending sap trigger to receive pending message
			//In this case , pending sap trigger received pending message , and run the flow, but no other sap trigger work (cause its respective memory not loaded)
			if(triggerTypeId == 140 && sapTriggerShouldRunOnCurrentServer){
				Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", the trigger not in the list. but another sap trigger defined in current server.");
				return true;
			}
			
			Logger.logMessage(LogLevel.LEVEL_INFO,module, message +", the trigger not in the list. trigger will not load");
		} 
		catch (Exception e) 
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, message +", an error occur . trigger will not load. " + e);
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, message +", default . trigger will not load. ");
			return false;
		}

		return false;
	}
	private boolean sapTriggerShouldRunOnCurrentServer(List<TriggerLoadData> triggerLoadData) {
		// Sap trigger: always server load all sap triggers, then, if current server load only this (pending) sap trigger ( while other sap triggers defined in another server ),
				// in order to save memory, we dont like to load not-pending sap triggers.
		Sapr3Data[] sap = spaceServices.getSapR3Data(projectKey);
		// True as soon as any load-list entry matches any SAP R/3 record on bp, flow and trigger
		// id; no match gives false.
		for (TriggerLoadData triggerLoadData2 : triggerLoadData) {
			for (Sapr3Data sapr3Data : sap) {
				if(triggerLoadData2.getBpId().equals(sapr3Data.getBpId()) && triggerLoadData2.getFlowId().equals(sapr3Data.getFlowId()) && triggerLoadData2.getTriggerId().equals(sapr3Data.getTriggerId())){
					return true;
				}
			}
		}
		return false;
	}
	public void registerExtTrigger(long bpId, long flowId, long triggerId, String stepName, int triggerTypeId) throws ApplicationException {
		int srvId=serverId;
		// HTTP and web service triggers are registered under server id 0 instead of this server's
		// id; every other type uses serverId.
		if ((triggerTypeId == TriggerData.TRIGGER_TYPE_ID.HTTP.getTriggerType()) || 
			(triggerTypeId == TriggerData.TRIGGER_TYPE_ID.WEB_SERVICE.getTriggerType())){
			srvId = 0;
		}
		spaceServices.registerTrigger(srvId,bpId,flowId,triggerId,stepName, 0,0,0,triggerTypeId,true).longValue();
	}
	public ArrayList<Scheduler> getSchedulerData(){
		// Scheduler entries are read from the previous server when this is a first start, so its
		// schedules carry over.
		int srvId = getPrvServerId();
		Scheduler[] schedulerArray = spaceServices.getSchedulerData(srvId);
		// The array is copied into an ArrayList the caller can change.
		ArrayList<Scheduler> sch = new ArrayList<Scheduler>(Arrays.asList(schedulerArray));
		return sch;
	}
	/**
	 * In addition to metadata, the Server needs to pull and override the scheduler data from the previuos server<br>
	 * After pulling the data we need to delete the previous server scheduler data
	 */
	public void removeOldSchedulerData(){
		// Only a different previous id is cleared, so a restart under the same id never deletes
		// its own scheduler data.
		if (serverId != getPrvServerId()){
			spaceServices.removeOldSchedulerData(getPrvServerId());
			}
	}

	private int getPrvServerId(){
		int srvId = serverId;
		int restartTimes=serverData.getRestartTimes() == null ? 0 : serverData.getRestartTimes();
		// Only a first start (restart count 0) with a previous-id list takes the last listed id;
		// for example [4, 9] gives 9, while a restart count of 2 keeps serverId. An empty non-null
		// list makes get(-1) throw IndexOutOfBoundsException.
		if (restartTimes==0 && serverData.getPreviousServersId()!=null){
			srvId = (Integer) serverData.getPreviousServersId().get(serverData.getPreviousServersId().size() - 1);
		}
		return srvId;
	}
	/**
	 * Run GC 
	 */
	public void gc() {
		// Logs heap bytes used before and after the collection request; System.gc() is only a
		// request the JVM may ignore, so the two figures can match.
		MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "before gc info : "+heapMemoryUsage.getUsed());
		System.gc();
		heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "after  gc info : "+heapMemoryUsage.getUsed());
	}
	
	@Override
	public String toString() {
		// Class simple name plus identity hash in hex; getCommand uses it as the prefix of its log
		// lines.
		return this.getClass().getSimpleName()+"@"+Integer.toHexString(this.hashCode());
	}
}

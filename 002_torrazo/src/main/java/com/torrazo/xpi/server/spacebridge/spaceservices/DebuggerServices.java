/*
 * Keeps debugger state for a project in a GigaSpaces space: control-list entries (breakpoints and
 * suspends) and one ExecutionStatus entry per debugged thread, and switches the project's servers
 * between debug and production mode. Most methods build an SQLQuery criteria string that starts
 * with the project key and adds an "AND field=value" clause for each argument not equal to -1.
 * They then count, clear, read or rewrite the matching entries. Updates follow a read-committed
 * read, change in memory, then space.write pattern. setSpace must run before any method that
 * touches the space, and attach/detach write one command per server and then poll once a second
 * for the servers to switch.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.server.FlowSequenceData;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.data.server.debugger.ControlList;
import com.torrazo.xpi.server.data.server.debugger.ExecutionStatus;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvSetDebugMode;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

import java.util.ArrayList;

import javax.xml.bind.DatatypeConverter;

/**
 * Depends on two collaborators: spaceServices, fixed at construction, for server, message, worker
 * and project lookups, and space, injected later, for every read, write, count and clear.
 */
public class DebuggerServices {

	/**
	 * Each constant pairs the numeric code a caller passes to checkThreadMode with a criteria
	 * suffix. Each suffix starts with " AND " so it can be appended straight onto an existing
	 * criteria string.
	 */
	private static enum ThreadMode {
		
		/**
		 * Matches threads with executeNext 1 and status 0, which is the state
		 * updateRunModePerThread and createThreadData give a thread that is not in status 9 or 10.
		 */
		Run("Run_Mode", 1, " AND executeNext=1 AND status=0" ), 
        /**
         * Matches executeNext 0 and status 1, which is the state setStopModeState4AllThreads gives
         * a thread that is not in status 9 or 10.
         */
        Stop("Stop_Mode", 2, " AND executeNext=0 AND status=1");
        
        private final String criteria;
        private final int mode;
        private final String name;
        
        private ThreadMode(String name, int mode, String criteria) {
        	this.criteria = criteria;
        	this.mode = mode;
        	this.name = name;
		}
        
        /**
         * Scans the constants in declaration order and returns the first with a matching code. Any
         * code other than 1 or 2 yields null, which checkThreadMode reports as an error and
         * answers with -1.
         */
        private static ThreadMode parse(int mode){
        	ThreadMode[] modes = ThreadMode.values();
        	for (ThreadMode threadMode : modes){
        		if (threadMode.mode == mode)
        			return threadMode;
        	}
        	return null;
        }

        /**
         * Produces log text such as "Run_Mode(1)" or "Stop_Mode(2)" for checkThreadMode messages.
         */
        @Override
        public String toString(){
        	return String.format("%s(%d)", this.name, this.mode);
        }

        /**
         * Returns "{1,2}", built from the constants' codes so the error message stays in step with
         * them.
         */
        private static String legalModes(){
        	return String.format("{%d,%d}", Run.mode, Stop.mode);
        }
	}
	
	private static final LogModules LOG_MODULE = LogModules.SPACESERVICES_DEBUGGER;
	/**
	 * Also serves as the error result: most int methods here return it when the project key is
	 * empty.
	 */
	private static final int RANGE = -1; // This value means "all" - for select will return all data according to given criteria, for delete will do delete all data according to given criteria
	
	/**
	 * Set once in the constructor. buildParentsThreads ignores it and builds its own instance for
	 * the given project.
	 */
	private SpaceServices spaceServices;
	/**
	 * Stays null until setSpace is called, so any data method called before then fails on its
	 * first space access.
	 */
	private Space space;
	
	/**
	 * Each sort suffix is appended after all AND clauses, because the ORDER BY must end the
	 * criteria string, and is passed to getByCriteriaThreadData, which reads a single entry.
	 */
	private static final String SortKeyByBreakPoint = " ORDER BY breakpoint,projectKey,threadId,bpId,flowId,stepId";
	private static final String SortKeyByInsert = " ORDER BY projectKey,threadId,bpId,flowId,stepId";
	private static final String SortKeyByInternalThreadId = " ORDER BY projectKey,internalProcessThreadId,threadId";
	private static final String SortKeyByParentThreadId = " ORDER BY projectKey,parentThreadId,threadId,bpId,flowId,stepId";
	
	/**
	 * Only stores the collaborator. The space is supplied separately through setSpace.
	 */
	public DebuggerServices(SpaceServices spaceServices) {
		this.spaceServices = spaceServices;
	}
	
	/**
	 * Package-private. It must run before any method in this class that reads or writes the space.
	 */
	void setSpace(Space space) {
		this.space = space;
	}

	/**
	 * Builds one CmdSrvSetDebugMode carrying the target flag and wraps that same object in a
	 * separate ServerCommand for each project server, writing each command to the space. The
	 * method does not wait for servers to act; debugProject polls for that. With no servers, only
	 * the start and finish trace lines are logged.
	 */
	private void setServersDebugMode(String projectKey, boolean isDebug) throws Exception{
		String modeString = modeString(isDebug);
		// The project and mode are formatted in once, leaving the leading %s for the phase text,
		// e.g. "setServersDebugMode - started. Project:[P1],Mode:[Debug]".
		String messageFormat = "setServersDebugMode - %s. " + String.format("Project:[%s],Mode:[%s]", projectKey, modeString);
		Logger.logMessage(LogLevel.LEVEL_TRACE,LOG_MODULE, String.format(messageFormat, "started"));
		
		final CmdSrvSetDebugMode cmd = new CmdSrvSetDebugMode();
		cmd.setDebugMode(isDebug);
		
		// Every project server gets the command whatever its status, while getSeversInMode counts
		// only RUNNING servers.
		ServerData[] servers = this.spaceServices.getServerServices().getProjectServers();
		for (ServerData serverData : servers) {
			int targetServerId = serverData.getServerId();
			String serverName = serverData.getServerName();

			// A fresh message per server, since each ServerCommand carries a single target server
			// id.
			ServerCommand srvCommandDebug = spaceServices.getMessageServices().createNewMessage(ServerCommand.class);
			srvCommandDebug.setTargetServerId(targetServerId);
			srvCommandDebug.setCommandType("SET_DEBUG_MODE");
			srvCommandDebug.setCommandData(cmd);
			
			space.write(srvCommandDebug);
			Logger.logMessage(LogLevel.LEVEL_INFO, LOG_MODULE, 
					String.format(messageFormat, modeString + " for Server(ID:[" + targetServerId + "],Name:[" + serverName + "])"));
		}
		Logger.logMessage(LogLevel.LEVEL_TRACE,LOG_MODULE,String.format(messageFormat, "finished"));
	}

	/**
	 * Returns how many RUNNING project servers report a debug flag equal to isDebug. Servers in
	 * any other status are skipped, so a stopped server never counts as lagging behind.
	 */
	private int getSeversInMode(String projectKey, Boolean isDebug){
		String modeString = modeString(isDebug);
		String messageFormat = "getSeversInMode - %s. " + String.format("Project:[%s],Mode:[%s]", projectKey, modeString);
		Logger.logMessage(LogLevel.LEVEL_TRACE,LOG_MODULE, String.format(messageFormat, "started"));
		
		int result = 0; 
		ServerData[] servers = this.spaceServices.getServerServices().getProjectServers();
		for (ServerData serverData : servers) {
			if (serverData.getStatus() == ServerData.Status.RUNNING){
				Integer serverId = serverData.getServerId();
				String serverName = serverData.getServerName();
				Boolean serverMode = serverData.getIsDebugMode();
				
				// Boolean.equals is false for a null server flag, so a server that reports no mode
				// is never counted. A null isDebug would already have thrown in modeString.
				if (isDebug.equals(serverMode)){
					result ++;
					String message = "found server in " + modeString + " mode.";
					message += "Server(Name:[" + serverName+ "],ID:[" + serverId + "])";
					Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, message));
				}
			}
		}
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, result  + " in " + modeString + " mode"));
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "" + result + " in " + modeString + "mode"));
		return result;
	}

	/**
	 * Unboxing means a null argument throws NullPointerException. true maps to "Debug" and false
	 * to "Production".
	 */
	public static  String modeString(Boolean isDebug) {
		return isDebug ? "Debug" : "Production";
	}

	/**
	 * Builds the entry in memory only. Nothing is written here; addOrUpdateBreakPointOrSuspend
	 * does the write.
	 */
	ControlList createBreakPointOrSuspend(String projectKey, int bpId, int flowId, int stepId, int type, int tableId,
			String expressionDev, String expressionDep) {

		ControlList newObject = new ControlList();
		newObject.setProjectKey(projectKey);
		newObject.setBpId(bpId);
		newObject.setFlowId(flowId);
		newObject.setStepId(stepId);
		newObject.setTableId(tableId);
		newObject.setType(type);
		newObject.setExpressionDev(expressionDev);
		newObject.setExpressionDep(expressionDep);
		newObject.setUniqeId(newObject.getUniqeId());
		
		return newObject;
	}
	
	/**
	 * Returns 0 after writing the entry, or -1 for an empty project key. No read is done first, so
	 * the same write is used whether or not a matching entry already exists.
	 */
	int addOrUpdateBreakPointOrSuspend(String projectKey, int bpId, int flowId, int stepId, 
									   int type, int tableId, String expressionDev, String expressionDep){
		// The assert only fires when assertions are enabled, so the if below repeats the check for
		// normal runs. A null key throws NullPointerException at equalsIgnoreCase in both places.
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "addOrUpdateBreakPointOrSuspend project=" + projectKey);
		
		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}

		ControlList newObject = createBreakPointOrSuspend(projectKey, bpId, flowId, stepId, type, tableId, expressionDev, expressionDep);
		if (newObject == null) {
			return RANGE;
		}

		space.write(newObject);

		return 0;
	}
	
	/**
	 * This method removes (from space) the ControlList entry (of a breakpoint or a suspended) according to given data.
	 * In order to use it in order to delete all Control List entries of a given project, call this method as below:
	 * deleteBreakPointOrSuspend(projectKey, -1, -1, -1, -1, -1)
	 * 
	 * @return a int that indicates that the data was removed (0) , or some error occurs (-1)
	 */
	int deleteBreakPointOrSuspend(String projectKey, int bpId, int flowId, int stepId, int type, int tableId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "deleteBreakPointOrSuspend project=" + projectKey);

		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}

		// Each argument equal to -1 drops its clause and widens the match. For example, key "P1",
		// bpId 3, type 2 and the rest -1 gives "projectKey='P1' AND bpId=3 AND type=2". All -1
		// clears every control-list entry of the project.
		String criteria = "projectKey='" + projectKey + "'";
		
		if (bpId != RANGE) {
			criteria += " AND bpId=" + bpId;
		}

		if (flowId != RANGE) {
			criteria += " AND flowId=" + flowId;
		}

		if (stepId != RANGE) {
			criteria += " AND stepId=" + stepId;
		}

		if (type != RANGE) {
			criteria += " AND type=" + type;
		}

		if (tableId != RANGE) {
			criteria += " AND tableId=" + tableId;
		}

		SQLQuery<ControlList> query = new SQLQuery<ControlList>(ControlList.class, criteria);
		// clear removes every matching entry. The method returns 0 whether or not anything
		// matched.
		space.getGigaSpace().clear(query);

		return 0;
	}

	/**
	 * This method checks if an entry in ControlList is located according to given data.
	 * 
	 * @return a String that contains the data of the found entry. If the object was not found, the value "-1" is returned.
	 */
	String checkBreakPointOrSuspend(String projectKey, int bpId, int flowId, int stepId, int type, int tableId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "checkBreakPointOrSuspend project=" + projectKey);

		if (projectKey.equalsIgnoreCase("")) {
			return "-1";
		}

		// The criteria are built the same way as in deleteBreakPointOrSuspend, so the same -1
		// wildcard rules apply.
		String criteria = "projectKey='" + projectKey + "'";
		
		if (bpId != RANGE) {
			criteria += " AND bpId=" + bpId;
		}

		if (flowId != RANGE) {
			criteria += " AND flowId=" + flowId;
		}

		if (stepId != RANGE) {
			criteria += " AND stepId=" + stepId;
		}

		if (type != RANGE) {
			criteria += " AND type=" + type;
		}

		if (tableId != RANGE) {
			criteria += " AND tableId=" + tableId;
		}

		SQLQuery<ControlList> query = new SQLQuery<ControlList>(ControlList.class, criteria);
		// Reads all matches with read-committed isolation, but only the first element is used
		// below. When several entries match, which one comes first is left to the space.
		ControlList[] returnList = (ControlList[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		if (returnList != null && returnList.length > 0) {
			// Reply fields are joined by "#|#". For example, type 1 with expressionDev " x>5 "
			// gives "0#|#1#|#x>5", and type 2 gives "0#|#2#|#" because the expression is added
			// only for type 1.
			String returnString = "0#|#" + returnList[0].getType() + "#|#";
			if (returnList[0].getType() == 1 && returnList[0].getExpressionDev() != null && returnList[0].getExpressionDev() != "") {
				returnString += returnList[0].getExpressionDev().trim();
			}
			return returnString;
		}

		// The same "-1" is returned for an empty key, so a caller cannot tell a missing entry from
		// a rejected call.
		return "-1";
	}
	
	/**
	 * This method returns an XML that contains all Control List entries that associated with the given projectKey.
	 */
	String getBreakPointsAndSuspends(String projectKey) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "getBreakPointsAndSuspends project=" + projectKey);

		if (projectKey.equalsIgnoreCase("")) {
			return "";
		}

		// An empty key returns "" without even this header. A project with no entries returns the
		// header plus "<controlList></controlList>".
		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		ret += "<controlList>";

		String criteria = "projectKey='" + projectKey + "'";

		SQLQuery<ControlList> query = new SQLQuery<ControlList>(ControlList.class, criteria);
		ControlList[] returnList = (ControlList[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		if (returnList != null) {
			for (ControlList rowData : returnList) {
				// Values are concatenated as they are, so a null expression appears as the text
				// "null" and field values are not escaped.
				ret += "<row>";
				ret += "<bpId>" + rowData.getBpId() + "</bpId>";
				ret += "<flowId>" + rowData.getFlowId() + "</flowId>";
				ret += "<stepId>" + rowData.getStepId() + "</stepId>";
				ret += "<type>" + rowData.getType() + "</type>";
				ret += "<tableId>" + rowData.getTableId() + "</tableId>";
				ret += "<devExpression>" + rowData.getExpressionDev() + "</devExpression>";
				ret += "<depExpression>" + rowData.getExpressionDep() + "</depExpression>";
				ret += "</row>";
			}
		}

		ret += "</controlList>";

		return ret;
	}
	
	/**
	 * Shared by setContinueStatePerThread and setRunModeState4AllThreads. Every thread matching
	 * the criteria is set to execute next, gets a new status and has its breakpoint flag cleared,
	 * then is written back. The result is 1 if at least one thread was found, else 0.
	 */
	private int updateRunModePerThread(String criteria){
		String messageFormat = "updateRunModePerThread - %s." + Utils.criteria(criteria); 
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		
		ExecutionStatus[] threadsList = (ExecutionStatus[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		if (threadsList != null && threadsList.length > 0) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "found " + threadsList.length + " threads"));
			for (ExecutionStatus threadData : threadsList) {

				threadData.setExecuteNext(1);
				int threadStatus = threadData.getStatus();
				// Statuses 9 and 10 both become 10, and every other status becomes 0. For example,
				// 9 gives 10, 10 gives 10 and 1 gives 0.
				int updateStatus  = threadStatus == 9 || threadStatus == 10 ? 10 : 0;
				threadData.setStatus(updateStatus);
				// Only threads currently flagged at a breakpoint have the flag reset.
				if (threadData.getBreakpoint()){
					threadData.mySetBreakpoint(0);
				}
				
				// Each thread is written on its own, so an exception part-way leaves the threads
				// already processed updated.
				space.write(threadData);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Thread:[" + threadData.getThreadId() + "],New status:[" + threadData.getStatus() + "]"));
			}
			return 1;
		}
		
		Logger.logMessage(LogLevel.LEVEL_WARN, LOG_MODULE, String.format(messageFormat, "no threads found"));
		return 0;
	}

	/*
	 * This method marks all threads (as specific as possible according to given parameters) to continue running. 	
	 */
	int setContinueStatePerThread(String projectKey, int threadId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "setContinueStatePerThread project=" + projectKey);
		
		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}

		// threadId>=1 leaves out entries with id 0 or below. For example, key "P1" and threadId 7
		// give "projectKey='P1' AND threadId>=1 AND threadId=7", while threadId -1 targets all of
		// the project's threads.
		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		if (threadId != RANGE) {
			criteria += " AND threadId=" + threadId;
		}
		return updateRunModePerThread(criteria);
	}

	/**
	 * Returns 1 if at least one thread matches the requested mode, 0 if none does, and -1 for an
	 * unknown mode code or an empty key. The mode is checked before the key.
	 */
	int checkThreadMode(String projectKey, int threadId, int ModeCheck) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String parametersFormat = "Project:[%s], ThreadID:[%d], ThreadMode:[%s]";
		
		ThreadMode threadMode = ThreadMode.parse(ModeCheck);
		
		// threadMode may still be null here, and %s then prints "null" in the log text.
		String messageFormat = "checkThreadMode - %s."	+ String.format(parametersFormat, projectKey, threadId, threadMode);  
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (threadMode == null){
			String message = String.format(messageFormat, "unknown ModeCheck, expected:" + ThreadMode.legalModes() + ". Method terminated");
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, message);
			return RANGE;
		}

		if (projectKey.equalsIgnoreCase("")){
			String message = String.format(messageFormat, "Project:[" + projectKey + "].Method terminated");
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, message);
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		
		if (threadId != RANGE) {
			criteria += " AND threadId=" + threadId;
		}

		// For example, ModeCheck 2 and threadId 5 give "projectKey='P1' AND threadId>=1 AND
		// threadId=5 AND executeNext=0 AND status=1".
		criteria += threadMode.criteria;
	
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		
		// Only a count is fetched, and any count above zero collapses to 1.
		int count = space.getGigaSpace().count(query);
		int result = count > 0 ? 1 : 0;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Result:[" + result + "]"));
		
		return result;

	}

	/*
	 * This method marks the next step of the given thread (if exists...)  
	 */
	int setNextStep(String projectKey, int threadId, int nextStepId ,  boolean setValueTo ) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		assert (threadId != 0) : "Unexpected threadID. thread ID must be provided";
		
		String parameters = String.format("Project:[%s],Thread:[%d],NextStep:[%d],SetValueTo:[%b]",projectKey,threadId,nextStepId,setValueTo);
		String messageFormat = "setNextStep - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}
		
		// The assert only rejects 0, but this check also rejects -1, so there is no all-threads
		// form of this call.
		if (threadId <= 0) {
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId ;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, Utils.criteria(criteria));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		
		if (threadData != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE,"received:" + threadData.getUniqeId());
			
			// -1 keeps the stored step id, and only the indication flag below is changed.
			if (nextStepId != -1) {
				threadData.setStepId(nextStepId);
			}
			
			// The boolean is stored as 1 or 0 through the int-taking setter.
			threadData.mySetSetNextStepIndication(setValueTo ? 1 : 0);
			space.write(threadData);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE,"Thread data updated in space");
			
			return 1;
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE,"Thread data not found");

		return 0;
	}
	
	/**
	 * 
	 * This method marks all threads (as specific as possible according to given parameters) to stop running.
	 * @return 1 if threads were updated, 0 if no thread was found, or -1 if some error occurs
	 */
	int setStopModeState4AllThreads(String projectKey) {
		// Every project thread with id >= 1 is set to not execute next and given a stop status,
		// then written back. The breakpoint flag is left as it is.
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		
		String messageFormat = "setStopModeState4AllThreads - %s." + "Project:[" + projectKey + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		
		ExecutionStatus[] threadsList = (ExecutionStatus[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		// Any non-null array returns 1, even an empty one, unlike updateRunModePerThread, which
		// needs at least one element.
		if (threadsList != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "found threads:" + threadsList.length));
			for (ExecutionStatus threadData : threadsList) {

				threadData.setExecuteNext(0);
				int threadStatus = threadData.getStatus();
				// Statuses 9 and 10 both become 10, and any other status becomes 1. For example, 0
				// gives 1 and 9 gives 10.
				int updateStatus = threadStatus == 9 || threadStatus == 10 ? 10 : 1;
				threadData.setStatus(updateStatus);
				space.write(threadData);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, 
						String.format(messageFormat, "Thread:[" + threadData.getThreadId() + "],New Status:[" + updateStatus + "] updated in space"));
			}
			return 1;
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "no thread found"));
		return 0;
	}
	
	/**
	 * 
	 * This method marks all threads of the given project to continue running.
	 * @return 1 if threads were updated, 0 if no thread was found, or -1 if some error occurs
	 */
	int setRunModeState4AllThreads(String projectKey) {
		// Builds the same criteria as setContinueStatePerThread with threadId -1, so it updates
		// every project thread with id >= 1.
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		
		String messageFormat = "setRunModeState4AllThreads - %s." + "Project:[" + projectKey + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}
		
		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		return updateRunModePerThread(criteria);
	}

	/**
	 * This method returns the ExecutionStatus object that corresponds to the given parameters.
	 */
	ExecutionStatus getThreadData(String projectKey, int threadId, String internalProcessThread) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided"; 
		
		String messageFormat = "getThreadData - %s." + String.format("Project:[%s],ThreadID:[%d],InternalProcessThread:[%s]",projectKey,threadId,internalProcessThread);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return null;
		}
	
		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId;
		// The string "-1" means any internal process thread. The value is trimmed because
		// createThreadData stores it trimmed. A null value throws NullPointerException.
		if (internalProcessThread.equalsIgnoreCase("-1") == false) {
			criteria += " AND internalProcessThreadId='" + internalProcessThread.trim() + "'";
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Result:[" + threadData + "]"));
		return threadData;
	}
	
	/**
	 * Writes the entry exactly as given and returns 0, or returns -1 for null without touching the
	 * space.
	 */
	int setThreadData(ExecutionStatus threadData) {
		if (threadData == null) {
			return RANGE;
		}

		space.write(threadData);
		return 0;
	}


	/**
	 * This method removes the ExecutionStatus object that corresponds to the given parameters from space.
	 * If projectKey is specified and threadId='-1', then all threads of given projectKey will be removed.
	 * @return a int that indicates that the data was removed (0) or some error occurs (-1)
	 */
	int deleteThreadData(String projectKey, int threadId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String messageFormat = "deleteThreadData - %s" + String.format(".Project:[%s],ThreadID:[%d]", projectKey,threadId);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "'";
		if (threadId != RANGE) {
			criteria += " AND threadId=" + threadId;
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		space.getGigaSpace().clear(query);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "finished"));
		
		return 0;
	}
	
	/**
	 * This method checks if a given thread exists (according to given parameters) 
	 * @return int the number of threads found (0 - no thread found)
	 */
	int checkThreadExists(String projectKey, int threadId, String internalProcessThread) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String messageFormat = "checkThreadExists - %s." + String.format("Project:[%s],Thread:[%d],InternalProccessThread:[%s]", projectKey, threadId, internalProcessThread);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));

		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		
		if (threadId != RANGE) {
			criteria += " AND threadId=" + threadId;
		}

		if (internalProcessThread.equalsIgnoreCase("-1") == false) {
			criteria += " AND internalProcessThreadId='" + internalProcessThread.trim() + "'";
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		int count = space.getGigaSpace().count(query);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Result:[" + count + "]"));
		return count;
	}

	/**
	 * Applies a debugger command to one thread and stores varPack on it. The result is 1 if the
	 * thread was found and written, 0 if not, and -1 for an empty key.
	 */
	int packThreadProcess(String projectKey, int threadId, byte[] varPack, int packType, boolean stepModeOn) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "packThreadProcess project=" + projectKey);

		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId;
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);

		if (threadData != null) {
			// Status 9 and 10 are kept by continue and pause. An unknown packType changes no
			// state, and only varPack is stored.
			switch(packType){
			case 0: //Continue 
				threadData.setExecuteNext(1);
				if(threadData.getStatus() != 9 && threadData.getStatus() != 10) {
					threadData.setStatus(0);
				}
				
				break;
			case 1: //Pause
				threadData.setExecuteNext(0);
				if (threadData.getStatus() != 9 && threadData.getStatus() != 10){
					threadData.setStatus(1);
				}
				break;
			case 2: //Step
				// Only status 0 or 1 moves to a step status. For example, status 1 with stepModeOn
				// true becomes 9, while status 9 or 10 stays unchanged.
				if (threadData.getStatus() == 1 || threadData.getStatus() == 0) {
					threadData.setStatus(stepModeOn ? 9 : 10);
				}
				if (threadData.getContextPacked() == 1){
					// reset the packed-context flag
					threadData.setContextPacked(0);
				}
				break;
			default:
				break;
			}
			// Runs for every packType, including unknown ones.
			threadData.setParamPack(varPack);
			space.write(threadData);
			return 1;
		}

		return 0;
	}

	/**
	 * Updates the step id and the tree view entry name of the given thread.
	 */
	int updateThreadData(String projectKey, int threadId, int newStepId, String newStepName) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String messageFormat = "updateThreadData - %s."	+ String.format("Project:[%s],Thread:[%d],NewStepId:[%d],NewStepName:[%s]", projectKey, threadId, newStepId, newStepName);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE ,String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		
		if (threadData != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Thread data found"));
			
			threadData.setStepId(newStepId);
			threadData.setTreeViewEntryName(newStepName);
			
			space.write(threadData);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Thread data updated in space"));
			
			return 1;
		}
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Thread data NOT found"));
		return 0;
	}
	
	/*
	 * This method updates the parentThread of the given thread (if exists...)  
	 */
	int updateThreadNewParent(String projectKey, int threadId, int newParentThreadId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		assert (threadId != 0) : "Unexpected threadID. thread ID must be provided";
		
		String parameters = String.format("Project:[%s],Thread:[%d],NewParentThreadId:[%d]",projectKey,threadId,newParentThreadId);
		String messageFormat = "updateThreadNewParent - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			return RANGE;
		}
		
		if (threadId <= 0) {
			return RANGE;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId ;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, Utils.criteria(criteria));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		
		if (threadData != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, "received:" + threadData.getUniqeId());
			
			// -1 leaves the parent unchanged, but the entry is still written and 1 is returned.
			if (newParentThreadId != -1) {
				threadData.setParentThreadId((long)newParentThreadId);
			}
			
			space.write(threadData);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, "Thread data updated in space");
			
			return 1;
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, "Thread data not found");

		return 0;
	}

	/**
	 * Always writes a brand-new entry and returns 0, or -1 for an empty key, without checking for
	 * an existing thread. buildParentsThreads does that check before calling.
	 */
	int createThreadData(String projectKey, int threadId, int bpId, int flowId, int stepId, int parentThreadId, int executionReason, 
			String internalProcessId, int flowSeq, String newStepName, int workerId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String parameters = String.format("Project:[%s],Thread:[%d],BP:[%d],Flow:[%d],Step:[%d],ParentThread:[%d],ExecutionReason:[%s],InternalProccess:[%s]" + 
										  "FlowSeq:[%d],NewStepName:[%s],Worker:[%d]",
										   projectKey,threadId,bpId,flowId,stepId,parentThreadId,executionReason,internalProcessId, flowSeq,newStepName,workerId);
		
		String messageFormat = "createThreadData - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return RANGE;
		}

		ExecutionStatus threadData = new ExecutionStatus();
		threadData.setProjectKey(projectKey);
		threadData.setThreadId((long) threadId);
		threadData.setBpId(bpId);
		threadData.setFlowId(flowId);
		threadData.setStepId(stepId);
		threadData.setFlowSeq(flowSeq);
		threadData.setParentThreadId((long) parentThreadId);
		// A new thread starts with executeNext 1 and status 0, the state ThreadMode.Run matches.
		threadData.setExecuteNext(1);
		threadData.setStatus(0);
		threadData.setFlowExecutionReason(executionReason);
		// Trimmed here so the trimmed comparisons built by the query methods can find it. A null
		// value throws NullPointerException.
		threadData.setInternalProcessThreadId(internalProcessId.trim());
		threadData.setTreeViewEntryName(newStepName);
		threadData.setWorkerId(workerId);
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "created"));
		space.write(threadData);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "sent to space"));

		return 0;
	}

	/**
	 * This method returns an XML that contains all threads that associated with the given projectKey.
	 */
	String getProjectThreads(String projectKey) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String messageFormat = "getProjectThreads - %s." + "Project:[" + projectKey + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return "";
		}

		String ret = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\" standalone=\"no\" ?>";
		// The root element name is spelled "threadslList", and consumers must match that exact
		// text.
		ret += "<threadslList>";

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		ExecutionStatus[] returnList = (ExecutionStatus[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		if (returnList != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "threads found"));
			for (ExecutionStatus rowData : returnList) {
				ret += "<row>";
				ret += "<threadId>" + rowData.getThreadId() + "</threadId>";
				ret += "<bpId>" + rowData.getBpId() + "</bpId>";
				ret += "<flowId>" + rowData.getFlowId() + "</flowId>";
				ret += "<stepId>" + rowData.getStepId() + "</stepId>";
				ret += "<parentThreadId>" + rowData.getParentThreadId() + "</parentThreadId>";
				ret += "<fsId>" + rowData.getFlowSeq() + "</fsId>";
				ret += "<status>" + rowData.getStatus() + "</status>";
				// The boolean breakpoint flag is written as 1 or 0.
				ret += "<breakPIndication>" + (rowData.getBreakpoint() ? 1:0) + "</breakPIndication>";
				ret += "<executionReason>" + rowData.getFlowExecutionReason() + "</executionReason>";
				ret += "<entryName>" + rowData.getTreeViewEntryName() + "</entryName>";
				ret += "<internalProcId>" + rowData.getInternalProcessThreadId() + "</internalProcId>";
				ret += "<executeNext>" + rowData.getExecuteNext() + "</executeNext>";
				ret += "<contextPacked>" + rowData.getContextPacked() + "</contextPacked>";
				ret += "</row>";
			}
		} 
		
		ret += "</threadslList>";
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Result:[" + ret + "]"));
		
		return ret;
	}

	/**
	 * This method returns the number of threads that associated with the given projectKey
	 */
	int getProjectNoOfThreads(String projectKey) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String messageFormat = "getProjectNoOfThreads - %s." + "Project:[" + projectKey + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return 0;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		ExecutionStatus[] returnList = (ExecutionStatus[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		if (returnList != null) {
			if (returnList.length != 0){
				return returnList.length;
			} 
		} 
		
		return 0;
	}

	/**
	 * Returns the byte array stored on the thread by packThreadProcess, or null for an empty key
	 * or a missing thread.
	 */
	byte[] getParamPack(String projectKey, int threadId){
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";

		String messageFormat = "getPackedContext(getParamPack) - %s." + "Project:[" + projectKey + "],Thread:[" + threadId + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return null;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId=" + threadId;
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		
		if (threadData != null) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE,	String.format(messageFormat, "Result:[" + new String(threadData.getParamPack()) + "]"));
			return threadData.getParamPack();
		} 
		
		Logger.logMessage(LogLevel.LEVEL_WARN, LOG_MODULE, String.format(messageFormat, "No Thread data found"));
		
		return null;
	}
	
	/**
	 * criteria2Add is appended verbatim, so it must start with a space or " AND " and may end with
	 * an ORDER BY suffix. For example, getFirstBreakPointThreadData produces "projectKey='P1' AND
	 * threadId>=1 AND breakpoint=true  ORDER BY breakpoint,...". The method returns one entry or
	 * null.
	 */
	ExecutionStatus getByCriteriaThreadData(String projectKey, String criteria2Add) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";

		String messageFormat = "getByCriteriaThreadData - %s." + "Project:[" + projectKey + "]," + "CriteriaToAdd:[" + criteria2Add + "]";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));

		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return null;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		criteria = criteria + criteria2Add; 

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		ExecutionStatus threadData = space.readCommited(ExecutionStatus.class, criteria);
		
		String result = threadData == null ? null : threadData.getUniqeId();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "Result:[" + result + "]"));
		
		return threadData;
	}
	
	/**
	 * Selects threads flagged at a breakpoint, ordered by SortKeyByBreakPoint.
	 */
	ExecutionStatus getFirstBreakPointThreadData(String projectKey) {
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, "getFirstBreakPointThreadData - started.Project:[" + projectKey + "]");
		
		String criteria2Add = " AND breakpoint=true " + SortKeyByBreakPoint;
		return getByCriteriaThreadData(projectKey, criteria2Add);
	}
	
	/**
	 * Adds no filter, only the SortKeyByInsert ordering.
	 */
	ExecutionStatus getFirstThreadData(String projectKey) {
		Logger.logMessage(LogLevel.LEVEL_TRACE,LOG_MODULE, "getFirstThreadData - started.Project:[" + projectKey + "]");
		
		String criteria2Add = (" ") + SortKeyByInsert;
		return getByCriteriaThreadData(projectKey, criteria2Add);
	}

	ExecutionStatus getInternalFirstThreadData(String projectKey, String internalProcessThread) {
		String messageFormat = " - %s." + String.format("Project:[%s],InternalProcessThread:[%s]",projectKey,internalProcessThread);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE,String.format(messageFormat, "started"));

		// With "-1" the suffix becomes "  ORDER BY projectKey,internalProcessThreadId,threadId",
		// so any thread of the project qualifies.
		String criteria2Add = ("");
		if (internalProcessThread.equalsIgnoreCase("-1") == false) {
			criteria2Add += " AND internalProcessThreadId='" + internalProcessThread.trim() + "'";
		}
		criteria2Add =  criteria2Add + " " + SortKeyByInternalThreadId;
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria2Add)));
		return getByCriteriaThreadData(projectKey, criteria2Add);
	}
	
	/**
	 * This method returns the first thread whose parent is the given thread, ordered according to the given sort key index.
	 */
	ExecutionStatus getParentThreadData(String projectKey, String internalProcessThread, int threadId, int sortKeyIndex) {
		String parameters = String.format("Project:[%s],InternalProcessThread:[%s],Thread:[%d],SortKeyIndex:[%d]",projectKey,internalProcessThread,threadId,sortKeyIndex);
		String messageFormat = "getParentThreadData - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE,String.format(messageFormat, "started"));
		
		String criteria2Add = ("");
		if (threadId != RANGE) {
			criteria2Add += " AND parentThreadId=" + threadId;
		}
		
		if (internalProcessThread.equalsIgnoreCase("-1") == false) {
			criteria2Add += " AND internalProcessThreadId='" + internalProcessThread.trim() + "'";
		}
		
		// A sortKeyIndex of 4 selects the internal-thread ordering, and any other value the parent
		// ordering. For example, threadId 5 and index 1 give " AND parentThreadId=5  ORDER BY
		// projectKey,parentThreadId,...".
		criteria2Add = criteria2Add + (" ") +  ((sortKeyIndex == 4) ? SortKeyByInternalThreadId : SortKeyByParentThreadId) ;
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria2Add)));
		return getByCriteriaThreadData(projectKey, criteria2Add);
	}
	
	/**
	 * Returns all matching children unsorted, or null for an empty key. parentThreadId -1 and
	 * internalProcessThread "-1" each widen the match.
	 */
	ExecutionStatus[] getThreadDataByParent(String projectKey, String internalProcessThread, int parentThreadId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		
		String parameters = String.format("Project:[%s],InternalProcessThread:[%s],ParentThread:[%d]",projectKey,internalProcessThread,parentThreadId);
		String messageFormat = "getThreadDataByParent - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		
		if (projectKey.equalsIgnoreCase("")) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, "terminated"));
			return null;
		}

		String criteria = "projectKey='" + projectKey + "' AND threadId>=1";
		
		if (parentThreadId != RANGE) {
			criteria += " AND parentThreadId=" + parentThreadId;
		}

		if (internalProcessThread.equalsIgnoreCase("-1") == false) {
			criteria += " AND internalProcessThreadId='" + internalProcessThread.trim() + "'";
		}

		Logger.logMessage(LogLevel.LEVEL_ERROR, LOG_MODULE, String.format(messageFormat, Utils.criteria(criteria)));
		SQLQuery<ExecutionStatus> query = new SQLQuery<ExecutionStatus>(ExecutionStatus.class, criteria);
		ExecutionStatus[] returnList = (ExecutionStatus[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		String message = "Result:";
		if (returnList == null){
			message += "returnList is NULL";
		} else {
			message += returnList.length + " threads";
		}
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, 
				String.format(messageFormat, message));
		
		return returnList;

	}

	/**
	 * Walks runtimeTree in list order. Each missing thread is created with the previous element's
	 * thread id as its parent, and the first element gets 0. Its step comes from the worker's own
	 * runtime tree, and its name gets a counter suffix and is Base64-encoded.
	 */
	void buildParentsThreads(String projectKey, ArrayList<FlowSequenceData> runtimeTree, int workerId) {
		String messageFormat = "buildParentsThreads - %s." + "Project:" + String.format("[%s],Worker:[%d]",projectKey,workerId);
		Logger.logMessage(LogLevel.LEVEL_TRACE, LOG_MODULE, String.format(messageFormat, "started"));
		int counterVal = 0;

		SpaceServices spaceServices = new SpaceServices(projectKey);
		
		int parentThreadId = 0;
		for (FlowSequenceData flowSequenceData : runtimeTree) {
			Long threadId = flowSequenceData.getThreadId();
			
			// Existing threads are skipped, but the loop still moves parentThreadId on to them at
			// the end.
			if (checkThreadExists(projectKey, threadId.intValue(), "-1") == 0) {
				
				int threadWorkerId = flowSequenceData.getWorkerId();
				WorkerData parentWorkerData = spaceServices.getWorkerData(threadWorkerId);
				// The worker's current message id becomes the thread's internal process id, which
				// is trimmed in createThreadData.
				String internalProcessId = parentWorkerData.getCurrentMessageId().toString(); 
				
				ArrayList<FlowSequenceData> fsData = parentWorkerData.getFlowRuntimeTree();
				int stepId = 0;
				if (fsData != null){
				    // Takes the step id of the last element. A null tree leaves 0, while a
				    // non-null empty list makes get(-1) throw IndexOutOfBoundsException.
				    stepId = fsData.get(fsData.size() - 1).getStepId();
				}

				Variable counter = spaceServices.readVariableById("IBDBGCntxtCount");
				// The counter grows by 2 for each created thread. For example, a stored value of 4
				// gives 6 and the name "Step (6)". The value is passed through its string form to
				// a Double, so 6 becomes 6.0.
				counterVal = counter.getValNumeric().intValue() + 2;
				counter.setValNumeric(Double.valueOf(String.valueOf(counterVal)));

				// add the running counter to the name
				String stepName = flowSequenceData.getStepName();
				// The bytes are round-tripped through the platform default charset before the
				// suffix is appended.
				byte[] decoded = stepName.getBytes();				
				stepName = new String(decoded);
				String newStepName = stepName + " (" + counterVal + ")";
				byte[] varValBytes = newStepName.getBytes();
				// The name passed to createThreadData is the Base64 text of the suffixed name,
				// encoded with the default charset.
				stepName = DatatypeConverter.printBase64Binary(varValBytes);

				createThreadData(projectKey, threadId.intValue(), flowSequenceData.getBpID().intValue(), flowSequenceData.getFlowID().intValue(), 
						stepId, parentThreadId, flowSequenceData.getReasonCode(), internalProcessId, 
						 flowSequenceData.getFsId().intValue(), stepName, threadWorkerId);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, 
						String.format(messageFormat,  "Thread:[" + threadId + "] - data created"));
			}
			// Runs for every element, so each next thread's parent is the thread just visited,
			// whether it was created or already existed.
			parentThreadId = threadId.intValue();
		}
	}
	
	/**
	 * Returns the number of running servers still in production mode when polling ended, where 0
	 * means all switched.
	 */
	Integer attachToProject(String projectKey, Integer timeOutSec) throws Exception {
		return debugProject(projectKey, timeOutSec, true);
	} 

	/**
	 * Returns the number of running servers still in debug mode when polling ended.
	 */
	Integer detachFromProject(String projectKey, Integer timeOutSec) throws Exception {
		return debugProject(projectKey, timeOutSec, false);
	}
	
	
	/**
	 * Sets the project flag first, then sends the server commands, then polls. A null timeout
	 * throws on unboxing.
	 */
	private Integer debugProject(String project, Integer timeoutInSeconds, Boolean isDebug) throws Exception{
		
		String messageFormat = "debugProject - %s. " + String.format("Project:[%s],Timeout:[%s seconds],Mode:[%s]", project, timeoutInSeconds, modeString(isDebug));
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "started"));
		
		spaceServices.setProjectDebugMode(project, isDebug);
		setServersDebugMode(project, isDebug);
		
		// Starting above zero makes the loop run at least once. Because of the <= test, timeout 3
		// allows up to 4 one-second checks, and timeout 0 still allows one.
		int serversInWrongMode = 99999;
		int iterations = 0;
		// check every second how many servers are still in the previous mode
		while ( iterations <= timeoutInSeconds && serversInWrongMode > 0){
			Thread.sleep(1000);
			// Counts running servers still reporting the opposite of the requested mode.
			serversInWrongMode = getSeversInMode(project, !isDebug);
			iterations ++;
		}

		if (serversInWrongMode > 0){
			Logger.logMessage(LogLevel.LEVEL_WARN, LOG_MODULE, String.format(messageFormat, "" + serversInWrongMode + " servers in " + modeString(isDebug) + " mode"));
		}
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LOG_MODULE, String.format(messageFormat, "finished"));
		// A positive value means some servers had not switched before the timeout.
		return serversInWrongMode;
	}

	/**
	 * Forces status 10 whatever the current status is. It returns 0 for an empty key or a missing
	 * thread, not -1, and 1 after writing.
	 */
	public int setCompleteContextPerThread(String projectKey, int threadId) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "setCompleteContextPerThread project=" + projectKey + " thread=" + threadId);
		
		if (projectKey.equalsIgnoreCase("")) {
			return 0;
		}
		
		// Passing "-1" means any internal process thread matches.
		ExecutionStatus threadData = getThreadData(projectKey, threadId , "-1");
		
		if (threadData == null) {
			return 0;
		}
		
		threadData.setStatus(10);
		space.write(threadData);
		
		return 1;
		
	}

	/**
	 * Sets step id, entry name and the next-step indication in one write, using the boolean setter
	 * rather than the int one used by setNextStep. It returns 0 for an empty key or a missing
	 * thread, and 1 after writing.
	 */
	public int setThreadDetails(String projectKey, int threadId, int stepId, String stepName) {
		assert (projectKey.equalsIgnoreCase("") == false) : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES, "setThreadDetails project=" + projectKey + " thread=" + threadId);
		
		if (projectKey.equalsIgnoreCase("")) {
			return 0;
		}
		
		ExecutionStatus threadData = getThreadData(projectKey, threadId , "-1");
		
		if (threadData == null) {
			return 0;
		}
		
		threadData.setStepId(stepId);
		threadData.setTreeViewEntryName(stepName);
		threadData.setSetNextStepIndication(true);
		
		space.write(threadData);
		
		return 1;
		
	}
}

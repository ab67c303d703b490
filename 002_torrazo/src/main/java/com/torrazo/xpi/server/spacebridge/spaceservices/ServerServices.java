/*
 * Keeps per-project server records (ServerData) in a GigaSpaces space and moves them through their
 * lifecycle: connect, heartbeat, status and debug-flag updates, start, stop and removal, plus the
 * server commands, workers, triggers and schedulers tied to a server. Many lookups are filtered by
 * the projectKey given at construction. Every space operation goes through the Space field, which
 * setSpace must supply first, and the cleanup and stop paths also use the SpaceServices given to
 * the two-argument constructor. Updates that must not race open a transaction, read the record
 * exclusively, change it, write it back and commit, rolling back on a miss or exception; start,
 * stop and command updates read by id and write without a transaction. A stop request writes both
 * the server record and a STOP_SERVER command that getServerCommand later hands to the target
 * server as IN_PROCESS.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvStopServer;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * This class use space as storage and execute operations on server services
 * (servers table)
 * 
 */
public class ServerServices {

	/**
	 * Project key used by the project-filtered queries, the commands written here and the project
	 * checks in start, stop, delete and getServer; a blank value makes connect and the start, stop
	 * and delete variants return early.
	 */
	private String projectKey;
	/**
	 * Source of the worker, trigger and message services; it is null after the default
	 * constructor, so the cleanup helpers and stopServer need the two-argument constructor.
	 */
	SpaceServices spaceServices;
	private LogModules module = LogModules.SPACESERVICES_SERVER;
	/**
	 * No constructor assigns this wrapper, so setSpace must run before any method that reads,
	 * writes or opens a transaction.
	 */
	private Space space;

	/**
	 * Codes passed as the last argument to Logger.logMessage: -2 tags transaction failures and -1
	 * unexpected exceptions; several catch blocks pass 0 instead.
	 */
	public final static Integer TRANSACTION_ERROR = -2;
	public final static Integer GENERAL_ERROR = -1;
	
	/**
	 * Templates filled with String.format; in the *_FORMAT strings the first %s takes the method
	 * name.
	 */
	private final static String STOP_SERVER_PARAMETERS = "stopServer - Parameters [serverID:%d] [timeoutSeconds:%d] [statuses:%s]";
	private final static String DELETE_SERVER_PARAMETERS = "deteteServer - Parameters[serverID:%d] [statuses:%s]";
	private final static String RESTART_SERVER_PARAMETERS = "restartServer - Parameters[serverID:%d] [statuses:%s]";
	private final static String RESTART_SERVER_UPDATED = "restartServer - Server status updated to START_REQUESTED and sent to space";

	private final static String NO_SERVER_FOUND_MESSAGE_FORMAT = "%s - no server found with [project:%s] [ID:%d]";
	private final static String SERVER_FOUND_IN_WRONG_STATUS_MESSAGE_FORMAT = "%s - server status %s not in %s";
	private final static String SERVER_FOUND_IN_WRONG_PROJECT_MESSAGE_FORMAT = "%s - server belongs to wrong project = %s,expected project = %s";
	private final static String SERVER_FOUND_IN__STATUS_MESSAGE_FORMAT = "%s - server found in status %s";
	private static final String SERVER_UPDATE_MESSAGE_FORMAT = "%s - server updated in space, [newStatus:%s], [validateDate updated to %s]"; 
	private static final String SERVER_FOUND_MESSAGE_FORMAT = "%s - server found with [project:%s],[ID:%d],[status:%s]";
	private static final String TRANSACTION_MESSAGE = "%s - transaction %s";
	private static final String TRANASCTION_TIMEOUT_MESSAGE = " with timeout %d seconds"; 
	private static final String SERVER_REMOVED_FROM_SPACE = "%s - server removed from space [project:%s] [server:%d] [status:%s]";
	private static final String CLEAN_TOTAL = "%s - [Project:%s] [server:%d] has %d %s";
	private static final String CLEAN_TRIGGERS_UPDATED = "cleanTriggers - unregister trigger instance %d, proccesed %d/%d triggers";
	private static final String CLEAN_STARTED = "%s - [project:%s] [serverID:%d] - started";
	private static final String CLEAN_COMMANDS_TOTAL = "takeServerCommands - removed %d commands";
	private static final String CLEAN_SCHEDULERS_TOTAL = "cleanSchedulers - found %d schedulers for project [%s]";
	private static final String CLEAN_SCHEDULERS_REMOVED = "cleanSchedulers - scheduler [%d] belongs to server [%d] and removed from space";

	/**
	 * Default constructor
	 */
	ServerServices() {
		// Delegates with an empty project key and no SpaceServices, so connect returns null until
		// setProjectKey supplies a key.
		this("", null);
	}

	void setSpace(Space space) {
		this.space = space;
	}

	/**
	 * Constructor specifying project name
	 * 
	 * @param project
	 *            - project name
	 */
	ServerServices(String project, SpaceServices spaceServices) {
		setProjectKey(project);
		this.spaceServices = spaceServices;
	}

	void setProjectKey(String project) {
		this.projectKey = project;
	}

	String getProjectKey() {
		return projectKey;
	}

	/**
	 * Marks the server as initializing in the space and records its process id.
	 * 
	 * @param serverID
	 * @param serverName
	 * @param pId
	 * @return ServerData representing the connected server
	 */

	ServerData connect(int serverID, String serverName, int pId) throws ApplicationException {
		
		// params is appended after the phase slot, so each log line reads "connect - <phase>."
		// followed by the identifiers; for serverID 5, pid 1234 and project p the tail is
		// ServerID:[5],...,ProccessID:[1234],Project:[p].
		String params = String
				.format("ServerID:[%d],ServerName:[%s],ProccessID:[%d],Project:[%s]",
						serverID, serverName, pId, this.projectKey);
		String messageFormat = "connect - %s." + params;
		String message = String.format(messageFormat, "started");
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);
		// A blank key returns null here, before any transaction is opened, the same result the
		// not-found and failure paths give.
		if (Utils.isEmptyOrBlank(projectKey)) {
			message = "Project name is empty. Please provide project name (key).";
			message = String.format(messageFormat, message);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			return null;
		}
		ServerData server;
		TransactionStatus ts = null;
		try {
			// The transaction is opened before the exclusive read so the read, the write and the
			// commit below act as one unit.
			ts = space.getNewTransaction();
			server = getServerExclusive(serverID);
			if (server != null) {
				message = String.format(messageFormat,"Server Data found");
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
				// Update server details
				Date actualDate = new Date();
				// The record gets the current time, the caller's process id and
				// SERVER_INITIALIZING; the heartbeat and auto-flow updates later match on the
				// stored processId, so this write ties the record to the calling process.
				server.setLastUpdated(actualDate);
				server.setProcessId(pId);
				server.setStatus(ServerData.Status.SERVER_INITIALIZING);
				
				message = String.format("server updated." +
						"LastUpdated:[%s],ProccessID:[%d],status:[%s]",
						Utils.formatDate(server.getLastUpdated()),
						server.getProcessId(),
						server.getStatus());
				message = String.format(messageFormat,message);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
				// write to space

				space.write(server);
				message = "server updated in Space";
				message = String.format(messageFormat,message);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
				space.commitTransaction(ts);
				message = "transaction committed successfully";
				message = String.format(messageFormat,message);
				Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);
			} else {
				message = "server not found";
				message = String.format(messageFormat, message);
				Logger.logMessage(LogLevel.LEVEL_WARN, module, message);
				// Nothing was changed, so the transaction is rolled back and the caller receives
				// null.
				space.rollbackTransaction(ts);
				//TODO: Change to assertion
			}
		} catch (TransactionException ex) {
			// A TransactionException is only logged, with no rollback attempt, and null is
			// returned.
			server = null;
			message = "transaction failed";
			message = String.format(messageFormat,message);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message,ex,TRANSACTION_ERROR);
		} catch (Exception tpe) {
			server = null;
			message = "unexpected exception. Try to rollback transcation.";
			message = String.format(messageFormat,message);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message,tpe,GENERAL_ERROR);
			// The rollback sits in its own try so a failing rollback is logged instead of thrown;
			// the caller still receives null.
			try {
				space.rollbackTransaction(ts);
				message = "rollback transaction successful";
				message = String.format(messageFormat,message);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
			}
			catch (Exception ex2) {
				message = "rollback transaction failed";
				message = String.format(messageFormat,message);
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, tpe,TRANSACTION_ERROR);
			}
		}
		message = params + " finished";
		message = String.format(messageFormat, message);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);
		return server;

	}

	/**
	 * STATUS is the new lifecycle status and the lowercase status string is stored as the failure
	 * reason. Returns true only after the exclusive read, the write and the commit all succeed; a
	 * missing server or any exception gives false.
	 */
	boolean updateServerState(int serverID, ServerData.Status STATUS, String status) {
		
		String methodName = "updateServerState - %s.";
		String params = String.format("Server[:%d],Status:[%s]",
				serverID, STATUS);	
		String messageFormat = methodName + params;	
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat,"started"));
		ServerData server = null;
		TransactionStatus ts = null;
		try {
			ts = space.getNewTransaction();
			server = getServerExclusive(serverID);
			if (server != null) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "Server Data found"));
				Date actualDate = Calendar.getInstance().getTime();
				server.setLastUpdated(actualDate);
				server.setStatus(STATUS);
				server.setFailureReason(status);
				String message = "server updated." + String.format("Status:[%s],LastUpdated:[%s]",
						server.getStatus(),Utils.formatDate(server.getLastUpdated())); 
					
				
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));
				// write to space

				space.write(server);
				message = "server sent to space";
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));

				space.commitTransaction(ts);
				message = "transaction committed successfully";
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));
			} else {
				String message = "server  not found";
				Logger.logMessage(LogLevel.LEVEL_WARN, module, String.format(messageFormat, message));
				//TODO: Shall be changed to assertion
				space.rollbackTransaction(ts);
				return false;
			}
			// Reached only after the commit succeeded.
			return true;//Data initialized properly and mark into space
		
		} catch (TransactionException ex) {
			server = null;
			String message = String.format(messageFormat, "unexpected error");
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, ex,TRANSACTION_ERROR);
		} catch (Exception e) {
			server = null;
			String message = "unexpected exception.Try to rollback transcation.";
			message = String.format(messageFormat, message);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message,e,GENERAL_ERROR);
			try {
				space.rollbackTransaction(ts);
				message = "rollback transaction successfull";
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));
			}catch (Exception exrollback) {
				message = "rollback transcation failed";
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, message), e,TRANSACTION_ERROR);
			}
		}	
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "finished"));
		return false;//Data didn't initialized
	}

	/**
	 * This operation clears any status information for the server likely to indicate that this serves is up and alive.
	 * It will scan the space for Worker relating to the server and mark each one of them as NOT_ALIVE
	 */
	private void cleanWorkers(Integer serverID)
	{
		
		// Gets the server's worker ids from WorkerServices and sets isAlive to false on the
		// matching WorkerData entries, one change call per id and without a transaction; a server
		// with no workers only logs a count of 0.
		String messageFormat = "cleanWorkers - %s." + String.format("Project:[%s],ServerID:[%d]",projectKey,serverID);
		 
		Logger.logMessage(LogLevel.LEVEL_TRACE, module,String.format (messageFormat, "started"));
		
		WorkerServices workerServices = spaceServices.getWorkerServices();
		ArrayList<Integer> workers;
		workers = workerServices.getWorkersIdx(serverID);
		int total = workers.size();
		String message = String.format("found %d worker(s)", total);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat,message));
		
		List<WorkerData> workersData = new ArrayList<WorkerData>(total);
		
		// change the alive flag of each worker by its id
		Boolean isAlive = false;
		// One parameterized query is reused for every worker, setParameter replacing its single
		// placeholder on each pass.
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class,"workerId=?");
		for (int i = 0; i < total ;i++)
		{
			query.setParameter(1, workers.get(i));
			// A GigaSpaces change updates only the named property in matching entries, leaving the
			// rest of each worker entry as it was.
			space.getGigaSpace().change(query, new ChangeSet().set("isAlive", isAlive));
		}				
		
		message = String.format("Total:[%d worker(s)] marked as NOT ALIVE", total);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,message));
	
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat,"finished"));
	}

	

	/**
	 * This operation resets the server related register triggers, by reading
	 * all the triggers in the space. For each trigger that is not stateless,
	 * unregisterTrigger will be called.
	 * @param serverID
	 * @param includeExternals 
	 */
	private void cleanTriggers(Integer serverID, boolean includeExternals) {
		
		// Fetches the server's triggers from TriggerServices and unregisters, by trigger instance
		// id, each one that is not stateless; stateless triggers are left in place, and a null
		// array ends the method at once.
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "cleanTriggers started");
		TriggerData[] triggerByServer = spaceServices.getTriggerServices().getServerTriggers(serverID);
		if (triggerByServer == null)
		{
			Logger.logMessage(LogLevel.LEVEL_INFO, module,"cleanTriggers no triggers found, method finished");
			return;
		}
		int total = triggerByServer.length;
		
		String message = String.format(CLEAN_TOTAL, "cleanTriggers",projectKey,serverID,total,"triggers");
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		// i counts only the unregistered triggers, so it can end below total when some triggers
		// are stateless.
		int i = 0;
		for (TriggerData triggerData : triggerByServer)
		{
			if (!triggerData.isStateless())
			{
				Long triggerInstanceId = triggerData.getTriggerInstanceId();
				spaceServices.getTriggerServices().unregisterTrigger(triggerInstanceId);
				message = String.format(CLEAN_TRIGGERS_UPDATED,triggerInstanceId,i,total);
				i++;
			}
		}
		Logger.logMessage(LogLevel.LEVEL_INFO, module,"cleanTriggers finished");
		
	}
	

		
	/**
	 *  This operation will remove all server commands that belongs to this server
	 */
	private void takeServerCommands(Integer serverID)
	{
		// Builds a ServerCommand template holding this server's id and project and removes every
		// matching command from the space in one takeMultiple call.
		String message = null;
		message = String.format(CLEAN_STARTED, "takeServerCommands",projectKey,serverID);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message );
	
		ServerCommand command = new ServerCommand();
		command.initNulls();
		command.setTargetServerId(serverID);
		command.setProjectKey(projectKey);
		ServerCommand[] takeMultiple = space.getGigaSpace().takeMultiple(command);
		// A null result is counted as 0 removed commands.
		int total = takeMultiple == null ? 0 : takeMultiple.length;
		message = String.format(CLEAN_COMMANDS_TOTAL, total);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "takeServerCommands - finished");
	}
	
	/**
	 *  This operation will remove all shceduler  that belongs to this dead server
	 */
	private void clearSchedulers(Integer serverID)
	{
		// Reads the schedulers returned by TriggerServices and takes from the space those whose
		// serverId equals the given id; schedulers of other servers stay.
		String message = null;
		message = String.format(CLEAN_STARTED, "clearShedulers",projectKey,serverID);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message );
		
		Scheduler[] schedulers = spaceServices.getTriggerServices().getSchedulers();
		if (schedulers == null)
		{
			Logger.logMessage(LogLevel.LEVEL_INFO, module,"no scheduler found, method finished");
			return;
		}	
		
		message = String.format(CLEAN_SCHEDULERS_TOTAL,schedulers.length,projectKey);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		
		for (Scheduler scheduler : schedulers)
		{
			Integer shedulerServerId = scheduler.getServerId();
			// Objects.equals compares the boxed ids by value and accepts a null scheduler server
			// id, which matches only a null argument.
			if (Objects.equals(shedulerServerId, serverID))
			{
				space.getGigaSpace().take(scheduler);
				message = String.format(CLEAN_SCHEDULERS_REMOVED,scheduler.getSchedulerId(),shedulerServerId);
			}
		}
	
		Logger.logMessage(LogLevel.LEVEL_INFO, module,"clearSchedulers - finished");
	}
	

	
	/**
	 *  This operation runs a server cleanup,by sending multiple clean command to 
	 * each one of the cleaning operations (workers, trigger, commands and schedulers cleanup).
	 * @param serverID
	 * @param includeExternals 
	 */
	void cleanServerData(Integer serverID, boolean includeExternals) throws Exception
	{
		// Runs the four cleanups in this order without a transaction; each writes on its own, so
		// an exception from a later step reaches the caller while the earlier steps stay applied.
		cleanWorkers(serverID);
		cleanTriggers(serverID,includeExternals);
		takeServerCommands(serverID);
		clearSchedulers(serverID);
	}

	/**
	 * This operation is responsible to initiate the server removal from the space. First it cleans up the server related space
	 * data and then marks the server as STOP_IN_PROGRESS. If the server isn't found, the operation will be terminated.
	 * @param serverID
	 */
	void deleteServer(int serverID) 
	{
		TransactionStatus ts = null;
		String messageFormat = "deleteServer - %s." + "Server:[" + serverID + "]";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,"started"));
		
		ServerData.Status newStatus = ServerData.Status.STOP_IN_PROGRESS;
		try 
		{
			//first clean all server space related data
			cleanServerData(serverID,false);
			// The cleanup above ran outside this transaction, so it stays applied even when the
			// server is missing and the transaction is rolled back.
			ts = space.getNewTransaction();
			ServerData server = getServerExclusive(serverID);
			boolean success = server != null;
			String failedMessage = "server not found, method terminated";
			// notSet scales the offset passed to Utils.getDateCalculated: 1 * 1 gives a
			// validate-state time one second ahead, against timeoutSeconds + 3 in stopServer and
			// none in startServer.
			final int notSet = 1;
			if (!success)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat,failedMessage));
				space.rollbackTransaction(ts);
			}
			else
			{
				Date validateStateTime = Utils.getDateCalculated(Calendar.SECOND, 1 * notSet);				
				server.setLastUpdated(new Date());
				server.setStatus(newStatus);
				server.setValidateStateTime(validateStateTime);
				space.write(server);
				String updated =  String.format("Status:[%s],ValidateDate:[%s]", newStatus, Utils.formatTime(server.getValidateStateTime()));
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,String.format(messageFormat,"server updated in space." + updated)));
				space.commitTransaction(ts);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,"transaction committed"));
			}
			
		}
		catch (Exception e)
		{
			// Also catches failures thrown by the cleanup, when ts is still null; the rollback is
			// wrapped so its own failure is only logged and nothing is rethrown.
			String message = "unexpected exception";
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat,message),e, 0);
			try 		
			{
				space.rollbackTransaction(ts); 
			} catch (Exception ex2) {
				message = "rollback failed";
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat,message), ex2, 0);
				
			}	

		}
		finally
		{
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat,"finished"));
		}
		
	}

	/**
	 * Retrieve a full list of all servers configured for the in the space
	 * 
	 * @return Array of all server configuration for the current registered
	 *         project.
	 */
	ServerData[] getProjectServers() {

		// Delegates with the instance's project key.
		return getProjectServers(getProjectKey());
	}

	/**
	 * Retrieves servers for a given project key (potentialy from a different
	 * installation that the current).
	 * 
	 * @param projectKey
	 * @return Array of all server configuration for the current registered
	 *         project.
	 */
	private ServerData[] getProjectServers(String projectKey) {
		// The assert runs only when assertions are enabled with -ea.
		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";

		// The key is quoted inline, so for key p the criteria reads projectKey='p'.
		String criteria = "projectKey='" + projectKey + "'";
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getServers per project:" + criteria);
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		// Integer.MAX_VALUE lifts the result limit, and READ_COMMITTED returns the last committed
		// state of each entry instead of waiting on entries locked by open transactions.
		ServerData[] servers = space.getGigaSpace().readMultiple(query,
				java.lang.Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		Logger.logMessage(LogLevel.LEVEL_TRACE, module,
				"getServers per project -completed:" + criteria + " number of servers:" + servers.length,
				null, 0);
		return servers;
	}

	/**
	 * Retrieve a full list of all servers data in the space for all configured
	 * projects
	 * 
	 * @return
	 */
	ServerData[] getAllServers() {
		// Delegates to the committed read that applies no project condition.
		return getAllServersCommited();
	}

	/**
	 * Same committed read limited to one project; unlike getProjectServers it writes no log lines.
	 */
	ServerData[] getAllServers(String project) {
		return getAllServersCommited(project);
	}

	private ServerData[] getAllServersCommited(String project) {
		assert ((project != null) && (project != "")) : "Unexpected projectKey. projectKey must be provided";

		String criteria = "projectKey='" + project + "'";
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		ServerData[] servers = space.getGigaSpace().readMultiple(query,
				java.lang.Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return servers;
	}

	private ServerData[] getAllServersCommited() {
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, "");
		ServerData[] servers = space.getGigaSpace().readMultiple(query,
				java.lang.Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return servers;
	}

	/**
	 * Retrieve the number of servers configured for a given project
	 * (committed reads only).
	 * 
	 * @param projectKey
	 * @return
	 */
	int getServerCount(String projectKey) {
		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";

		String criteria = "projectKey='" + projectKey + "'";
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getServerCount per project (commited):" + criteria);
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		// Counts with READ_COMMITTED, so entries held by open transactions are counted in their
		// committed state without blocking.
		int servers = space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module,
				"getServerCount per project:" + criteria + "count:" + servers);
		return servers;
	}

	/**
	 * Resolve the number of servers currently running (or not fully stopped for
	 * a given project.
	 * 
	 * @param projectKey
	 * @return
	 */
	int getServerRunningCount(String projectKey) {

		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";
		// Counts servers not fully stopped: status RUNNING, STOP_REQUESTED or STOP_IN_PROGRESS;
		// servers in any other status are not counted.
		String criteria = "projectKey = ? and status IN (?,?,?)";
		ServerData.Status[] status = new ServerData.Status[3];
		status[0] = ServerData.Status.RUNNING;
		status[1] = ServerData.Status.STOP_REQUESTED;
		status[2] = ServerData.Status.STOP_IN_PROGRESS;

		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		// Parameter indexes start at 1 and follow the placeholders: the key first, then the three
		// statuses.
		query.setParameter(1, projectKey);
		query.setParameter(2, status[0]);
		query.setParameter(3, status[1]);
		query.setParameter(4, status[2]);

		int servers = space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
		// Each ? becomes %s so the log shows the count followed by the query with the key and the
		// three statuses filled in.
		String format = "getServerRunningCount - %d.Query:" + criteria.replace("?", "%s");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
				String.format(format, servers,projectKey, status[0], status[1], status[2]));
		return servers;
	}

	/**
	 * Reads a ready command for the server from the space (with retries) and
	 * marks it as in process.
	 * 
	 * @param serverId
	 * @return
	 * @throws Exception
	 */
	ServerCommand getServerCommand(int serverId) throws Exception {
		// Polls for a READY_FOR_USE command addressed to this project and server, marks the one
		// found IN_PROCESS and writes it back so later polls no longer match it; returns null when
		// none appears.
		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		// extract a server command which match this project and server and its
		// status is READY_FOR_USE.
		String jpaSql = "projectKey='" + getProjectKey() + "'"
				+ " And targetServerId=" + serverId
				+ " And messageStatus='" + MessageStatus.READY_FOR_USE.toString() + "'";

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getServerCommand :" + jpaSql);

		SQLQuery<ServerCommand> query = new SQLQuery<ServerCommand>(ServerCommand.class, jpaSql);
		ServerCommand serverCommand = null;

		int MAX_RETRY_READ_MSG = 3;
		int currentRetry = 0;
		long SLEEP_MILISEC = 1000;

		try 
		{
			// currentRetry++ compares before incrementing, so at most 3 reads are made; when all
			// three miss, a 1000 ms sleep follows each, about 3 seconds in total, before null is
			// returned.
			while (serverCommand == null && currentRetry++ < MAX_RETRY_READ_MSG) 
			{
				serverCommand = (ServerCommand) space.getGigaSpace().read(query);

				if (serverCommand == null) 
				{
					Thread.sleep(SLEEP_MILISEC); // waiting for message ...
				}
			}
		} catch (Exception e) {
			// Failures, including an interrupted sleep, are logged and rethrown to the caller.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "getServerCommand :" + jpaSql + ". error:",e, 0);
			throw e;
		}
		if (serverCommand != null) {

			// The status change below is a plain write without a transaction, and this path sets
			// no lastUpdated stamp, unlike updateCommandStatus.
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
					"getServerCommand :" + jpaSql + ". command recieved:" + serverCommand.toString());

			// Update command status - IN_PROCESS
			serverCommand.setMessageStatus(MessageStatus.IN_PROCESS.toString());

			// Update message in space
			space.write(serverCommand);

			return serverCommand;
		}

		return serverCommand;
	}
	
	/**
	 * Reads the command by id, sets the new status and writes it through updateCommand, which also
	 * stamps lastUpdated; an id with no command is ignored without a log line.
	 */
	void updateCommandStatus(long messageId, MessageStatus status)
	{
		ServerCommand command;
		command = space.getGigaSpace().readById(ServerCommand.class, messageId);
		if (command != null)
		{
			command.setMessageStatus(status.toString());
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, 
			    "updateMessageStatus messageId:" + messageId + ". commandType:" + command.getCommandType() + ". new status:" + status.toString()); 
			updateCommand(command);
		}
	}
	
	private void updateCommand(ServerCommand command) {
		// Specify last updated
		command.setLastUpdated(Calendar.getInstance().getTime());

		space.write(command);
	}

	/**
	 * Heartbeat: inside a transaction, reads the server exclusively by id, process id and restart
	 * count, clears both retry counters, stamps lastUpdated and moves validateStateTime 60 seconds
	 * ahead. A record holding another process id or restart count does not match, and false is
	 * returned without a write.
	 */
	boolean updateServerLastUpdate(int serverId, int restartTimes,int processId) throws Exception
	{
		TransactionStatus ts = space.getNewTransaction();
		ServerData server = null;

		try
		{
			server = getServerExclusive(serverId,restartTimes,processId);

			if (server == null)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
						       "ServerServices.updateServerLastUpdate failed to locate server. serverId=" + serverId);
				// On a miss the transaction is committed with nothing changed.
				space.commitTransaction(ts);
				return false;
			}

			//update time
			Date now = new Date(); 
			Date lastUpdated = now ; 
			server.setLastUpdated(lastUpdated);
			server.setRetryCount(0);
			server.setCycleRetryCount(0);
			
			//update validate state time (heartbeat)
			Calendar cal = Calendar.getInstance();
			// Example: a heartbeat at 10:00:00 sets validateStateTime to 10:01:00.
			cal.setTime(now);
			cal.add(Calendar.SECOND, 60); // wait 1 minute until a state validation will be called  
			Date currentTime = cal.getTime();

			server.setValidateStateTime(currentTime);

			space.write(server);

			space.commitTransaction(ts);

			Logger.logMessage(LogLevel.LEVEL_TRACE, module, 
					"ServerServices.updateServerLastUpdate updated. serverId=" + serverId + ",lastUpdateTime=" + currentTime);

			return true;
		} 
		catch (TransactionException e)
		{
			// A TransactionException is logged without a rollback and gives false; other
			// exceptions are rolled back first, also giving false.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
					"ServerServices.updateServerLastUpdate failed to update. serverId=" + serverId,e, 0);
		}
		catch (Exception e)
		{
			space.rollbackTransaction(ts);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
					"ServerServices.updateServerLastUpdate - Unhandled exception. serverId=" + serverId , e, 0);
		}

		return false;
	}
	
	void updateServerNotAlive(int serverId)
	{
		//TODO: Add notAlive flag in a consistent model (maybe resue the above method with local parameter)
	}
	
	/**
	 * Non-transactional committed read by server id alone, with no project check; timeout 0 makes
	 * the read return at once, giving null when no entry matches.
	 */
	ServerData getServerDataCommited(int serverId)
	{
		String criteria = "serverId=" + serverId;
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getServer by Id" + criteria);
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		ServerData server = space.getGigaSpace().read(query,0,ReadModifiers.READ_COMMITTED);

		return server;
	}
	
	/**
	 * Exclusive read by server id only; each caller opens a transaction first and ends it with a
	 * commit or rollback after writing.
	 */
	@Transactional
	private ServerData getServerExclusive(int serverId) throws Exception
	{
		String params = String.format("ServerID:[%s],Project:[%s]",serverId,projectKey);
		String messageFormat = "getServerExclusive - %s." + params;
		
		String criteria = "serverId=" + serverId;
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat , Utils.criteria(criteria)));
		return space.readExclusive(ServerData.class, criteria);
	}
	
	/**
	 * Also requires the stored processId and restartTimes to match, so a caller carrying an older
	 * process id or restart count gets null.
	 */
	@Transactional
	private ServerData getServerExclusive(int serverId,int restartTimes, int processId) throws Exception
	{
		String params = String.format("ServerID:[%s],Project:[%s]",serverId,projectKey);
		String messageFormat = "getServerExclusive - %s." + params;
		String criteria = "serverId=" + serverId + " and processId=" + processId + " and restartTimes=" + restartTimes;
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat , Utils.criteria(criteria)));
		return space.readExclusive(ServerData.class, criteria);
		//TODO: consider dirty read when running on cluster 
	}

	/**
	 * set server to debug mode or reset to production mode.
	 * 
	 * @param serverId
	 * @param isDebugMode
	 */
	void setServerDebugMode(int serverId, boolean isDebugMode) throws Exception
	{
		// Inside a transaction, sets the debug flag and lastUpdated on the exclusively read
		// server; a missing server rolls back and returns quietly, while other failures roll back
		// if the transaction is still open and are rethrown.
		String message = "";
		String params = "IsDebugMode:[%b],ServerID:[%d],Project:[%s]";
		params = String.format(params, isDebugMode,serverId,projectKey);
		String messageFormat = "setServerDebugMode - %s." + params;
		message = String.format(messageFormat, "started");
		Logger.logMessage(LogLevel.LEVEL_TRACE,module,message);
		TransactionStatus ts = space.getNewTransaction(); 
		ServerData server = null;
		
		try
		{
			server = getServerExclusive(serverId);

			if (server == null)
			{
				message = String.format(messageFormat,"no EXCLUSIVE server found");
				Logger.logMessage(LogLevel.LEVEL_WARN,module,message);
				space.rollbackTransaction(ts); 
				return;
			}
			// not sure we need update server Date and Time - currently I am conservative and sign it updated.
			Date actualDate = Calendar.getInstance().getTime();
			server.setLastUpdated(actualDate);
			server.setIsDebugMode(isDebugMode); 
			space.write(server);
			space.commitTransaction(ts);
			message = String.format("IsDebugMode:[%b],LastUpdated:[%s]",server.getIsDebugMode(),
					Utils.formatDate(server.getLastUpdated())); 
			message = String.format(messageFormat, "server updated in space." + message);
			Logger.logMessage(LogLevel.LEVEL_INFO,module,message);
		}
		catch(Exception e)
		{
			message = String.format(messageFormat,"unexpected error occured");
			Logger.logMessage(LogLevel.LEVEL_ERROR,module,message,e, 0);
			// isCompleted skips the rollback when the transaction has already ended, for example
			// when only the logging after the commit failed; a failing rollback throws its own
			// exception in place of e.
			if (!ts.isCompleted())
			{
				try 		
				{
					space.rollbackTransaction(ts); 
					message = String.format(messageFormat,"ROLLBACK successfull");
					Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				} catch (Exception ex2) {
					message = String.format(messageFormat,"ROLLBACK failed");
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, ex2, 0);
					throw ex2;
				}	
			}
			throw e;
		}	
	}

	/***************************************************************************
	 * /** Properties related decisions & queries:
	 * ==============================================
	 **************************************************************************/

	/**
	 * Retrieve all triggers in the space for the current project
	 * 
	 * @return
	 */
	TriggerData[] getProjectTriggers() {

		// Delegates with the instance's project key.
		return getProjectTriggers(getProjectKey());
	}

	/**
	 * Retrieves triggers for a given project key.
	 * 
	 * @param projectKey
	 * @return Array of all triggers of the given project.
	 */
	TriggerData[] getProjectTriggers(String projectKey) {
		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";

		String criteria = "projectKey='" + projectKey + "'";
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getTriggers per project:" + criteria);
		SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);
		TriggerData[] triggers = space.getGigaSpace().readMultiple(query,
				java.lang.Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);

		Logger.logMessage(LogLevel.LEVEL_TRACE, module,
				"getTriggers per project -completed:" + criteria + " number of servers:" + triggers.length);
		return triggers;
	}

	/**
	 * get the number of servers that are currently marked for loading triggers
	 * for the current project
	 * 
	 * @return
	 */
	int getTriggerServers() {
		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";

		// Counts committed servers of the project whose loadTriggers flag is true.
		String criteria = "projectKey='" + projectKey + "'" + " AND loadTriggers=true";
		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getServerCount running triggers:" + criteria);
		SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		int servers = space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
		Logger.logMessage(LogLevel.LEVEL_TRACE, module,
				"getServerCount running triggers:" + criteria + "count:" + servers);
		return servers;
	}

	/**
	 * get the last invoked trigger for the current project
	 * 
	 * @return
	 */
	TriggerData getLastTriggerInvocation() {
		assert ((projectKey != null) && (projectKey != "")) : "Unexpected projectKey. projectKey must be provided";

		// Descending order on lastWriteMessage with a limit of 1 yields the most recently written
		// trigger; for a project with no triggers the array is empty and triggerData[0] throws
		// ArrayIndexOutOfBoundsException.
		String criteria = "projectKey='" + projectKey + "'" + " order by lastWriteMessage desc";

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getLastTrigger invocation :" + criteria);
		SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);

		TriggerData[] triggerData = space.getGigaSpace().readMultiple(query, 1,
				ReadModifiers.READ_COMMITTED);

		return triggerData[0];
	}

	/**
	 * Marks the server of the current project as START_REQUESTED in the space.
	 * @param serverID
	 * @param statuses 
	 */
	ServerData startServer(Integer serverID, List<ServerData.Status> statuses)
	{
		// Uses the instance's project key; the three-argument startServer does the checks.
		return startServer(this.projectKey,serverID,statuses);
	}	
	

	/**
	 * Removes the server of the current project from the space.
	 * @param serverID
	 * @param stoppedStatuses 
	 */
	ServerData deleteServer(Integer serverID, List<ServerData.Status> stoppedStatuses)
	{
		// Uses the instance's project key; returns the removed record or null.
		return deleteServer(this.projectKey,serverID,stoppedStatuses);
	}
	

	/**
	 * Takes the server from the space in a transaction, provided it is in one
	 * of the given statuses and belongs to the given project.
	 * @param serverID
	 * @param stoppedStatuses 
	 */
	ServerData deleteServer(String projectKey, Integer serverID, List<ServerData.Status> stoppedStatuses)
	{
		// Takes the record by id inside a 10-second transaction and keeps the removal only if its
		// status is in stoppedStatuses and it belongs to projectKey; on a mismatch the rollback
		// puts the entry back and null is returned.
		String methodName = "deleteServer";
		String message = null;
		message = String.format(DELETE_SERVER_PARAMETERS,serverID,stoppedStatuses);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		
		if (Utils.isEmptyOrBlank(projectKey))
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + " no project provided");
			return null;
		}
		
		TransactionStatus status = null;
		ServerData data = null;
		int transactionTimeoutSeconds = 10;
		try {
			status = space.getNewTransaction(transactionTimeoutSeconds);
			message = String.format(TRANSACTION_MESSAGE,methodName,"started") + String.format(TRANASCTION_TIMEOUT_MESSAGE,transactionTimeoutSeconds);
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
			// takeById removes the entry inside the transaction, so each rollback below restores
			// it.
			data = space.getGigaSpace().takeById(ServerData.class, serverID);	
			
			if (data == null)
			{
				message = String.format(NO_SERVER_FOUND_MESSAGE_FORMAT,methodName,projectKey,serverID);
				Logger.logMessage(LogLevel.LEVEL_WARN, module, message );
				space.rollbackTransaction(status);
				// status is set to null after each commit or rollback so the catch block does not
				// try to end the same transaction again.
				status = null;
				message = String.format(TRANSACTION_MESSAGE, methodName,"rolledback");
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				return data;
			}
			
			ServerData.Status status2 = data.getStatus();
			String serverProject =data.getProjectKey();
			Integer serverServerID = data.getServerId();
			
			message = String.format(SERVER_FOUND_MESSAGE_FORMAT , methodName, serverProject,serverServerID,status2);
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
			
			// Status is checked before project; either mismatch rolls back and returns null.
			if (!stoppedStatuses.contains(status2))
			{
				message = String.format(SERVER_FOUND_IN_WRONG_STATUS_MESSAGE_FORMAT, methodName, status2, stoppedStatuses);
				space.rollbackTransaction(status);
				status = null;
				message = String.format(TRANSACTION_MESSAGE, methodName,"rolledback");
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				return null;
			}
			if (!projectKey.equals(serverProject))
			{
				message = String.format(SERVER_FOUND_IN_WRONG_PROJECT_MESSAGE_FORMAT, methodName, serverProject,projectKey);
				space.rollbackTransaction(status);
				status = null;
				message = String.format(TRANSACTION_MESSAGE, methodName,"rolledback");
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
				return null;
			}
			message = String.format(SERVER_REMOVED_FROM_SPACE, methodName, serverProject,serverServerID, status2);
			// The commit makes the removal permanent, and data, the removed record, is returned.
			space.commitTransaction(status);
			status = null;
			message = String.format(TRANSACTION_MESSAGE, methodName,"comitted");
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		}
		catch(Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + " unexpected exception while restartServer",e,0);
			try
			{
				if ((status != null) && !status.isCompleted())
				{
					space.rollbackTransaction(status);	
					status = null;
					message = String.format(TRANSACTION_MESSAGE, methodName,"rolledback");
				}
			}
			catch (Exception ex)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + " failed to rollback tranaction",ex,0);
			}
		
		}
		
		// On the success path data is the removed record; on the not-found path it is null.
		return data;
		
	}
	
	//TODO:IB Test Code on this
	boolean stopServer(Integer serverID,Integer timeoutSeconds,List<ServerData.Status> statuses)
	{
		// Uses the instance's project key.
		return stopServer(this.projectKey,serverID,timeoutSeconds,statuses);
	}
	
	//TODO:IB Test Code on this
	boolean stopServer(String projectKey, Integer serverID,Integer timeoutSeconds,List<ServerData.Status> statuses)
	{
		// Checks the record from a plain read, then writes it as STOP_REQUESTED and sends a
		// STOP_SERVER command to the server, returning true only after both writes. With no
		// transaction, the record write stands even when creating or writing the command fails.
		String methodName = "stopServer";
		String message = null;
		message = String.format(STOP_SERVER_PARAMETERS,serverID,timeoutSeconds,statuses);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		
 
		/* ### CHECK THE PARAMETERS	###	 */
		if (Utils.isEmptyOrBlank(projectKey))
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + " - no project provided");
			return false;
		}
		
		/* ### READ SERVER DATA FROM SPACE #### check that ServerData is in status to be stopped */
		boolean res = false;
		try
		{	
			// A plain readById with no transaction or exclusive read; the write below replaces the
			// record with this copy.
			ServerData data =space.getGigaSpace().readById(ServerData.class, serverID);
		
			if (data == null)
			{
				message = String.format(NO_SERVER_FOUND_MESSAGE_FORMAT, methodName, projectKey,serverID);
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, message );
				return false;
			}
			
			ServerData.Status status = data.getStatus();
			String serverProejctKey = data.getProjectKey();

			message = String.format(SERVER_FOUND_MESSAGE_FORMAT , methodName, serverProejctKey, data.getServerId(), status);
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
			
			// Status is checked before project; either mismatch returns false with nothing
			// written.
			if (!statuses.contains(status))
			{
				message = String.format(SERVER_FOUND_IN_WRONG_STATUS_MESSAGE_FORMAT, methodName, status, statuses);
				return false;
			}
			
			//TODO:IB Check that server found is one of the servers reported by the space
			if (!projectKey.equals(serverProejctKey))
			{
				message = String.format(SERVER_FOUND_IN_WRONG_PROJECT_MESSAGE_FORMAT, methodName, serverProejctKey,projectKey);
				return false;
			}
			
			message = String.format(SERVER_FOUND_IN__STATUS_MESSAGE_FORMAT, methodName, status);
			
			data.setStatus(ServerData.Status.STOP_REQUESTED);
			// Clears the retry count and records when the stop was requested.
			data.setRetryCount(0);
			data.setStopRequestedTime(new Date());	
			// The validate time allows the stop timeout plus 3 seconds: timeoutSeconds 30 gives 33
			// seconds from now. A null timeoutSeconds fails unboxing here, after the local setters
			// but before any write, and the method returns false.
			Date validateStateTime = Utils.getDateCalculated(Calendar.SECOND, timeoutSeconds + 3);//TODO: parameters to be controled
			data.setValidateStateTime(validateStateTime);			

			space.write(data);
			status = data.getStatus();
			message = String.format(SERVER_UPDATE_MESSAGE_FORMAT, methodName, status,"NOW + " + (timeoutSeconds + 3)  + " Seconds");
				
									
			final int TIMEOUT_SECONDS = timeoutSeconds;
			// Send stop command to the server
			Logger.logMessage(LogLevel.LEVEL_INFO, module, methodName + " - creating server stop command");				
			// The command comes from the message services and is addressed to this server and
			// project, carrying the timeout and the project key in CmdSrvStopServer.
			ServerCommand srvCommandStop = spaceServices.getMessageServices().createNewMessage(ServerCommand.class);
			srvCommandStop.setProjectKey(projectKey);
			srvCommandStop.setTargetServerId(data.getServerId());
			srvCommandStop.setCommandType("STOP_SERVER");
			srvCommandStop.setCommandData(new CmdSrvStopServer(TIMEOUT_SECONDS, serverProejctKey));
			space.write(srvCommandStop);
			Logger.logMessage(LogLevel.LEVEL_INFO, module, methodName + " - " + srvCommandStop + " sent to space");
			res = true;
		}
		catch(Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, methodName + " - unexpected exception while " + methodName,e,0);		
		}		
		return res;
		
	}
	
	
	/**
	 * Like the heartbeat: exclusive read by id, process id and restart count inside a transaction,
	 * then sets autoStartFlowExecuted and commits; a missing or mismatching record commits with
	 * nothing changed and gives false.
	 */
	boolean updateServerAutoFlowExecuted(int serverId, int restartTimes,int processId) throws Exception
	{
		TransactionStatus ts = space.getNewTransaction();
		ServerData server = null;

		try
		{
			server = getServerExclusive(serverId, restartTimes, processId);

			if (server == null)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
						       "updateServerAutoFlowExecuted failed to locate server. serverId=" + serverId);
				space.commitTransaction(ts);
				return false;
			}

			server.setAutoStartFlowExecuted(true);
			space.write(server);
			space.commitTransaction(ts);


			return true;
		} 
		catch (TransactionException e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
					"updateServerAutoFlowExecuted failed to update. serverId=" + serverId,e, 0);
		}
		catch (Exception e)
		{
			space.rollbackTransaction(ts);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
					"updateServerAutoFlowExecuted - Unhandled exception. serverId=" + serverId , e, 0);
		}

		return false;
	}
	
	/**
	 * Returns the record only when projectKey is set and equals the record's key; a missing record
	 * or one of another project gives null.
	 */
	ServerData getServer(Integer serverID)
	{	
		ServerData data = (ServerData)space.getGigaSpace().readById(ServerData.class, serverID);
		if (projectKey == null)
			return null;
		if (data == null)
			return null;
		if (projectKey.equals(data.getProjectKey()))
			return data;
		else
			return null;			
	}
	
	/**
	 * Writes the given record as it is, with no checks or status change.
	 */
	void startServer(ServerData serverData)
	{
		space.write(serverData);
	}

	/**
	 * Reads by id without a transaction, requires the project to match and the status to be one of
	 * statuses, then sets START_REQUESTED and writes the record back; returns the updated record
	 * or null.
	 */
	ServerData startServer(String projectKey, Integer serverID, List<ServerData.Status> statuses)
	{
		//Prepare some common parameters for message formats
		LogModules module = LogModules.SPACESERVICES_SERVER;
		String method = "restartServer - ";
		String message = null;
		message = String.format(RESTART_SERVER_PARAMETERS,serverID,statuses);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
		
 
		/* ### CHECK THE PARAMETERS	###	 */
		if (Utils.isEmptyOrBlank(projectKey))
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, method + "no project provided");
			return null;
		}
		
		/* ### READ SERVER DATA FROM SPACE #### check that ServerData is in status to be restarted */
			
		ServerData foundServer = space.getGigaSpace().readById(ServerData.class, serverID);
		if (foundServer == null)
		{
			message = String.format(NO_SERVER_FOUND_MESSAGE_FORMAT, method,projectKey,serverID);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message );
			return foundServer;
		}
		if (!projectKey.equals(foundServer.getProjectKey()))
		{
			message = String.format(SERVER_FOUND_IN_WRONG_PROJECT_MESSAGE_FORMAT, method, foundServer.getProjectKey(), projectKey);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			return null;
		}
		if (!statuses.contains(foundServer.getStatus()))
		{
			message = String.format(SERVER_FOUND_IN_WRONG_STATUS_MESSAGE_FORMAT, method, foundServer.getStatus(), statuses);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			return null;
		}
		message = String.format(SERVER_FOUND_IN__STATUS_MESSAGE_FORMAT, method, foundServer.getStatus());
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
	
		
		foundServer.setStatus(ServerData.Status.START_REQUESTED);		
		// The validate time is the current time with no added delay.
		foundServer.setValidateStateTime(new Date());
		space.write(foundServer);
		Logger.logMessage(LogLevel.LEVEL_INFO, module, RESTART_SERVER_UPDATED);
		return foundServer;
	}


}

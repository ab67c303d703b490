/*
 * Finds running engines that are not on their primary host and, when an agent exists on that host,
 * writes a copy of the engine entry so it can start there. A static block builds one shared Admin
 * from the LOOKUPGROUPS and LOOKUPLOCATORS environment variables and logs them. construct runs
 * once the instance is primary, reads the check interval and schedules Start on one thread;
 * destroy cancels it. The copy is written as START_REQUESTED with onHold set and the old id in
 * previousServersId, so RunningOnHoldWatcher's template matches it once it is RUNNING and stops
 * the engine whose id is first in that list.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.Admin;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;

public class MoveToPrimaryAgentChecker {

	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf;
	/**
	 * Check interval in minutes; construct replaces it with the global setting, or 10 if reading
	 * that fails, and then raises it to at least 5.
	 */
	private long defaultDelay = 10;
	private Start task;
	private Long instanceId;
	SpaceServices spaceServices;
	
	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;

	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	static String spaceGroup = "";
	static String spaceLocators = "";
	protected static Admin admin = null;
	
	
	/**
	 * Runs once when the class loads, so admin is still null here and one Admin is shared by every
	 * instance; unset variables are turned into empty strings before they reach
	 * SpaceDiscoveryObject and the log lines.
	 */
	static 
	{
		if (admin == null)
		{
			Map<String, String> env = System.getenv();
			
			spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
			if (spaceGroup == null) spaceGroup = "";
			
			spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
			if (spaceLocators == null) spaceLocators = "";
			
			String iboilHomeName = Utils.ensureNoQuotes(System.getProperty("com.torrazo.ibolt.home"));
												
			LogModules logModule = LogModules.SPACE_PU_STARTUP; 
			admin = new Admin(new SpaceDiscoveryObject(spaceGroup, 	spaceLocators));
			
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "********************************************************************************************************");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                                                                                                      *");			
			// Empty values are printed as EMPTY so the banner shows which lookup settings were
			// left unset.
			String tmp = Utils.isEmpty(iboilHomeName) ? "EMPTY" : iboilHomeName;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     MAGICXPI HOME   = [" + tmp + "]");			
			tmp = Utils.isEmpty(spaceGroup) ? "EMPTY" : spaceGroup;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     LOOKUP GROUP    = [" + tmp + "]");
			tmp = Utils.isEmpty(spaceLocators) ? "EMPTY" : spaceLocators;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     LOOKUP LOCATORS = [" + tmp + "]");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                                                                                                      *");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "********************************************************************************************************");
		}
	}

	public void setDefaultDelay(long defaultDelay) {
		this.defaultDelay = defaultDelay;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	/**
	 * Runs only after this instance becomes primary, so a backup schedules no checks.
	 */
	@PostPrimary
	public void construct()
	{

		spaceServices = new SpaceServices();
		
		try
		{
			defaultDelay = spaceServices.getGlobalSettings().getReturnToPrimaryServerCheckInterval();
		}
		catch (Exception e)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_REBALANCE, "*****MoveToPrimaryAgentChecker*****"	+ " initialized in primary instance only");
			defaultDelay = 10;
		}
		
		// Lower bound: a setting of 2 becomes 5, so checks run at most once every 5 minutes.
		if (defaultDelay < 5)
			defaultDelay = 5;
		
		if (instanceId != null)
		{
		}	
		
		executorService = Executors.newScheduledThreadPool(1);
		task = new Start();
		// The first run comes after one full interval and then every interval after that; the
		// single-thread pool means runs never overlap, so the queries held by Start are never
		// parameterized concurrently.
		sf = executorService.scheduleAtFixedRate(task, defaultDelay, defaultDelay, TimeUnit.MINUTES);
		Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_REBALANCE, "*****MoveToPrimaryAgentChecker*****"	+ " will check messages every " + defaultDelay + " minutes.");
	}
	
	@PreDestroy
	public void destroy() 
	{
		// cancel(false) lets a check that is already running finish.
		if (sf != null)
		{
			sf.cancel(false);
			sf = null;
		}
		
		// executorService is assigned only in construct, so null here means this instance never
		// ran as primary.
		if (executorService != null)
		{
			executorService.shutdown();
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanTimeoutMessagesService***** - destroyed primary instance");
		}
		else
		{
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanTimeoutMessagesService***** - destroyed backup instance");
			
		}
	}
	
	public class Start implements Runnable {

		@Override
		public void run() {

			Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACE_PU_CLEANUP,	"KillTimeoutMessages - run");			
			// The exception is caught because the executor stops rescheduling a fixed-rate task
			// once it throws; logging it keeps later intervals running.
			try {
				isPrimaryAgentExist();
			} catch (RuntimeException e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_REBALANCE, "*****MoveToPrimaryAgentChecker***** - check error: " + e);
			}
		}

		/**
		 * Both queries are built once per task and get new parameter values on every run.
		 */
		final String criteria = "status=?";
		final SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, criteria);
		
		final String criteria1 = "previousServersId[*]=?";
		final SQLQuery<ServerData> queryIsDuplicated = new SQLQuery<ServerData>(ServerData.class, criteria1);
		
		/**
		 * Reads every RUNNING entry with read-committed visibility. For example, engine 7 on hostB
		 * with primary host hostA and an agent on hostA gets a copy, say id 12, that lists 7 in
		 * previousServersId. An activity message then records the move from 7 to 12.
		 */
		private void isPrimaryAgentExist() {
			
			query.setParameter(1, ServerData.Status.RUNNING);
			ServerData[] servers = gigaSpace.readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
			
			for (ServerData serverData : servers)
			{
				// An engine is a candidate only when its current host name differs from its
				// primary host.
				boolean isRunningOnPrimary = serverData.getServerName().equals(serverData.getPrimaryHost());
				
				if (!isRunningOnPrimary)
				{
					boolean isPrimaryAgentExist = isPrimaryAgentExist(serverData.getPrimaryHost());
					
					if (isPrimaryAgentExist)
					{
						queryIsDuplicated.setParameter(1, serverData.getServerId());
						// A copy already exists when some entry lists this engine's id in
						// previousServersId. Because the read does not wait, null means there is
						// none, so a later run does not write a second copy while the first is
						// still pending.
						ServerData duplicatedServer = gigaSpace.read(queryIsDuplicated, 0, ReadModifiers.READ_COMMITTED);
						
						if (duplicatedServer == null)
						{
							int newServerId = duplicateServerData(serverData);
							String msg = "The engine with an ID of ["+ serverData.getServerId() +"] was relocated to its main host and received the ID of [" + newServerId +"].";
							writeActMessage(spaceServices, serverData, msg);
						}
						
												
					}
					
				}
			}		
		}

		private int duplicateServerData(ServerData serverData) {
			
			// The copy starts as START_REQUESTED with validateStateTime set to now; onHold marks
			// it so the old engine is stopped once the copy is running.
			ServerData newServer = new ServerData(serverData);
			newServer.setStatus(ServerData.Status.START_REQUESTED);
			Calendar calendar = Calendar.getInstance();
			newServer.setValidateStateTime(calendar.getTime());
			newServer.setOnHold(true);
			
			serverData.setRestartTimes(0);
			
			newServer.addPreviousServersId(serverData.getServerId());
			
			try {
				// If the id service fails, the failure is only logged and the copy is still
				// written.
				Long sid = spaceServices.getNextId(SpaceObjectType.SERVER);
				newServer.setServerId(sid.intValue());
			} catch (ApplicationException e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "getNextId", e, 0);
			}
			
			// The copy is written through the client-side gigaSpace_AsClient proxy rather than the
			// gigaSpace proxy that the checks read from.
			gigaSpaceAsClient.write(newServer);
			
			return newServer.getServerId(); 
			
		}

		private boolean isPrimaryAgentExist(String agentToCheck) {
			
			return admin.isAgentExist(agentToCheck);

		}

	/**
	 * Writes an activity message for the engine's project with the given text, zero for the other
	 * numeric ids and user code, message type 15, extension TXT, no user blob and isTrigger false.
	 */
	void writeActMessage(SpaceServices spaceServices, ServerData serverData, String msgString)
	{
		String projectKey = serverData.getProjectKey();
		Integer bpId = 0;
		Integer flowId = 0;
		Long fsid = 0L;
		Integer stepId = 0;
		Integer messageTypeId = 15;
		String messageString = msgString;
		byte[] userBlob = null;
		Integer userCode = 0;
		String ext = "TXT";
		Boolean isTrigger = false;
		spaceServices.writeActMessage(projectKey, bpId, flowId, fsid, stepId, messageTypeId, messageString, userBlob, userCode, ext, isTrigger);
	}	
	
	}
}

/*
 * Periodically moves a backup instance of the mgxpi-gs processing unit off a machine that also
 * hosts another instance of the same partition. On promotion to primary, cluster instance 1 reads
 * the global settings from the space, and when rebalancing is enabled it schedules the inner
 * Balancer at the configured interval in minutes. Each run scans every container and collects the
 * backup instances that share a host with their partition's other instance. It relocates one of
 * them chosen at random, then scans again after each success. The admin handle and lookup settings
 * are static and set once when the class loads.
 */
package com.torrazo.xpi.server.pu.uniquePartitionLogic;

import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.cluster.activeelection.SpaceMode;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.spacebridge.spaceservices.Admin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.admin.space.SpaceInstance;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.core.cluster.ClusterInfoContext;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;

/*
 *  
 * This process will look for partition ID named MGXPI_GS (mgxpi-gs).
 * If a primary and its backup instance of mgxpi-gs are on the same machine,
 * this process will try to migrate the backup to another machine if one is available. 
 * 
 */
public class RebalanceSpacePartitions {
	
	/**
	 * Injected by the container; when it is null, partitionId stays 0 and no rebalancing is
	 * scheduled.
	 */
	@ClusterInfoContext
	private ClusterInfo clusterInfo;
	
	private static final String MGXPI_GS = "mgxpi-gs";

	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf;
	/**
	 * Default delay and period of the schedule in minutes, replaced by the configured interval
	 * when the settings object is found.
	 */
	private long defaultDelayMinutes = 5;
	/**
	 * Defaults to enabled, so rebalancing is scheduled when no settings object can be read.
	 */
	private boolean rebalanceActivate = true;
	private Balancer task;
	int partitionId;
	
	// the spaces assigned on this agent machine
	static String spaceGroup = "";
	static String spaceLocators = "";

	/**
	 * Shared by every Balancer run; created once in the static block and never replaced here.
	 */
	protected static Admin admin = null;

	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	static {

		if (admin == null) {
			Map<String, String> env = System.getenv();
			spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
			if (spaceGroup == null)
				spaceGroup = "";
			spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
			if (spaceLocators == null)
				spaceLocators = "";
			// Read only for the startup banner below, where an empty value is shown as EMPTY.
			String iboilHomeName = Utils.ensureNoQuotes(System
					.getProperty("com.torrazo.ibolt.home"));
			final LogModules logModule = LogModules.SPACE_PU_STARTUP;

			admin = new Admin(new SpaceDiscoveryObject(spaceGroup, spaceLocators));
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					logModule,
					"********************************************************************************************************");
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					logModule,
					"*                                                                                                      *");
			String tmp = Utils.isEmpty(iboilHomeName) ? "EMPTY"
					: iboilHomeName;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule,
					"*                     MAGICXPI HOME   = [" + tmp + "]");
			tmp = Utils.isEmpty(spaceGroup) ? "EMPTY" : spaceGroup;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule,
					"*                     LOOKUP GROUP    = [" + tmp + "]");
			tmp = Utils.isEmpty(spaceLocators) ? "EMPTY" : spaceLocators;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule,
					"*                     LOOKUP LOCATORS = [" + tmp + "]");
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					logModule,
					"*                                                                                                      *");
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					logModule,
					"********************************************************************************************************");
		}
	}
	
	/**
	 * Runs on each promotion to primary. Unlike the alert scheduler, a deployment without cluster
	 * info never rebalances.
	 */
	@PostPrimary
	public void construct() {
		
		Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_REBALANCE,
				"***** rebalance space partition ***** initialized in primary instance only.");

		partitionId =0;
		
		if (clusterInfo != null)
			partitionId = clusterInfo.getInstanceId();
	   
	    Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_REBALANCE, "... Current partition id [" + partitionId + "].");
	    
	   	if (partitionId == 1) {
	   		
	   		// Settings are read before scheduling because they decide both whether to schedule and
	   		// the period.
	   		initParams();
	   		if (rebalanceActivate == false) 
	   			return;
   		
	   	   	// the spaces assigned on this agent machine
     		Map<String, String> env = System.getenv();
    		spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
    		if (spaceGroup == null)
    			spaceGroup = "";
    		spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
    		if (spaceLocators == null)
    			spaceLocators = "";
    		
	   		// Replaces any executor left by an earlier promotion so that only one schedule exists.
	   		if (executorService != null)
	   			executorService.shutdownNow();
	   		executorService = Executors.newScheduledThreadPool(1);
	   		task = new Balancer();
	   		// A configured interval of zero or less makes scheduleAtFixedRate throw
	   		// IllegalArgumentException, and nothing is scheduled.
	   		sf = executorService.scheduleAtFixedRate(task,defaultDelayMinutes,defaultDelayMinutes,TimeUnit.MINUTES);
	   	}
	}
	
	@PreDestroy
	public void destroy() {
		if (executorService != null)
			executorService.shutdownNow();
	}
	
	/**
	 * Reads the GlobalSettings entry with a zero timeout, retrying once a second while it is
	 * absent.
	 */
	private void initParams() {

		final LogModules logModule = LogModules.SPACE_PU_REBALANCE;

		Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "RebalanceSpacePartitions - read parameters...");

		// The blank condition matches any GlobalSettings entry; read returns one match or null.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		SQLQuery<GlobalSettings> query = new SQLQuery<GlobalSettings>(
				GlobalSettings.class, " ");

		try {
			int i = 0;
			boolean retry = true;

			// Retry trace: i runs from 0 to 10 with a one-second sleep each time, and at i = 11
			// the loop stops, so there are at most 12 reads over about 11 seconds. If none
			// succeeds, the defaults (enabled, 5 minutes) stay.
			while (retry) {
				GlobalSettings globals = gigaSpaceAsClient.read(query, 0,
						ReadModifiers.READ_COMMITTED);
				if (globals != null) {
					rebalanceActivate = globals.getRebalance_partitions();
					defaultDelayMinutes = globals.getRebalance_interval().intValue();
					Logger.logMessage(LogLevel.LEVEL_INFO, logModule,
							"RebalanceSpacePartitions - rebalance = " + rebalanceActivate
									+ ", rebalance interval = "
									+ defaultDelayMinutes);
					retry = false;
				} else {
					if (i++ > 10)
						retry = false;
					else
						Thread.sleep(1000);
					Logger.logMessage(LogLevel.LEVEL_ERROR, logModule,
							"RebalanceSpacePartitions - error read globalParams. object does not exist in space. ");
				}
			}
		} catch (Exception e) {
			// An interrupted sleep or a failed read ends the attempt; the fields keep whatever
			// values were set before the failure.
			Logger.logMessage(LogLevel.LEVEL_ERROR, logModule,
					"RebalanceSpacePartitions - error read globalParams. " + e);
		}
	}


	
	/**
	 * Holds no state of its own; each scheduled run keeps looping until a scan finds nothing to
	 * move or a relocation fails.
	 */
	public class Balancer implements Runnable
	{
		public void run(){
			final LogModules logModule = LogModules.SPACE_PU_REBALANCE;
			Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule, "RebalanceSpacePartitions - run");
			
			boolean rebalanceSuccess = true;
			
			// Looping after a success lets several co-located partitions be handled in one run,
			// one relocation per scan, with a fresh scan of the changed topology each time.
			while (rebalanceSuccess)
			{
				// Search for potential rebalance candidates
				try {
					rebalanceSuccess = Relocate(spaceLocators);
				} catch (Exception e) {
					Logger.logMessage(LogLevel.LEVEL_ERROR, logModule, "RebalanceSpacePartitions - rebalance failed. " + e);
					rebalanceSuccess = false;
				}
			}
		}

		/**
		 * Returns true only when a relocation completed. It returns false for missing locators, a
		 * single machine, no candidates or a failed relocation; exceptions propagate to run.
		 */
		private boolean Relocate(String locators) {
			final LogModules logModule = LogModules.SPACE_PU_REBALANCE;

			boolean rebalanceSuccess = false;
			// With an empty locator list no relocation ever happens, even when lookup groups are
			// set.
			if (locators == null || locators.isEmpty()) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, logModule, "RebalanceSpacePartitions - Locators where not provided.");
				return rebalanceSuccess;
			}
			
			ArrayList<ProcessingUnitInstance> CandidatePUsForRestart = new ArrayList<ProcessingUnitInstance>();
			// Used as a set of host addresses; only the key count matters.
			HashMap<String, Object> MachinesHoldingGSCs = new HashMap<String, Object>();
			
			// Find two different instances of the same partition
			HashMap<Integer, ProcessingUnitInstance> partitions = new HashMap<Integer, ProcessingUnitInstance>();
			Iterator<GridServiceContainer> gscs = admin.getAdmin().getGridServiceContainers().iterator();
			while (gscs.hasNext()) {
			    GridServiceContainer gsc = gscs.next();
			    Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule, "GSC Agent ID: " + gsc.getAgentId() + ", " + "found machine: " + gsc.getMachine().getHostAddress());
				// Counts every host running a container, whether or not it holds an mgxpi-gs
				// instance.
				MachinesHoldingGSCs.put(gsc.getMachine().getHostAddress(), null);
				ProcessingUnitInstance[] puMagicxpi = gsc.getProcessingUnitInstances(MGXPI_GS);
				
				Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule, "Found " + puMagicxpi.length + " partition\\s in GSC " + gsc.getAgentId());

				for (int i = 0; i < puMagicxpi.length; i++) {
					SpaceInstance spaceInstance = puMagicxpi[i].getSpaceInstance();
					int partitionId = spaceInstance.getPartition().getPartitionId();
					
					Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule,
							"Partition type: " + spaceInstance.getMode().name() + " partition ID: " + partitionId +
							". IP: " + spaceInstance.getMachine().getHostAddress());
					
					// The first instance seen for each partition is kept; a later one on the same
					// host makes the pair a candidate.
					ProcessingUnitInstance instance = partitions.get(new Integer(partitionId));
					if (instance != null) {
						if (spaceInstance.getMachine().getHostAddress().equals(instance.getSpaceInstance().getMachine().getHostAddress()))  {
							Logger.logMessage(LogLevel.LEVEL_WARN, logModule,"Found a situation to resolve. Adding the candidate.");
							// Only the backup of the pair is added, whichever of the two was seen
							// first; if neither reports BACKUP, nothing is added.
							SpaceMode mode = instance.getSpaceInstance().getMode();
							if (mode == SpaceMode.BACKUP)
								CandidatePUsForRestart.add(instance);
							else {
								mode = puMagicxpi[i].getSpaceInstance().getMode();
								if (mode == SpaceMode.BACKUP)
									CandidatePUsForRestart.add(puMagicxpi[i]);
							}
						}
					} else {
						partitions.put(partitionId, puMagicxpi[i]);
					}
				}
			}
			try {
				// An interruption of this pause is ignored and the scan result is used as is.
				Thread.sleep(1000);
			} catch (InterruptedException e) { };
			
			// With one machine there is nowhere else to place a backup, so the candidates are left
			// alone.
			if (MachinesHoldingGSCs.size() > 1) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule,
						"The grid contains " + MachinesHoldingGSCs.size() + " machines.");
				int size = CandidatePUsForRestart.size();
				if (size > 0) {
					// Math.random()*100 gives a value in [0,100), and the remainder by size gives
					// an index in range. Example: 0.47 with size 3 gives 47.0 % 3 = 2.0, so index
					// 2.
					int rndIndex = (int)((Math.random()*100)%size);
					ProcessingUnitInstance instance = CandidatePUsForRestart.get(rndIndex);
					String msg = "Trying to relocate one of the candidate partitions...[realocated id/size][" + rndIndex + "/" + size + "]";
					msg += "\n";
					msg += instance.getName() + ", instanceId=" + instance.getInstanceId() + ", backupId=" + instance.getBackupId();
					Logger.logMessage(LogLevel.LEVEL_INFO, logModule, msg);
					
					// Waits up to one minute; a null result counts as failure and ends the loop in
					// run.
					if (instance.relocateAndWait(1, TimeUnit.MINUTES) == null) {
						Logger.logMessage(LogLevel.LEVEL_INFO, logModule,
							"Unable to relocate partition. " + instance.getMachine().getHostName());
					} else {
						Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "Partition relocation was successful");
						rebalanceSuccess = true;
					}
				} else {
					Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule,"There is no need for partitions relocation.");
				}
			} else {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule, "No available machines for relocation.");
			}
			return rebalanceSuccess;
		}
	}

}

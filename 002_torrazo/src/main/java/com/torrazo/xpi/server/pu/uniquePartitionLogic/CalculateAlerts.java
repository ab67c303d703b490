/*
 * Periodically rebuilds the set of system alerts held in the space from live grid and project
 * state. When the instance becomes primary, construct schedules the inner Balancer every 30
 * seconds, but only on cluster instance 1 or when no cluster info is injected. Each run starts a
 * fresh alert list and id counter and runs the checks in a fixed order: stopped servers and
 * alternate hosts, then triggers, then a compromised grid deployment, then a primary and backup
 * sharing a host. It then replaces every stored Alert with the new list. The admin handle is
 * static, built once from the lookup environment variables and shared by all instances of the
 * class.
 */
package com.torrazo.xpi.server.pu.uniquePartitionLogic;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.helpers.Alert;
import com.torrazo.xpi.server.data.helpers.Alert.AlertKey;
import com.torrazo.xpi.server.data.helpers.Alert.AlertType;
import com.torrazo.xpi.server.data.helpers.Alert.Severity;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.Admin;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.pu.DeploymentStatus;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.admin.space.SpaceInstance;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.core.cluster.ClusterInfoContext;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;

import javax.annotation.PreDestroy;

/*
 *  
 *  Calculate Alerts logic to create alert object hold all the issue of the system in real time.
 */
public class CalculateAlerts {
	
	/**
	 * Injected by the container; it stays null outside a cluster, and construct treats that as a
	 * single-instance deployment that must still run the checks.
	 */
	@ClusterInfoContext
	private ClusterInfo clusterInfo;
	
	/**
	 * Name of the processing unit whose deployment status and partition placement the grid checks
	 * inspect.
	 */
	private static final String MGXPI_GS = "mgxpi-gs";

	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf;
	/**
	 * Used as both the initial delay and the period of the schedule, in seconds.
	 */
	private long defaultDelaySec = 30;
	private Balancer task;
	/**
	 * Cluster instance id of this deployment, 0 when no cluster info is present; only the value 1
	 * starts the schedule inside a cluster.
	 */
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
			// Lookup group and locators come from LOOKUPGROUPS and LOOKUPLOCATORS with quotes
			// stripped; a missing variable becomes an empty string before the discovery object is
			// built.
			Map<String, String> env = System.getenv();
			spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
			if (spaceGroup == null)
				spaceGroup = "";
			spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
			if (spaceLocators == null)
				spaceLocators = "";
			Utils.ensureNoQuotes(System.getProperty("com.torrazo.ibolt.home"));
			final LogModules logModule = LogModules.SPACE_PU_HEALTH;
						
			admin = new Admin(new SpaceDiscoveryObject(spaceGroup, spaceLocators));
		}
	}
	
	/**
	 * Runs each time this instance becomes primary. Restricting the schedule to instance 1 keeps a
	 * single scheduler across partitions, so several primaries do not clear and rewrite the alerts
	 * concurrently.
	 */
	@PostPrimary
	public void construct() {
		
	    Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_HEALTH, "Alerts ..");
		partitionId =0;
		
		if (clusterInfo != null)
			partitionId = clusterInfo.getInstanceId();
	   
	    Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_HEALTH, "... Current partition id [" + partitionId + "].");
	    
	   	// Example: instance 2 logs its id and returns without scheduling, while a standalone
	   	// deployment (clusterInfo null, id 0) schedules.
	   	if (partitionId == 1 || clusterInfo == null) {
	   		
    	   	// the spaces assigned on this agent machine
     		Map<String, String> env = System.getenv();
    		spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
    		if (spaceGroup == null)
    			spaceGroup = "";
    		spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
    		if (spaceLocators == null)
    			spaceLocators = "";
    		
	   		// A repeated promotion would otherwise leave the earlier executor running, giving two
	   		// overlapping schedules.
	   		if (executorService != null)
	   			executorService.shutdownNow();
	   		executorService = Executors.newScheduledThreadPool(1);
	   		task = new Balancer();
	   		// The first run fires 30 seconds after promotion, then every 30 seconds; stopping goes
	   		// through shutdownNow rather than the stored future.
	   		sf = executorService.scheduleAtFixedRate(task,defaultDelaySec,defaultDelaySec,TimeUnit.SECONDS);
	   	}
	}
	
	/**
	 * Stops the scheduler on shutdown; shutdownNow also tries to interrupt a run in progress.
	 */
	@PreDestroy
	public void destroy() {
		if (executorService != null)
			executorService.shutdownNow();
	}
	
	/**
	 * Inner class so it can reach the enclosing admin handle and space proxy. Its fields are
	 * rebuilt at the start of every run, so no alert carries over in memory from one run to the
	 * next.
	 */
	public class Balancer implements Runnable
	{
		SpaceServices spaceServices;
		ArrayList<Alert> alerts;
		/**
		 * Running counter that numbers the alerts within one run, starting from 1.
		 */
		int idx = 0;

		public void run()
		{
			final LogModules logModule = LogModules.SPACE_PU_HEALTH;

			Logger.logMessage(LogLevel.LEVEL_DEBUG, logModule, "Alerts - run");
			
			// The order of the calls fixes the order of ids: server alerts first, then triggers,
			// then grid alerts. An exception in any check skips writeAlertsToSpace, so the alerts
			// written by the previous run stay in the space.
			try {
			
				spaceServices = new SpaceServices();
				alerts = new ArrayList<Alert>();
				idx = 0;
				checkNotAllServersAreRunning();
				checkTriggerNotRunning();
				checkIsSpaceCompromised();
				checkIfPrimaryAndBackupOnSameMachine();
				
				writeAlertsToSpace();
			}
			catch (Exception e) {
				String msg = "Alerts - run. error: " + e;
				Logger.logMessage(LogLevel.LEVEL_ERROR, logModule, msg);
			}
		}
		
		private void writeAlertsToSpace() {
			// Clear space of old alerts.
			
			
			try {
				// The blank condition selects every Alert entry, so the clear removes the alerts
				// of earlier runs before the new list is written.
				@SuppressWarnings({ "rawtypes", "unchecked" })
				SQLQuery<?> q = new SQLQuery(Alert.class, " ");
			
				gigaSpaceAsClient.clear(q);

				// An empty list leaves the space with no alerts, which is how resolved issues
				// disappear. A failing write ends the loop; alerts already written stay and the
				// rest wait for the next run.
				for (Alert alert : alerts) {
					gigaSpaceAsClient.write(alert);
				}
	
			}
			catch (Exception e) {
				String msg = "Alerts - run (write to space). error: " + e;
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_HEALTH, msg);
			}
		}

		/**
		 * Raises one HIGH project alert when the total license count reported by the space
		 * services is zero; any other count adds nothing.
		 */
		private void checkLicenseAlert() {

			int totalLicense = spaceServices.getTotalLicenseCount();
			
			if (totalLicense == 0) {
				Alert  alert = new Alert();	
				AlertType alertLevel = AlertType.PROJECT;
				AlertKey alertType = AlertKey.LICENSE_ZERO;
				Severity severity = Severity.HIGH;
				alert.setCreatedTimestamp(Calendar.getInstance().getTime());
				alert.setId(++idx);
				alert.setAlertLevel(alertLevel);
				alert.setAlertType(alertType);
				alert.setId(0);
				alert.setTypeId(0);
				alert.setSeverity(severity);
				String message = "There are no licenses available for the project.";
				alert.setMessage(message);
				alerts.add(alert);
			}
			
		}

		/**
		 * Each server whose status is not RUNNING adds one MEDIUM alert tied to its project key.
		 * Example: three servers with one stopped yield one alert here, plus any alternate-host
		 * alerts.
		 */
		private void checkNotAllServersAreRunning() {
		
			ServerData[] servers = spaceServices.getAllServers();

			// check all servers are running
			for (ServerData serverData : servers) {
				
				if (!serverData.getStatus().equals(ServerData.Status.RUNNING)) {
					Alert  alert = new Alert();	
					AlertType alertLevel = AlertType.PROJECT;
					AlertKey alertType = AlertKey.SERVER_NOT_RUNNING;
					Severity severity = Severity.MEDIUM;
					
					alert.setCreatedTimestamp(Calendar.getInstance().getTime());
					alert.setId(++idx);
					alert.setProjectKey(serverData.getProjectKey());
					alert.setAlertLevel(alertLevel);
					alert.setAlertType(alertType);
					alert.setTypeId(0);
					alert.setSeverity(severity);
					String message = "The server [serverId: " + serverData.getServerId() +  "] are not currently running.";
					alert.setMessage(message);
					alerts.add(alert);
				}	
				
				// Called for every server whatever its status, so a stopped server can produce two
				// alerts.
				checkAlternateHostsServers(serverData);
			}

		}
		
		/**
		 * Compares the server's current name with the first entry of its server list. Example:
		 * list [hostA, hostB] with name hostB gives an alert. An empty list throws, which run
		 * catches, so that cycle writes nothing.
		 */
		private void checkAlternateHostsServers(ServerData server) {
			
			// Check servers running on a alternative machine.
			// The primary server is the first on list. If there is a different one running, the server is running on a
			// alternate host
			if (!server.getServerName().equals(server.getServers().get(0))) {
				Alert  alert = new Alert();	
				AlertType alertLevel = AlertType.PROJECT;
				AlertKey alertType = AlertKey.ENGINE_IN_ALTERNATE_HOST;
				Severity severity = Severity.MEDIUM;
				
				alert.setCreatedTimestamp(Calendar.getInstance().getTime());
				alert.setId(++idx);
				alert.setProjectKey(server.getProjectKey());
				alert.setAlertLevel(alertLevel);
				alert.setAlertType(alertType);
				alert.setTypeId(0);
				alert.setSeverity(severity);
				String message = "The server [" + server.getServerId() +  "] running on an alternate host.";
				alert.setMessage(message);
				alerts.add(alert);
			}
		}

		private void checkTriggerNotRunning() {

			TriggerMetadata[] triggers  = spaceServices.getAllTriggersMD();
			
			// Adds one alert for each trigger that the space services report as not running,
			// identified by its project, bp, flow and trigger ids.
			for (TriggerMetadata triggerMD : triggers) {
				
				if (! spaceServices.isTriggerDataRunning(triggerMD.getProjectKey(), triggerMD.getBpId(), triggerMD.getFlowId(), triggerMD.getTriggerId())) {
					Alert  alert = new Alert();	
					AlertType alertLevel = AlertType.PROJECT;
					AlertKey alertType = AlertKey.TRIGGER_FAILED_INIT;
					Severity severity = Severity.MEDIUM;
					
					alert.setCreatedTimestamp(Calendar.getInstance().getTime());
					alert.setId(++idx);
					alert.setProjectKey(triggerMD.getProjectKey());
					alert.setAlertLevel(alertLevel);
					alert.setAlertType(alertType);
					alert.setTypeId(0);
					alert.setSeverity(severity);
					String message = "The " + triggerMD.getTriggerName() +  " trigger failed to initialize.";
					alert.setMessage(message);
					alerts.add(alert);
				}
			}
		}
		
		private void checkIsSpaceCompromised() {
			
			// A null unit means the admin has not discovered it; no alert is raised in that case.
			ProcessingUnit pu = admin.getAdmin().getProcessingUnits().getProcessingUnit(MGXPI_GS);
			
			if (pu != null) {
				DeploymentStatus state = pu.getStatus();
				// Only COMPROMISED counts; any other deployment status adds nothing.
				if (state == DeploymentStatus.COMPROMISED) {
					Alert  alert = new Alert();	
					AlertType alertLevel = AlertType.DATA_GRID;
					AlertKey alertType = AlertKey.SLA_PROBLEM;
					Severity severity = Severity.HIGH;
					
					alert.setCreatedTimestamp(Calendar.getInstance().getTime());
					alert.setId(++idx);
					alert.setAlertLevel(alertLevel);
					alert.setAlertType(alertType);
					alert.setId(0);
					alert.setTypeId(0);
					alert.setSeverity(severity);
					String message = "The Magic Space has breached its SLA and is in a compromised state.";
					alert.setMessage(message);
					alerts.add(alert);
				}
			}
		}
		
		/**
		 * At most one alert per run, however many partitions share a host.
		 */
		private void checkIfPrimaryAndBackupOnSameMachine() {
			
			if (IsPartitionsRunningOnSameHost()) {
				Alert  alert = new Alert();	
				AlertType alertLevel = AlertType.DATA_GRID;
				AlertKey alertType = AlertKey.PRIMARY_BACKUP_SAME_LOCATION;
				Severity severity = Severity.HIGH;
				
				alert.setCreatedTimestamp(Calendar.getInstance().getTime());
				alert.setId(++idx);
				alert.setAlertLevel(alertLevel);
				alert.setAlertType(alertType);
				alert.setId(0);
				alert.setTypeId(0);
				alert.setSeverity(severity);
				String message = "At least one of the Magic Space partitions is introducing a single point of failure state.";
				alert.setMessage(message);
				alerts.add(alert);
			}
		}
		
		/**
		 * Maps each partition id to the first instance seen across all containers; a later
		 * instance with the same id is compared with it by host address, and the first match
		 * returns true. Example: partition 2 with both instances on host A returns true, while
		 * instances on hosts A and B leave the map unchanged and the scan continues. With more
		 * than two instances per partition, later ones are compared only against the first.
		 */
		private boolean IsPartitionsRunningOnSameHost() {

			HashMap<Integer, ProcessingUnitInstance> partitions = new HashMap<Integer, ProcessingUnitInstance>();
			Iterator<GridServiceContainer> gscs = admin.getAdmin().getGridServiceContainers().iterator();
			while (gscs.hasNext()) {
			    GridServiceContainer gsc = gscs.next();
				ProcessingUnitInstance[] puMagicxpi = gsc.getProcessingUnitInstances(MGXPI_GS);
				for (int i = 0; i < puMagicxpi.length; i++) {
					SpaceInstance spaceInstance = puMagicxpi[i].getSpaceInstance();
					int partitionId = spaceInstance.getPartition().getPartitionId();
					ProcessingUnitInstance instance = partitions
							.get(new Integer(partitionId));
					if (instance != null) {
						if (spaceInstance.getMachine().getHostAddress().equals(instance
								.getSpaceInstance().getMachine()
								.getHostAddress()))
							return true;

					} else {
						partitions.put(partitionId, puMagicxpi[i]);
					}
				}
			}
			// Reached when no partition has two instances on one host, including when no instances
			// are found.
			return false;
		}
	}
}

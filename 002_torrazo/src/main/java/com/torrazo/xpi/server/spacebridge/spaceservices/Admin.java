/*
 * Wraps one OpenSpaces admin handle to manage a grid: it finds grid service agents by host name or
 * IP, starts and stops processes through them, deploys and undeploys processing units, and reports
 * deployment status and whether processes and spaces are alive. The handle is created from a
 * discovery object in the constructor and stays null when discovery is missing or invalid, or
 * after close. Every operation checks it first and returns false, null or -1 instead. Log text is
 * built by message() from the shared messageFormat field: each public method resets it to a method
 * prefix, and helpers temporarily swap it and put it back.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.grid.gsa.AgentProcessDetails;
import com.gigaspaces.grid.gsa.AgentProcessesDetails;
import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.ILogModules;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.openspaces.admin.gsa.GridServiceAgent;
import org.openspaces.admin.gsa.GridServiceOptions;
import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.gsm.GridServiceManagers;
import org.openspaces.admin.pu.DeploymentStatus;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitAlreadyDeployedException;
import org.openspaces.admin.pu.ProcessingUnitDeployment;
import org.openspaces.admin.pu.ProcessingUnits;

/**
 * All operations act on the single admin field; once close() runs they log an error and return
 * their failure value.
 */
public class Admin {

	private org.openspaces.admin.Admin admin;

	private static final String DEPLOY_NO_GSMS_MESSAGE = "no GSMs provided - (admin.getGridServiceManagers() = null)";
	private static final String ADMIN_NOT_INITIALIZED_MESSAGE = "failed."
			+ "Admin not initialized";
	/**
	 * Returned by startProcess when the admin is missing or no agent matches the host.
	 */
	public static final int ERROR_VALUE = -1;
	private static final String PU_TO_STRING = "PU:[%s]";
	private static final String GSA_TO_STRING = "GSA:[%d]";
	private static final String UNDEPLOY_WAITING = "waiting for "
			+ PU_TO_STRING + " %d seconds...";
	private static final String PARAMETER_NULL_MESSAGE = "parameter %s is NULL";
	private static final String DEPLOY_PU_WAITING = "try to find GSM."
			+ "Waiting for %d seconds";
	private static final String IS_ALIVE_LOOKING = "looking for proccess with "
			+ GSA_TO_STRING;
	private static final String KILL_PROCESS = "stopProcess";

	private static LogLevel DEBUG = LogLevel.LEVEL_DEBUG;
	private static LogLevel INFO = LogLevel.LEVEL_INFO;
	private static LogLevel ERROR = LogLevel.LEVEL_ERROR;
	private static LogLevel WARN = LogLevel.LEVEL_WARN;

	private LogModules module = LogModules.ADMIN;

	/**
	 * The pattern message() fills. Methods set it to "<method> - %s.<parameters>", so
	 * message("started") yields a prefixed line. For example, stopProcess("h1", 3) sets
	 * "stopProcess - %s.HOST:[h1],GSA:[3]", and message("started") then gives "stopProcess -
	 * started.HOST:[h1],GSA:[3]". To format a sub-message, code saves the pattern, swaps in
	 * another one, formats, and restores it.
	 */
	private String messageFormat = "LogModule:[%s],%s";

	// constructors

	public Admin(com.torrazo.xpi.server.common.SpaceDiscoveryObject discovery) {
		// message() here still uses the default "LogModule:[%s],%s" pattern, so the module
		// description and the discovery object become the suffix of the new constructor prefix.
		messageFormat = "create - %s." + message(module.description(), discovery);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started"));
		if (discovery != null) {
			if (discovery.isValid()) {
				// The admin is created only for a non-null, valid discovery; on either failure it
				// stays null and all later calls bail out.
				admin = discovery.getAdminFactory().createAdmin();
				// Sets agent process monitoring to one second; isProcessAlive reads the agents'
				// process details.
				admin.setAgentProcessessMonitorInterval(1, TimeUnit.SECONDS);
				
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message("GS admin created successfully"));
			} else {
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, message("GS Admin not created.Invalid discovery mode"));
			}
		} else {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message("GS Admin not created.Discovery object is null"));
		}
	}

	private GridServiceAgent locateAgent(String hostname) {
		// Saves the caller's pattern and restores it before returning, so the caller's later
		// message() calls keep their prefix.
		String oldFormat = messageFormat;
		messageFormat = "Looking for Host:[%s]";
		messageFormat = "locateAgent - %s." + message(hostname);

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, message("started"));
		GridServiceAgent result = null;

		// Callers must check the admin first, because this dereferences it directly.
		GridServiceAgent[] agents = admin.getGridServiceAgents().getAgents();
		// The result == null condition stops the scan at the first matching agent.
		for (int i = 0; i < agents.length && result == null; i++) {
			GridServiceAgent agent = agents[i];
			// Both the host name and the IP are uppercased and compared with the uppercased
			// argument, so a match is case-insensitive and either form works. A null hostname
			// fails at toUpperCase.
			List<String> machine = Arrays.asList(agent.getMachine()
					.getHostName().toUpperCase(), agent.getMachine()
					.getHostAddress().toUpperCase());
			String temp = messageFormat;
			messageFormat = "located Host:[%s],IP:[%s]";
			String message = message(machine.get(0), machine.get(1));
			messageFormat = temp;

			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message(message));
			if (machine.contains(hostname.toUpperCase())) {
				result = agent;
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("agent located successfully"));
			}
		}

		if (result == null) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message("no GSA found"));
		}

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, message("finished"));
		messageFormat = oldFormat;
		return result;
	}

	/**
	 * Kills the process with the given agent id on the agent for hostName. When the admin is
	 * missing or no agent matches, it only logs.
	 */
	public void stopProcess(String hostName, Integer gsaID) {

		String parameters = String.format("HOST:[%s]," + GSA_TO_STRING,
				hostName, gsaID);

		messageFormat = "stopProcess - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started"));
		GridServiceAgent agent;
		if (isAdminInitialized() && (agent = locateAgent(hostName)) != null) {
			agent.killByAgentId(gsaID);
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message("killByAgentId invoked"));
		}
	}

	/**
	 * Rather than killing directly, this starts the "stopProcess" script on the located agent with
	 * the PID as its argument. It does nothing beyond logging when the admin or the agent is
	 * missing.
	 */
	public void killProcess(String hostname, Integer pID) {
		String parameters = String.format("Host:[%s],PID:[%d]", hostname, pID);
		messageFormat = "killProcess - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started"));

		GridServiceAgent agent;
		if (isAdminInitialized() && (agent = locateAgent(hostname)) != null) {

			GridServiceOptions options = new GridServiceOptions(KILL_PROCESS);
			options.useScript();
			options.argument(pID.toString());
			String temp = messageFormat;
			messageFormat = "starting process.Name:[%s],Argument:[%d]";
			String message = message(KILL_PROCESS, pID);
			messageFormat = temp;

			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message(message));

			agent.startGridService(options);
			Logger.logMessage(INFO, module, message("process started successfully"));
		}
	}

	/**
	 * Returns the agent id from startGridService, or ERROR_VALUE (-1) when the admin is missing or
	 * no agent matches the host.
	 */
	public int startProcess(String hostname, String processName,boolean useScript, String ... args) {
		 
		messageFormat = "Host:[%s],Process:[%s],UseScript:[%b],Arguments:[%s]";
		List<String> argsList = Arrays.asList(args);
		// The parameters are formatted into the prefix. For example, host "h1", process "gsc",
		// useScript false and args "a","b" give "startProcess -
		// %s.Host:[h1],Process:[gsc],UseScript:[false],Arguments:[[a, b]]".
		messageFormat  = "startProcess - %s." + message(hostname,processName,useScript,argsList);
		GridServiceAgent agent = null;
		if (isAdminInitialized() && (agent = locateAgent(hostname)) != null) {
			GridServiceOptions options = new GridServiceOptions(processName);
			if (useScript){
				options.useScript();}
			 // Makes the arguments added below override the default arguments rather than add to
			 // them.
			 options.overrideArguments();
			for (int i = 0; i < args.length; i++) {
				String arg = args[i];
				options.argument(arg);
			}
			// short pause before starting the service
			try {Thread.sleep(150);} catch (InterruptedException e) {}			 
			 
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message("starting"));

			int res  = agent.startGridService(options);
			// Replaces the remaining %s with "started.GSA:[%d]", so message(res) puts the returned
			// id into the new placeholder. For example, id 7 gives "startProcess -
			// started.GSA:[7].Host:[...]".
			messageFormat = messageFormat.replace("%s", "started." + GSA_TO_STRING);
			Logger.logMessage(LogLevel.LEVEL_INFO,module,message(res));
			return res;
		}
		return ERROR_VALUE;
	}

	/**
	 * Logs to the Logger and to stdout or stderr. It returns silently after the admin check when
	 * there is no admin, waits up to 10 seconds for the unit to appear, then undeploys it.
	 */
	public void undeployPU(String puName) {

		String parameters = String.format(PU_TO_STRING, puName);
		messageFormat = "undeployPU - %s." + parameters;

		String message = message("started");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		System.out.println(message);

		if (!isAdminInitialized()) {
			return;
		}

		int waitSeconds = 10;
		String temp = messageFormat;
		messageFormat = UNDEPLOY_WAITING;
		// With UNDEPLOY_WAITING, "orders" and 10 give "waiting for PU:[orders] 10 seconds...".
		// This is then wrapped in the undeployPU prefix.
		message = message(puName, waitSeconds).toString();
		messageFormat = temp;
		message = (String) message(message);

		Logger.logMessage(INFO, module, message);
		System.out.println(message);
	 
		ProcessingUnit pu = admin.getProcessingUnits().waitFor(puName,
				waitSeconds, TimeUnit.SECONDS);

		if (pu != null) {
			message = message("processing unit found - undeploying");
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
			System.out.println(message);

			// Blocks for up to three minutes while the instances are removed.
			pu.undeployAndWait(3, TimeUnit.MINUTES);
			message = message("undeployed successfully");
			Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
			System.out.println(message);
		} else {
			message = message("NOT found");
			Logger.logMessage(WARN, module, message);
			System.err.println(message);
		}

		message = message("finished");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		System.out.println(message);
	}

	/**
	 * Returns the unit's DeploymentStatus, or null when the admin is missing, puName is null, no
	 * units exist, or the name is not found. Apart from the first debug line, logging goes through
	 * the supplied logger, which must be non-null on every path past the admin check.
	 */
	public DeploymentStatus getStatus(String puName, ExternalServicesLogger logger) {
		 
		messageFormat = "getStatus - %s.";
		DeploymentStatus status;
		if (admin == null) {
			return null;
		}

		// With the pattern "getStatus - %s.", this gives "getStatus - started.PU:[<puName>]".
		String message = message("started") + String.format(PU_TO_STRING, puName);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
		
		String temp = messageFormat;
		if (puName == null) {
			messageFormat = PARAMETER_NULL_MESSAGE;
			message = message("puName");
			messageFormat = temp;
			message = message(message);
			
			logger.logWrapped(ERROR, message);
			message = message("terminated");
			logger.logWrapped(DEBUG, message);
			return null;
		}	 

		status = null;
		ProcessingUnits units = admin.getProcessingUnits();
		// An empty unit list is reported as an error, separately from a specific name not being
		// found.
		if (units.isEmpty()) {
			 message = message("no PU unit found");
			 
			logger.logWrapped(ERROR, message);
			message = message("terminated");
			logger.logWrapped(DEBUG, message);
			return null;
		}

		ProcessingUnit pu = units.getProcessingUnit(puName);

		if (pu != null) {
			 status = pu.getStatus();
			 
			 // The status is formatted through its toString into the method prefix.
			 message = message(status);
			logger.logWrapped(INFO, message);
			
			message = message("finished");
			logger.logWrapped(DEBUG, message);
			return status;
		}

		temp = messageFormat;
		messageFormat = PU_TO_STRING + " not found";
		message = message(puName);
		messageFormat = temp;
		message = message(message);
		logger.logWrapped(WARN, message);

		message = message("terminated");
		logger.logWrapped(WARN, message);
		return null;
	}

	/**
	 * Returns true only when the admin exists, the host is non-null and has an agent, gsaID is
	 * non-null, and one of that agent's processes has agent id gsaID. Every other path returns
	 * false.
	 */
	public boolean isProcessAlive(String hostname, Long gsaID) {
		messageFormat = "Host:[%s]," + GSA_TO_STRING;
		
		// Builds the prefix from the host and GSA pattern, for example "isProcessAlive -
		// %s.Host:[h1],GSA:[4]".
		messageFormat = "isProcessAlive - %s." + message(hostname,gsaID);
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started"));
		
		String temp = messageFormat;
		messageFormat = IS_ALIVE_LOOKING;
		String message = message(gsaID);
		messageFormat = temp;		
		Logger.logMessage(INFO, module, message(message));
		
		// The liveness checks start only after the "looking for" line has been logged.
		if (!isAdminInitialized()) {
			return false;
		}
		
		if (hostname == null) {
			temp = messageFormat;
			messageFormat = PARAMETER_NULL_MESSAGE;
			message = message(hostname);
			messageFormat = temp;
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message(message));
			
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("terminated"));
			return false;			
		}
		
		GridServiceAgent agent = locateAgent(hostname); 
		if (agent == null){
			return false;
		}
		
		if (gsaID == null) {
			temp = messageFormat;
			messageFormat = PARAMETER_NULL_MESSAGE;
			message = message(gsaID);
			messageFormat = temp;
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message(message));
			
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("terminated"));
			return false;			
		}
		
		AgentProcessesDetails details = agent.getProcessesDetails();
		AgentProcessDetails[] processDetails = details.getProcessDetails();
		// Returns on the first process whose agent id matches; reaching the end of the loop means
		// not found.
		for (AgentProcessDetails agentProcessDetails : processDetails) {
			Integer agentID = agentProcessDetails.getAgentId();
			
			temp = messageFormat;
			messageFormat = "PID:[%d]," + "[gsaID:%d]";
			message = message(agentProcessDetails.getProcessId(),agentID);
			messageFormat = temp;
			Logger.logMessage(DEBUG, module, message(message));
			
			if (agentProcessDetails.getAgentId() == gsaID) {
				
				temp = messageFormat;
				messageFormat = GSA_TO_STRING + " found";
				message = message(gsaID);
				messageFormat = temp;
				Logger.logMessage(LogLevel.LEVEL_INFO, module, message(message));
				return true;
			}
		}
		
		temp = messageFormat;
		messageFormat = GSA_TO_STRING + " not found";
		message = message(gsaID);
		messageFormat = temp;
		Logger.logMessage(LogLevel.LEVEL_WARN, module, message(message));
		
		return false;		
	}

	// termination
	public void close() {
		// The null check makes a second close() harmless. Afterwards isInitialized() is false and
		// the other operations return their failure values.
		if (admin != null) {
			admin.close();
			admin = null;
		}
	}

	public boolean isInitialized() {
		return admin != null;
	}

	/**
	 * Short-circuit evaluation means locateAgent only runs when the admin exists.
	 */
	public boolean isAgentExist(String host) {
		messageFormat = "Host:[%s]";		
		messageFormat = "isAgentExist - %s." + message(host);
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started"));
		boolean res = isAdminInitialized() && locateAgent(host) != null;
		
		String message = res ? "yes" : "no";
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message(message));
		return res;
	}

	/**
	 * Blocks for up to 10 seconds waiting for a space with this name to be discovered. The
	 * two-placeholder pattern takes both the status text and the name, for example "isSpaceAlive -
	 * yes.Name:[mySpace]".
	 */
	public boolean isSpaceAlive(String spaceName) {
		
		messageFormat = "isSpaceAlive - %s.Name:[%s]";		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message("started",spaceName));
		if (admin == null) {
			Logger.logMessage(ERROR, module, message(ADMIN_NOT_INITIALIZED_MESSAGE,spaceName));
			return false;
		}
		org.openspaces.admin.space.Space space = admin.getSpaces().waitFor(
				spaceName, 10, TimeUnit.SECONDS);

		boolean result = space != null;
		
		String message = result ? "yes" : "no";
		Logger.logMessage(LogLevel.LEVEL_INFO, module, message(message,spaceName));
		return result;
	}

	public org.openspaces.admin.Admin getAdmin() {
		return admin;
	}

	/**
	 * Returns true only when every instance of the new unit is up within timeoutSeconds. It
	 * returns false when the admin is missing, the path is null, the file does not exist, a unit
	 * with the same name is already deployed, there is no GSM container, no GSM appears within 60
	 * seconds, or the wait times out. The logger's module is captured first and restored before
	 * every return, so the logger must be non-null.
	 */
	public boolean deployPU(String puFilePath, String slaPath,
			Integer timeoutSeconds, ExternalServicesLogger logger,String rebalancePartitions,String rebalanceInterval) {
		
		ILogModules current = logger.getModule();
		
		// a null path is reported below instead of failing here
		File puArchive = puFilePath != null ? new File(puFilePath) : null;

		// The unit name is the archive's file name up to its first dot; this name is used to
		// detect an existing deployment.
		String puName = puArchive != null ? extractPuName(puArchive) : null;

		String parameters = String.format(
				"PuJar:[%s],PuName:[%s],SLA:[%s],Timeout:[%d seconds]",
				puFilePath, puName, slaPath, timeoutSeconds);

		String format = "deploy - %s.";
		messageFormat = format;
		// The first line is formatted directly so that the parameters follow "deploy - started.".
		String message = String.format(format,"started.") + parameters;

		Logger.logMessage(DEBUG, module, message);

		

		if (admin == null) {
			message = message(ADMIN_NOT_INITIALIZED_MESSAGE);
			logger.logWrapped(ERROR, message);
			logger.setModule(current);
			return false;
		}

		if (puFilePath == null) {
			messageFormat = PARAMETER_NULL_MESSAGE;
			message = message("puFilePath");
			messageFormat = format;
			message = message(message);
			logger.logWrapped(ERROR, message);
			
			message = message("terminated");
			logger.logWrapped(ERROR, message);
			logger.setModule(current);			
			return false;
		}

		if (!puArchive.exists()) {
			 message = message("PU not exist in file system");
			logger.logWrapped(ERROR, message);
			
			message = message("terminated");
			logger.logWrapped(INFO, message);
			logger.setModule(current);
			return false;
		}
		
		try {

			// A unit already deployed under the same name ends the call with false rather than
			// redeploying it.
			if (!admin.getProcessingUnits().isEmpty()) {
				ProcessingUnit pu = admin.getProcessingUnits().getProcessingUnit(puName);

				if (pu != null) {
					 message = message("provided PU already deployed");
					logger.logWrapped(INFO, message);
					
					message = message("finished");
					logger.logWrapped(DEBUG, message);
					logger.setModule(current);
					return false;
				}
			}

			ProcessingUnitDeployment processingUnitDeployment = new ProcessingUnitDeployment(
					puArchive);

			if (slaPath != null) {
				processingUnitDeployment.slaLocation(slaPath);
			}

			GridServiceManagers gridServiceManagers = admin.getGridServiceManagers();
			if (gridServiceManagers == null) {				
				message = message(DEPLOY_NO_GSMS_MESSAGE);
				logger.logWrapped(ERROR, message);
				logger.setModule(current);
				return false;
			}
			
			setProperties(processingUnitDeployment,rebalancePartitions,rebalanceInterval);
			
			
			Integer waitingSeconds = 60;
			
			messageFormat = DEPLOY_PU_WAITING;
			message = message(waitingSeconds);
			messageFormat = format;
			message =message(message);			
			logger.logWrapped(INFO, message);
			
			// Blocks for up to 60 seconds for at least one GSM.
			GridServiceManager manager = gridServiceManagers.waitForAtLeastOne(waitingSeconds,
								TimeUnit.SECONDS);
				
			if (manager != null) {				
				message = message("GSM found.Start to deploy");
				logger.logWrapped(INFO, message);
				
				ProcessingUnit pu = manager.deploy(processingUnitDeployment);

				int numInstances = pu.getNumberOfInstances();
				int numBackups = pu.getNumberOfBackups();

				message = String.format("waiting for %d instance(s),%d backup(s) each",
					numInstances,numBackups);
				message = message(message);
				logger.logWrapped(INFO, message);
				
				// Waits for primaries plus backups. For example, 2 instances with 1 backup each
				// means 4 instances. timeoutSeconds is unboxed here, so it must not be null on
				// this path.
				boolean res = pu.waitFor(pu.getTotalNumberOfInstances(),
					timeoutSeconds, TimeUnit.SECONDS);
				
				
				if (res){
					message = message("deployed successfully");
					logger.logWrapped(INFO, message);
				} else {
					message = message("failed to deploy due to timeout");
					logger.logWrapped(ERROR, message);
					
					// getStatus also logs through the same logger before its result is put into
					// this message.
					message = message("current Deployment Status:[" +
								getStatus(pu.getName(), logger) +
								"]");
					logger.logWrapped(ERROR, message);
				}
				
				logger.setModule(current);
				return res;
			}			
			
			message = message("GSM not found");
			logger.logWrapped(ERROR, message);
			
		} catch (ProcessingUnitAlreadyDeployedException e) {
			message = message("provided PU already deployed");
			logger.logWrapped(WARN, message);
			logger.setModule(current);
			return false;
		}

		message = message("finished");
		logger.logWrapped(DEBUG, message);
		logger.setModule(current);
		return false;

	}

	/**
	 * Both values are passed to the deployment as context properties under the rebalance-interval
	 * and rebalance-partitions keys.
	 */
	private void setProperties(ProcessingUnitDeployment processingUnitDeployment,String rebalancePartitions,String rebalanceInterval) {	
		
		processingUnitDeployment.setContextProperty("rebalance-interval", rebalanceInterval);
		processingUnitDeployment.setContextProperty("rebalance-partitions", rebalancePartitions);
		
	}

	/**
	 * Keeps the text before the first dot: "orders.v2.jar" gives "orders". A name with no dot, or
	 * one starting with a dot such as ".hidden", is returned unchanged because the index must be
	 * greater than zero.
	 */
	public static String extractPuName(File file) {
		String name = file.getName();
		int dotIndex = name.indexOf('.');
		return (dotIndex > 0) ? name.substring(0, dotIndex) : name;
	}

	/**
	 * Formats the arguments into the current messageFormat. Extra arguments are ignored, and too
	 * few raise a format exception, so callers pass as many values as the pattern has
	 * placeholders.
	 */
	private String message(Object... message) {
		return String.format(messageFormat, message);
	}

	/**
	 * On a missing admin, logs an error using the caller's current prefix, both to the Logger and
	 * to stderr, so callers only need to return their failure value.
	 */
	private boolean isAdminInitialized() {
		if (admin == null) {
			String message = message(ADMIN_NOT_INITIALIZED_MESSAGE);
			Logger.logMessage(ERROR, module, message);
			System.err.println(message);
			return false;
		}
		return true;
	}

}

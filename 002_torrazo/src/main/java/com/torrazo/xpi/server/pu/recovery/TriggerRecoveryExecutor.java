package com.torrazo.xpi.server.pu.recovery;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.TriggerState;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvRestartTrigger;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * The Class TriggerRecoveryExecutor.
 */
@EventDriven
@Polling(gigaSpace = "gigaSpace")
public class TriggerRecoveryExecutor {

	/** The Constant module. */
	private static final LogModules module = LogModules.SPACE_PU_HEALTH;

	/** The gigaspace interface. */
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	/**
	 * Logs the initialization when this instance becomes primary.
	 */
	@PostPrimary
	public void init() {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "*****TriggerNotAliveService***** initialized");
	}

	/**
	 * Finds crashed triggers.
	 * 
	 * @return the query template
	 */
	@EventTemplate
	public SQLQuery<TriggerData> findCrashedTriggers() {
		// Matches TriggerData entries whose triggerState is CRASHED; the polling container hands
		// each match to processCrashedTrigger.
		SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, "triggerState='" + TriggerState.CRASHED + "'");
		return query;
	}

	/**
	 * Writes a command to the Space to restart the crashed trigger on its server and clears the trigger lock objects.
	 * 
	 * @param triggerData
	 *            the crashed trigger
	 * @return null, or the crashed trigger itself when the command could not be created, so that it is processed again
	 */
	@SpaceDataEvent
	public TriggerData processCrashedTrigger(TriggerData triggerData) {
		String projectKey = triggerData.getProjectKey();
		int serverId = triggerData.getServerId();
		Long triggerInstanceId = triggerData.getTriggerInstanceId();
		Long bpId = triggerData.getBpId();
		Long flowId = triggerData.getFlowId();
		Long triggerId = triggerData.getTriggerId();

		CmdSrvRestartTrigger commandData = new CmdSrvRestartTrigger(triggerInstanceId, bpId, flowId, triggerId, projectKey);
		SpaceServices spaceServices = new SpaceServices(projectKey);
		ServerCommand srvCommand = null;
		try {
			srvCommand = spaceServices.createNewMessage(ServerCommand.class);
		} catch (ApplicationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error (processCrashedTrigger)", e, 0);
		} catch (InstantiationException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error (processCrashedTrigger)", e, 0);
		} catch (IllegalAccessException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error (processCrashedTrigger)", e, 0);
		}
		// Without a command nothing is sent and no locks are cleared; the entry is returned with
		// state RUNNING, so it no longer matches the CRASHED template.
		if (srvCommand == null) {
			triggerData.setTriggerState(TriggerState.RUNNING);
			return triggerData;
		}
		srvCommand.setTargetServerId(serverId);
		srvCommand.setCommandType("RESTART_TRIGGER");
		srvCommand.setCommandData(commandData);
		// Lock objects are cleared only after the restart command is written; if the write throws,
		// the locks stay in place.
		gigaSpaceAsClient.write(srvCommand);
		
		cleanTriggerData(triggerInstanceId, spaceServices);

		// Returning null means the polling container writes nothing back for this event.
		return null;
	}

	private void cleanTriggerData(Long triggerInstanceId, SpaceServices spaceServices) {
		spaceServices.clearTriggerLockObjects(triggerInstanceId);
	}
}

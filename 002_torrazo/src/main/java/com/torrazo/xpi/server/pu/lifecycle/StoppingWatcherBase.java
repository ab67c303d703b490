/*
 * Shared stop flow for the stopping watchers. A received server with a GSA id and a host is
 * checked for a live process. A live process is stopped through the subclass's stopProcess, then
 * the server data is cleaned; a dead one is only cleaned. Finally the entry is marked STOPPED. The
 * entry is not written back when another entry lists this server id among its previous ones.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.ServerData.Status;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.events.adapter.SpaceDataEvent;

public abstract class StoppingWatcherBase extends StatusWatcherBase {

	/**
	 * A second space proxy, used only to look up other entries by previous server id.
	 */
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;

	private String unitName;

	protected StoppingWatcherBase(Status status) {
		super(LogModules.SPACE_PU_SHUTDOWN);
		setStatus(status);
		unitName = this.getClass().getSimpleName();
	}

	@Override
	protected Integer getStatusRetriesCount() {
		return 30;
	}

	@Override
	protected Integer getStatusDelayUnit() {
		return 3;
	}

	@SpaceDataEvent
	public ServerData processStoppingServers(ServerData serverData) {
		String prefix = this.status + " : " + this.unitName + ".processStopServers - ";
		Logger.logMessage(LogLevel.LEVEL_INFO, module, prefix + "started");

		String hostname = serverData.getServerName();
		Integer gsaID = serverData.getGsaID();
		// Both the GSA id and the host are needed to reach the agent. Without them the entry is
		// marked STOPPED with a reason and returned at once.
		if ((gsaID != null) && !Utils.isEmptyOrBlank(hostname)) {
			try {
				if (admin.isProcessAlive(hostname, gsaID.longValue())) {
					stopServer(hostname, serverData.getProcessId(), serverData.getGsaID(), serverData.getServerId(), serverData.getProjectKey(), false);
					Logger.logMessage(LogLevel.LEVEL_WARN, module, prefix + message(serverData, "stopped"));
				} else {
					stopServer(hostname, serverData.getProcessId(), serverData.getGsaID(), serverData.getServerId(), serverData.getProjectKey(), true);
					Logger.logMessage(LogLevel.LEVEL_INFO, module, prefix + message(serverData, "process not exist"));
				}
				// Reached only if stopServer did not throw; after a failure the entry keeps its
				// stop status.
				serverData.setStatus(Status.STOPPED);
				Logger.logMessage(LogLevel.LEVEL_WARN, module, prefix + message(serverData, "set status to STOPPED"));
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, prefix + "GSA failed to stop process with gsaID = " + gsaID, e, 0);
			}

			Logger.logMessage(LogLevel.LEVEL_INFO, module, prefix + "finished");

			// Checked on the failure path too, so a superseded entry is dropped either way.
			boolean isAlternateServerStopped = isAlternateServerStopped(serverData);
			if (isAlternateServerStopped) { // another server entry lists this server id as a previous one,
				// so this entry is not written back
				return null;
			} else {
				return serverData;
			}

		} else {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, prefix + "Receive server without gsaID or hostname - " + serverData);
			serverData.setFailureReason("No gsa ID or host, probably started from unitest");
			serverData.setStatus(Status.STOPPED);
			return serverData;
		}

	}

	protected abstract void stopProcess(String host, Integer processId, Integer gsaID);

	final String criteria1 = "previousServersId[*]=?";
	/**
	 * One query object per watcher, with its parameter reset on each call.
	 */
	final SQLQuery<ServerData> queryIsDuplicated = new SQLQuery<ServerData>(ServerData.class, criteria1);

	private boolean isAlternateServerStopped(ServerData serverData) {
		queryIsDuplicated.setParameter(1, serverData.getServerId());
		// Reads with a zero timeout under READ_COMMITTED; a null result means no other entry
		// refers to this server id.
		ServerData dublicatedServer = gigaSpaceAsClient.read(queryIsDuplicated, 0, ReadModifiers.READ_COMMITTED);
		return dublicatedServer != null;
	}

	/**
	 * With onlyClean, the process stop is skipped, but cleanServerData always runs for the
	 * project's space services.
	 */
	private void stopServer(String host, Integer processID, Integer gsaID, Integer serverID, String projectKey, boolean onlyClean) throws Exception {
		if (!onlyClean)
			stopProcess(host, processID, gsaID);
		SpaceServices services = new SpaceServices(projectKey);
		services.cleanServerData(serverID);
	}

}

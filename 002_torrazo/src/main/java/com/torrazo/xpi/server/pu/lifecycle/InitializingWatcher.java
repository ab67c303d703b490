/*
 * Watches server entries in SERVER_INITIALIZING status. A transactional polling container hands
 * each received entry to processInitializingServers and writes the returned entry back to the
 * space. Below the retry limit, each pass only raises the entry's retry count. Once the limit is
 * exceeded, the process at the entry's host and agent id is stopped if the agent reports it alive,
 * and the entry then goes through retryServerStatus. The limit and delay come from the
 * server-initializing values of the global settings.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.server.ServerData;

import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

/**
 * Monitors Servers with {@link ServerData.Status#SERVER_INITIALIZING} status
 *
 */

@EventDriven
@Polling(receiveTimeout = 1000 , gigaSpace = "gigaSpace")
@TransactionalEvent
public class InitializingWatcher extends StatusWatcherBase {
	public InitializingWatcher() {
		super(LogModules.SPACE_PU_STARTUP);
		super.setStatus(ServerData.Status.SERVER_INITIALIZING);
	}

	/**
	 * Process Servers in {@link ServerData.Status#SERVER_INITIALIZING} status
	 */
	@SpaceDataEvent
	public ServerData processInitializingServers(
			ServerData serverData) {
		final String methodName = "processInitializingServers - ";

		// Each pass either stops the process or raises the retry count, never both.
		if (super.isExceededNumberOfRetries(serverData)) {
			String hostname = serverData.getServerName();
			Integer gsaID = serverData.getGsaID();
			try {

				// The agent is asked first, so a process that already exited is only logged as a
				// warning instead of being stopped; either way the entry is retried afterwards.
				if (admin.isProcessAlive(hostname, gsaID.longValue())) {
					admin.stopProcess(hostname, gsaID);
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName 
							+ message(serverData, "TERMINATED"));
				} else {
					Logger.logMessage(LogLevel.LEVEL_WARN, module, status + " " + methodName 
							+ message(serverData, "tried to terminate, but process does not exist"));
				}
				retryServerStatus(serverData, ServerData.Status.SERVER_INITIALIZING);
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName 
						+ message(serverData, "TERMINATED"));

			} catch (Exception e) {
				// A failure in any agent call or in retryServerStatus is only logged, and the
				// entry is still returned and written back as it stands.
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName  
						+ "GSA failed to stop process gsaID = "+gsaID, e, 0);
			}

		} else {
			super.incrementRetries(serverData);
			Logger.logMessage(LogLevel.LEVEL_WARN, module, status + " " + methodName  
					+ retryMessage(serverData, "STARTING"));
		}
		
		return serverData;
	}

	/**
	 * These overrides give this status its own retry limit and delay unit from the
	 * server-initializing global settings.
	 */
	@Override
	protected Integer getStatusRetriesCount() {
		return getGlobalSetting().getServerInitializingRetries();
	}

	@Override
	protected Integer getStatusDelayUnit() {
		return getGlobalSetting().getServerInitializingDelaySec();
	}
}

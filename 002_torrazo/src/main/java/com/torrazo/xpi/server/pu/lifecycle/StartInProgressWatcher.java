/*
 * Watches engines in START_IN_PROGRESS status through a transactional polling container and writes
 * each returned entry back. Each pass below the retry limit only raises the count. Once the limit
 * is exceeded, the process on the entry's host is stopped if the agent reports it alive, and
 * retryServerStatus is applied with START_IN_PROGRESS. The limit and delay come from the
 * start-in-progress global settings.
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
 * Monitors Servers with {@link ServerData.Status#START_IN_PROGRESS} status
 * 	If server does not transfers to {@link ServerData.Status#RUNNING} status it will be stopped
 *
 */
@EventDriven
@Polling(receiveTimeout = 1000 , gigaSpace = "gigaSpace")
@TransactionalEvent
public class StartInProgressWatcher extends StatusWatcherBase {

	public StartInProgressWatcher() {
		super(LogModules.SPACE_PU_STARTUP);
		super.setStatus(ServerData.Status.START_IN_PROGRESS);
	}

	/**
	 * Process Servers in {@link ServerData.Status#START_IN_PROGRESS} status
	 * - increments retries if they are not exceeded
	 * - stops the process and retries the server status if they are exceeded
	 */
	@SpaceDataEvent
	public ServerData processStartedServers(
			ServerData serverData) {
		final String methodName = "processStartedServers - ";


		// A pass either stops the process or raises the retry count, never both.
		if (super.isExceededNumberOfRetries(serverData)) {
			String hostname = serverData.getServerName();
			Integer gsaID = serverData.getGsaID();
			try {

				// The agent is asked first, so a process that already exited is only logged and
				// not stopped; in both cases the entry is retried afterwards.
				if (admin.isProcessAlive(hostname, gsaID.longValue())) {
					admin.stopProcess(hostname, gsaID);
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName 
							+ message(serverData, "TERMINATED"));
				} else {
					Logger.logMessage(LogLevel.LEVEL_WARN, module, status + " " + methodName 
							+ message(serverData, "tried to terminate, but process does not exist"));
				}
				retryServerStatus(serverData, ServerData.Status.START_IN_PROGRESS);
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName 
						+ message(serverData, "TERMINATED"));

			} catch (Exception e) {
				// Failures from the agent or from retryServerStatus are logged, and the entry is
				// still returned and written back as it stands.
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " : " + methodName  
						+ "failed to stop process gsaID = "+serverData.getGsaID(), e, 0);

			}

		} else {
			super.incrementRetries(serverData);
			Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACE_PU_STARTUP, status + " " + methodName  
					+ retryMessage(serverData, "STARTING"));
		}
		return serverData;
	}

	/**
	 * These overrides give this status its own retry limit and delay unit, separate from the
	 * initializing and running watchers.
	 */
	@Override
	protected Integer getStatusRetriesCount() {
		return getGlobalSetting().getStartInProgressRetries();
	}

	@Override
	protected Integer getStatusDelayUnit() {
		return getGlobalSetting().getStartInProgressDelaySec();
	}
}

/*
 * Stops STOP_IN_PROGRESS servers with a single consumer by killing the OS process id on the host.
 * Failures are logged and swallowed, so processStoppingServers still cleans the server data and
 * marks it STOPPED.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.server.ServerData;

import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(receiveTimeout = 1000, gigaSpace = "gigaSpace", concurrentConsumers = 1)
@TransactionalEvent
public class StopInProgressWatcher extends StoppingWatcherBase {

	public StopInProgressWatcher() {
		super(ServerData.Status.STOP_IN_PROGRESS);
	}

	@Override
	protected void stopProcess(String host, Integer processId, Integer gsaID) {
		try {
			admin.killProcess(host, processId);

		} catch (Exception e) {
			Logger.logMessage(
					LogLevel.LEVEL_ERROR,
					module,
					String.format("stopProcess - unexcpected error.Host:[%s],PID:[%d],GSA:[%d", host, processId, gsaID));
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected exception in admin.killProcess", e, 0);
		}
	}
}

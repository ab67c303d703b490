/*
 * Stops STOP_REQUESTED servers with a single consumer by asking the agent to stop the process by
 * GSA id. Exceptions reach processStoppingServers, which leaves the status unchanged.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.xpi.server.data.server.ServerData;

import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(receiveTimeout = 1000, gigaSpace = "gigaSpace", concurrentConsumers = 1)
@TransactionalEvent
public class StopRequestedWatcher extends StoppingWatcherBase {

	public StopRequestedWatcher() {
		super(ServerData.Status.STOP_REQUESTED);
	}

	@Override
	protected void stopProcess(String host, Integer processId, Integer gsaID) {
		admin.stopProcess(host, gsaID);
	}
}

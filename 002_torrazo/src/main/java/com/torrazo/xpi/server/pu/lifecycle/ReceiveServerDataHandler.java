/*
 * Custom receive step for a polling container. Each call takes at most one ServerData entry whose
 * status equals the one given to the constructor and whose validateStateTime is already in the
 * past. Setting validateStateTime into the future therefore hides an entry from this handler until
 * that moment.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.server.ServerData;

import org.openspaces.core.GigaSpace;
import org.openspaces.events.polling.receive.ReceiveOperationHandler;
import org.springframework.dao.DataAccessException;

public class ReceiveServerDataHandler implements ReceiveOperationHandler {

	private SQLQuery<ServerData> query = new SQLQuery<ServerData>(ServerData.class, "status = ? AND validateStateTime.time < ?");
	private ServerData.Status status;

	public ReceiveServerDataHandler(ServerData.Status status) {
		this.status = status;
		query.setParameter(1, this.status);
	}

	public Object receive(Object template, GigaSpace gigaSpace, long timeout)
			throws DataAccessException {

		LogModules module = LogModules.SPACE_PU_STARTUP;

		long now = System.currentTimeMillis();

		final String methodName = status + " : " + "receive - ";

		ServerData data = null;

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, methodName  + "started");
		try {
			// The time bound is refreshed on every call because the query object is reused, while
			// the status parameter stays as the constructor set it.
			query.setParameter(2, now);
			data = gigaSpace.take(query, timeout);
			Logger.logMessage(LogLevel.LEVEL_TRACE, module, methodName  + "received serverData = "+ data);
		} catch (Exception e) {
			// Errors are logged and null is returned, so the caller gets no entry for this call.
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,	methodName  + "unexpected error", e, 0);
		}

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, methodName  + "finished");
		
		return data;
	}

}

/*
 * Checks engines in RUNNING status through a transactional polling container with read-committed
 * isolation, asking the agent on the engine's host whether its process is alive. A dead process
 * goes to callNotAliveMethod, which reports it and turns the entry back into START_REQUESTED for a
 * restart. A live process whose retry count is exceeded is stopped first and then handled the same
 * way. In every other case the retry count is raised. The returned entry is written back, so the
 * changes made here persist.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.Calendar;
import java.util.Date;

import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;
import org.springframework.transaction.annotation.Isolation;

/**
 * Monitors Servers with {@link ServerData.Status#RUNNING} status
 *
 */
@EventDriven
@Polling(receiveTimeout = 1000 , gigaSpace = "gigaSpace")
@TransactionalEvent(isolation = Isolation.READ_COMMITTED, timeout = 100000)

public class RunningWatcher extends StatusWatcherBase {

	public RunningWatcher() {
		super(LogModules.SPACE_PU);
		super.setStatus(ServerData.Status.RUNNING);
	}

	/**
	 * Process Servers in {@link ServerData.Status#RUNNING} status
	 */
	@SpaceDataEvent
	public ServerData processRunnigServers(
			ServerData serverData) {
		final String methodName = "processRunnigServers - ";

		Integer gsaID = serverData.getGsaID();
		String hostName = serverData.getServerName();

		
		// Without an agent id or host name the process cannot be checked, so the count is raised;
		// once it is exceeded, null is returned and the received entry is not written back.
		if (gsaID == null || Utils.isEmptyOrBlank(hostName)) {
			Logger.logMessage(LogLevel.LEVEL_WARN, module, "Receive server without gsaID or hostname - " + serverData);
			super.incrementRetries(serverData);
			return super.isExceededNumberOfRetries(serverData) ? null : serverData;
		}  

		try {

			String deadPrefix = "Process (" + getMagicXpiProcessName() + ",PID:" + serverData.getProcessId() + ")";

			// A dead process is handled at once, whatever its retry count.
			if (!admin.isProcessAlive(hostName, gsaID.longValue())) {
				Logger.logMessage(
						LogLevel.LEVEL_ERROR,
						module,
						status + " : " + methodName + message(serverData, deadPrefix + " DEAD - process not found"));
				callNotAliveMethod(serverData);
			} else if (super.isExceededNumberOfRetries(serverData)){
				Logger.logMessage(
						LogLevel.LEVEL_ERROR,
						module,
						status + " : " + methodName + message(serverData, deadPrefix + " DEAD - exceeded number of retries"));

				admin.stopProcess(hostName, gsaID);
				// Waits one second after the stop request before the entry is marked for restart.
				Thread.sleep(1 * 1000);

				callNotAliveMethod(serverData);

			} else {
				// A live process below the limit only has its retry count raised.
				super.incrementRetries(serverData);
				Logger.logMessage(
						LogLevel.LEVEL_WARN,
						module,
						status + " " + methodName + retryMessage(serverData, "RUNNING Keep-Alive"));
			}

		} catch (Exception e) {
			// Any agent failure is logged, and the entry is still written back so it can be
			// checked on a later pass.
			Logger.logMessage(
					LogLevel.LEVEL_ERROR,
					module,
					status + " : " + methodName + "failed to locate GSA agent for host " + hostName, e, 0);
		}

		return serverData;
	}

	/**
	 * Pid, status and restart count are saved first so they can be put back if the not-alive
	 * update fails.
	 */
	private void callNotAliveMethod(ServerData server) {

		int pid = server.getProcessId();
		ServerData.Status status = server.getStatus();
		int restartTimes = server.getRestartTimes();
		try {

			SpaceServices services = new SpaceServices(server.getProjectKey());
			services.updateServerNotAlive(server.getServerId());
			
			// START_REQUESTED with pid 0 and a validateStateTime one second ahead hands the entry
			// over for a restart after that second.
			server.setStatus(ServerData.Status.START_REQUESTED);
			server.setProcessId(0);
			
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.SECOND, 1);
			Date validateStateTime = calendar.getTime();
			server.setValidateStateTime(validateStateTime);
			server.incCrashedTimes();
			
			String actLog = "engine with an ID of ["+ server.getServerId() +"] running on the host/IP ["+ server.getServerName() +"] is not available. The recovery mechanism has been initiated.";
			SpaceServices spaceServices = new SpaceServices(server.getProjectKey());
			writeActMessage(spaceServices, server, actLog);

			
		} catch (Exception e) {
			Logger.logMessage(
					LogLevel.LEVEL_ERROR,
					module,
					status + " : "	+ "callNotAliveMethod - failed to call SpaceServices.updateServerNotAlive with serverID = "+server.getServerId() + ", for project " +server.getProjectKey(), e, 0);

			// restore the previous state and check again later
			Calendar calendar = Calendar.getInstance();
			// Restores the saved values and pushes validateStateTime 3 seconds ahead: after a
			// failure at time t, the entry stays RUNNING and can be received again from t plus 3
			// seconds.
			calendar.add(Calendar.SECOND, 3);
			Date validateStateTime = calendar.getTime();
			server.setValidateStateTime(validateStateTime);
			server.setProcessId(pid);
			server.setStatus(status);
			server.setRestartTimes(restartTimes);
			
		}
	}
	/**
	 * These overrides take the retry limit and delay unit from the server-running global settings.
	 */
	@Override
	protected Integer getStatusRetriesCount() {
		return getGlobalSetting().getServerRunningRetries();
	}
	@Override
	protected Integer getStatusDelayUnit() {
		return getGlobalSetting().getServerRunningDelaySec();
	}
}

/*
 * Removes stale messages on a timer rather than through an event container. When the instance
 * becomes primary, it starts a one-thread scheduler that runs KillTimeoutMessages every
 * defaultDelay milliseconds, and destroy cancels that schedule and shuts the scheduler down. Each
 * run first takes READY_FOR_USE flow requests whose messageTimeout has passed, then MgHttpResponse
 * and ExternalResponse entries created more than timeoutDefinition seconds ago. Removal happens
 * inside takeMultiple, and the delete methods only log each removed entry at warn level.
 */
package com.torrazo.xpi.server.pu.clean;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.MgHttpResponse;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;

/**
 * The Class ExpiredMessageCleaner - service for cleaning of the FlowRequest, http response and external response messages which have not been processed in their lifetime.
 * 
 * 
 */
public class ExpiredMessageCleaner {
	/**
	 * Age in seconds after which http and external responses are taken; 10 means anything created
	 * more than 10 seconds before the run.
	 */
	private final int timeoutDefinition = 10;
	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf; // Reference for the timer task
	/**
	 * Used as both the initial delay and the period in milliseconds. It must be set before
	 * construct runs and must be positive, because scheduleAtFixedRate rejects a zero or negative
	 * period.
	 */
	private long defaultDelay = 10000;
	private KillTimeoutMessages task;
	private Long instanceId;

	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;

	public void setDefaultDelay(long defaultDelay) {
		this.defaultDelay = defaultDelay;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	// only the primary instance runs the task
	@PostPrimary
	public void construct() {
		Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanTimeoutMessagesService***** initialized in primary instance only");

		if (instanceId != null) {
		}

		executorService = Executors.newScheduledThreadPool(1);
		task = new KillTimeoutMessages();
		// With the default 10000, the first run comes 10 seconds after becoming primary and then
		// every 10 seconds; a single thread means runs never overlap.
		sf = executorService.scheduleAtFixedRate(task, defaultDelay, defaultDelay, TimeUnit.MILLISECONDS);

		// Integer division, so a delay of 1500 is reported as 1 second.
		Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP,
				"*****CleanTimeoutMessagesService***** will check messages every " + defaultDelay / 1000 + " seconds");
	}

	// when the process ends, the executor is stopped and task is stopped
	@PreDestroy
	public void destroy() {
		if (sf != null) {
			// Passing false lets a run already in progress finish instead of interrupting it.
			sf.cancel(false);
			sf = null;
		}

		// A null executor means construct never ran, which this code reports as a backup instance.
		if (executorService != null) {
			executorService.shutdown();
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanTimeoutMessagesService***** - destroyed primary instance");
		} else {
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanTimeoutMessagesService***** - destroyed backup instance");
		}
	}

	public class KillTimeoutMessages implements Runnable {
		@Override
		public void run() {

			Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACE_PU_CLEANUP, "KillTimeoutMessages - run");

			// Each step catches its own space errors and returns null, so a failure in one step
			// does not stop the ones after it.
			deleteIFRMessages();
			deleteHttpResponseMessages();
			deleteExternalResponseMessages();
		}

		private void deleteIFRMessages() {
			FlowRequest[] FRTimeout = getFlowRequestTimeoutMEssages();
			if (FRTimeout == null) {
				return;
			}
			for (int i = 0; i < FRTimeout.length; i++) {
				Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACE_PU_CLEANUP, "Flow Request - message timeout exceeded (deleteIFRMessages) " + FRTimeout[i]);
			}
		}

		/**
		 * The status is written into the query text, which leaves the timeout cutoff as the only
		 * parameter.
		 */
		private final String readDataMessageCriteria = new StringBuilder().append("messageStatus='").append(MessageStatus.READY_FOR_USE.toString()).append("'")
				.append(" AND messageTimeout < ?").toString();
		/**
		 * Built once per task and reused; parameter 1 is overwritten on every run.
		 */
		private final SQLQuery<FlowRequest> readDataMessageQuery = new SQLQuery<FlowRequest>(FlowRequest.class, readDataMessageCriteria);

		private FlowRequest[] getFlowRequestTimeoutMEssages() {
			FlowRequest[] messages = null;
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				Date currentTime = cal.getTime();
				readDataMessageQuery.setParameter(1, currentTime);
				// Integer.MAX_VALUE takes every match in one call; because the comparison is
				// strict, a message expiring exactly at this instant is left for a later run.
				messages = gigaSpace.takeMultiple(readDataMessageQuery, Integer.MAX_VALUE);
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "Error deleting expired messages", e, 0);
			}
			return messages;
		}

		private void deleteHttpResponseMessages() {
			MgHttpResponse[] timeoutHttpResponse = getHttpResponseTimeoutMessages();
			if (timeoutHttpResponse == null) {
				return;
			}
			for (int i = 0; i < timeoutHttpResponse.length; i++) {
				Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACE_PU_CLEANUP, "deleteHttpResponseMessages - message=" + timeoutHttpResponse[i].getExchangeId());
			}
		}

		String criteria = "createdTimestamp < ?";
		SQLQuery<MgHttpResponse> query = new SQLQuery<MgHttpResponse>(MgHttpResponse.class, criteria);

		private MgHttpResponse[] getHttpResponseTimeoutMessages() {
			MgHttpResponse[] messages = null;
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// Example: a run at 12:00:10 uses a cutoff of 12:00:00 and takes responses created
				// before it.
				cal.add(Calendar.SECOND, -timeoutDefinition);
				Date currentTime = cal.getTime();
				query.setParameter(1, currentTime);
				messages = gigaSpace.takeMultiple(query, Integer.MAX_VALUE);
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "Error deleting expired http messages", e, 0);
			}
			return messages;
		}

		private void deleteExternalResponseMessages() {
			ExternalResponse[] timeoutHttpResponse = getExternalResponseTimeoutMessages();
			if (timeoutHttpResponse == null) {
				return;
			}
			for (int i = 0; i < timeoutHttpResponse.length; i++) {
				Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SPACE_PU_CLEANUP, "deleteHttpResponseMessages - message=" + timeoutHttpResponse[i].getContextId());
			}
		}

		String criteriaExternal = "createdTimestamp < ?";
		SQLQuery<ExternalResponse> queryExternal = new SQLQuery<ExternalResponse>(ExternalResponse.class, criteriaExternal);

		private ExternalResponse[] getExternalResponseTimeoutMessages() {
			ExternalResponse[] messages = null;
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				cal.add(Calendar.SECOND, -timeoutDefinition);
				Date currentTime = cal.getTime();
				queryExternal.setParameter(1, currentTime);
				messages = gigaSpace.takeMultiple(queryExternal, Integer.MAX_VALUE);
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "Error deleting expired http messages", e, 0);
			}
			return messages;
		}

	}

}

/*
 * Marks triggers CRASHED when they stop reporting. When the instance becomes primary, construct
 * schedules a single-threaded task every defaultDelay milliseconds (5000 unless set), with the
 * same initial delay. Each run reads every TriggerData with a positive keep-alive interval and
 * computes a deadline from its last keep-alive and its last written message. Once that deadline
 * has passed, it writes the trigger back as CRASHED. destroy cancels the schedule and shuts the
 * executor down; on a backup instance construct never ran, so the executor is still null.
 */
package com.torrazo.xpi.server.pu.recovery;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.TriggerState;

import java.text.SimpleDateFormat;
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

public class TriggerHealthWatcher {

	private static final String PREFIX_MESSAGE = "Check triggers - ";
	private static final String COUNT_MESSAGE_FORMAT = "There are {%d} triggers withing polling interval";
	private static final String TRIGGER_MESSAGE_FORMAT = "Now is %s.Found trigger with [last updated:%s]";
	private static final String TRIGGER_CRASHED_MESSAGE = "Trigger{[bp:%d],[flowID:%d],[triggerID:%d]} crashed";	
	
	/**
	 * Shared by every run; only the single scheduler thread formats with it.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss:SSS");
	
	// scheduled trigger health check
	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf;
	/**
	 * Milliseconds, used both as the first delay and as the period.
	 */
	private long defaultDelay = 5000L;
	private RestartStuckTriggerTask task;
	private Long instanceId;

	
	private static final LogModules module = LogModules.SPACE_PU_HEALTH;

	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;
	
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;	
	
	public void setDefaultDelay(long defaultDelay) {
		this.defaultDelay = defaultDelay;
	}
	   
    public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}



	@PostPrimary
	public void construct() {

		Logger.logMessage(LogLevel.LEVEL_INFO, module,
            "*****TriggerHealthService****** initialized in primary instance only");

		if (this.instanceId != null) {
		}
		// One thread and fixed-rate scheduling mean runs never overlap; a run that is due while
		// another is still going starts late instead.
		executorService = Executors.newScheduledThreadPool(1);
		task = new RestartStuckTriggerTask();
		sf = executorService.scheduleAtFixedRate(task, defaultDelay, defaultDelay, TimeUnit.MILLISECONDS);

		Logger.logMessage(LogLevel.LEVEL_INFO, module,
            "*****TriggerHealthService****** will check triggers every " + defaultDelay / 1000 + " seconds");
	}

	@PreDestroy
	public void destroy() {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
				"*****TriggerHealthService***** destroying...");

		if (sf != null) {
			// cancel(false) lets a check already running finish before shutdown stops the
			// executor.
			sf.cancel(false);
			sf = null;
		}

		if (executorService != null) {
			executorService.shutdown();
			Logger.logMessage(LogLevel.LEVEL_INFO, module,
					"*****TriggerHealthService***** - destroyed primary instance");
		} else {
			Logger.logMessage(LogLevel.LEVEL_INFO, module,
					"*****TriggerHealthService***** - destroyed backup instance");
		}
	}

	/*************************** Health Watcher Task *******************************/
		
	public class RestartStuckTriggerTask implements Runnable {

		@Override
		public void run() {

			// work catches every Exception itself, so a failed run is only logged and the schedule
			// keeps going; an exception escaping run would cancel all later runs.
			try {
				work();
			} catch (ApplicationException e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, module,
						"Trigger health (run)", e, 0);

			}
		}

		private void work() throws ApplicationException {

			//get current time
			Date currentTime = new Date();
			String currDateString = DATE_FORMAT.format(currentTime);
			
			try {
				// Checking all triggers:
				// 	    if isAlive older than polling interval then set trigger to crashed
				
				TriggerData[] triggers = getTriggers();
				
				String message = String.format(COUNT_MESSAGE_FORMAT, triggers.length);
				Logger.logMessage(LogLevel.LEVEL_TRACE, module, PREFIX_MESSAGE + message);
				
				for (TriggerData triggerData : triggers) {
					// check last updated
					Date lastUpdatedDate = getLastUpdatedDate(triggerData);
					String lastUpdatedString = DATE_FORMAT.format(lastUpdatedDate);
					
					message = String.format(TRIGGER_MESSAGE_FORMAT, currDateString, lastUpdatedString);
					Logger.logMessage(LogLevel.LEVEL_TRACE, module, PREFIX_MESSAGE + message);					

					// A deadline in the past means neither a keep-alive nor a written message
					// arrived within the allowed interval.
					if (lastUpdatedDate.before(currentTime)) {
						//update state and write to space
						triggerData.setTriggerState(TriggerState.CRASHED);
						
						message = String.format(TRIGGER_CRASHED_MESSAGE, triggerData.getBpId(), triggerData.getFlowId(), triggerData.getTriggerId());
						Logger.logMessage(LogLevel.LEVEL_WARN, module, PREFIX_MESSAGE + message);	
												
						// The crash state is written through the client proxy, while the trigger
						// list is read through the gigaSpace proxy.
						gigaSpaceAsClient.write(triggerData);
						
						Logger.logMessage(LogLevel.LEVEL_DEBUG, module, PREFIX_MESSAGE + "crashed triggerData written to Space");	
					}
										
				}
				

			}
			catch (Exception e) {
				// Any failure ends this run's scan, skipping the remaining triggers until the next
				// scheduled run.
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, PREFIX_MESSAGE + "unexpected exception occurred", e, -1);				
			}
	
		}
		

		/**
		 * get last updated date check max of last is alive made by trigger or
		 * last update when message written to db
		 * 
		 * @param triggerData
		 * @return
		 */
		private Date getLastUpdatedDate(TriggerData triggerData) {

			// pollingInterval is added as seconds and keepaliveInterval is multiplied by 60 before
			// the larger is taken. Example: polling 30 and keep-alive 2 give max(30, 120) = 120
			// seconds; with last keep-alive 10:00:00 and last message 10:01:00, the candidates are
			// 10:02:00 and 10:03:00, and 10:03:00 is returned.
			int pollingInterval = triggerData.getPollingInterval();
			
			int keepAlive = triggerData.getKeepaliveInterval()*60;
			
			// get currently max interval
			int maxIntervalInSec = Math.max(pollingInterval, keepAlive);

			Date lastIsAlive = triggerData.getLastIsAlive();

			Date lastWriteMessage = triggerData.getLastWriteMessage();

			// add max INTerval to both dates
			Calendar calCheckCanWork = addSecondsToDate(lastIsAlive, maxIntervalInSec);
			
			long lastIsAlive_mili = calCheckCanWork.getTimeInMillis();
			
			lastIsAlive = calCheckCanWork.getTime();

			Calendar calMessageWritten = addSecondsToDate(lastWriteMessage, maxIntervalInSec);
			
			long lastWriteMessage_mili = calMessageWritten.getTimeInMillis();
			
			lastWriteMessage = calMessageWritten.getTime();			

			// return MAX of the 2 new dates just calculated
			return ((lastWriteMessage_mili > lastIsAlive_mili) ? lastWriteMessage : lastIsAlive);
		}

		private Calendar addSecondsToDate(Date date, int intervalSeconds) {

			// A fresh Calendar per call in the default time zone, so the input Date is not
			// changed.
			Calendar calTemp = Calendar.getInstance();
			calTemp.setTime(date);
			calTemp.add(Calendar.SECOND, intervalSeconds);
			
			return calTemp;
		}

		/**
		 * @return all triggers that have a keep-alive interval
		 */
		private TriggerData[] getTriggers() {

			TriggerData[] message = null;
			String criteria = " keepaliveInterval>0";
			SQLQuery<TriggerData> query = new SQLQuery<TriggerData>(TriggerData.class, criteria);

			// Integer.MAX_VALUE puts no practical cap on how many triggers one run reads.
			message = gigaSpace.readMultiple(query, Integer.MAX_VALUE);

			return message;
		}
		
		 	    
	}

	/*************************** [END Health Watcher Task] *******************************/
}

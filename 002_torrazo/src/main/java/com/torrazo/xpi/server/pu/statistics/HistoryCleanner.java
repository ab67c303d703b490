/*
 * Trims FlowReqHistory entries in the space on a schedule that starts when this instance becomes
 * primary. construct loads limits from global settings, sizes a record cap from the maximum JVM
 * heap and starts a one-thread executor. Each run reloads the settings and cap, clears entries
 * that ended too long ago, then takes the surplus above the cap. destroy cancels the schedule.
 */
package com.torrazo.xpi.server.pu.statistics;

import com.gigaspaces.client.ClearModifiers;
import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.TakeModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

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

public class HistoryCleanner {
	/**
	 * Estimated size of one history record in megabytes, used to turn heap megabytes into a record
	 * count.
	 */
	private final double recordSize = 0.001; // FLOW REQ IN MB
	/**
	 * These are the defaults used when global settings cannot be read: keep history up to 20
	 * percent of heap and for 24 hours.
	 */
	private long HistoryCleanMaxPercentFromHeap = 20;
	private int HistoryCleanHours = 24;

	private int maxRecords;
	private long spaceHeapSizeMB;

	private ScheduledExecutorService executorService;
	private ScheduledFuture<?> sf;
	private long defaultDelay = 10;
	private CleanHistoryMessages task;

	private Long instanceId;
	@GigaSpaceContext(name = "gigaSpace")
	private GigaSpace gigaSpace;

	public HistoryCleanner() {
		super();
	}

	public void setDefaultDelay(long defaultDelay) {
		this.defaultDelay = defaultDelay;
	}

	public void setInstanceId(Long instanceId) {
		this.instanceId = instanceId;
	}

	@PostPrimary
	public void construct() {
		try {
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanHistoryMessagesService***** initialized in primary instance only");
			if (instanceId != null) {
			}
			boolean hasGlobal = getGlobals();
			spaceHeapSizeMB = calcHeapSize();
			// Example: a 1024 MB heap gives 1024 / 0.001 = 1,024,000 records, times 20 / 100 =
			// 204,800. The double result is truncated to int.
			maxRecords = (int) (spaceHeapSizeMB / recordSize * HistoryCleanMaxPercentFromHeap / 100);
			String globalMsg = "";
			if (hasGlobal)
				globalMsg = "data updated from global settings";
			else
				globalMsg = "data updated from default. no global settings found in space.";
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "CleanHistoryMessagesService. spaceHeapSizeMB: " + spaceHeapSizeMB + ", maxRecords: " + maxRecords + globalMsg);

			executorService = Executors.newScheduledThreadPool(1);
			task = new CleanHistoryMessages();
			sf = executorService.scheduleAtFixedRate(task, defaultDelay, defaultDelay, TimeUnit.MINUTES);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "" + e);
		}
	}

	private boolean getGlobals() {
		try {
			SpaceServices spaceServices = new SpaceServices();
			GlobalSettings globals = null;
			int loop = 0;
			// Polls up to 100 times, sleeping 10 ms before each read, so it waits about one second
			// at most for settings to appear. Any exception counts as no settings.
			while (globals == null && loop++ < 100) {
				Thread.sleep(10);
				globals = spaceServices.getGlobalSettings();
			}
			if (globals == null)
				return false;
			HistoryCleanMaxPercentFromHeap = globals.getHistoryCleanMaxPercentFromHeap().longValue();
			HistoryCleanHours = globals.getHistoryCleanHours();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private long calcHeapSize() {
		int mb = 1024 * 1024;
		Runtime runtime = Runtime.getRuntime();
		// Uses the JVM maximum heap, not current usage, so the cap changes only with the heap
		// setting or the percentage.
		return runtime.maxMemory() / mb;
	}

	@PreDestroy
	public void destroy() {
		if (sf != null) {
			sf.cancel(false);
			sf = null;
		}
		// executorService is set only by construct, so a null here is logged as a backup instance.
		if (executorService != null) {
			executorService.shutdown();
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanHistoryMessagesService***** - destroyed primary instance");
		} else
			Logger.logMessage(LogLevel.LEVEL_INFO, LogModules.SPACE_PU_CLEANUP, "*****CleanHistoryMessagesService***** - destroyed backup instance");
	}

	public class CleanHistoryMessages implements Runnable {
		@Override
		public void run() {
			Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACE_PU_CLEANUP, "CleanHistoryMessagesService - run");
			deleteHistoryMessages();
		}

		private void deleteHistoryMessages() {
			// Settings and cap are recomputed on every run, so changes to global settings take
			// effect without a restart.
			getGlobals();
			spaceHeapSizeMB = calcHeapSize();
			maxRecords = (int) (spaceHeapSizeMB / recordSize * HistoryCleanMaxPercentFromHeap / 100);
			// Date clearing runs first, so the count that follows only sees the entries that are
			// left.
			deleteHistoryMessagesByDate();
			deleteHistoryMessagesByCount();
		}

		String criteria = "endDate < ?  and endDate is NOT null";
		SQLQuery<FlowReqHistory> query = new SQLQuery<FlowReqHistory>(FlowReqHistory.class, criteria);

		private void deleteHistoryMessagesByDate() {
			try {
				Calendar cal = Calendar.getInstance();
				cal.setTime(new Date());
				// The cutoff is now minus HistoryCleanHours, for example 24 hours back. Only
				// entries with an endDate before it are cleared.
				cal.add(Calendar.HOUR, HistoryCleanHours * (-1));
				Long currentTime = cal.getTime().getTime();
				query.setParameter(1, currentTime);
				int cleaned = gigaSpace.clear(query, ClearModifiers.NONE);
				Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACE_PU_CLEANUP, cleaned + " items was cleaned.. ", null, 0);
			} catch (Exception e) {
				// Errors are logged rather than thrown, since an exception escaping a fixed-rate
				// task stops all later runs.
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "Error CleanHistoryMessagesService. ", e, 0);
			}

		}

		SQLQuery<FlowReqHistory> queryCnt = new SQLQuery<FlowReqHistory>(FlowReqHistory.class, "endDate is NOT null");

		private void deleteHistoryMessagesByCount() {
			try {
				int cnt = gigaSpace.count(queryCnt, CountModifiers.READ_COMMITTED);
				// Example: 210,000 ended entries against a cap of 204,800 takes 5,200 in FIFO
				// order. Taking removes them from the space, and the returned array is not used.
				if (cnt - maxRecords > 0) {
					FlowReqHistory[] cleaned = gigaSpace.takeMultiple(queryCnt, cnt - maxRecords, TakeModifiers.FIFO);
				}
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACE_PU_CLEANUP, "Error CleanHistoryMessagesService. ", e, 0);
			}
		}
	}
}

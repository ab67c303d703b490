/*
 * Integration tests for the "PU_STATISTICS" unit. They rewrite one FlowRequest through
 * READY_FOR_USE, IN_PROCESS, and then DONE or FAILED, and read the FlowReqHistory with the same
 * message id. They check the income, in-progress and end timestamps it records and the per-project
 * time totals in ProjectCounters. Each test first writes the ProjectCounters entries it reads. The
 * last test runs the unit's history cleaner task through PuTasks and checks which ended entries it
 * dropped.
 */
package com.torrazo.xpi.server.pu.statistics;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.pu.PuSupport;
import com.torrazo.xpi.server.pu.PuTasks;

class StatisticsIT {
	static PuSupport pu;
	static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("PU_STATISTICS");
		gs = pu.gigaSpace();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	static FlowReqHistory history(long id) {
		return gs.readById(FlowReqHistory.class, id);
	}

	static ProjectCounters counters(String project) {
		return gs.readById(ProjectCounters.class, project);
	}

	/** Writes the flow request with the status and waits until its history shows it. */
	static FlowReqHistory step(FlowRequest f, MessageStatus status) throws Exception {
		// The 20 ms pause keeps successive stage timestamps apart, because the checks use strict
		// >, e.g. inProgressDate > incomeDate.
		Thread.sleep(20);
		f.setMessageStatus(status);
		gs.write(f);
		// Waiting for endReason to match means each stage is recorded before the next write
		// changes the status.
		assertTrue(PuSupport.await(() -> history(f.getMessageId()) != null && history(f.getMessageId()).getEndReason() == status));
		return history(f.getMessageId());
	}

	static FlowRequest flow(long id, String project) {
		// No status is set here; step() sets one before each write.
		FlowRequest f = new FlowRequest();
		f.setMessageId(id);
		f.setProjectKey(project);
		f.setBpId(3);
		f.setFlowId(4);
		f.setTriggerId(5L);
		return f;
	}

	static FlowReqHistory runToDone(long id, String project) throws Exception {
		FlowRequest f = flow(id, project);
		step(f, MessageStatus.READY_FOR_USE);
		step(f, MessageStatus.IN_PROCESS);
		return step(f, MessageStatus.DONE);
	}

	@Test
	void readyInProgressDoneKeepHistoryAndProjectTimes() throws Exception {
		gs.write(new ProjectCounters("P9A"));
		FlowRequest f = flow(101, "P9A");
		FlowReqHistory h = step(f, MessageStatus.READY_FOR_USE);
		assertEquals("P9A", h.getProjectKey());
		assertEquals(3, h.getBpId());
		assertEquals(5L, h.getTriggerId());
		// The income date was set within the last 10 s. In-progress and end dates stay null until
		// those stages happen.
		assertTrue(h.getIncomeDate() > System.currentTimeMillis() - 10000);
		assertNull(h.getInProgressDate());
		assertNull(h.getEndDate());
		h = step(f, MessageStatus.IN_PROCESS);
		assertTrue(h.getInProgressDate() > h.getIncomeDate());
		assertNull(h.getEndDate());
		FlowReqHistory done = step(f, MessageStatus.DONE);
		assertTrue(done.getEndDate() > done.getInProgressDate());
		// The totals are polled, then each must equal the single run's history difference exactly.
		assertTrue(PuSupport.await(() -> counters("P9A").getMessagesTimeInprogressToDone() > 0));
		assertEquals(done.getInProgressDate() - done.getIncomeDate(), counters("P9A").getMessagesTimeIncomeToInprogress());
		assertEquals(done.getEndDate() - done.getInProgressDate(), counters("P9A").getMessagesTimeInprogressToDone());
	}

	@Test
	void failedEndsHistoryAndCountersAddUpPerProject() throws Exception {
		gs.write(new ProjectCounters("P9B"));
		gs.write(new ProjectCounters("P9C"));
		FlowRequest f = flow(201, "P9B");
		step(f, MessageStatus.READY_FOR_USE);
		step(f, MessageStatus.IN_PROCESS);
		FlowReqHistory failed = step(f, MessageStatus.FAILED);
		// A FAILED end date is only required to be >= the in-progress date.
		assertTrue(failed.getEndDate() >= failed.getInProgressDate());
		FlowReqHistory a = runToDone(301, "P9C");
		FlowReqHistory b = runToDone(302, "P9C");
		// P9C's totals are the sums over both runs. P9B's run failed and leaves both of its totals
		// at 0.
		long toDone = a.getEndDate() - a.getInProgressDate() + b.getEndDate() - b.getInProgressDate();
		assertTrue(PuSupport.await(() -> counters("P9C").getMessagesTimeInprogressToDone() == toDone));
		assertEquals(a.getInProgressDate() - a.getIncomeDate() + b.getInProgressDate() - b.getIncomeDate(),
				counters("P9C").getMessagesTimeIncomeToInprogress());
		assertEquals(0, counters("P9B").getMessagesTimeIncomeToInprogress());
		assertEquals(0, counters("P9B").getMessagesTimeInprogressToDone());
	}

	@Test
	void historyCleanerDropsEndedEntriesOlderThanTheSettingHours() throws Exception {
		// Ended 25 h ago versus 23 h ago, on either side of the cleaner's cutoff; the entry with
		// no end date stays.
		long now = System.currentTimeMillis(), hour = 3600000;
		gs.write(ended(401, now - 25 * hour));
		gs.write(ended(402, now - 23 * hour));
		gs.write(ended(403, null));
		PuTasks.run(pu, "historyCleanner", "CleanHistoryMessages");
		assertNull(history(401));
		assertNotNull(history(402));
		assertNotNull(history(403));
	}

	static FlowReqHistory ended(long id, Long endDate) {
		FlowReqHistory h = new FlowReqHistory();
		h.setMessageId(id);
		h.setProjectKey("P9D");
		// Every entry came in 30 h ago, so only endDate decides whether it is dropped.
		h.setIncomeDate(System.currentTimeMillis() - 30 * 3600000L);
		h.setEndDate(endDate);
		return h;
	}
}

/*
 * Integration tests of the processing unit's message cleanup. The tests write FlowRequest messages
 * and pairs of response entries into space PU_CLEANUP, wait for the unit to remove some of them,
 * and then check which ones remain and how the served-message counters changed. Project CLEANUP is
 * written as RUNNING, while CLEANUP_IDLE has counters but no project entry, which lets the second
 * test compare the two counters. Both tests share one unit and one space, so their message ids and
 * response ids differ.
 */
package com.torrazo.xpi.server.pu.clean;

import static com.torrazo.xpi.server.messages.MessageStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.data.*;
import com.torrazo.xpi.server.data.project.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.pu.PuSupport;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

/** Message cleanup through the processing unit: done, aborted, failed and expired messages. */
class CleanupIT {
	/**
	 * P has a RUNNING ProjectData entry; IDLE has only a ProjectCounters entry.
	 */
	static final String P = "CLEANUP", IDLE = "CLEANUP_IDLE";
	static PuSupport pu;
	static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("PU_CLEANUP");
		gs = pu.gigaSpace();
		ProjectData running = new ProjectData(P);
		running.setProjectState(ProjectState.RUNNING);
		gs.write(running);
		gs.write(new ProjectCounters(P));
		gs.write(new ProjectCounters(IDLE));
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	static Date in(int seconds) {
		// The seconds are widened to long before multiplying. A negative value gives a past time;
		// for example, in(-11) is 11 s ago.
		return new Date(System.currentTimeMillis() + seconds * 1000L);
	}

	static FlowRequest request(long id, String project, MessageStatus status, int updatedSecondsAgo, Date timeout) {
		FlowRequest m = new FlowRequest();
		m.setMessageId(id);
		m.setProjectKey(project);
		m.setMessageStatus(status);
		// updatedSecondsAgo is negated, so 120 gives a last update two minutes ago.
		m.setLastUpdated(in(-updatedSecondsAgo));
		m.setMessageTimeout(timeout);
		return m;
	}

	static void message(long id, String project, MessageStatus status, int updatedSecondsAgo, Date timeout) {
		gs.write(request(id, project, status, updatedSecondsAgo, timeout));
	}

	/**
	 * Writes an MgHttpResponse and an ExternalResponse under the same id and with the same age. A
	 * negative age, as for R2 with -5, dates them 5 s in the future.
	 */
	static void responses(String id, int ageSeconds) {
		MgHttpResponse http = new MgHttpResponse();
		http.setExchangeId(id);
		http.setStatusDescription("OK");
		http.setCreatedTimestamp(in(-ageSeconds));
		gs.write(http);
		ExternalResponse external = new ExternalResponse(id, P);
		external.setCreatedTimestamp(in(-ageSeconds));
		gs.write(external);
	}

	/**
	 * True only when every listed message and both responses with the given id have been removed.
	 */
	static boolean gone(String responses, long... ids) {
		for (long id : ids) {
			if (gs.readById(FlowRequest.class, id) != null) {
				return false;
			}
		}
		return gs.readById(MgHttpResponse.class, responses) == null && gs.readById(ExternalResponse.class, responses) == null;
	}

	/** The expired-message cleaner runs every 10 s: wait up to 20 s. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		// Because of ||, the second ten-second wait runs only if the first one fails, for a limit
		// of 20 s.
		assertTrue(PuSupport.await(condition) || PuSupport.await(condition));
	}

	@Test
	void doneAbortedFailedAndExpiredMessagesAreRemoved() throws Exception {
		// Messages 2 and 3 were updated just now but are still expected to be removed, while
		// message 1 is a DONE message updated 120 s ago.
		message(1, IDLE, DONE, 120, null);
		message(2, IDLE, ABORTED, 0, null);
		message(3, IDLE, FAILED, 0, null);
		// READY_FOR_USE with a timeout one second in the past counts as expired.
		message(4, IDLE, READY_FOR_USE, 0, in(-1));
		responses("R1", 11);
		await(() -> gone("R1", 1, 2, 3, 4));
	}

	@Test
	void liveMessagesStayAndOnlyRunningProjectsCountServedMessages() throws Exception {
		// The survivors are set against the removed ones: DONE updated 30 s ago against 120 s,
		// timeouts in the future or absent, IN_PROCESS despite a past timeout, and responses dated
		// in the future.
		message(11, P, DONE, 30, null);
		message(12, P, READY_FOR_USE, 0, in(60));
		message(13, P, READY_FOR_USE, 0, null);
		message(14, P, IN_PROCESS, 0, in(-1));
		responses("R2", -5);
		message(15, P, DONE, 120, null);
		message(16, IDLE, DONE, 120, null);
		message(17, P, READY_FOR_USE, 0, in(-1));
		FlowRequest cleanUp = request(18, P, DONE, 120, null); // a clean-up flow's message is not served
		cleanUp.setInvokeComponentType(InvokeComponentType.CleanUpFlow.getInvokeType());
		gs.write(cleanUp);
		responses("R3", 11);
		// Waiting on the removals first gives the unit at least one cleanup pass before the
		// survivors are checked.
		await(() -> gone("R3", 15, 16, 17, 18));
		for (long id = 11; id <= 14; id++) {
			assertNotNull(gs.readById(FlowRequest.class, id));
		}
		assertNotNull(gs.readById(MgHttpResponse.class, "R2"));
		assertNotNull(gs.readById(ExternalResponse.class, "R2"));
		// Of the removed messages, only 15 is a DONE message of the running project that is not a
		// clean-up flow, so P's counter is 1. IDLE has no project entry and stays at 0 despite
		// messages 1 and 16.
		assertEquals(1, gs.readById(ProjectCounters.class, P).getMessagesServed());
		assertEquals(0, gs.readById(ProjectCounters.class, IDLE).getMessagesServed());
	}
}

/*
 * Runs one engine of project WORKER on the ENT_WORKER PU with four flows, one trigger that posts
 * messages, and two connected workers a and b that share one floating licence. Reading a message
 * checks it out to a worker. Flow and step starts build a runtime tree on WorkerData, and done,
 * failed, returned and restarted messages change FlowRequest status. take posts a message and
 * asserts that a reads it, so a holds the licence in the tests that use it. b gets work only after
 * a waits for completion with the last argument 1.
 */
package com.torrazo.xpi.server.entities;

import static com.torrazo.xpi.server.data.server.WorkerData.LicenseStatus.*;
import static com.torrazo.xpi.server.entities.PuEngine.flow;
import static com.torrazo.xpi.server.messages.MessageStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.helpers.ContinueSteps;
import com.torrazo.xpi.server.data.server.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.pu.PuSupport;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.*;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

/** Workers (WorkerEntity) on the PU's space, with one floating licence. */
class WorkerIT {
	static final String P = "WORKER";
	static PuSupport pu;
	static GigaSpace gs;
	static TriggerEntity trigger;
	static WorkerEntity a, b;
	/**
	 * sid is the engine's server id; aId is a's worker id, which WorkerData is read by.
	 */
	static int sid, aId;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("ENT_WORKER");
		gs = pu.gigaSpace();
		// flow 3 is disabled, 4 inactive, 5 times out after a second
		sid = PuEngine.start("ENT_WORKER", new ServerData("CLI", P, "localhost", 0, true, false, 2), true, flow(P, 1, true, true, 0),
				flow(P, 3, false, true, 0), flow(P, 4, true, false, 0), flow(P, 5, true, true, 1)).getServerId();
		trigger = new TriggerEntity(P, sid);
		trigger.connect(102, 1, 1, 1, "T1", 0, 1, 0);
		a = new WorkerEntity(P, sid);
		// a connects before b.
		aId = a.connect();
		b = new WorkerEntity(P, sid);
		b.connect();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/**
	 * Posts to BP 1, flow 1, trigger 1 with sync mode 2 and no commands, returning the new message
	 * id.
	 */
	static long post() throws Exception {
		return trigger.writeMessage(1, 1, 2, -51, 0, 1, "", new ArrayList<>(), null);
	}

	static long take() throws Exception {
		long id = post();
		assertEquals(id, a.readMessage().getMessageId());
		return id;
	}

	static FlowRequest msg(long id) {
		return gs.readById(FlowRequest.class, id);
	}

	static WorkerData worker(int id) {
		return gs.readById(WorkerData.class, id);
	}

	@Test
	void registersRunsARemoteCallAndAnswersIt() throws Exception {
		// A third worker just for this test, disconnected at its end.
		WorkerEntity w = new WorkerEntity(P, sid);
		int wId = w.connect();
		ExternalRequest r = new ExternalRequest();
		// Only the ExternalRequest is written; the await shows the PU side turning it into a
		// FlowRequest with the same context id "rc", which w then reads.
		r.setContextId("rc"); r.setProjectKey("IFS" + P); r.setPrgName("prg"); r.setExternalRequestType(ExternalRequestType.USER_REQUEST); r.setRequestTimeoutSec(30);
		gs.write(r);
		assertTrue(PuSupport.await(() -> gs.read(new SQLQuery<>(FlowRequest.class, "contextId = 'rc'")) != null));
		long id = w.readMessage().getMessageId();
		WorkerData d = worker(wId);
		// Reading sets the message to CHECKING with w's id, and w's WorkerData records the message
		// and a CHECKED_OUT licence.
		assertEquals(List.of(CHECKING, wId, sid, id, CHECKED_OUT), List.of(msg(id).getMessageStatus(), msg(id).getWorkerId(), d.getServerId(),
				d.getCurrentMessageId(), d.getLicenseStatus()));
		w.updateBpFlowInMessage(1, 1, id);
		long fs = w.updateFlowProcStart(1, 1, 0, 15, 0);
		assertTrue(w.updateStepProcStart(1, 1, fs, 3, "S3", null).isCanContinue());
		FlowSequenceData top = worker(wId).getFlowRuntimeTree().get(0);
		assertEquals(List.of(IN_PROCESS, fs, 3, "S3"), List.of(msg(id).getMessageStatus(), top.getFsId(), top.getStepId(), top.getStepName()));
		// disabled, inactive and unknown flows are refused
		assertEquals(List.of(-12L, -11L, -99L), List.of(w.updateFlowProcStart(1, 3, 3, 6, 0), w.updateFlowProcStart(1, 4, 3, 6, 0), w.updateFlowProcStart(1, 9, 3, 6, 0)));
		w.writeResponseMessage(new ExternalResponse("rc", P));
		MgHttpResponse http = new MgHttpResponse();
		http.setExchangeId("h"); http.setStatusCode(200); http.setStatusDescription("OK");
		w.writeHttpResponse(http);
		// Ending the flow empties the runtime tree. Marking the message done sets DONE and checks
		// the licence back in.
		w.updateFlowProcEnd(1, 1, fs);
		assertTrue(worker(wId).getFlowRuntimeTree().isEmpty());
		w.updateMessageDone(id);
		assertEquals(List.of(1, 1, DONE, CHECKED_IN), List.of(msg(id).getBpId(), msg(id).getFlowId(), msg(id).getMessageStatus(), worker(wId).getLicenseStatus()));
		assertEquals(P, gs.takeById(ExternalResponse.class, "rc").getProjectKey());
		assertEquals(200, gs.readById(MgHttpResponse.class, "h").getStatusCode());
		// Disconnecting removes the worker's WorkerData entry.
		w.disconnect();
		assertNull(worker(wId));
	}

	@Test
	void canContinueStopsOnTimeoutAbortAndCrash() throws Exception {
		// Flow 5 times out after one second; starting it creates a TimeoutKillLimitationCommand
		// whose id WorkerData keeps.
		long id = take(), fs = a.updateFlowProcStart(1, 5, 0, -51, 0);
		long cmd = worker(aId).getTimeoutCommandMessageId();
		assertTrue(a.canContinue().isCanContinue());
		// 1100 ms passes the one-second timeout. The next canContinue reports TIMEOUT with the
		// flow's policy "P", and the call after it continues again, so each timeout is reported
		// once.
		Thread.sleep(1100);
		assertStop(a.canContinue(), "TIMEOUT", "P", fs);
		assertTrue(a.canContinue().isCanContinue());
		// stopFsId makes the next check an ERROR with policy "S" and user error code 42.
		a.stopFsId(fs, "S", 42);
		assertEquals(42, assertStop(a.canContinue(), "ERROR", "S", fs).getUserErrorCode());
		gs.takeById(FlowRequest.class, id); // the message is gone, as after a project clean-up
		assertStop(a.canContinue(), "CRASH", "A", fs);
		// Ending the flow marks the timeout command DONE; marking the message done then removes
		// the command.
		a.updateFlowProcEnd(1, 5, fs);
		assertEquals(DONE, gs.readById(TimeoutKillLimitationCommand.class, cmd).getMessageStatus());
		a.updateMessageDone(id);
		assertNull(gs.readById(TimeoutKillLimitationCommand.class, cmd));
		assertNull(msg(id));
	}

	/**
	 * Comparing the four fields as one list makes a failure show all of them at once.
	 */
	static ContinueSteps assertStop(ContinueSteps c, String reason, String policy, long fsid) {
		assertEquals(List.of(false, reason, policy, fsid), List.of(c.isCanContinue(), c.getReason(), c.getPolicy(), c.getFsid()));
		return c;
	}

	@Test
	void restartedMessagesComeBackUntilTheRetriesAreUsedUp() throws Exception {
		long id = take();
		// Returning a message resets it to READY_FOR_USE with no worker and a failure count of 0.
		a.returnMessageToSpace(id);
		assertEquals(List.of(READY_FOR_USE, 0, 0), List.of(msg(id).getMessageStatus(), msg(id).getWorkerId(), msg(id).getFailureCount()));
		// Restarts 1 to 3 return 0 and set the failure count to the attempt number. The fourth
		// returns 4.
		for (int failures = 1; failures <= 4; failures++) {
			assertEquals(id, a.readMessage().getMessageId());
			assertEquals(failures > 3 ? 4 : 0, a.restartTimeoutMessage(id)); // maxRetryOnFailure is 3 in the PU's settings
			assertTrue(failures > 3 || failures == msg(id).getFailureCount());
		}
		assertTrue(PuSupport.await(() -> msg(id) == null)); // failed: the PU's cleaner removes it
		long failed = take();
		// A message marked failed with code 11 is likewise removed by the PU.
		a.updateMessageFailed(failed, 11);
		assertTrue(PuSupport.await(() -> msg(failed) == null));
	}

	@Test
	void childrenAreAwaitedAndOnlyALicensedWorkerTakesOne() throws Exception {
		long root = take(), fs = a.updateFlowProcStart(1, 1, 0, -51, 0);
		// The child message is built for flow 1 of BP 1 and created under fs; writing it makes it
		// the only message with root as its root message id.
		FlowRequest child = a.createFlowRequestMessage(P, 1, 1, 2, null, new ArrayList<>(), 2, 9, 0, false, "", fs);
		a.writeMessage(child);
		long c = child.getMessageId();
		assertEquals(List.of(c), Arrays.stream(new SpaceServices(P).getMessagesByRootMessageId(root)).map(FlowRequest::getMessageId).toList());
		// With last argument 0, a waits and is marked WAIT_FOR_COMPLETION but keeps the licence,
		// so b reads nothing and the child stays READY_FOR_USE.
		assertTrue(a.waitForCompletion(1, 1, fs, 0));
		assertEquals(WorkerData.Status.WAIT_FOR_COMPLETION, worker(aId).getStatus());
		assertNull(b.readMessage()); // the only licence is a's
		assertEquals(READY_FOR_USE, msg(c).getMessageStatus());
		// After the call with last argument 1, b can read the child, whose root message id is
		// root.
		assertTrue(a.waitForCompletion(1, 1, fs, 1));
		assertEquals(root, b.readMessage().getRootMessageId());
		b.updateMessageDone(c);
		// Once the child is done, waitForCompletion returns false; the flow and root message are
		// then finished.
		assertFalse(a.waitForCompletion(1, 1, fs, 1));
		a.updateFlowProcEnd(1, 1, fs);
		a.updateMessageDone(root);
	}
}

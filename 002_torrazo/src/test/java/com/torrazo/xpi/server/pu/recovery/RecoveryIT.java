/*
 * Integration tests that start the "PU_RECOVERY" processing unit through PuSupport and write flow,
 * message, worker, lock, trigger, server and timeout-command entries into its space. They then
 * poll until the unit's background components have reacted. Each helper writes one kind of entry
 * under project key P. The tests combine the helpers and check the results: entries removed,
 * message statuses, RecoveryData fields, and ServerCommand entries addressed to a server id. All
 * tests share one space and one CounterData, so each test uses its own id range (101.., 201..,
 * 601.., 7001..). Call order matters throughout: for example, due() is called only after the
 * RecoveryData has reached the state the next step expects.
 */
package com.torrazo.xpi.server.pu.recovery;

import static com.torrazo.xpi.server.messages.MessageStatus.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gigaspaces.client.ChangeSet;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.*;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.data.project.*;
import com.torrazo.xpi.server.data.server.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.messages.serverCommands.*;
import com.torrazo.xpi.server.pu.PuSupport;

import java.util.Date;
import java.util.function.*;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

/** Worker-crash recovery, crashed-trigger restart, flow timeout kill. */
class RecoveryIT {
	/**
	 * Project key on every entry the recovery helpers write; locks are then looked up by P + "@" +
	 * the lock name, e.g. "RECOVERY@L501".
	 */
	static final String P = "RECOVERY";
	/**
	 * Shared by all tests: started once in start() and stopped once in stop(), so entries from one
	 * test stay visible to the others.
	 */
	static PuSupport pu;
	static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("PU_RECOVERY");
		gs = pu.gigaSpace();
		// One CounterData entry is written before any test runs and is used by all of them.
		gs.write(new CounterData());
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/**
	 * Fails the test when PuSupport.await returns false, so every condition passed here must
	 * become true while it polls.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		assertTrue(PuSupport.await(condition));
	}

	/**
	 * A negative argument gives a past date, e.g. in(-5) is five seconds ago; multiplying by 1000L
	 * keeps the product a long.
	 */
	static Date in(int seconds) {
		return new Date(System.currentTimeMillis() + seconds * 1000L);
	}

	/**
	 * Timeout policy is always "A". The tests pass cleanupFlowId 0 when they expect
	 * cleanupMessageId -1 (first test) and 99 when they expect a cleanup FlowRequest on flow 99
	 * (second test).
	 */
	static void flow(int flowId, String recovery, int cleanupFlowId) {
		FlowData f = new FlowData();
		f.setProjectKey(P);
		f.setBpId(1);
		f.setFlowId(flowId);
		f.setRecoveryPolicy(recovery);
		f.setTimeoutPolicy("A");
		f.setCleanupRecoveryFlowId(cleanupFlowId);
		gs.write(f);
	}

	/**
	 * Writes the message and also returns it, so a caller can change fields and write it again, as
	 * the policy test does with failureCount. rootId 0 marks a root; a child carries its root's
	 * id, e.g. 102 → 101.
	 */
	static FlowRequest message(long id, MessageStatus status, int flowId, int workerId, long rootId) {
		FlowRequest m = new FlowRequest();
		m.setMessageId(id);
		m.setProjectKey(P);
		m.setMessageStatus(status);
		m.setBpId(1);
		m.setFlowId(flowId);
		m.setWorkerId(workerId);
		m.setRootMessageId(rootId);
		gs.write(m);
		return m;
	}

	/**
	 * For each fsid, adds a FlowSequenceData to the worker's runtime tree and writes a WORKER lock
	 * named "L" + fsid, owned by this worker. The locks are written before the worker entry. With
	 * no fsids, no lock is written.
	 */
	static WorkerData worker(int id, long messageId, boolean alive, long... fsids) {
		WorkerData w = new WorkerData();
		w.setProjectKey(P);
		w.setWorkerId(id);
		w.setServerId(1);
		w.setCurrentMessageId(messageId);
		w.setIsAlive(alive);
		for (long fsid : fsids) {
			w.getFlowRuntimeTree().add(new FlowSequenceData(1L, 10L, fsid, false, id, 0, messageId));
			gs.write(new Lock(P, "L" + fsid, fsid, id, new Date(), LockType.WORKER));
		}
		gs.write(w);
		return w;
	}

	/** Waits until the entry, briefly taken out by each stage, meets the condition. */
	static RecoveryData recovery(long rootId, Predicate<RecoveryData> condition) throws InterruptedException {
		// A one-element array lets the lambda keep the last entry it read, since a captured local
		// must be effectively final.
		RecoveryData[] found = new RecoveryData[1];
		await(() -> (found[0] = gs.readById(RecoveryData.class, rootId)) != null && condition.test(found[0]));
		return found[0];
	}

	/** The policy executor's take keeps the 'now' of its cycle for 60 s: make the entry due for that take. */
	static void due(long rootId) {
		// change() sets only checkDate on the matching entry and leaves every other field as it
		// was.
		gs.change(new SQLQuery<>(RecoveryData.class, "rootMessageId = ?", rootId), new ChangeSet().set("checkDate", 0L));
	}

	static MessageStatus status(long id) {
		FlowRequest m = gs.readById(FlowRequest.class, id);
		// null means the message entry is gone; the tests use this to detect removal, e.g.
		// status(102) == null.
		return m == null ? null : m.getMessageStatus();
	}

	/**
	 * A bare history entry, so the test can later read the endReason the unit sets on it.
	 */
	static void history(long id) {
		FlowReqHistory h = new FlowReqHistory();
		h.setMessageId(id);
		gs.write(h);
	}

	static ServerCommand[] commands(String type, int serverId) {
		// Reads at most 9 matching commands; the tests only compare the length with 0 or 1.
		return gs.readMultiple(new SQLQuery<>(ServerCommand.class, "commandType = ? AND targetServerId = ?", type, serverId), 9);
	}

	@Test
	void deadWorkersMessageIsRestartedByItsFlowsRecoveryPolicy() throws Exception {
		// Recovery policy "S" and no cleanup flow.
		flow(10, "S", 0);
		// Root 101 ran on worker 5. Child 102 (root 101) ran on worker 6.
		message(101, IN_PROCESS, 10, 5, 0);
		message(102, IN_PROCESS, 10, 6, 101);
		// Worker 5 is written dead while holding three flow locks: 501, 502 and 503.
		worker(5, 101, false, 501, 502, 503);
		// With no cleanup flow, the recovery entry for root 101 settles at cleanupMessageId -1. By
		// then the dead worker and all three of its locks are gone.
		recovery(101, r -> r.getCleanupMessageId() == -1L);
		assertNull(gs.readById(WorkerData.class, 5));
		for (long fsid : new long[] { 501, 502, 503 }) {
			assertNull(gs.readById(Lock.class, P + "@L" + fsid), "lock of flow " + fsid);
		}
		// A second dead worker whose current message does not exist; its lock is still removed.
		worker(7, 109, false, 701); // its message 109 is gone
		await(() -> gs.readById(Lock.class, P + "@L701") == null);
		// The child message 102 of the crashed root is removed.
		await(() -> status(102) == null);
		due(101);
		// After one due cycle under "S", the root restarts with failureCount 1 and isFromRecovery
		// set.
		await(() -> status(101) == READY_FOR_USE);
		FlowRequest m = gs.readById(FlowRequest.class, 101L);
		assertEquals(1, m.getFailureCount());
		assertTrue(m.getIsFromRecovery());
	}

	@Test
	void cleanupWaitsForLiveWorkersAndThePolicyForTheCleanupFlow() throws Exception {
		// This flow names flow 99 as its cleanup flow.
		flow(20, "S", 99);
		message(201, IN_PROCESS, 20, 21, 0);
		message(202, IN_PROCESS, 20, 22, 201);
		// Live worker 22 is written first, still running child 202; only then does worker 21,
		// holding root 201, die.
		worker(22, 202, true);
		worker(21, 201, false);
		// While worker 22 is busy, the entry is retried (retryCount > 0) but no cleanup message is
		// created (id stays 0).
		assertEquals(0L, recovery(201, r -> r.getRetryCount() > 0).getCleanupMessageId());
		// Rewriting worker 22 with current message 0 frees it, which lets the cleanup message be
		// created.
		worker(22, 0, true);
		RecoveryData waiting = recovery(201, r -> r.getCleanupMessageId() > 0);
		long cleanupId = waiting.getCleanupMessageId();
		FlowRequest cleanup = gs.readById(FlowRequest.class, cleanupId);
		assertEquals(99, cleanup.getFlowId());
		// The cleanup request runs flow 99 with invoke component type -55.
		assertEquals(-55, cleanup.getInvokeComponentType());
		// While the cleanup message exists, a due cycle only raises retryCount and the root stays
		// RECOVERING.
		due(201);
		recovery(201, r -> r.getRetryCount() > waiting.getRetryCount());
		assertEquals(RECOVERING, status(201));
		// Removing the cleanup message lets the next due cycle restart the root.
		gs.takeById(FlowRequest.class, cleanupId);
		due(201);
		await(() -> status(201) == READY_FOR_USE);
	}

	@Test
	void timeoutKillTakesTheTimeoutPolicyAndNoPolicyFailsTheMessage() throws Exception {
		flow(30, "S", 99);
		message(301, IN_PROCESS, 30, 31, 0);
		// A DONE kill command whose workerCreator is 31 is written before worker 31 dies. With it
		// present, the recovery entry uses the flow's timeout policy "A" instead of its recovery
		// policy "S", gets recovery flow 0 and cleanupMessageId -1, although the flow names
		// cleanup flow 99.
		TimeoutKillLimitationCommand kill = new TimeoutKillLimitationCommand();
		kill.setMessageId(3001L);
		kill.setMessageStatus(DONE);
		kill.setWorkerCreator(31);
		gs.write(kill);
		// The worker is written alive, given save point step 7, and then rewritten dead, so the
		// recovery entry records step 7.
		WorkerData killed = worker(31, 301, true);
		killed.updateSavePoint(1, 30, 7, 0, new byte[] { 7 }, 31);
		killed.setIsAlive(false);
		gs.write(killed);
		RecoveryData timedOut = recovery(301, r -> r.getCleanupMessageId() == -1L);
		assertEquals("A", timedOut.getRecoveryPolicy());
		assertEquals(0, timedOut.getRecoveryFlowId());
		assertEquals(7, timedOut.getSavePointStepId());
		// Under policy "N", the dead worker's message ends its history as FAILED and no
		// RecoveryData for it remains.
		flow(35, "N", 0);
		message(351, IN_PROCESS, 35, 35, 0);
		history(351);
		worker(35, 351, false);
		await(() -> gs.readById(FlowReqHistory.class, 351L).getEndReason() == FAILED);
		assertNull(gs.readById(RecoveryData.class, 351L));
	}

	/**
	 * Writes a RecoveryData that is already due (checkDate 0), with cleanupMessageId -1 and save
	 * point step 7 with data {7}. This skips crash detection and goes straight to the policy
	 * executor.
	 */
	static void recoveryDue(long rootId, String policy) {
		RecoveryData r = new RecoveryData();
		r.setRootMessageId(rootId);
		r.setProjectKey(P);
		r.setCheckDate(0L);
		r.setCleanupMessageId(-1L);
		r.setRecoveryPolicy(policy);
		r.setSavePointStepId(7);
		r.setSavePointData(new byte[] { 7 });
		gs.write(r);
	}

	@Test
	void policyExecutorLimitsRetriesAndResumesAtTheSavePoint() throws Exception {
		// Three RECOVERING messages on flow 40 with no worker. 402 starts at failureCount 3; 401
		// and 403 start at 2.
		for (long id = 401; id <= 403; id++) {
			FlowRequest m = message(id, RECOVERING, 40, 0, 0);
			m.setFailureCount(id == 402 ? 3 : 2);
			gs.write(m);
		}
		history(402);
		recoveryDue(401, "S");
		recoveryDue(402, "S");
		recoveryDue(403, "P");
		// 401 ("S") and 403 ("P") both restart. 401's failure count goes from 2 to 3.
		await(() -> status(401) == READY_FOR_USE && status(403) == READY_FOR_USE);
		assertEquals(3, gs.readById(FlowRequest.class, 401L).getFailureCount());
		// 402, already at 3 failures, is not restarted; its history ends FAILED.
		await(() -> gs.readById(FlowReqHistory.class, 402L).getEndReason() == FAILED);
		// Policy "P" resumes at the save point: step 7, with the save point data {7} as the params
		// pack.
		FlowRequest resumed = gs.readById(FlowRequest.class, 403L);
		assertEquals(7, resumed.getStepId());
		assertArrayEquals(new byte[] { 7 }, resumed.getPayload().getParamsPack());
		assertTrue(resumed.getIsFromRecovery());
	}

	/**
	 * lastIsAlive is set silentSeconds in the past, e.g. 300 means five minutes ago; lastWrite is
	 * the time of the trigger's last written message.
	 */
	static void trigger(long id, int serverId, int polling, int keepAlive, int silentSeconds, Date lastWrite) {
		TriggerData t = new TriggerData();
		t.setProjectKey(P);
		t.setTriggerInstanceId(id);
		t.setServerId(serverId);
		t.setPollingInterval(polling);
		t.setKeepaliveInterval(keepAlive);
		t.setLastIsAlive(in(-silentSeconds));
		t.setLastWriteMessage(lastWrite);
		gs.write(t);
	}

	@Test
	void crashedTriggerGetsARestartCommandForItsServer() throws Exception {
		// A TRIGGER lock named "T601" for trigger 601, which must be removed together with the
		// trigger entry.
		gs.write(new Lock(P, "T601", 0, 601, new Date(), LockType.TRIGGER));
		// Intervals of 1, silent for 300 s, last write at the epoch.
		trigger(601, 61, 1, 1, 300, new Date(0));
		// Exactly one RESTART_TRIGGER command, addressed to the trigger's server 61.
		await(() -> commands("RESTART_TRIGGER", 61).length == 1);
		CmdSrvRestartTrigger restart = (CmdSrvRestartTrigger) commands("RESTART_TRIGGER", 61)[0].getCommandData();
		assertEquals(601L, restart.getTriggerInstanceId());
		await(() -> gs.readById(Lock.class, P + "@T601") == null && gs.readById(TriggerData.class, 601L) == null);
	}

	@Test
	void onlyTriggersSilentPastTheirIntervalsCrash() throws Exception {
		// None of 602–605 may crash: 602 wrote a message just now, 603 has a 300 s polling
		// interval, 604 has been silent only 30 s, and 605 has keepalive interval 0.
		trigger(602, 62, 1, 1, 300, new Date());
		trigger(603, 62, 300, 1, 90, new Date(0));
		trigger(604, 62, 1, 1, 30, new Date(0));
		trigger(605, 62, 1, 0, 300, new Date(0));
		// 606 is written last and on its own server, so once its command exists the checker has
		// run with 602–605 already present.
		trigger(606, 66, 1, 1, 300, new Date(0));
		await(() -> commands("RESTART_TRIGGER", 66).length == 1);
		assertEquals(0, commands("RESTART_TRIGGER", 62).length);
		for (long id = 602; id <= 605; id++) {
			assertEquals(TriggerState.RUNNING, gs.readById(TriggerData.class, id).getTriggerState());
		}
	}

	static void server(int id, String project) {
		// A server entry for a project; the kill commands are expected on each server of the
		// timed-out message's project.
		ServerData s = new ServerData();
		s.setServerId(id);
		s.setProjectKey(project);
		gs.write(s);
	}

	/**
	 * user is the user time limitation and kill is the kill time limitation. Every command starts
	 * READY_FOR_USE with the user-limit flag false and names the fsid to stop.
	 */
	static void timeout(long id, String project, long fsid, Date user, Date kill) {
		TimeoutKillLimitationCommand c = new TimeoutKillLimitationCommand();
		c.setMessageId(id);
		c.setProjectKey(project);
		c.setMessageStatus(READY_FOR_USE);
		c.setStopFsId(fsid);
		c.setBpId(1L);
		c.setFlowId(2L);
		c.setUserTimeLimitation(user);
		c.setTimeLimitation(kill);
		c.setIsUserTimeLimitationAct(false);
		gs.write(c);
	}

	static TimeoutKillLimitationCommand timeout(long id) {
		return gs.readById(TimeoutKillLimitationCommand.class, id);
	}

	static int timeoutLogs(long fsid) {
		// Counts activity entries of message type 8 for the fsid (at most 9 are read).
		return gs.readMultiple(new SQLQuery<>(ActivityMessageData.class, "fsId = ? AND messageTypeId = 8", fsid), 9).length;
	}

	static long killedFsid(ServerCommand command) {
		// Asserts the command's stop type is "KILL" before returning its fsid.
		assertEquals("KILL", ((CmdSrvStopFsId) command.getCommandData()).getStopType());
		return ((CmdSrvStopFsId) command.getCommandData()).getFsidToStop();
	}

	@Test
	void flowPastItsTimeoutGetsAKillCommandOnEachProjectServer() throws Exception {
		server(71, "TIMEOUT");
		server(72, "TIMEOUT");
		server(79, "ELSEWHERE");
		// Both limits have passed (5 s and 1 s ago), so the command ends DONE.
		timeout(7001, "TIMEOUT", 700, in(-5), in(-1));
		await(() -> timeout(7001).getMessageStatus() == DONE);
		// Each server of project TIMEOUT (71 and 72) gets a STOP_FSID for fsid 700; server 79 of
		// another project gets none.
		assertEquals(700L, killedFsid(commands("STOP_FSID", 71)[0]));
		assertEquals(700L, killedFsid(commands("STOP_FSID", 72)[0]));
		assertEquals(0, commands("STOP_FSID", 79).length);
	}

	@Test
	void userTimeoutIsLoggedOnceAndTheKillWaitsForTheGraceTime() throws Exception {
		server(73, "GRACE");
		// The user limit passed but the kill time is 60 s ahead, so only the user-limit flag is
		// set.
		timeout(7002, "GRACE", 702, in(-5), in(60));
		await(() -> timeout(7002).getIsUserTimeLimitationAct());
		// A second command that has passed both limits; waiting for it to be DONE gives 7002 time
		// to be checked again.
		timeout(7004, "GRACE", 704, in(-5), in(-1));
		await(() -> timeout(7004).getMessageStatus() == DONE);
		// 7002 is logged only once, and the only kill on server 73 is for 704.
		assertEquals(1, timeoutLogs(702));
		ServerCommand[] kills = commands("STOP_FSID", 73);
		assertEquals(1, kills.length);
		assertEquals(704L, killedFsid(kills[0]));
	}
}

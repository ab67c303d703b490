/*
 * Integration tests that start three servers with PuEngine on one PU space and check three things:
 * how TriggerEntity registers triggers, writes FlowRequest messages and reads their responses, and
 * how ServerManagerEntity admits triggers and hands over scheduler entries. The servers are main,
 * which loads trigger 5 of flow 1 and SAP trigger 7 of flow 3; idle, on a second project key; and
 * moved, whose ServerData lists main's id as a previous server. All tests share that space and
 * those servers, so trigger rows and scheduler entries left by one test stay visible to the next,
 * while FlowRequest messages are cleared after each test.
 */
package com.torrazo.xpi.server.entities;

import static com.torrazo.xpi.server.entities.PuEngine.flow;
import static org.junit.jupiter.api.Assertions.*;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.*;
import com.torrazo.xpi.server.data.server.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.pu.PuSupport;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/** Triggers (TriggerEntity), their admission and scheduler entries (ServerManagerEntity) on the PU's space. */
class TriggerIT {
	/**
	 * P and IDLE are the two project keys; main and moved share P, so moved can see data written
	 * for main.
	 */
	static final String SPACE = "ENT_TRIGGER", P = "TRIGGERS", IDLE = "TRIGGERS_IDLE";
	static PuSupport pu;
	static GigaSpace gs;
	static ServerManagerEntity main, idle, moved;
	/**
	 * Main's server id, used as the owner passed to TriggerEntity(P, id) and as the
	 * previous-server id given to moved.
	 */
	static int id;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport(SPACE);
		gs = pu.gigaSpace();
		// main loads trigger 5 of flow 1 and the SAP trigger 7 of flow 3; flow 2 is disabled
		ServerData m = new ServerData("CLI", P, "localhost", 0, true, true, 1);
		// Main's load list; serversAdmitTheTriggersTheyLoad expects canTriggerLoad to be true for
		// flow 1 trigger 5 and false for flow 1 trigger 6.
		m.setTriggerLoadData(List.of(load(1, 5), load(3, 7)));
		FlowMetadata sap = flow(P, 3, true, true, 0);
		sap.addSapr3Trigger(new Sapr3Metadata(1, 3, 7, "MT", "IDOC", "", 0));
		main = PuEngine.start(SPACE, m, true, flow(P, 1, true, true, 0), flow(P, 2, false, true, 0), sap);
		id = main.getServerId();
		// idle loads all triggers, its project is not running yet; moved replaced main and loads none
		idle = PuEngine.start(SPACE, new ServerData("CLI", IDLE, "localhost", 0, true, false, 1), false, flow(IDLE, 1, true, true, 0));
		ServerData r = new ServerData("CLI", P, "localhost", 0, false, true, 1);
		// Naming main as a previous server is what lets
		// aRelocatedServerTakesOverTheSchedulerEntries take main's scheduler entries over through
		// moved.
		r.setPreviousServersId(new ArrayList<>(List.of(id)));
		moved = PuEngine.start(SPACE, r, false);
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	@AfterEach
	void clearMessages() {
		// An empty SQLQuery condition matches every FlowRequest, so each test starts without
		// messages even though trigger and server rows persist.
		gs.clear(new SQLQuery<>(FlowRequest.class, ""));
	}

	/**
	 * One (flow, trigger) pair for a server's load list, with bpId fixed at 1.
	 */
	static TriggerLoadData load(int flowId, int triggerId) {
		TriggerLoadData t = new TriggerLoadData();
		t.setBpId(1); t.setFlowId(flowId); t.setTriggerId(triggerId);
		return t;
	}

	static long write(TriggerEntity t, int flowId, int syncMode, long triggerId) throws Exception {
		// Writes " go " as the commands; the test expects them stored trimmed as "go". It returns
		// the new message id, and 0 when the write is refused, as for the idle project.
		return t.writeMessage(1, flowId, syncMode, -51, 0, triggerId, " go ", new ArrayList<>(), null);
	}

	@Test
	void registersWritesAMessageAndGetsItsResponse() throws Exception {
		TriggerEntity t = new TriggerEntity(P, id);
		// Returns the trigger instance id that is the TriggerData key; the name "T5  " is expected
		// back as "T5", with trailing blanks dropped.
		long instance = t.connect(102, 1, 1, 5, "T5  ", 0, 1, 0);
		TriggerData d = gs.readById(TriggerData.class, instance);
		assertEquals(List.of(id, 5L, 102, false, 0L, "T5"), List.of(d.getServerId(), d.getTriggerId(), d.getTriggerTypeId(), d.getIsExternal(),
				d.getInstanceCounter(), d.getTriggerName()));
		long m = write(t, 1, 1, 5);
		FlowRequest f = gs.readById(FlowRequest.class, m);
		// The expected context id is "ifs_ctx_" followed by the message id.
		assertEquals(List.of(MessageStatus.READY_FOR_USE, instance, 5L, 102, id, "go", "ifs_ctx_" + m), List.of(f.getMessageStatus(), f.getTriggerInstanceId(),
				f.getTriggerId(), f.getTriggerTypeId(), f.getCreatedByServerId(), f.getExecutionCommands(), f.getContextId()));
		// The instance counter starts at 0 and each written message adds one.
		assertEquals(1L, gs.readById(TriggerData.class, instance).getInstanceCounter());
		WorkerEntity w = new WorkerEntity(P, id);
		w.connect();
		// The worker stands in for the flow side: it reads the message, answers it with a fault
		// text and marks message m done.
		ExternalResponse answer = new ExternalResponse(w.readMessage().getContextId(), P);
		answer.setFault("none");
		w.writeResponseMessage(answer);
		w.updateMessageDone(m);
		// A context id with a trailing blank still finds the answer. The second read then times
		// out with null, so the first read consumed the response.
		assertEquals("none", t.getResponseMessage(f.getContextId() + " ", 5000).getFault());
		assertNull(t.getResponseMessage(f.getContextId(), 100));
		t.disconnect();
		// Disconnecting deletes the TriggerData row.
		assertNull(gs.readById(TriggerData.class, instance));
	}

	@Test
	void noMessageBeyondTheBufferForADisabledFlowOrAProjectNotRunning() throws Exception {
		TriggerEntity t = new TriggerEntity(P, id), early = new TriggerEntity(IDLE, idle.getServerId());
		t.connect(102, 1, 1, 6, "T6", 1, 1, 0); // a buffer of one message
		early.connect(102, 1, 1, 1, "T1", 0, 1, 0);
		// One message fills trigger 6's one-message buffer.
		write(t, 1, 2, 6);
		// Expected codes are -1 for trigger 6 with its buffer full, 0 for trigger 8 of flow 1,
		// which has nothing buffered, -2 for flow 2, which setup disabled, and -3 for the idle
		// project that is not running.
		assertEquals(List.of(-1, 0, -2, -3), List.of(t.canTriggerWork(1, 1, 6), t.canTriggerWork(1, 1, 8), t.canTriggerWork(1, 2, 8), early.canTriggerWork(1, 1, 1)));
		// A refused write returns 0 and leaves no FlowRequest under IDLE.
		assertEquals(0L, write(early, 1, 2, 1));
		assertEquals(0, gs.readMultiple(new SQLQuery<>(FlowRequest.class, "projectKey = ?", IDLE), 9).length);
	}

	@Test
	void aTriggerWaitsWhileItsServerIsOnHold() throws Exception {
		TriggerEntity t = new TriggerEntity(P, moved.getServerId()); // not RUNNING: the on-hold watcher leaves its entry
		t.connect(102, 1, 1, 9, "T9", 0, 1, 0);
		// Moved's ServerData is read by id, then written back with onHold set and again with it
		// cleared. canTriggerWork is sampled after each write, giving 0, then -8 while held, then
		// 0.
		ServerData s = gs.readById(ServerData.class, moved.getServerId());
		int free = t.canTriggerWork(1, 1, 9);
		s.setOnHold(true);
		gs.write(s);
		int held = t.canTriggerWork(1, 1, 9);
		s.setOnHold(false);
		gs.write(s);
		assertEquals(List.of(0, -8, 0), List.of(free, held, t.canTriggerWork(1, 1, 9)));
		t.disconnect();
	}

	@Test
	void serversAdmitTheTriggersTheyLoad() throws Exception {
		// Moved, which loads none, admits nothing; idle, which loads all, admits trigger 6 that
		// main refuses.
		assertEquals(List.of(true, false, true, false, true), List.of(main.canTriggerLoad(1, 1, 5, 102), main.canTriggerLoad(1, 1, 6, 102),
				main.canTriggerLoad(1, 3, 8, 140), moved.canTriggerLoad(1, 1, 5, 102), idle.canTriggerLoad(1, 1, 6, 102)));
		// a web-service trigger is registered once for all servers, a TCP trigger for the engine's server
		main.registerExtTrigger(1, 1, 20, "ws", 25);
		moved.registerExtTrigger(1, 1, 20, "ws", 25);
		main.registerExtTrigger(1, 1, 21, "tcp", 158);
		TriggerData[] ws = gs.readMultiple(new SQLQuery<>(TriggerData.class, "triggerId = 20 and isExternal = true"), 9);
		TriggerData tcp = gs.read(new SQLQuery<>(TriggerData.class, "triggerId = 21 and isExternal = true"));
		// The web-service trigger registered by two servers is one row with server id 0; the TCP
		// row keeps main's id.
		assertEquals(List.of(1, 0, id), List.of(ws.length, ws[0].getServerId(), tcp.getServerId()));
	}

	@Test
	void twoServersRegisteringTheSameWebServiceTriggerAtOnceWriteItOnce() throws Exception {
		PlatformTransactionManager tm = new DistributedJiniTxManagerConfigurer().transactionManager();
		// A transaction from the distributed Jini manager holds an exclusive read lock on
		// CounterData. Both registrations block on it and then race once it is released.
		TransactionStatus tx = tm.getTransaction(new DefaultTransactionDefinition());
		// both registrations wait for a trigger id while the counters are locked
		new GigaSpaceConfigurer(gs.getSpace()).transactionManager(tm).gigaSpace().read(new SQLQuery<>(CounterData.class, ""), 0, ReadModifiers.EXCLUSIVE_READ_LOCK);
		ExecutorService servers = Executors.newFixedThreadPool(2);
		Future<?> first = servers.submit(() -> { main.registerExtTrigger(1, 1, 22, "ws", 25); return null; });
		Future<?> second = servers.submit(() -> { moved.registerExtTrigger(1, 1, 22, "ws", 25); return null; });
		// Gives both threads time to reach the locked counters before the lock is released.
		Thread.sleep(500);
		// Rollback releases the lock without changing any counter.
		tm.rollback(tx);
		// get rethrows any exception thrown inside a registration thread.
		first.get();
		second.get();
		servers.shutdown();
		assertEquals(1, gs.readMultiple(new SQLQuery<>(TriggerData.class, "triggerId = 22"), 9).length);
	}

	@Test
	void aRelocatedServerTakesOverTheSchedulerEntries() {
		TriggerEntity t = new TriggerEntity(P, id);
		// Inserts a scheduler entry owned by main (server id id) with scheduler id 30.
		t.InsertScheduler(1, 2, "20300101080000", 1, 1, 30, 4, "v1", "0800", "Morning");
		main.removeOldSchedulerData(); // not relocated: keeps its own
		Scheduler s = main.getSchedulerData().get(0);
		assertEquals(List.of(id, 30L, "20300101080000", "Morning"), List.of(s.getServerId(), s.getSchedulerId(), s.getExecDataTime(), s.getSchedulerName()));
		// Moved already lists main's entry before it takes it over.
		assertEquals("Morning", moved.getSchedulerData().get(0).getSchedulerName());
		moved.removeOldSchedulerData();
		// After moved runs removeOldSchedulerData, main's own list is empty.
		assertTrue(main.getSchedulerData().isEmpty());
	}
}

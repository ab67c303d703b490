/*
 * Exercises DebuggerEntity, the studio side of the debugger, against a processing unit's space,
 * with the test playing the engine through ServerManagerEntity, TriggerEntity and WorkerEntity.
 * Setup starts the space, registers and loads project DBG with one process, flow and step, and
 * connects a trigger whose messages the workers read. Calls that wait for the engine run on the
 * studio executor, so the test thread can take the command and answer it. All tests share the one
 * server and project, and each thread test starts its own worker and message.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.project.metadata.*;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.debugger.ExecutionStatus;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.serverCommands.*;
import com.torrazo.xpi.server.pu.PuSupport;

/** The debugger: the studio's DebuggerEntity calls against the processing unit's space, the test playing the engine. */
class DebuggerIT {
	static final String SPACE = "ENT_DEBUG", PROJECT = "DBG";
	static PuSupport pu;
	static GigaSpace gs;
	static ServerManagerEntity server;
	static TriggerEntity trigger;
	/**
	 * Attach and detach are submitted one after another, each awaited before the next, so one
	 * thread suffices.
	 */
	static final ExecutorService studio = Executors.newSingleThreadExecutor();

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport(SPACE);
		gs = pu.gigaSpace();
		server = engine(PROJECT);
		trigger = new TriggerEntity(PROJECT, server.getServerId());
		trigger.connect(102, 1, 1, 1, "Trigger", 0, 0, 0);
	}

	@AfterAll
	static void stop() {
		studio.shutdownNow();
		pu.stop();
	}

	/** start-servers' entry, then the engine: connect, its licence, load the project (BP 1, flow 1, step 1), RUNNING. */
	static ServerManagerEntity engine(String project) throws Exception {
		// The server id is assigned on connect and read back from the entity; it keys the licence,
		// the project metadata and the RUNNING state that follow.
		ServerManagerEntity e = PuEngine.connect(SPACE, new ServerData("CLI", project, "localhost", 0, false, false, 1));
		int id = e.getServerId();
		e.loadLicenseData("MGXPI_SERVER", "SN-DBG-1", 5, 0, "Torrazo", "20991231", "0");
		ProjectMetadata m = new ProjectMetadata(project, id);
		m.setIbpBuildVersion("1");
		BpMetadata bp = new BpMetadata("test", project, 1, "BP");
		FlowMetadata flow = new FlowMetadata(project, "test", 1, 1, "Flow", 0, true, true, 0, null, null, 0, 0);
		flow.addStep(new StepMetadata(1, 1, 1, "Step"));
		bp.addFlow(flow);
		m.addBP(bp);
		e.loadProject(m, false);
		e.updateProjectStateInitialized();
		e.updateServerRunning();
		return e;
	}

	/** The engine's keep-alive loop until a command comes (getCommand itself waits up to 3 s). */
	static ServerCommand command(ServerManagerEntity engine) throws Exception {
		// Three polls of up to 3 s each give the engine about nine seconds; fail always throws,
		// and its generic return type only lets it stand as the method's result.
		for (int i = 0; i < 3; i++) {
			ServerCommand c = engine.getCommand();
			if (c != null) {
				return c;
			}
		}
		return fail("no command for server " + engine.getServerId());
	}

	record DebugThread(DebuggerEntity debugger, int id, long messageId, int workerId, WorkerEntity worker) {
	}

	/** A worker takes the trigger's message and starts flow 1; the engine, in debug mode, records the thread. */
	static DebugThread runningThread(String stepName) throws Exception {
		WorkerEntity worker = new WorkerEntity(PROJECT, server.getServerId());
		int workerId = worker.connect();
		// writeMessage returns the new message's id; the worker polls up to three times while
		// readMessage gives null, and the assertion then checks that it took this message.
		long messageId = trigger.writeMessage(1, 1, 0, 0, 0, 1, "", new ArrayList<>(), null);
		FlowRequest m = null;
		for (int i = 0; i < 3 && m == null; i++) {
			m = worker.readMessage();
		}
		assertEquals(messageId, m.getMessageId());
		// The flow-sequence id returned for starting flow 1 is what createThreadData records,
		// narrowed to int.
		long fsId = worker.updateFlowProcStart(1, 1, 1, 1, 0);
		DebuggerEntity debugger = new DebuggerEntity(PROJECT, workerId);
		assertEquals(0, debugger.createThreadData(0, 1, 1, 1, 0, 0, "", (int) fsId, stepName));
		// For example, fsId 12 and message 345 give 12 * 100000 + 345 = 1200345; the sum is
		// computed as a long and then cast to int.
		return new DebugThread(debugger, (int) (fsId * 100000 + messageId), messageId, workerId, worker); // fsid(7 digits)+message(5)
	}

	@Test
	void attachAndDetachSwitchTheServersThroughTheirCommands() throws Exception {
		// A worker id of 0 makes this debugger act for the whole project. In each round the test
		// takes the SET_DEBUG_MODE command as the engine. It checks that the command is IN_PROCESS
		// and that the project mode has already switched. Only then does it report the server's
		// new state, which lets the studio call finish with "0#|#NoError".
		DebuggerEntity debugger = new DebuggerEntity(PROJECT, 0);
		for (boolean debug : new boolean[] { true, false }) {
			Future<String> result = studio.submit(() -> debug ? debugger.attachToProject(PROJECT, 5) : debugger.detachFromProject());
			ServerCommand cmd = command(server);
			assertEquals(List.of("SET_DEBUG_MODE", server.getServerId(), debug),
					List.of(cmd.getCommandType(), cmd.getTargetServerId(), ((CmdSrvSetDebugMode) cmd.getCommandData()).isDebugMode()));
			assertEquals(MessageStatus.IN_PROCESS, gs.readById(ServerCommand.class, cmd.getMessageId()).getMessageStatus());
			assertEquals(debug, server.getProjectDebugMode());
			assertFalse(result.isDone()); // waits for the server to switch
			server.updateServerDataDebugModeState(debug);
			assertEquals("0#|#NoError", result.get(10, TimeUnit.SECONDS));
			assertEquals(debug, debugger.isAttacheToServer());
			assertEquals(debug, gs.readById(ServerData.class, server.getServerId()).getIsDebugMode());
		}
	}

	@Test
	void attachCountsTheRunningServersThatKeepTheirMode() throws Exception {
		// The STOPPED server 900 is written straight into the space; a command is still addressed
		// to it, and both commands stay READY_FOR_USE because no engine takes them here.
		ServerManagerEntity idle = engine("DBG_IDLE");
		ServerData stopped = new ServerData("CLI", "DBG_IDLE", "otherHost", 0, false, false, 1);
		stopped.setServerId(900);
		stopped.setStatus(ServerData.Status.STOPPED);
		gs.write(stopped);
		DebuggerEntity debugger = new DebuggerEntity("DBG_IDLE", 0);
		assertEquals("-2#|#1", debugger.attachToProject("DBG_IDLE", 0)); // only the running one counts
		assertFalse(debugger.isAttacheToServer());
		ServerCommand[] sent = gs.readMultiple(new SQLQuery<>(ServerCommand.class,
				"projectKey = 'DBG_IDLE' AND commandType = 'SET_DEBUG_MODE' AND messageStatus = 'READY_FOR_USE'"), 10);
		assertEquals(Set.of(idle.getServerId(), 900), Arrays.stream(sent).map(ServerCommand::getTargetServerId).collect(Collectors.toSet()));
	}

	@Test
	void breakpointsAndSuspendsAreKeptPerProjectAndKey() {
		// Entries are kept per project too, so the same step in DBG_OTHER is a separate entry.
		DebuggerEntity d = new DebuggerEntity(PROJECT, 0), other = new DebuggerEntity("DBG_OTHER", 0);
		assertEquals(0, d.writeBreakPointOrSuspend(1, 2, 3, 0, 0, null, null));
		assertEquals(0, d.writeBreakPointOrSuspend(1, 2, 4, 1, 0, " x > 1 ", "dep"));
		assertEquals(0, d.writeBreakPointOrSuspend(1, 2, 4, 1, 0, " x > 2 ", "dep")); // same key: replaced
		assertEquals(0, d.writeBreakPointOrSuspend(1, 5, 1, 0, 0, "y", null)); // an expression counts for type 1 only
		assertEquals(0, other.writeBreakPointOrSuspend(1, 2, 3, 0, 0, null, null));
		// A check answers "0#|#type#|#expression" with the expression trimmed, or "-1" when
		// nothing matches; -1 for type and table also matches any.
		assertEquals("0#|#0#|#", d.checkBreakPointOrSuspend(1, 2, 3, 0, 0));
		assertEquals("0#|#1#|#x > 2", d.checkBreakPointOrSuspend(1, 2, 4, -1, -1));
		assertEquals("0#|#0#|#", d.checkBreakPointOrSuspend(1, 5, 1, 0, 0));
		assertEquals("-1", d.checkBreakPointOrSuspend(1, 2, 5, -1, -1));
		String list = d.getBreakPointsAndSuspends();
		// Splitting on "<row>" leaves one piece before the first row, so length - 1 counts rows:
		// two in flow 2 and one in flow 5, none from DBG_OTHER.
		assertEquals(3, list.split("<row>").length - 1);
		assertTrue(list.contains("<stepId>4</stepId><type>1</type><tableId>0</tableId><devExpression> x > 2 </devExpression>"), list);
		// Removes both flow 2 entries but neither flow 5's entry nor the other project's.
		assertEquals(0, d.deleteBreakPointOrSuspend(1, 2, -1, -1, -1)); // -1: any
		assertEquals("-1", d.checkBreakPointOrSuspend(1, 2, -1, -1, -1));
		assertEquals("0#|#0#|#", d.checkBreakPointOrSuspend(1, 5, 1, 0, 0));
		assertEquals("0#|#0#|#", other.checkBreakPointOrSuspend(1, 2, 3, 0, 0));
	}

	@Test
	void aWorkersRunningFlowBecomesADebuggerThread() throws Exception {
		DebugThread t = runningThread("Step A");
		// The thread is looked up with its message id as a string; "-1" matches any message.
		ExecutionStatus s = t.debugger.getThreadData(t.id, String.valueOf(t.messageId));
		assertEquals(List.of(PROJECT, 1, 1, 1, 0L, t.workerId, "Step A", 1, 0, 1), List.of(s.getProjectKey(), s.getBpId(), s.getFlowId(),
				s.getStepId(), s.getParentThreadId(), s.getWorkerId(), s.getTreeViewEntryName(), s.getExecuteNext(), s.getStatus(),
				s.getFlowExecutionReason()));
		// "id#|#parent" for the newest thread; a top-level thread has parent 0.
		assertEquals(t.id + "#|#0", t.debugger.getThreadIdData());
		assertEquals(1, t.debugger.checkThreadExists(t.id, "-1"));
		assertEquals(0, t.debugger.checkThreadExists(t.id, "99999"));
		assertTrue(t.debugger.getProjectThreads().contains("<row><threadId>" + t.id + "</threadId><bpId>1</bpId>"));
	}

	@Test
	void aNestedFlowsThreadHangsUnderItsParentThread() throws Exception {
		DebugThread parent = runningThread("Parent");
		// A second flow start on the same worker gives the child its own fs id, while its thread
		// id reuses the parent's message id; the debugger then reports the parent as the child's
		// parent.
		long childFs = parent.worker.updateFlowProcStart(1, 1, 1, 1, 0);
		assertEquals(0, parent.debugger.createThreadData(0, 1, 1, 2, 0, 0, "", (int) childFs, "Child"));
		int child = (int) (childFs * 100000 + parent.messageId);
		assertEquals(child + "#|#" + parent.id, parent.debugger.getThreadIdData());
		ExecutionStatus s = parent.debugger.getParentThreadData("-1", parent.id, 0);
		assertEquals(List.of(child, 2, "Child"), List.of(s.getThreadId().intValue(), s.getStepId(), s.getTreeViewEntryName()));
		// Parent and child both belong to this message, so the count is 2.
		assertEquals(2, parent.debugger.checkThreadExists(-1, String.valueOf(parent.messageId)));
		// Setting parent 0 detaches the child, as getThreadData then shows.
		assertEquals(0, parent.debugger.updateThreadParentInSpace(child, 0));
		assertEquals(0L, parent.debugger.getThreadData(child, "-1").getParentThreadId());
	}

	@Test
	void pauseStepBreakpointAndContinueChangeTheThreadModes() throws Exception {
		DebugThread t = runningThread("Step B");
		DebuggerEntity d = t.debugger;
		assertEquals(1, d.checkThreadMode(t.id, 1));
		assertEquals(1, d.setStopModeState4AllThreads());
		// After the pause only mode 2 matches: the check answers 1 for it, 0 for mode 1 and -1 for
		// mode 3.
		assertEquals(List.of(1, 0, -1), List.of(d.checkThreadMode(t.id, 2), d.checkThreadMode(t.id, 1), d.checkThreadMode(t.id, 3)));
		assertEquals(1, d.setNextStep(t.id, 7, true));
		// setNextStep answers 1 for a known thread and 0 for an id with no thread; it moves the
		// thread to step 7 and sets the indication read below.
		assertEquals(0, d.setNextStep(12345, 7, true));
		ExecutionStatus s = d.getThreadData(t.id, "-1");
		assertEquals(7, s.getStepId());
		assertTrue(s.getSetNextStepIndication());
		// the engine marks a breakpoint; continuing clears it and runs the thread again
		assertEquals(0, d.setBreakpointIndicationPerThread(t.id, 1));
		assertEquals(String.valueOf(t.id), d.getFirstBreakPointThreadDataId());
		assertEquals(1, d.setContinueStatePerThread(t.id));
		assertEquals(1, d.checkThreadMode(t.id, 1));
		assertEquals("", d.getFirstBreakPointThreadDataId());
		// a thread whose context is complete (10) stays so when paused
		assertEquals(1, d.setCompleteContextPerThread(t.id));
		d.setStopModeState4AllThreads();
		assertEquals(List.of(10, 0), List.of(d.getThreadData(t.id, "-1").getStatus(), d.getThreadData(t.id, "-1").getExecuteNext()));
		assertEquals(0, d.checkThreadMode(t.id, 2));
		// Deleting the thread and then clearing the list leaves the project with no debugger
		// threads.
		assertEquals(0, d.deleteThreadData(t.id));
		assertEquals(0, d.checkThreadExists(t.id, "-1"));
		d.clearThreadsList();
		assertEquals(0, d.getProjectNoOfThreads());
	}
}

/*
 * Runs the monitor's and RTV's calls against a running processing unit and checks what they report
 * and change. engine() writes a server entry as a start request leaves it and takes it through
 * connect, load and RUNNING. The tests read the monitor's XML through XPath with x() and the RTV's
 * arrays directly. They poll with await() for what the PU's watchers then do to server entries
 * after a stop, start, delete or project shutdown.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.*;
import java.util.function.Predicate;

import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.xml.sax.InputSource;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.helpers.*;
import com.torrazo.xpi.server.data.project.*;
import com.torrazo.xpi.server.data.project.metadata.*;
import com.torrazo.xpi.server.data.server.*;
import com.torrazo.xpi.server.data.server.ServerData.Status;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;
import com.torrazo.xpi.server.pu.PuSupport;

/** The monitor's XML views, the RTV's object views and their controls, against the running processing unit. */
class MonitorIT {
	static final String SPACE = "ENT_MONITOR";
	static PuSupport pu;
	static GigaSpace gs;
	static MonitorEntity monitor;
	static RTVEntity rtv;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport(SPACE);
		gs = pu.gigaSpace();
		monitor = new MonitorEntity();
		assertEquals(0, monitor.connect(SPACE, "test", null));
		rtv = new RTVEntity();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/** A server entry as start-servers and the start watcher leave it, then the engine: connect, load, RUNNING. */
	static ServerManagerEntity engine(String project) throws Exception {
		// hostA is the only listed host; the server tests expect a later start request for it to
		// be retried, since no agent serves that host.
		ServerData s = new ServerData("CLI", project, "hostA", 0, true, true, 2);
		s.setServers(new ArrayList<>(List.of("hostA")));
		s.setProjectsDirectory("/tmp/projects");
		s.setStatus(Status.START_REQUESTED);
		s.setGsaID(7);
		s.setValidateStateTime(new Date(System.currentTimeMillis() + 30000));
		ServerManagerEntity e = PuEngine.connect(SPACE, s);
		ProjectMetadata md = new ProjectMetadata(project, s.getServerId());
		md.setIbpBuildVersion("1");
		BpMetadata bp = new BpMetadata("test", project, 1, "BP_1");
		// The flow views expect F1 enabled and active and F2 disabled and inactive; together they
		// make the two-row counts.
		bp.addFlow(new FlowMetadata(project, "test", 1, 1, "F1", 0, true, true, 0, null, null, 0, 0));
		bp.addFlow(new FlowMetadata(project, "test", 1, 2, "F2", 3, false, false, 0, null, null, 0, 0));
		md.addBP(bp);
		e.loadProject(md, false);
		e.updateProjectStateInitialized();
		e.updateServerRunning();
		return e;
	}

	/** The XPath values in the XML (which must parse), joined by '|'. */
	static String x(String xml, String... paths) throws Exception {
		StringJoiner j = new StringJoiner("|");
		// Each path parses the XML again, and a parse failure throws. The trigger name holding &
		// and < therefore also checks that the monitor escapes its text. An element path yields
		// all its descendant text run together.
		for (String p : paths) {
			j.add(XPathFactory.newInstance().newXPath().evaluate(p, new InputSource(new StringReader(xml))));
		}
		return j.toString();
	}

	static ServerData server(int id) {
		return gs.readById(ServerData.class, id);
	}

	static void await(int id, Predicate<ServerData> p) throws InterruptedException {
		// The entry is read again for every check because the PU may change or remove it between
		// polls; the failure message shows the last state read.
		assertTrue(PuSupport.await(() -> server(id) != null && p.test(server(id))), () -> "server " + id + ": " + server(id));
	}

	static String startup(String project, String dirAttribute) throws Exception {
		File f = File.createTempFile("startup", ".xml");
		f.deleteOnExit();
		// dirAttribute is spliced into the Project element so a test can leave out
		// ProjectsDirPath. The single server asks for 2 instances of 4 workers on hostC, with
		// hostD as alternate, triggers off and scheduler on.
		Files.writeString(f.toPath(), "<Magicxpi_Startup><Projects><Project Name=\"" + project + "\"" + dirAttribute
				+ "><Servers><Server host=\"hostC\" alternateHosts=\"hostD\"><NumberOfInstances>2</NumberOfInstances><NumberOfWorkers>4"
				+ "</NumberOfWorkers><AutoStart load=\"true\"/><Triggers load=\"false\"/><Scheduler load=\"true\"/></Server></Servers></Project>"
				+ "</Projects></Magicxpi_Startup>");
		return f.getPath();
	}

	@Test
	void viewsShowTheProjectItsServerWorkersTriggersFlowsAndSchedulers() throws Exception {
		ServerManagerEntity e = engine("MONITOR_VIEW");
		int sid = e.getServerId();
		int wid = new WorkerEntity("MONITOR_VIEW", sid).connect();
		TriggerEntity t = new TriggerEntity("MONITOR_VIEW", sid);
		t.connect(102, 1, 1, 5, "Orders & <Co>", 10, 1, 0);
		long msg = t.writeMessage(1, 1, 0, 4, 0, 5, "", null, null);
		t.InsertScheduler(3, 1, "20260101", 1, 1, 44, 2, "v", "org", "SCH");

		String r = "//row[projectKey='MONITOR_VIEW']/";
		// serversDetails comes back as host, process id and status run together, because XPath
		// returns the element's whole text.
		assertEquals("RUNNING|1|0|1|hostA" + e.getProcessId() + "RUNNING", x(monitor.getProjectsList(), r + "projectStatus", r + "workers",
				r + "messagesServed", r + "servers", r + "serversDetails"));
		assertEquals("2|true|true|0|false|false", x(monitor.getFlowsStatus("MONITOR_VIEW"), "count(//row)", "//row[flowId=1]/isEnable",
				"//row[flowId=1]/isActive", "//row[flowId=1]/flowInstances", "//row[flowId=2]/isEnable", "//row[flowId=2]/isActive"));
		assertEquals("44|3|20260101", x(monitor.getSchedulerList("MONITOR_VIEW"), "//row[serverId=" + sid + "]/schedulerId", "//row/isn", "//row/exec"));
		assertEquals(1, monitor.checkProjectIsRunning("MONITOR_VIEW"));
		// An unknown project answers -99, against 1 for a running one.
		assertEquals(-99, monitor.checkProjectIsRunning("MONITOR_NONE"));

		String p = "/Projects/Project[@projectKey='MONITOR_VIEW']/", s = p + "Servers/Server[ServerId=" + sid + "]/";
		// Expected: one pending request, the worker idle, the request still READY_FOR_USE, and the
		// trigger found under its unescaped name.
		assertEquals("1|RUNNING|" + wid + "|1|READY_FOR_USE|Stand alone flow|hostA|1|1|1|BP_1", x(monitor.getProjecstList("MONITOR_VIEW"),
				p + "PendingRequests", s + "ServerStatus", s + "Workers/Worker/WorkerId", s + "IdleWorkers",
				p + "FlowRequests/FlowRequest[MsgId=" + msg + "]/MsgStatus", p + "FlowRequests/FlowRequest/Description",
				p + "Triggers/Trigger[@name='Orders & <Co>']/HostName", p + "Triggers/TotalMessagesGenerated", p + "Flows/TotalActive",
				p + "Flows/TotalEnable", p + "Bps/BP[@bpId=1]/@bpName"));

		assertTrue(Arrays.stream(rtv.getProjectsList()).anyMatch(d -> d.getProjectKey().equals("MONITOR_VIEW") && d.getProjectState() == ProjectState.RUNNING));
		assertEquals(Status.RUNNING, rtv.getServersList("MONITOR_VIEW")[0].getStatus());
		assertEquals(List.of(wid), Arrays.stream(rtv.getWorkersList(sid)).map(WorkerData::getWorkerId).toList());
		assertEquals(2, rtv.getFlowList("MONITOR_VIEW").length);
	}

	@Test
	void lockAndPssViewsAndTheirClears() throws Exception {
		ServerManagerEntity e = engine("MONITOR_LOCKS");
		WorkerEntity w = new WorkerEntity("MONITOR_LOCKS", e.getServerId());
		w.connect();
		TriggerEntity t = new TriggerEntity("MONITOR_LOCKS", e.getServerId());
		t.connect(102, 1, 1, 5, "T", 10, 1, 0);
		assertEquals(0, w.Lock("STOCK", 11L));
		assertEquals(0, t.Lock("FEED", 12L));
		assertEquals(0, new WorkerEntity("MONITOR_OTHER", e.getServerId()).Lock("STOCK", 14L));
		assertEquals("2|11", x(monitor.getLocksList("MONITOR_LOCKS"), "count(//row)", "//row[resourceName='STOCK']/fsId"));
		monitor.clearLocks("MONITOR_LOCKS"); // the workers' locks of that project only
		// The trigger's FEED lock survives, and the same name locked in MONITOR_OTHER is
		// untouched.
		assertEquals("1|FEED", x(monitor.getLocksList("MONITOR_LOCKS"), "count(//row)", "//row/resourceName"));
		assertEquals("14", x(monitor.getLocksList("MONITOR_OTHER"), "//row/fsId"));
		// RTV clears a single lock by name; the padded name still finds FEED.
		rtv.clearLock("MONITOR_LOCKS", " FEED ");
		assertEquals("0", x(monitor.getLocksList("MONITOR_LOCKS"), "count(//row)"));

		w.PSSsubscribe(1, 1, true, "NEWS");
		w.PSSsubscribe(1, 2, false, "ALERTS");
		assertEquals("2|1|true|2|false", x(monitor.getPSSList("MONITOR_LOCKS"), "count(//row)", "//row[name='NEWS']/flowId",
				"//row[name='NEWS']/oneTime", "//row[name='ALERTS']/flowId", "//row[name='ALERTS']/oneTime"));
		// rtv.clearPSS removes one name, while monitor.clearPSS below removes the project's
		// remaining subscriptions.
		rtv.clearPSS("MONITOR_LOCKS", "NEWS");
		assertEquals("ALERTS", x(monitor.getPSSList("MONITOR_LOCKS"), "//row/name"));
		monitor.clearPSS("MONITOR_LOCKS");
		assertEquals("0", x(monitor.getPSSList("MONITOR_LOCKS"), "count(//row)"));
	}

	static ActivityMessageData activity(int type) {
		return gs.read(new SQLQuery<>(ActivityMessageData.class, "projectKey=? AND messageTypeId=?", "MONITOR_FLOWS", type));
	}

	@Test
	void flowStatusLoggingAndLicenseRecalculationControls() throws Exception {
		ServerManagerEntity e = engine("MONITOR_FLOWS");
		// SetFlowStatus answers an empty string on success and text starting "Fail to update flow
		// status" for an unknown flow.
		assertEquals("", monitor.SetFlowStatus("MONITOR_FLOWS", 1, 1, false));
		assertFalse(e.isFlowEnable(1, 1));
		assertEquals(2, gs.count(new SQLQuery<>(FlowData.class, "projectKey=?", "MONITOR_FLOWS")));
		assertEquals("from monitor.|1", activity(54).getMessageString() + "|" + activity(54).getFlowId());
		assertEquals("", monitor.SetFlowStatus("MONITOR_FLOWS", 1, 2, true));
		assertEquals(2, activity(55).getFlowId());
		assertTrue(monitor.SetFlowStatus("MONITOR_FLOWS", 1, 9, false).startsWith("Fail to update flow status"));
		// Two activities, one per successful change; the failed call for flow 9 wrote none.
		assertEquals(2, gs.count(new SQLQuery<>(ActivityMessageData.class, "projectKey=?", "MONITOR_FLOWS")));

		monitor.setComponentLogging("MONITOR_FLOWS", true);
		assertTrue(monitor.isComponentLogged("MONITOR_FLOWS"));
		monitor.setComponentLogging("MONITOR_FLOWS", false);
		assertFalse(monitor.isComponentLogged("MONITOR_FLOWS"));

		monitor.RecalculateLicenseType("MONITOR_FLOWS");
		ServerCommand c = e.getCommand(); // the engine's keep-alive picks it up
		assertEquals("RECALCULATE_LICENSE_TYPE|" + e.getServerId(), c.getCommandType() + "|" + c.getTargetServerId());
	}

	@Test
	void serverStopStartAndDeleteControlsAndThePuFollowUp() throws Exception {
		ServerManagerEntity a = engine("MONITOR_SRV"), b = engine("MONITOR_SRV");
		int ida = a.getServerId(), idb = b.getServerId();
		new WorkerEntity("MONITOR_SRV", ida).connect();
		// Each refusal answers false or null and leaves the entry as it was: the wrong project for
		// stop, and a RUNNING server for start and for delete.
		assertFalse(monitor.stopServer("MONITOR_OTHER", ida, 0));
		assertNull(monitor.startServer("MONITOR_SRV", ida)); // RUNNING is no stopped status
		assertFalse(monitor.deleteServer("MONITOR_SRV", ida));
		assertEquals(Status.RUNNING, server(ida).getStatus()); // the take was rolled back

		assertTrue(monitor.stopServer("MONITOR_SRV", ida, 0));
		rtv.stopServer("MONITOR_SRV", idb, 0);
		assertEquals(Status.STOP_REQUESTED, server(ida).getStatus());
		assertNotNull(gs.read(new SQLQuery<>(ServerCommand.class, "projectKey=? AND targetServerId=? AND commandType='STOP_SERVER'", "MONITOR_SRV", ida)));
		// Right after the request the project still counts as running; it reads 0 only once both
		// servers are STOPPED.
		assertEquals(1, monitor.checkProjectIsRunning("MONITOR_SRV"));
		await(ida, s -> s.getStatus() == Status.STOPPED); // the stop watcher: no process on the host, clean
		await(idb, s -> s.getStatus() == Status.STOPPED);
		assertEquals(0, gs.count(new SQLQuery<>(WorkerData.class, "serverId=? AND isAlive=true", ida))); // left to recovery
		assertEquals(0, gs.count(new SQLQuery<>(ServerCommand.class, "targetServerId=?", ida)));
		assertEquals(0, monitor.checkProjectIsRunning("MONITOR_SRV"));
		// A STOPPED server cannot be stopped again.
		assertFalse(monitor.stopServer("MONITOR_SRV", ida, 0));

		assertNull(monitor.startServer("MONITOR_OTHER", ida)); // not that project's server
		assertEquals(Status.STOPPED, server(ida).getStatus());
		// Deleting succeeds once the server is STOPPED and removes its entry.
		assertTrue(monitor.deleteServer("MONITOR_SRV", ida));
		assertNull(server(ida));
		rtv.startServer("MONITOR_SRV", idb);
		await(idb, s -> s.getStatus() == Status.START_REQUESTED && s.getRetryCount() == 1); // no agent for hostA
		assertNull(monitor.startServer("MONITOR_SRV", idb));
		rtv.deleteServer("MONITOR_SRV", idb);
		// A delete is refused for a server waiting to start, so its entry stays.
		assertEquals(Status.START_REQUESTED, server(idb).getStatus());
	}

	@Test
	void anEngineWhoseServerIsNotInTheSpaceLeavesNoTransactionOpen() throws Exception {
		ServerManagerEntity ghost = new ServerManagerEntity(SPACE, "test", null, "MONITOR_GHOST", "hostA", 99999);
		// No entry exists for id 99999, so connect returns null; each call must still leave no
		// Spring transaction bound to the test thread.
		assertNull(ghost.connect());
		assertFalse(TransactionSynchronizationManager.isActualTransactionActive());
		ghost.updateServerFailed("gone");
		assertFalse(TransactionSynchronizationManager.isActualTransactionActive());
		ghost.disconnect();
		assertFalse(TransactionSynchronizationManager.isActualTransactionActive());
	}

	@Test
	void newServersAndProjectStartsAreWrittenForThePuToStart() throws Exception {
		// A new server takes the same start path: with no agent for hostB the PU leaves it
		// START_REQUESTED with one retry.
		int id = monitor.startNewServer("MONITOR_NEW", "hostB", "/tmp/projects", true, false, true, 3).getServerId();
		await(id, s -> s.getStatus() == Status.START_REQUESTED && s.getRetryCount() == 1); // no agent for hostB
		assertEquals("[hostB]|3|/tmp/projects", server(id).getServers() + "|" + server(id).getNumberOfWorkers() + "|" + server(id).getProjectsDirectory());

		assertEquals(0, monitor.startProject(startup("MONITOR_XML", " ProjectsDirPath=\"/tmp/xpi\"")));
		ServerData[] started = rtv.getServersList("MONITOR_XML");
		// NumberOfInstances 2 yields two entries, each carrying the main and alternate hosts and
		// the file's worker, trigger and scheduler settings.
		assertEquals(2, started.length);
		for (ServerData s : started) {
			assertEquals("START_REQUESTED|[hostC, hostD]|/tmp/xpi|4|false|true", s.getStatus() + "|" + s.getServers() + "|"
					+ s.getProjectsDirectory() + "|" + s.getNumberOfWorkers() + "|" + s.getLoadTriggers() + "|" + s.getLoadScheduler());
		}
		// Failure codes: -4 for a missing file, and -2 for a project without ProjectsDirPath,
		// which writes no server.
		assertEquals(-4, monitor.startProject("/no/such/startup.xml"));
		assertEquals(-2, monitor.startProject(startup("MONITOR_NODIR", "")));
		assertEquals(0, rtv.getServersList("MONITOR_NODIR").length);
	}

	@Test
	void stopProjectShutsTheProjectDownThroughThePu() throws Exception {
		int id = engine("MONITOR_SHUT").getServerId();
		// stopProject answers -1 for an unknown project and 0 once the shutdown is requested. A
		// second stop gets -2, and a start from XML gets -3 while the shutdown runs.
		assertEquals(-1, monitor.stopProject("MONITOR_NONE", 0));
		assertEquals(0, monitor.stopProject("MONITOR_SHUT", 0));
		await(id, s -> s.getStatus() == Status.STOP_REQUESTED);
		assertEquals(ProjectState.SHUTDOWN_IN_PROGRESS, rtv.getProjectComittedState("MONITOR_SHUT"));
		assertEquals(-2, monitor.stopProject("MONITOR_SHUT", 0));
		assertEquals(-99, monitor.checkProjectIsRunning("MONITOR_SHUT"));
		assertEquals(-3, monitor.startProject(startup("MONITOR_SHUT", " ProjectsDirPath=\"/tmp/xpi\"")));
		// The PU finishes the shutdown by removing the server entry, after which the project state
		// reads NOT_EXIST.
		assertTrue(PuSupport.await(() -> server(id) == null));
		assertTrue(PuSupport.await(() -> rtv.getProjectComittedState("MONITOR_SHUT") == ProjectState.NOT_EXIST));
	}

	static String counts(long from, long to) {
		// Takes the MONITOR_STAT entry from the statistics of the window and returns its arrived,
		// processed and pending counts joined by '|'.
		StatisticsHistory h = rtv.getStatisticsMessages(from, to).stream().filter(s -> s.getProjectKey().equals("MONITOR_STAT")).findFirst().get();
		return h.getArrivedMessages() + "|" + h.getProcessedMessages() + "|" + h.getPendingMessages();
	}

	@Test
	void statisticsViewsCountWhatThePuRecorded() throws Exception {
		ServerManagerEntity e = engine("MONITOR_STAT");
		TriggerEntity t = new TriggerEntity("MONITOR_STAT", e.getServerId());
		t.connect(102, 1, 1, 5, "T", 10, 1, 0);
		// The window opens one millisecond early and closes one late, so both writes fall inside
		// it.
		long from = System.currentTimeMillis() - 1;
		long done = t.writeMessage(1, 1, 0, 4, 0, 5, "", null, null);
		t.writeMessage(1, 1, 0, 4, 0, 5, "", null, null);
		assertTrue(PuSupport.await(() -> gs.count(new SQLQuery<>(FlowReqHistory.class, "projectKey=?", "MONITOR_STAT")) == 2));
		FlowRequest f = gs.readById(FlowRequest.class, done); // as a worker takes it and ends it
		// Writing the request back with a new status is what the PU records; each await waits for
		// the matching date to appear in the history.
		f.setMessageStatus(MessageStatus.IN_PROCESS);
		gs.write(f);
		assertTrue(PuSupport.await(() -> gs.readById(FlowReqHistory.class, done).getInProgressDate() != null));
		f.setMessageStatus(MessageStatus.DONE);
		gs.write(f);
		assertTrue(PuSupport.await(() -> gs.readById(FlowReqHistory.class, done).getEndDate() != null));
		long to = System.currentTimeMillis() + 1;

		// Worked numbers: 2 requests arrived, the one set to DONE counts as processed and the
		// other as pending, and the minute before from holds none.
		assertEquals("2|1|1", counts(from, to));
		assertEquals("0|0|0", counts(from - 60000, from));
		TriggerActivityMessages all = rtv.getTriggersActivityStatistics("MONITOR_STAT").get(0);
		// The trigger is named from "T" and the numbers passed to connect; both requests count as
		// its processed messages, and none fall after to.
		assertEquals("T_1_1_5|2", all.getTriggerName() + "|" + all.getProcessedMessages());
		assertEquals(2, rtv.getTriggersActivityStatistics("MONITOR_STAT", from).get(0).getProcessedMessages());
		assertEquals(0, rtv.getTriggersActivityStatistics("MONITOR_STAT", to).get(0).getProcessedMessages());
	}
}

/*
 * Integration tests of how the processing unit watches ServerData entries and carries out stop
 * commands. Each test writes entries in a chosen status into space PU_LIFECYCLE, then polls until
 * the unit changes or removes them, and checks retry counts, host switches, next-check times,
 * activity messages and stop commands. server() builds entries whose next check is already past,
 * so the unit acts on them at once; notDue moves that time a minute ahead so an entry is left
 * alone. The tests share one unit and one space, so each uses its own server ids and project keys.
 * The expected delays match the GlobalSettings values that ProcessingUnitIT reads.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.ServerData.Status;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvStopServer;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;
import com.torrazo.xpi.server.pu.PuSupport;

/** The engine lifecycle and the project shutdown, through the processing unit; the grid has no agent for any host. */
class LifecycleIT {
	private static PuSupport pu;
	private static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport("PU_LIFECYCLE");
		gs = pu.gigaSpace();
		gs.write(new CounterData()); // as the CLI's connection (Space.initGS -> initCounter) leaves it
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/** A server entry as start-servers writes it, with a grid agent id, due for its watcher. */
	private static ServerData server(int id, Status status, String project, String... hosts) {
		// hosts[0] becomes the server name, so at least one host is required; the full list is
		// kept below as the hosts to switch between.
		ServerData s = new ServerData("CLI", project, hosts[0], 0, false, false, 2);
		s.setServerId(id);
		s.setServers(new ArrayList<>(Arrays.asList(hosts)));
		s.setProjectsDirectory("/tmp/projects");
		s.setStatus(status);
		s.setRetryCount(0);
		// Every entry gets a non-null agent id; tests set it to null to exercise the paths without
		// an agent.
		s.setGsaID(7);
		// One second in the past, so the entry is due on the unit's next pass.
		s.setValidateStateTime(new Date(System.currentTimeMillis() - 1000));
		return s;
	}

	private static ServerData notDue(ServerData s) {
		s.setValidateStateTime(new Date(System.currentTimeMillis() + 60000));
		return s;
	}

	private static ServerData read(int id) {
		return gs.readById(ServerData.class, id);
	}

	private static ServerData await(int id, Predicate<ServerData> condition) throws InterruptedException {
		// A one-element array lets the lambda keep the last entry it read, so a failure message
		// can show it.
		ServerData[] last = new ServerData[1];
		// The message is built only on failure and shows the server's last state, or null if it
		// was never found.
		assertTrue(PuSupport.await(() -> (last[0] = read(id)) != null && condition.test(last[0])), () -> "server " + id + ": " + last[0]);
		return last[0];
	}

	private static long secondsAhead(ServerData s) {
		// Rounds to the nearest second, absorbing the time between the unit's write and this read;
		// for example, 4.98 s ahead becomes 5.
		return Math.round((s.getValidateStateTime().getTime() - System.currentTimeMillis()) / 1000.0);
	}

	private static boolean activity(String project, String text) {
		// At most 100 activity messages of the project are searched for the text.
		return Arrays.stream(gs.readMultiple(new SQLQuery<>(ActivityMessageData.class, "projectKey=?", project), 100))
				.anyMatch(a -> a.getMessageString().contains(text));
	}

	private static boolean stopCommand(int serverId) {
		return gs.read(new SQLQuery<>(ServerCommand.class, "targetServerId=? AND commandType=?", serverId, "STOP_SERVER")) != null;
	}

	@Test
	void startRequestedWithoutAgentIsRetriedAfterTheDelay() throws Exception {
		ServerData s = server(101, Status.START_REQUESTED, "LIFECYCLE_START", "hostA");
		s.setGsaID(null);
		gs.write(s);
		// The retry count goes from 0 to 1 while the status and the empty agent id stay as they
		// were.
		ServerData r = await(101, x -> x.getRetryCount() == 1);
		assertEquals(Status.START_REQUESTED, r.getStatus());
		assertNull(r.getGsaID());
		assertEquals(5, secondsAhead(r)); // startRequestedDelaySec
	}

	@Test
	void exhaustedStartRetriesMoveToTheNextHostOrFail() throws Exception {
		ServerData alternate = server(111, Status.START_REQUESTED, "LIFECYCLE_HOSTS", "hostA", "hostB");
		ServerData primary = server(112, Status.START_REQUESTED, "LIFECYCLE_HOSTS", "hostA", "hostB");
		primary.setServerName("hostB");
		primary.setCycleRetryCount(2);
		ServerData failed = server(113, Status.START_REQUESTED, "LIFECYCLE_HOSTS", "hostA");
		failed.setCycleRetryCount(3); // maxRetryStartServerCycle
		for (ServerData s : new ServerData[] { alternate, primary, failed }) {
			// All three start at retry count 2, one below the startRequestedRetries value of 3.
			// Their hosts and cycle counts differ: 111 is on its first host with a later one left,
			// 112 is on its last host, and 113 has one host and a cycle count already at the
			// maximum.
			s.setRetryCount(2);
			gs.write(s);
		}
		ServerData r = await(111, x -> "hostB".equals(x.getServerName()));
		assertEquals(Status.START_REQUESTED, r.getStatus());
		// Moving to the next host resets the retry count to 0.
		assertEquals(0, r.getRetryCount());
		r = await(112, x -> "hostA".equals(x.getServerName()));
		assertEquals(Status.START_REQUESTED, r.getStatus());
		// Going back from the last host to the first raises the cycle count from 2 to 3.
		assertEquals(3, r.getCycleRetryCount());
		await(113, x -> x.getStatus() == Status.START_FAILED);
		assertTrue(PuSupport.await(() -> activity("LIFECYCLE_HOSTS", "on the alternate host/IP [hostB]")
				&& activity("LIFECYCLE_HOSTS", "on the primary host/IP [hostA]")));
	}

	@Test
	void startsThatNeverConnectTimeOut() throws Exception {
		// 121 and 122 start at retry count 0 and are retried once; 123 and 124 are already at 3
		// and give up, 123 with no other host and 124 with hostB left to try.
		gs.write(server(121, Status.START_IN_PROGRESS, "LIFECYCLE_TIMEOUT", "hostA"));
		gs.write(server(122, Status.SERVER_INITIALIZING, "LIFECYCLE_TIMEOUT", "hostA"));
		ServerData single = server(123, Status.START_IN_PROGRESS, "LIFECYCLE_TIMEOUT", "hostA");
		single.setRetryCount(3);
		gs.write(single);
		ServerData alternates = server(124, Status.SERVER_INITIALIZING, "LIFECYCLE_TIMEOUT", "hostA", "hostB");
		alternates.setRetryCount(3);
		gs.write(alternates);
		ServerData r = await(121, x -> x.getRetryCount() == 1);
		assertEquals(Status.START_IN_PROGRESS, r.getStatus());
		assertEquals(30, secondsAhead(r)); // startInProgressDelaySec
		r = await(122, x -> x.getRetryCount() == 1);
		assertEquals(Status.SERVER_INITIALIZING, r.getStatus());
		assertEquals(60, secondsAhead(r)); // serverInitializingDelaySec
		await(123, x -> x.getStatus() == Status.START_FAILED);
		r = await(124, x -> "hostB".equals(x.getServerName()));
		assertEquals(Status.START_REQUESTED, r.getStatus());
	}

	@Test
	void keepAliveRestartsEnginesWhoseLastUpdateIsTooOld() throws Exception {
		ServerData stale = server(131, Status.RUNNING, "LIFECYCLE_RUN", "hostA");
		// A process id is set so the restart can be seen by it becoming 0; the last update is two
		// minutes old.
		stale.setProcessId(4321);
		stale.setLastUpdated(new Date(System.currentTimeMillis() - 120000));
		ServerData fresh = notDue(server(132, Status.RUNNING, "LIFECYCLE_RUN", "hostA"));
		ServerData noAgentId = server(133, Status.RUNNING, "LIFECYCLE_RUN", "hostA");
		noAgentId.setGsaID(null);
		noAgentId.setRetryCount(2);
		gs.write(stale);
		gs.write(fresh);
		gs.write(noAgentId);
		// The stale engine is sent back to START_REQUESTED with its process id cleared and one
		// restart counted.
		ServerData r = await(131, x -> x.getStatus() == Status.START_REQUESTED);
		assertEquals(0, r.getProcessId());
		assertEquals(1, r.getRestartTimes());
		assertTrue(PuSupport.await(() -> activity("LIFECYCLE_RUN", "engine with an ID of [131] running on the host/IP [hostA] is not available")));
		// The entry with no agent id and retry count 2 is expected to be deleted rather than
		// restarted.
		assertTrue(PuSupport.await(() -> read(133) == null)); // serverRunningRetries exceeded without an agent id
		// The entry that is not due keeps its status and its retry count.
		assertEquals(Status.RUNNING, read(132).getStatus());
		assertEquals(0, read(132).getRetryCount());
		assertNull(read(133));
	}

	@Test
	void stoppingServersEndStoppedAndCleaned() throws Exception {
		// A stop command for server 141 is written first and is expected to be gone once 141
		// reaches STOPPED.
		gs.write(new ServerCommand(9141L, "LIFECYCLE_STOP", 141, "STOP_SERVER", null));
		ServerData replacement = server(145, Status.START_FAILED, "LIFECYCLE_STOP", "hostA");
		// Marks 145 as the replacement of 144, so 144 is deleted rather than written back; 145
		// itself stays START_FAILED.
		replacement.addPreviousServersId(144);
		gs.write(replacement);
		gs.write(server(141, Status.STOP_REQUESTED, "LIFECYCLE_STOP", "hostA"));
		gs.write(server(142, Status.STOP_IN_PROGRESS, "LIFECYCLE_STOP", "hostA"));
		ServerData unitTest = server(143, Status.STOP_REQUESTED, "LIFECYCLE_STOP", "hostA");
		unitTest.setGsaID(null);
		gs.write(unitTest);
		gs.write(server(144, Status.STOP_REQUESTED, "LIFECYCLE_STOP", "hostA"));
		assertTrue(PuSupport.await(() -> read(144) == null)); // replaced by 145: not written back
		await(141, x -> x.getStatus() == Status.STOPPED);
		assertNull(gs.readById(ServerCommand.class, 9141L));
		await(142, x -> x.getStatus() == Status.STOPPED);
		ServerData r = await(143, x -> x.getStatus() == Status.STOPPED);
		// The server with no agent id still reaches STOPPED, and its failure reason records why.
		assertTrue(r.getFailureReason().startsWith("No gsa ID or host"));
		assertNull(read(144));
		assertEquals(Status.START_FAILED, read(145).getStatus());
	}

	@Test
	void engineBackOnItsPrimaryHostStopsTheOneItReplaced() throws Exception {
		// 151 runs away from its first host, on hostB; 152 is on hold and names 151 as the server
		// it replaced.
		ServerData away = notDue(server(151, Status.RUNNING, "LIFECYCLE_HOLD", "hostA", "hostB"));
		away.setServerName("hostB");
		ServerData back = notDue(server(152, Status.RUNNING, "LIFECYCLE_HOLD", "hostA", "hostB"));
		back.setOnHold(true);
		back.addPreviousServersId(151);
		ServerData nothingReplaced = notDue(server(153, Status.RUNNING, "LIFECYCLE_HOLD", "hostA"));
		nothingReplaced.setOnHold(true);
		gs.write(away);
		gs.write(back);
		gs.write(nothingReplaced);
		// Releasing the hold is what triggers the stop of 151 checked below.
		await(152, x -> Boolean.FALSE.equals(x.getOnHold()));
		await(153, x -> Boolean.FALSE.equals(x.getOnHold())); // no previous server: written back all the same
		// The server that was replaced is asked to stop, and a stop command is addressed to it.
		ServerData r = await(151, x -> x.getStatus() == Status.STOP_REQUESTED);
		assertEquals(13, secondsAhead(r)); // 10 s to stop, then 3
		assertTrue(stopCommand(151));
	}

	@Test
	void stopProjectStopsItsServersAndCleansTheProject() throws Exception {
		ProjectData project = new ProjectData("SHUTDOWN_SHUT");
		project.setProjectState(ProjectState.RUNNING);
		gs.write(project);
		gs.write(notDue(server(161, Status.RUNNING, "SHUTDOWN_SHUT", "hostA")));
		// Server 162 belongs to another project and must still be RUNNING once SHUTDOWN_SHUT is
		// gone.
		gs.write(notDue(server(162, Status.RUNNING, "SHUTDOWN_OTHER", "hostA")));
		gs.write(new CmdSrvStopServer(0, "SHUTDOWN_SHUT"));
		ServerData r = await(161, x -> x.getStatus() == Status.STOP_REQUESTED);
		assertEquals(5, secondsAhead(r)); // the timeout, then 5
		assertTrue(PuSupport.await(() -> stopCommand(161)));
		// Before the project and its server are removed, the project is seen in
		// SHUTDOWN_IN_PROGRESS with a positive stop-retry counter.
		assertTrue(PuSupport.await(() -> {
			ProjectData p = gs.readById(ProjectData.class, "SHUTDOWN_SHUT");
			return p != null && p.getProjectState() == ProjectState.SHUTDOWN_IN_PROGRESS && p.getRetryStopCounter() > 0;
		}));
		assertTrue(PuSupport.await(() -> read(161) == null && gs.readById(ProjectData.class, "SHUTDOWN_SHUT") == null));
		assertEquals(Status.RUNNING, read(162).getStatus());
		// No CmdSrvStopServer entry is expected to remain once the shutdown has finished.
		assertEquals(0, gs.count(new SQLQuery<>(CmdSrvStopServer.class, " ")));
	}
}

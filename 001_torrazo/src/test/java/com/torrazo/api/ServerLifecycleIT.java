/*
 * Follows one server from start-servers to stop-project on a grid of its own. The test waits for
 * the server and the project to be RUNNING. It checks that the grid agent launched an engine
 * process with two workers and that the project has two flows. Then it stops the project through
 * the CLI and waits for the engine to exit and for every project object to leave the space.
 */
package com.torrazo.api;

import static com.torrazo.api.LocalGrid.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;

/** A server's whole life through the chain: CLI, processing unit, grid agent, engine stand-in, CLI again. */
class ServerLifecycleIT {
	private static LocalGrid grid;

	@BeforeAll
	static void startGrid() throws Exception {
		grid = new LocalGrid("lifecycle-" + ProcessHandle.current().pid());
	}

	@AfterAll
	static void stopGrid() {
		if (grid != null) {
			grid.close();
		}
	}

	/**
	 * criteria is appended after the project condition, so "" reads all of the project's objects
	 * of that type, while " and status = 'RUNNING'" narrows them.
	 */
	private static <T> T[] read(GigaSpace space, Class<T> type, String criteria) {
		return space.readMultiple(new SQLQuery<>(type, "projectKey = ?" + criteria, PROJECT));
	}

	@Test
	void startServersRunsTheProjectsEngineAndStopProjectStopsAndCleansIt() throws Exception {
		grid.deployAndStartServers();
		GigaSpace space = grid.space();
		assertTrue(await(() -> read(space, ServerData.class, " and status = 'RUNNING'").length == 1
				&& read(space, ProjectData.class, " and projectState = 'RUNNING'").length == 1), "server and project RUNNING");
		ServerData server = read(space, ServerData.class, "")[0];
		assertTrue(server.getGsaID() > 0, "started by the grid agent");
		// The process id stored in ServerData leads to the operating-system process, whose command
		// line shows which main class runs.
		ProcessHandle engine = ProcessHandle.of(server.getProcessId()).orElseThrow();
		assertTrue(engine.info().commandLine().orElse("").contains("standin.engine.Engine"));
		assertTrue(await(() -> read(space, WorkerData.class, " and serverId = " + server.getServerId()).length == 2));
		assertEquals(2, read(space, FlowData.class, "").length);

		String stop = grid.cli("stop-project", "-project", PROJECT, "-space-name", SPACE, "-locators", grid.locators);
		assertTrue(stop.contains("project stop command sent to space successfully"), stop);
		// a blocking read: the cleaner removes the STOPPED server with the project within a second
		assertNotNull(space.read(new SQLQuery<>(ServerData.class, "projectKey = ? and status = 'STOPPED'", PROJECT), 30_000), "server STOPPED");
		// Throws TimeoutException, failing the test, if the engine process is still alive after 30
		// seconds.
		engine.onExit().get(30, TimeUnit.SECONDS);
		assertTrue(await(() -> read(space, ProjectData.class, "").length == 0 && read(space, ServerData.class, "").length == 0
				&& read(space, WorkerData.class, "").length == 0 && read(space, FlowData.class, "").length == 0), "project cleaned");
	}
}

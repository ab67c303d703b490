/*
 * Integration tests that run the command-line utility in its own JVM against one grid process
 * started for the whole class, then check the exit code, the printed text and the entries left in
 * the space. The grid is created before any test and closed after all of them. After each test,
 * reset undeploys the processing unit and kills the processes the agent started, so every test
 * begins with no deployment and must deploy first if it needs a space. The cli helper appends this
 * grid's locators to each command; the usage test calls grid.cli directly so that no discovery
 * parameter is added. runningProject writes a running project and its server straight into the
 * space, so stop-project can be tested without starting an engine.
 */
package com.torrazo.xpi.server.externalServices.cli;

import static com.torrazo.xpi.server.externalServices.cli.GridProcess.JAR;
import static com.torrazo.xpi.server.externalServices.cli.GridProcess.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;
import org.springframework.dao.DataAccessException;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.ServerData.Status;
import com.torrazo.xpi.server.externalServices.cli.GridProcess.Result;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

/** The command-line utility run as a user runs it, against the grid stand-in of this machine. */
class CommandLineIT {
	/**
	 * STARTUP is resolved from the repository root, which is where GridProcess runs the utility.
	 * The tests expect the server that start-servers writes from this file to carry the project
	 * key PROJECT.
	 */
	private static final String STARTUP = "002_torrazo/example/startup.xml", PROJECT = "OrdersProject";
	private static GridProcess grid;

	@BeforeAll
	static void startGrid() throws Exception {
		grid = new GridProcess();
	}

	@AfterAll
	static void stopGrid() {
		// grid stays null if the GridProcess constructor threw, so this check keeps the teardown
		// from failing on top of the original error.
		if (grid != null) {
			grid.close();
		}
	}

	@AfterEach
	void undeploy() {
		// Only the deployment and its processes are removed here; the grid itself keeps running
		// for the next test.
		grid.reset();
	}

	private static Result cli(String... args) throws Exception {
		// The target array is two slots longer than the list, so toArray copies the arguments into
		// its head and leaves the tail for the two lines below. For example, three arguments give
		// an array of five, with slots 3 and 4 then set to the flag and the locator string.
		String[] all = List.of(args).toArray(new String[args.length + 2]);
		all[args.length] = "-locators";
		all[args.length + 1] = grid.locators;
		return grid.cli(all);
	}

	private static Result startServers() throws Exception {
		// The space name matches the name GridProcess.space() looks up, so the test can read back
		// what the utility wrote.
		return cli("start-servers", "-startup-config-file", STARTUP, "-space-name", "MAGIC_SPACE");
	}

	private static Result stopProject(String project) throws Exception {
		return cli("stop-project", "-project", project, "-space-name", "MAGIC_SPACE");
	}

	private static ServerData[] servers(GigaSpace space) {
		// Returns every server entry of PROJECT, possibly none, which lets callers check the count
		// as well as the content.
		return space.readMultiple(new SQLQuery<>(ServerData.class, "projectKey = ?", PROJECT));
	}

	/** Waits for the one server of the project to be handed to the grid agent (the engine itself need not come up). */
	private static ServerData startedServer(GigaSpace space) throws Exception {
		// Passes only when exactly one server exists, it has a positive agent id, and its status
		// has left START_REQUESTED. await polls for about 30 s before giving up.
		assertTrue(await(() -> {
			ServerData[] s = servers(space);
			return s.length == 1 && s[0].getGsaID() != null && s[0].getGsaID() > 0 && s[0].getStatus() != Status.START_REQUESTED;
		}));
		// The entry is read again after the wait because the lambda's result is not kept.
		return servers(space)[0];
	}

	/** The project with one server as a running engine leaves them in the space. */
	private static GigaSpace runningProject() {
		// Deploying comes first because the space exists only while the processing unit is
		// deployed; after an undeploy, space() throws.
		grid.deploy();
		GigaSpace space = grid.space();
		ProjectData project = new ProjectData(PROJECT);
		project.setProjectState(ProjectState.RUNNING);
		space.write(project);
		ServerData server = new ServerData("ENGINE", PROJECT, "localhost", 1, false, false, 2);
		// Server id 1 is the id that stopProjectSendsTheStopToTheProjectServers queries for the
		// stop command and the status.
		server.setServerId(1);
		server.setStatus(Status.RUNNING);
		// Puts the next state check ten minutes ahead, as LifecycleIT's notDue does for entries it
		// wants left alone, so the unit's watcher does not act on this RUNNING entry while the
		// test runs.
		server.setValidateStateTime(new Date(System.currentTimeMillis() + 600_000));
		space.write(server);
		return space;
	}

	private static ProjectState projectState(GigaSpace space) {
		// Reads the single project entry keyed PROJECT and returns its state; callers call it only
		// after runningProject has written that entry.
		return space.read(new SQLQuery<>(ProjectData.class, "projectKey = ?", PROJECT)).getProjectState();
	}

	@Test
	void deployRunsTheProcessingUnitWithItsSpace() throws Exception {
		Result r = cli("deploy", "-jar-path", JAR);
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("Deployment process succeeded"), r.out());
		assertNotNull(grid.pu());
		GigaSpace space = grid.space();
		// The unit writes GlobalSettings with id 1 some time after the deployment is reported, so
		// the test polls for it rather than reading once.
		assertTrue(await(() -> space.readById(GlobalSettings.class, 1) != null));
	}

	@Test
	void deployRefusesASecondDeploymentAndAMissingJar() throws Exception {
		grid.deploy();
		String twice = cli("deploy", "-jar-path", JAR).out();
		// Only the text is checked for the second deployment; the exit code is checked just for
		// the missing jar below, which must exit with 1.
		assertTrue(twice.contains("provided PU already deployed") && twice.contains("Deployment process failed"), twice);
		Result missing = cli("deploy", "-jar-path", "nowhere/mgxpi-gs.jar");
		assertTrue(missing.out().contains("jar-path nowhere/mgxpi-gs.jar not exist."), missing.out());
		assertEquals(1, missing.exit());
		// Neither failed command removes the deployment that was already there.
		assertNotNull(grid.pu());
	}

	@Test
	void undeployRemovesTheProcessingUnitAndItsSpace() throws Exception {
		grid.deploy();
		Result r = cli("undeploy", "-pu-name", GridProcess.PU);
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("undeployed successfully"), r.out());
		assertNull(grid.pu());
		// With the unit undeployed, looking up the space fails with Spring's DataAccessException.
		assertThrows(DataAccessException.class, grid::space);
	}

	@Test
	void undeployReportsAnUnknownPuAndAMissingName() throws Exception {
		grid.deploy();
		String unknown = cli("undeploy", "-pu-name", "nothing").out();
		// The text must match the utility's output exactly, including the missing space after the
		// period.
		assertTrue(unknown.contains("NOT found.PU:[nothing]"), unknown);
		// An unknown name leaves the real deployment in place.
		assertNotNull(grid.pu());
		String missing = cli("undeploy").out();
		assertTrue(missing.contains("parameter pu-name missing"), missing);
	}

	@Test
	void startServersHandsEachServerToTheGridAgent() throws Exception {
		grid.deploy();
		Result r = startServers();
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("Project(s) configuration sent to space successfully"), r.out());
		ServerData server = startedServer(grid.space());
		// The host name and worker count come from STARTUP, showing the file's server settings
		// reached the space.
		assertEquals("localhost", server.getServerName());
		assertEquals(2, server.getNumberOfWorkers());
	}

	@Test
	void startServersNeedsAnExistingFileAndASpaceName() throws Exception {
		// No deployment is made, so both messages are expected even though no space exists.
		String missingFile = cli("start-servers", "-startup-config-file", "nowhere.xml", "-space-name", "MAGIC_SPACE").out();
		assertTrue(missingFile.contains("startup-config-file nowhere.xml not exist."), missingFile);
		String missingSpace = cli("start-servers", "-startup-config-file", STARTUP).out();
		assertTrue(missingSpace.contains("parameter space-name missing"), missingSpace);
	}

	@Test
	void stopProjectSendsTheStopToTheProjectServers() throws Exception {
		GigaSpace space = runningProject();
		Result r = stopProject(PROJECT);
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("project stop command sent to space successfully"), r.out());
		// The query matches a stop command addressed to server id 1, the server runningProject
		// wrote.
		SQLQuery<ServerCommand> stop = new SQLQuery<>(ServerCommand.class, "targetServerId = ? AND commandType = ?", 1,
				ServerCommand.COMMAND_TYPE_STOP_SERVER);
		assertTrue(await(() -> space.read(stop) != null));
		// Both statuses are accepted because the unit may already have moved the server from
		// STOP_REQUESTED to STOPPED by the time it is read.
		assertTrue(List.of(Status.STOP_REQUESTED, Status.STOPPED).contains(space.readById(ServerData.class, 1).getStatus()));
		assertEquals(ProjectState.SHUTDOWN_IN_PROGRESS, projectState(space));
	}

	@Test
	void stopProjectOnceAndNoStartDuringTheShutdown() throws Exception {
		GigaSpace space = runningProject();
		stopProject(PROJECT);
		// Waits until the shutdown is recorded, so the second stop finds the project already in
		// shutdown mode.
		assertTrue(await(() -> projectState(space) == ProjectState.SHUTDOWN_IN_PROGRESS));
		String again = stopProject(PROJECT).out();
		assertTrue(again.contains("project already in shutdown mode"), again);
		String start = startServers().out();
		// start-servers is refused while the project shuts down, and the count below shows it
		// wrote no second server.
		assertTrue(start.contains("ProjectInIllegalState"), start);
		assertEquals(1, servers(space).length);
		// An unknown project must not be reported as a successful stop; its exact message is not
		// checked.
		assertFalse(stopProject("NoSuchProject").out().contains("sent to space successfully"));
	}

	@Test
	void deployAndStartDeploysThenStartsTheServers() throws Exception {
		// A single command does both steps: the output must show the deployment succeeded and the
		// configuration was sent.
		Result r = cli("deploy-and-start", "-jar-path", JAR, "-startup-config-file", STARTUP, "-space-name", "MAGIC_SPACE");
		assertEquals(0, r.exit());
		assertTrue(r.out().contains("Deployment process succeeded"), r.out());
		assertTrue(r.out().contains("Project(s) configuration sent to space successfully"), r.out());
		assertNotNull(grid.pu());
		assertEquals(PROJECT, startedServer(grid.space()).getProjectKey());
	}

	@Test
	void usageForMissingArgumentsAWrongCommandAndAParameterWithoutValue() throws Exception {
		// Called through grid.cli, so no locators are appended, unlike the cli helper.
		String none = grid.cli().out();
		assertTrue(none.contains("Parameters missing") && none.contains("USAGE: [COMMAND]"), none);
		String wrong = grid.cli("launch").out();
		assertTrue(wrong.contains("CLI - Illegal command [launch]") && wrong.contains("USAGE: [COMMAND]"), wrong);
		String noValue = grid.cli("deploy", "-jar-path").out();
		assertTrue(noValue.contains("Illegal parameter [jar-path] with [null]") && noValue.contains("USAGE: [COMMAND]"), noValue);
		// Locators are given but the jar path is not, so the jar-path check is the one reported.
		String noJar = grid.cli("deploy", "-locators", "localhost:1").out();
		assertTrue(noJar.contains("parameter jar-path missing"), noJar);
		// Because GridProcess removes LOOKUPGROUPS and LOOKUPLOCATORS from the child's
		// environment, a missing -group or -locators flag is always reported here.
		String noDiscovery = grid.cli("deploy", "-jar-path", JAR).out();
		assertTrue(noDiscovery.contains("discovery parameter {-group,-locators} missing"), noDiscovery);
	}
}

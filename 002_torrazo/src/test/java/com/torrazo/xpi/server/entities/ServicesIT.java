/*
 * Starts a separate grid process through grid.sh and deploys two processing units into it over the
 * Admin API: target/mgxpi-gs.jar with space-name ENT_CONNECT, and a jar built here whose pu.xml
 * only declares an embedded MAGIC_SPACE. It then checks MonitorEntity's connection statuses,
 * Space's main and ReqesterEntity's main against that grid. The two mains run in child java
 * processes through run. The tests run in @Order and share the static grid process, which stop
 * destroys together with its descendants.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.data.project.*;
import com.torrazo.xpi.server.entities.ExternalAppEntity.ConnectionStatus;
import com.torrazo.xpi.server.pu.PuSupport;
import com.torrazo.xpi.server.spacebridge.spaceservices.Space;

import java.io.*;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.jar.*;

import org.junit.jupiter.api.*;
import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.pu.ProcessingUnitDeployment;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

import standin.gigaspaces.Grid;

/**
 * External-application connection status and the connection checks through the grid (grid.sh on the port and group
 * ReqesterEntity.main asks) running the PU with ENT_CONNECT, and a unit holding only MAGIC_SPACE for
 * ReqesterEntity.main (a second PU would export the dbg MBean again). The checks find spaces by lookup and Admin API,
 * which never see a space held in this JVM alone (PuSupport's).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServicesIT {
	/**
	 * SPACE matches the space-name context property given to the first deployment. LOCATORS uses
	 * the same port that grid.sh gets, so discovery by GROUP and discovery by LOCATORS both reach
	 * this one grid.
	 */
	static final String SPACE = "ENT_CONNECT", GROUP = "Magicxpi-4.0.0_demo-host", LOCATORS = "localhost:" + Grid.DEFAULT_PORT;
	/**
	 * The bash process started in start; it stays null if start fails before launching it, which
	 * stop checks.
	 */
	static Process grid;

	@BeforeAll
	static void start() throws Exception {
		// Binding and closing a ServerSocket throws if another process already listens on the
		// port, so the class fails at once rather than running against a grid it did not start.
		new ServerSocket(Grid.DEFAULT_PORT).close(); // the only port a lookup by group asks is free for this grid
		// Both paths are absolute so they stay under this module's target directory, while grid.sh
		// runs with the parent directory as its working directory.
		File log = new File("target/grid-services-it.log").getAbsoluteFile(), data = new File("target/requester-space.jar").getAbsoluteFile();
		// The working directory "..", set by directory(), is what lets the stubs/ path resolve.
		// The log receives the script's stdout and stderr merged.
		grid = new ProcessBuilder("bash", "stubs/gigaspaces/grid/grid.sh", "-group", GROUP, "-port", String.valueOf(Grid.DEFAULT_PORT)).directory(new File(".."))
				.redirectErrorStream(true).redirectOutput(log).start();
		// Polls the log for "grid started"; if it never appears, the assertion message is the
		// whole log.
		assertTrue(PuSupport.await(() -> read(log).contains("grid started")), () -> read(log));
		// A minimal processing unit: a single Spring context entry whose UrlSpaceConfigurer opens
		// an embedded space at "/./MAGIC_SPACE", with the space bean produced by that configurer's
		// space() factory method.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(data))) {
			jar.putNextEntry(new JarEntry("META-INF/spring/pu.xml"));
			jar.write(("<beans xmlns='http://www.springframework.org/schema/beans' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance' "
					+ "xsi:schemaLocation='http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd'>"
					+ "<bean id='url' class='" + UrlSpaceConfigurer.class.getName() + "'><constructor-arg value='/./MAGIC_SPACE'/></bean>"
					+ "<bean id='space' factory-bean='url' factory-method='space'/></beans>").getBytes());
		}
		// The Admin finds the grid by locators and waits up to ten seconds for a grid service
		// manager before deploying.
		Admin admin = new AdminFactory().addLocators(LOCATORS).createAdmin();
		GridServiceManager manager = admin.getGridServiceManagers().waitForAtLeastOne(10, TimeUnit.SECONDS);
		// The context property names the unit's space ENT_CONNECT, the name every MonitorEntity
		// and Space check below uses.
		manager.deploy(new ProcessingUnitDeployment(new File("target/mgxpi-gs.jar").getAbsoluteFile()).setContextProperty("space-name", SPACE));
		manager.deploy(new ProcessingUnitDeployment(data));
		// Closing the Admin ends only this client; the two deployments stay in the grid.
		admin.close();
	}

	@AfterAll
	static void stop() {
		if (grid != null) {
			// The descendants are killed first, because killing bash alone would leave the grid's
			// child processes running and holding the port.
			grid.descendants().forEach(ProcessHandle::destroyForcibly);
			grid.destroyForcibly();
			// Waiting for the exit leaves the port free for the next class that binds it.
			grid.onExit().join();
		}
	}

	/**
	 * Returns "" when the file cannot be read, for example before grid.sh has created the log, so
	 * the await condition just stays false.
	 */
	static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			return "";
		}
	}

	/** Runs a main in its own java process with this JVM's flags and class path: "exit N" and its output. */
	static String run(Class<?> main, String... args) throws Exception {
		// The child uses the same java executable as this process. Copying the JVM input arguments
		// and java.class.path gives it the same system properties and classes.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), main.getName()));
		command.addAll(List.of(args));
		// Output goes to a temporary file under target, which is deleted once read.
		File out = File.createTempFile("main", ".out", new File("target"));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out).start();
		// After 30 seconds the child is killed; the second waitFor then returns the killed
		// process's exit code, so a hang still produces a result.
		if (!p.waitFor(30, TimeUnit.SECONDS)) {
			p.destroyForcibly();
		}
		// For example, a normal run yields "exit 0\n" followed by everything the child printed.
		String result = "exit " + p.waitFor() + "\n" + read(out);
		out.delete();
		return result;
	}

	@Test
	@Order(1)
	void anExternalApplicationSeesItsConnectionStatus() throws Exception {
		MonitorEntity monitor = new MonitorEntity();
		// Before any connect, the status for valid arguments is WRONG_CONNECTION.
		assertEquals(ConnectionStatus.WRONG_CONNECTION.value, monitor.getConnectionStatus(SPACE, GROUP, "")); // not connected yet
		// connect returns the discovery mode it used: with a group and empty locators it is Group.
		assertEquals(SpaceDiscoveryObject.DiscoveryMode.Group.value, monitor.connect(SPACE, GROUP, ""));
		assertEquals(ConnectionStatus.OK.value, monitor.getConnectionStatus(SPACE, GROUP, ""));
		// An empty group with empty locators, or a blank space name on the next line, gives
		// GENERAL_ERROR rather than a lookup result.
		assertEquals(ConnectionStatus.GENERAL_ERROR.value, monitor.getConnectionStatus(SPACE, "", ""));
		assertEquals(ConnectionStatus.GENERAL_ERROR.value, monitor.getConnectionStatus(" ", GROUP, ""));
		monitor.disconnect();
		assertEquals(ConnectionStatus.WRONG_CONNECTION.value, monitor.getConnectionStatus(SPACE, GROUP, ""));
		// With an empty group and LOCATORS set, connect reports Locators mode.
		assertEquals(SpaceDiscoveryObject.DiscoveryMode.Locators.value, monitor.connect(SPACE, "", LOCATORS));
		assertEquals(ConnectionStatus.OK.value, monitor.getConnectionStatus(SPACE, "", LOCATORS));
		// An unknown space name gives SPACE_NOT_FOUND even while connected by locators.
		assertEquals(ConnectionStatus.SPACE_NOT_FOUND.value, monitor.getConnectionStatus("NO_SUCH_SPACE", GROUP, ""));
		// a space that is not found disconnects the application; it cannot connect to that space either
		assertEquals(ConnectionStatus.WRONG_CONNECTION.value, monitor.getConnectionStatus(SPACE, GROUP, ""));
		// connect to an unknown space returns a ConnectionStatus value, GENERAL_ERROR, where a
		// successful connect returns a discovery mode.
		assertEquals(ConnectionStatus.GENERAL_ERROR.value, monitor.connect("NO_SUCH_SPACE", GROUP, ""));
		assertEquals(ConnectionStatus.SPACE_NOT_FOUND.value, monitor.getConnectionStatus(SPACE, GROUP, " ")); // invalid locators
	}

	@Test
	@Order(2)
	void spaceMainConnectsByGroupOrLocators() throws Exception {
		// Space's main takes space, group and locators as arguments; success exits 0, an unknown
		// space exits 1 and names the space.
		String byGroup = run(Space.class, SPACE, GROUP, "");
		assertTrue(byGroup.startsWith("exit 0") && byGroup.contains("connected to space successfully"), byGroup);
		String byLocators = run(Space.class, SPACE, "", LOCATORS);
		assertTrue(byLocators.startsWith("exit 0") && byLocators.contains("connected to space successfully"), byLocators);
		String missing = run(Space.class, "NO_SUCH_SPACE", GROUP, "");
		assertTrue(missing.startsWith("exit 1") && missing.contains("space NO_SUCH_SPACE not found"), missing);
		// With only two arguments main prints a usage message and never connects; the exit code is
		// not checked here.
		String usage = run(Space.class, SPACE, GROUP);
		assertTrue(usage.contains("invalid number of arguments") && !usage.contains("connected to space"), usage);
	}

	@Test
	@Order(3)
	void requesterMainTellsWhetherItsProjectRuns() throws Exception {
		// Run without arguments, main prints "Exist?false" until a ProjectData with key
		// simpleSendRcv and state RUNNING is in MAGIC_SPACE.
		String before = run(ReqesterEntity.class);
		assertTrue(before.startsWith("exit 0") && before.contains("Exist?false"), before);
		ProjectData project = new ProjectData("simpleSendRcv");
		project.setProjectState(ProjectState.RUNNING);
		// The jini URL with wildcards, narrowed by LOCATORS, finds the embedded MAGIC_SPACE of the
		// second unit from this JVM.
		new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/MAGIC_SPACE").lookupLocators(LOCATORS).space()).gigaSpace().write(project);
		String after = run(ReqesterEntity.class);
		assertTrue(after.startsWith("exit 0") && after.contains("Exist?true"), after);
	}
}

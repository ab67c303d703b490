/*
 * Starts a grid process for one lookup group on a free port and waits for its log to report that
 * it started. Tests can then run the command-line utility against it as a separate JVM and open a
 * space proxy through its locators. The grid script and the CLI both run with the repository root
 * as working directory, so their relative paths resolve there. close kills the grid's whole
 * process tree and is also called when startup times out.
 */
package com.torrazo.api;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

/** The grid of this machine on a free port, and the command-line utility run against it, as a user runs them. */
final class LocalGrid implements AutoCloseable {
	static final File ROOT = new File(".."); // the repository root
	static final String SPACE = "MAGIC_SPACE";
	static final String PROJECT = "OrdersProject";
	final String group;
	final String locators;
	private final Process grid;

	LocalGrid(String group) throws Exception {
		this.group = group;
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the
		// grid script can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			locators = "localhost:" + socket.getLocalPort();
		}
		File log = new File("target/grid-" + group + ".log").getAbsoluteFile();
		// "localhost:" has ten characters, so substring(10) leaves only the port:
		// "localhost:41234" gives "41234".
		grid = new ProcessBuilder("bash", "stubs/gigaspaces/grid/grid.sh", "-group", group, "-port", locators.substring(10))
				.directory(ROOT).redirectErrorStream(true).redirectOutput(log).start();
		if (!await(() -> read(log).contains("grid started"))) {
			close();
			throw new IllegalStateException("grid did not start: " + read(log));
		}
	}

	/** deploy and start-servers as the README shows them. */
	void deployAndStartServers() throws Exception {
		String deploy = cli("deploy", "-jar-path", "002_torrazo/target/mgxpi-gs.jar", "-locators", locators);
		assertTrue(deploy.contains("Deployment process succeeded"), deploy);
		String start = cli("start-servers", "-startup-config-file", "002_torrazo/example/startup.xml", "-space-name", SPACE,
				"-locators", locators);
		assertTrue(start.contains("Project(s) configuration sent to space successfully"), start);
	}

	/** The output of CommandLineUtility run as a process with the test JVM's java, flags and class path. */
	String cli(String... args) throws Exception {
		// The CLI gets the test's own java executable, JVM flags and class path, so it sees the
		// same classes and settings.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElseThrow()));
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.addAll(List.of("-cp", System.getProperty("java.class.path"), "com.torrazo.xpi.server.externalServices.cli.CommandLineUtility"));
		command.addAll(List.of(args));
		File out = File.createTempFile("cli", ".out", new File("target"));
		Process cli = new ProcessBuilder(command).directory(ROOT).redirectErrorStream(true).redirectOutput(out).start();
		// After 60 seconds the process is killed; whatever it printed is still returned, so the
		// caller's assertion shows it.
		if (!cli.waitFor(60, TimeUnit.SECONDS)) {
			cli.destroyForcibly();
		}
		return read(out);
	}

	GigaSpace space() {
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/" + SPACE).lookupLocators(locators).space()).gigaSpace();
	}

	/** Polls the condition for up to 30 seconds. */
	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each 20 ms sleep, so one that is already true returns at
		// once.
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static String read(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (Exception e) {
			return "";
		}
	}

	/** Ends the grid and the processes it started (engines). */
	@Override
	public void close() {
		// Descendants are collected while the grid is still alive; join then waits until the grid
		// itself has exited.
		grid.descendants().forEach(ProcessHandle::destroyForcibly);
		grid.destroyForcibly();
		grid.onExit().join();
	}
}

/*
 * Test helper that starts a grid script as a child bash process on a free port with its own lookup
 * group, then connects an Admin client to it. The constructor blocks until the grid's log reports
 * it has started. Tests then use deploy, pu, space and cli against it, reset between tests, and
 * close at the end to end the whole process tree. Paths are resolved against ROOT, the parent of
 * the working directory, which is also the working directory of every child process.
 */
package com.torrazo.xpi.server.externalServices.cli;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.openspaces.admin.Admin;
import org.openspaces.admin.AdminFactory;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitDeployment;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

/** The grid stand-in (grid.sh) on a free port with its own group, and the command-line utility run against it. */
final class GridProcess implements AutoCloseable {
	static final String PU = "mgxpi-gs", JAR = "002_torrazo/target/mgxpi-gs.jar";
	/**
	 * ROOT is the parent of the working directory; for example, a working directory of
	 * /repo/002_torrazo gives /repo, from which the "002_torrazo/..." paths resolve.
	 */
	private static final File ROOT = new File(System.getProperty("user.dir")).getParentFile();
	private final Process grid;
	private final File log;
	private final Admin admin;
	/**
	 * "localhost:<port>" is given to the Admin client, to each space lookup and, through
	 * CommandLineIT, to the utility.
	 */
	final String locators;

	/**
	 * exit is the child's exit code; out is its standard output and standard error merged and read
	 * from a temporary file.
	 */
	record Result(int exit, String out) {
	}

	GridProcess() throws Exception {
		int port;
		// Binding port 0 makes the system pick a free port; the socket is closed again so the grid
		// can bind that port itself.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		locators = "localhost:" + port;
		log = new File(ROOT, "002_torrazo/target/grid-" + port + ".log");
		// The group name and the log name both include the port, so each grid gets its own group
		// and its own log file.
		grid = new ProcessBuilder("bash", "stubs/gigaspaces/grid/grid.sh", "-group", "cli-it-" + port, "-port", "" + port)
				.directory(ROOT).redirectErrorStream(true).redirectOutput(log).start();
		// The wait also ends if the process dies. The second isAlive check then turns a dead grid,
		// or a 30 s timeout, into a failure that reports the log contents.
		if (!await(() -> output().contains("grid started") || !grid.isAlive()) || !grid.isAlive()) {
			close();
			throw new IllegalStateException("grid did not start: " + output());
		}
		// The Admin client is created only after the grid has started, and it finds the grid
		// through the same locators.
		admin = new AdminFactory().addLocators(locators).createAdmin();
	}

	/** Runs CommandLineUtility in its own JVM from the repository root, without LOOKUPGROUPS/LOOKUPLOCATORS. */
	Result cli(String... args) throws Exception {
		// Uses the test JVM's own java executable when it is known, falling back to "java". The
		// --add-exports flags open three internal XML packages to classpath code, and the
		// classpath is the test's own.
		List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
				"--add-exports", "java.xml/com.sun.org.apache.xpath.internal=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.xml.internal.utils=ALL-UNNAMED",
				"--add-exports", "java.xml/com.sun.org.apache.xml.internal.serializer=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"), CommandLineUtility.class.getName()));
		command.addAll(List.of(args));
		// Output goes to a file rather than a pipe, so a child that writes a lot cannot block on a
		// full pipe that nobody reads.
		File out = File.createTempFile("cli", ".out");
		ProcessBuilder builder = new ProcessBuilder(command).directory(ROOT).redirectErrorStream(true).redirectOutput(out);
		// Without these variables, the utility can discover the grid only through the flags in
		// args.
		builder.environment().remove("LOOKUPGROUPS");
		builder.environment().remove("LOOKUPLOCATORS");
		Process p = builder.start();
		try {
			// After 90 s the run fails and reports whatever the utility printed up to then.
			if (!p.waitFor(90, TimeUnit.SECONDS)) {
				throw new IllegalStateException("CLI did not end: " + Files.readString(out.toPath()));
			}
			return new Result(p.exitValue(), Files.readString(out.toPath()));
		} finally {
			// Runs even after a normal exit, so any process the utility left behind is killed and
			// the temporary file is removed.
			p.descendants().forEach(ProcessHandle::destroyForcibly);
			p.destroyForcibly();
			out.delete();
		}
	}

	ProcessingUnit pu() {
		return admin.getProcessingUnits().getProcessingUnit(PU);
	}

	void deploy() {
		// Waits up to 10 s for a grid service manager, then deploys the built jar from ROOT.
		admin.getGridServiceManagers().waitForAtLeastOne(10, TimeUnit.SECONDS).deploy(new ProcessingUnitDeployment(new File(ROOT, JAR)));
	}

	GigaSpace space() {
		// Each call builds a new client that finds MAGIC_SPACE through this grid's locators.
		return new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/MAGIC_SPACE").lookupLocators(locators).space()).gigaSpace();
	}

	/** Undeploys the processing unit and ends the processes the agent started. */
	void reset() {
		ProcessingUnit pu = pu();
		if (pu != null) {
			// Waits up to 30 s for the undeploy to finish before the child processes are killed.
			pu.undeployAndWait(30, TimeUnit.SECONDS);
		}
		// Kills processes started under the grid, such as the ones its agent launched, while
		// leaving the grid process itself running.
		grid.descendants().forEach(ProcessHandle::destroyForcibly);
	}

	static boolean await(BooleanSupplier condition) throws InterruptedException {
		// At most 300 checks, 100 ms apart, for a limit of about 30 s. The final call means a
		// condition that becomes true on the last sleep still counts.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	private String output() {
		try {
			return Files.readString(log.toPath());
		} catch (Exception e) {
			// A log that cannot be read yet, for example one not yet created, counts as empty, so
			// the startup wait keeps polling.
			return "";
		}
	}

	@Override
	public void close() {
		// The descendants are captured before the grid is stopped, so they can still be found and
		// killed after it has ended.
		List<ProcessHandle> tree = new ArrayList<>(grid.descendants().toList());
		// The grid first gets a normal termination request and up to 10 s to end; only then is it
		// killed forcibly.
		grid.destroy();
		try {
			grid.waitFor(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller can still see it; the forced kills below
			// run anyway.
			Thread.currentThread().interrupt();
		}
		grid.destroyForcibly();
		tree.forEach(ProcessHandle::destroyForcibly);
	}
}

/*
 * Drives Mgrequest end to end against a grid from LocalGrid. Setup deploys and starts the example
 * project and waits for it to be RUNNING. It then writes a server entry into the space and
 * connects a WorkerEntity under the same id, which the tests use to read flow requests and write
 * responses. Before each test a fresh settings file is named through the conf system property. The
 * first test checks the system-property fallback instead, and the last test switches to a
 * two-second timeout.
 */
package com.torrazo.api;

import static com.torrazo.api.LocalGrid.*;
import static com.torrazo.api.Mgrequest.*;
import static com.torrazo.xpi.server.messages.ExternalRequestType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.logging.LogModules;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.entities.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

/**
 * Calls, fire-and-forget requests and connection settings against the example project started with the CLI. The
 * engine stand-in's workers hold no licence: the test plays a worker of a server it registers, licensed with
 * ServerManagerEntity.loadLicenseData as the engine does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequesterIT {
	private static final String CONF = "com.torrazo.requester.conf";
	/**
	 * The int code of USER_REQUEST, for the constructors that take the request type as a number.
	 */
	private static final int USER = USER_REQUEST.getExternalRequestType();
	private static LocalGrid grid;
	private static GigaSpace space;
	private static WorkerEntity worker;

	@BeforeAll
	static void startProjectAndWorker() throws Exception {
		grid = new LocalGrid("requester-" + ProcessHandle.current().pid());
		grid.deployAndStartServers();
		space = grid.space();
		assertTrue(await(() -> space.read(new SQLQuery<>(ProjectData.class, "projectKey = ? and projectState = 'RUNNING'", PROJECT)) != null));
		SpaceServices services = new SpaceServices(PROJECT);
		services.initGS(SPACE, grid.group, grid.locators);
		// The id is taken from the space's SERVER sequence and given to the ServerData, the
		// ServerManagerEntity and the WorkerEntity, so all three describe one server; the worker
		// connects only after the licence is loaded.
		int serverId = services.getNextId(SpaceObjectType.SERVER).intValue();
		ServerData registered = new ServerData("TEST", PROJECT, "localhost", 0, false, false, 1);
		registered.setServerId(serverId);
		registered.setStatus(ServerData.Status.START_IN_PROGRESS);
		space.write(registered);
		ServerManagerEntity server = new ServerManagerEntity(SPACE, grid.group, grid.locators, PROJECT, "localhost", serverId);
		assertNotNull(server.connect());
		server.loadLicenseData("MGXPI_SERVER", "SN-TEST-1", 2, 0, "Torrazo", "20991231", "0");
		worker = new WorkerEntity(PROJECT, serverId);
		worker.connect();
	}

	@AfterAll
	static void stopGrid() {
		// Cleared so later test classes in the same JVM do not read this class's settings file.
		System.clearProperty(CONF);
		if (grid != null) {
			grid.close();
		}
	}

	@BeforeEach
	void mgreqIni() throws Exception {
		// Runs before every test, undoing the absent file or the two-second timeout file that
		// other tests set.
		System.setProperty(CONF, ini("mgreq.ini", 20));
	}

	private static String ini(String name, int timeoutSec) throws Exception {
		// Writes the four settings as key=value lines under target and returns the file's path as
		// a string.
		return Files.writeString(Path.of("target", name), "SpaceName=" + SPACE + "\nLookupGroupName=" + grid.group
				+ "\nLookupLocators=" + grid.locators + "\nRequesterTimeoutSec=" + timeoutSec + "\n").toString();
	}

	/** The test's worker reads flow requests until the program's one, and answers it. */
	private static Future<FlowRequest> answer(String program, ExternalResponse response) {
		// Runs on the common pool so the worker is already reading when the test thread executes
		// the request; requests for other programs are read and skipped until the named one comes
		// or 30 seconds pass.
		return ForkJoinPool.commonPool().submit(() -> {
			FlowRequest request = null;
			for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end
					&& (request == null || !program.equals(request.getPrgName()));) {
				request = worker.readMessage();
			}
			// The response carries the request's context id, so it is matched to that request.
			response.setContextId(request.getContextId());
			worker.writeResponseMessage(response);
			return request;
		});
	}

	@Test
	@Order(1)
	void withoutMgreqIniTheSettingsComeFromSystemProperties() throws Exception {
		// first: the requester connects once per JVM, with its first request's settings
		System.setProperty(CONF, Path.of("target", "absent.ini").toString());
		// Because the conf property points at a file that does not exist, the settings come from
		// these system properties; they are cleared in finally so later tests depend on the
		// settings file only. No wait flag is set, so execute returns without a worker's answer.
		Map<String, String> settings = Map.of("SpaceName", SPACE, "LookupGroupName", grid.group, "LookupLocators", grid.locators);
		settings.forEach((key, value) -> System.setProperty("com.torrazo.xpi." + key, value));
		try {
			assertTrue(new Mgrequest(PROJECT, "FromProperties", USER_REQUEST,
					new ExternalServicesLogger(System.out, LogModules.EXTERNAL_REQUEST, true, 100)).execute());
		} finally {
			settings.keySet().forEach(key -> System.clearProperty("com.torrazo.xpi." + key));
		}
	}

	@Test
	void waitedRequestReturnsWhatTheWorkerAnswered() throws Exception {
		ExternalResponse response = new ExternalResponse(null, PROJECT);
		response.setResponse(new RequesterArgument(RQ_ATTR_UNICODE, 7, "shipped"));
		response.addArgument(RQ_ATTR_UNICODE, 5, "ORD-8");
		response.addHeader("<out/>");
		response.addAttachment("label".getBytes());
		Future<FlowRequest> read = answer("ShipOrder", response);
		Mgrequest request = new Mgrequest(PROJECT, "ShipOrder", USER_REQUEST);
		request.setflags(RQ_REQ_FLAG_WAIT);
		request.addArgument("ORD-7");
		request.addArgument(3);
		request.addArgument("customer", "ACME");
		request.addArgument('Y');
		request.addArgument(java.math.BigInteger.valueOf(12));
		request.addHeaders("<in/>");
		request.addAttachment("order".getBytes());
		assertTrue(request.execute());
		assertEquals("shipped", request.getReturnValue());
		assertEquals(RQ_ATTR_UNICODE, request.getReturnValueType());
		// The response's only argument is read back as modified argument 1.
		assertEquals("ORD-8", request.getModifiedArgument(1));
		assertEquals("<out/>", request.getHeaders());
		assertArrayEquals("label".getBytes(), request.getNextAttachment());
		// Attachments come back one per call, then null once all have been read.
		assertNull(request.getNextAttachment());
		// Unnamed arguments are numbered among themselves in order: "ORD-7" is 0, 3 is 1, the
		// named "customer" takes no number, 'Y' is 2 and the BigInteger 12 is 3; numbers arrive as
		// doubles and the char as a one-letter string.
		Map<String, Variable> variables = read.get().getPayload().getVariableList().stream()
				.collect(Collectors.toMap(Variable::getName, v -> v));
		assertEquals("ORD-7", variables.get("xpi_Sync_Variable_0").getValAlpha());
		assertEquals(3.0, variables.get("xpi_Sync_Variable_1").getValNumeric());
		assertEquals("ACME", variables.get("customer").getValAlpha());
		assertEquals("Y", variables.get("xpi_Sync_Variable_2").getValAlpha());
		assertEquals(12.0, variables.get("xpi_Sync_Variable_3").getValNumeric());

		// a command-line request needs no return value; its cabinet file reaches the flow request
		Future<FlowRequest> command = answer("RunBatch", new ExternalResponse(null, PROJECT));
		// This constructor takes a cabinet file name and the request type as an int; the worker's
		// flow request carries the file name and the invoke type id checked below.
		Mgrequest batch = new Mgrequest(PROJECT, "RunBatch", "orders.cab", COMMAND_LINE.getExternalRequestType());
		batch.setflags(RQ_REQ_FLAG_WAIT);
		assertTrue(batch.execute());
		assertEquals("orders.cab", command.get().getCabinetFileName());
		assertEquals(101, command.get().getInvokeTypeID());
	}

	@Test
	void fireAndForgetReturnsAtOnceAndItsFlowRequestReachesTheSpace() throws Exception {
		// Space name, group and locators are passed directly instead of coming from the settings
		// file. Without the wait flag, execute has to return within five seconds; the flow request
		// is then found in the space by program name, and its first variable holds the argument.
		Mgrequest request = new Mgrequest(PROJECT, "FireAndForget", SPACE, grid.group, grid.locators, USER);
		request.addArgument("ORD-9");
		long start = System.currentTimeMillis();
		assertTrue(request.execute());
		assertTrue(System.currentTimeMillis() - start < 5000);
		SQLQuery<FlowRequest> query = new SQLQuery<>(FlowRequest.class, "prgName = 'FireAndForget'");
		assertTrue(await(() -> space.read(query) != null));
		assertEquals("ORD-9", space.read(query).getPayload().getVariableList().get(0).getValAlpha());
	}

	@Test
	void errorsAgainstTheRunningGridAreMgexceptions() throws Exception {
		// Even with the wait flag, the nine-argument constructor fails for a project that is not
		// RUNNING; the test expects code -99 and a message naming the project.
		Mgexception notRunning = assertThrows(Mgexception.class, () -> new Mgrequest("NoSuchProject", "ShipOrder",
				NORMAL, RQ_REQ_FLAG_WAIT, "", "", null, 0, 0).execute());
		assertEquals(-99, notRunning.get_code());
		assertEquals("Invalid APP_NAME:[NoSuchProject].Invalid project name or project not RUNNING", notRunning.getMessage());

		// (app, prg) waits for a web-service answer: the example project has none, the PU's converter answers a fault
		Mgexception fault = assertThrows(Mgexception.class, () -> new Mgrequest(PROJECT, "ShipOrder").execute());
		assertEquals(0, fault.get_code());
		assertTrue(fault.getMessage().startsWith("Try to call"), fault.getMessage());

		// A request created after this picks up the two-second timeout, and since no worker
		// answers NobodyAnswers, execute fails after those two seconds with code 0.
		System.setProperty(CONF, ini("timeout.ini", 2));
		Mgrequest unanswered = new Mgrequest(PROJECT, "NobodyAnswers", Integer.valueOf(USER));
		unanswered.setflags(RQ_REQ_FLAG_WAIT);
		Mgexception timeout = assertThrows(Mgexception.class, unanswered::execute);
		assertEquals(0, timeout.get_code());
		assertEquals("Request timed out. Waiting for [2] seconds.", timeout.getMessage());
	}
}

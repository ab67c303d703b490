/*
 * Drives the engine's licence handling through a running processing unit. Each test brings up its
 * own project's server with PuEngine, loads licence features with loadLicenseData, connects
 * workers and writes flow requests that workers take only while they hold a licence. The checks
 * cover a feature's merged count and expiry, how many workers have it checked out, and each worker
 * entry's FIXED or FLOATING type and checked-in or checked-out status. Tests share one space and
 * run in the order set by @Order.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.metadata.*;
import com.torrazo.xpi.server.data.server.*;
import com.torrazo.xpi.server.data.server.WorkerData.*;
import com.torrazo.xpi.server.messages.*;
import com.torrazo.xpi.server.pu.PuSupport;

import java.util.ArrayList;

import org.junit.jupiter.api.*;
import org.openspaces.core.GigaSpace;

/** Licence data loaded by the engine and the workers' licence checkout, through the running processing unit. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LicenseIT {
	static final String SPACE = "ENT_SERVICES";
	static PuSupport pu;
	static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport(SPACE);
		gs = pu.gigaSpace();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/** start-servers' entry, then the engine: connect, load the project, RUNNING. */
	static ServerManagerEntity server(String project) throws Exception {
		ServerManagerEntity server = PuEngine.connect(SPACE, new ServerData("CLI", project, "localhost", 0, false, false, 2));
		ProjectMetadata metadata = new ProjectMetadata(project, server.getServerId());
		metadata.setIbpBuildVersion("1");
		metadata.addBP(new BpMetadata("test", project, 1, "BP_1"));
		server.loadProject(metadata, false);
		server.updateProjectStateInitialized();
		server.updateServerRunning();
		return server;
	}

	/**
	 * Keeps the id returned by connect, so data() rereads the worker's entry from the space on
	 * each call and shows its current licence state.
	 */
	record Worker(WorkerEntity entity, int id) {
		WorkerData data() {
			return gs.readById(WorkerData.class, id);
		}
	}

	static Worker worker(ServerManagerEntity server) throws Exception {
		WorkerEntity worker = new WorkerEntity(server.getProjectKey(), server.getServerId());
		return new Worker(worker, worker.connect());
	}

	/** A flow request as a trigger leaves it for the project's workers. */
	static long message(ServerManagerEntity server) throws Exception {
		FlowRequest request = server.createFlowRequestMessage(server.getProjectKey(), 1, 1, 0, null, new ArrayList<>(), 0, 4, 0, false, "", 0);
		gs.write(request);
		return request.getMessageId();
	}

	@Test
	@Order(1)
	void withoutLicenceDataNoWorkerTakesAMessage() throws Exception {
		ServerManagerEntity server = server("LIC_NONE");
		Worker worker = worker(server);
		long id = message(server);
		assertNull(worker.entity().readMessage());
		FlowRequest left = gs.readById(FlowRequest.class, id);
		assertEquals(MessageStatus.READY_FOR_USE, left.getMessageStatus());
		assertNull(left.getWorkerId());
		// A zero count of features holds only because this test runs first, before any other test
		// has loaded a feature into the shared space.
		assertEquals(0, gs.count(new LicenseFeature()));
	}

	@Test
	@Order(2)
	void workersCheckOutUpToTheLicenceCount() throws Exception {
		ServerManagerEntity server = server("LIC_FLOAT");
		// The padded name is read back as "FLOAT", so names are trimmed when stored; the count of
		// 2 limits checkout to two workers, as the steps below show.
		server.loadLicenseData("FLOAT  ", "SN-1", 2, 0, "vendor", "20991231", "sum");
		assertLicence(server, "FLOAT", 2, "20991231");
		assertEquals("FLOAT", gs.readById(ServerData.class, server.getServerId()).getLicenseFeature());
		Worker a = worker(server), b = worker(server), c = worker(server);
		message(server);
		message(server);
		message(server);
		FlowRequest first = a.entity().readMessage();
		assertNotNull(first);
		assertNotNull(b.entity().readMessage());
		// With a count of 2, a and b check out the feature, and c stays checked in and gets no
		// message although a third request is waiting.
		assertNull(c.entity().readMessage());
		assertEquals(2, server.getWorkersCheckedOutFeature("FLOAT"));
		assertEquals(LicenseStatus.CHECKED_IN, c.data().getLicenseStatus());
		// a done message gives its floating licence back
		a.entity().updateMessageDone(first.getMessageId());
		assertEquals(LicenseStatus.CHECKED_IN, a.data().getLicenseStatus());
		// Once a has returned its licence, the waiting request goes to c and the checked-out total
		// is back at 2.
		assertNotNull(c.entity().readMessage());
		assertEquals(2, server.getWorkersCheckedOutFeature("FLOAT"));
	}

	@Test
	@Order(3)
	void aLicenceGrowsOnlyByNewOrBetterSerials() throws Exception {
		ServerManagerEntity server = server("LIC_RULES");
		// Worked numbers: SN-1 gives 2 until 20991231 and SN-2 gives 3 until 20501231, so the
		// feature counts 5 and expires on the earlier date.
		server.loadLicenseData("RULES", "SN-1", 2, 1, "v", "20991231", "c");
		server.loadLicenseData("RULES", "SN-2", 3, 3, "v", "20501231", "c");
		assertLicence(server, "RULES", 5, "20501231");
		assertEquals(2, server.getLicenseData("RULES").getLicenseDetails().size());
		server.loadLicenseData("RULES", "SN-1", 1, 1, "v", "20991231", "c"); // fewer
		server.loadLicenseData("RULES", "SN-1", 4, 1, "v", "20401231", "c"); // expires sooner
		// Both reloads of SN-1 were ignored, one for a lower count and one for an earlier expiry,
		// so the totals stay 5 and 20501231.
		assertLicence(server, "RULES", 5, "20501231");
		server.loadLicenseData("RULES", "SN-1", 4, 1, "v", "20991231", "c");
		// SN-1 now gives 4 with an unchanged expiry, replacing its 2: 4 + 3 = 7.
		assertLicence(server, "RULES", 7, "20501231");
		server.loadLicenseData("RULES", "SN-2", 3, 1, "v", "21001231", "c");
		// Moving SN-2 to 21001231 keeps the count at 7 and moves the feature's expiry to the
		// earliest serial date left, SN-1's 20991231.
		assertLicence(server, "RULES", 7, "20991231");
		assertNull(server.getLicenseData("OTHER"));
		// the project keeps the fixed-licence reservation of the first load
		assertEquals(1, gs.readById(ProjectData.class, "LIC_RULES").getReservedLicenseThreads());
	}

	static void assertLicence(ServerManagerEntity server, String feature, int count, String expires) {
		LicenseFeature licence = server.getLicenseData(feature);
		assertEquals(count, licence.getLicenseCount());
		assertEquals(expires, licence.getExpDate());
	}

	@Test
	@Order(4)
	void fixedWorkersHoldTheirLicenceAndFloatingOnesMoveUpWhenOneLeaves() throws Exception {
		ServerManagerEntity server = server("LIC_FIXED");
		// Count 2 with a fourth argument of 1: the first worker to connect is FIXED and checked
		// out at once, the second FLOATING, so one worker counts as checked out.
		server.loadLicenseData("FIX", "SN-F", 2, 1, "v", "20991231", "c");
		Worker fixed = worker(server), floating = worker(server);
		assertEquals(LicenseType.FIXED, fixed.data().getLicenseType());
		assertEquals(LicenseStatus.CHECKED_OUT, fixed.data().getLicenseStatus());
		assertEquals(LicenseType.FLOATING, floating.data().getLicenseType());
		assertEquals(1, server.getWorkersCheckedOutFeature("FIX"));
		message(server);
		FlowRequest done = fixed.entity().readMessage();
		fixed.entity().updateMessageDone(done.getMessageId());
		// A fixed worker keeps its licence after finishing a message, while the floating one below
		// hands it back.
		assertEquals(LicenseStatus.CHECKED_OUT, fixed.data().getLicenseStatus());
		message(server);
		done = floating.entity().readMessage();
		floating.entity().updateMessageDone(done.getMessageId());
		assertEquals(LicenseStatus.CHECKED_IN, floating.data().getLicenseStatus());
		// the fixed worker leaves; the monitor asks the servers to recalculate, the engine re-types its workers
		fixed.entity().disconnect();
		new MonitorEntity().RecalculateLicenseType("LIC_FIXED");
		assertEquals("RECALCULATE_LICENSE_TYPE", server.getCommand().getCommandType());
		floating.entity().initWorkerLicenseType();
		assertEquals(LicenseType.FIXED, floating.data().getLicenseType());
		assertEquals(LicenseStatus.CHECKED_OUT, floating.data().getLicenseStatus());
		// The single fixed place now belongs to the promoted worker, so a newly connected worker
		// is FLOATING.
		assertEquals(LicenseType.FLOATING, worker(server).data().getLicenseType());
	}
}

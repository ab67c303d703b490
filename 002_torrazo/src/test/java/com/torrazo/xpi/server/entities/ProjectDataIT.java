/*
 * Tests conversion tables, publish/subscribe and activity messages through engine-side entities
 * against a running processing unit. start() brings one project with flow F1 to RUNNING and
 * connects two workers. first loads tables and subscribes, and second converts and publishes, so
 * each result shows what one entity's call leaves for another. Entities of a second project share
 * the server id, to show that tables, subscriptions and activity messages are kept per project.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.conversion.ConversionData;
import com.torrazo.xpi.server.data.conversion.ConversionRepository;
import com.torrazo.xpi.server.data.helpers.ActivityMessageData;
import com.torrazo.xpi.server.data.project.metadata.BpMetadata;
import com.torrazo.xpi.server.data.project.metadata.FlowMetadata;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.pu.PuSupport;

import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;
import org.openspaces.core.GigaSpace;

/** Conversion tables, PSS publish/subscribe and activity messages: the engine's calls against the PU's space. */
class ProjectDataIT {
	static final String SPACE = "ENT_DATA", PROJECT = "ENT_DATA_P", OTHER = "ENT_DATA_Q";
	static PuSupport pu;
	static GigaSpace gs;
	static ServerManagerEntity server;
	static WorkerEntity first, second;
	static int serverId, secondId;
	/**
	 * Files written by file() go into this JUnit temporary directory, shared by all tests of the
	 * class.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void start() throws Exception {
		pu = new PuSupport(SPACE);
		gs = pu.gigaSpace();
		ServerData started = new ServerData("CLI", PROJECT, "localhost", 0, false, false, 2);
		started.setValidateStateTime(new Date(System.currentTimeMillis() + 60000));
		server = PuEngine.connect(SPACE, started);
		serverId = server.getServerId();
		ProjectMetadata metadata = new ProjectMetadata(PROJECT, serverId);
		metadata.setIbpBuildVersion("1");
		BpMetadata bp = new BpMetadata("test", PROJECT, 1, "BP_1");
		bp.addFlow(new FlowMetadata(PROJECT, "test", 1, 1, "F1", 10, true, true, 50, "A", "A", 0, 0));
		metadata.addBP(bp);
		server.loadProject(metadata, false);
		server.updateProjectStateInitialized();
		server.updateServerRunning();
		first = new WorkerEntity(PROJECT, serverId);
		first.connect();
		second = new WorkerEntity(PROJECT, serverId);
		secondId = second.connect();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	static String file(String name, String... lines) throws Exception {
		return Files.write(dir.resolve(name), Arrays.asList(lines)).toString();
	}

	// ---- conversion tables

	@Test
	void staticTableFromAFileServesEveryEntityOfTheProject() throws Exception {
		// Spain has no delimiter yet still becomes a row, so the table holds three entries.
		first.reloadConversionTable("COUNTRY", ",", file("country.txt", "Israel,IL", "France,FR", "Spain"), false, null);
		ConversionRepository header = gs.readById(ConversionRepository.class, PROJECT + "@COUNTRY");
		assertFalse(header.getIsDynamic());
		assertEquals(3, gs.readMultiple(new SQLQuery<>(ConversionData.class, "projectKey=? AND tableName=?", PROJECT, "COUNTRY"), 10).length);
		// The last argument of convert decides case: true needs the exact case, so FRANCE finds FR
		// only with false. An unknown key, table or project gives the default.
		assertEquals("IL", second.convert("COUNTRY", "Israel", "??", true));
		assertEquals("FR", second.convert("COUNTRY", "FRANCE", "??", false));
		assertEquals("??", second.convert("COUNTRY", "FRANCE", "??", true));
		assertEquals("??", second.convert("COUNTRY", "Italy", "??", false));
		assertEquals("??", second.convert("CURRENCY", "Israel", "??", false));
		assertEquals("??", new WorkerEntity(OTHER, serverId).convert("COUNTRY", "Israel", "??", true));
	}

	@Test
	void reloadReplacesAStaticTableFromTheCalculatedFile() throws Exception {
		first.reloadConversionTable("UNIT", "\t", file("unit1.txt", "kg\tKILO", "m\tMETER"), false, null);
		String newer = file("unit2.txt", "kg\tKILOGRAM", "s\tSECOND");
		// The named file does not exist, so the table is loaded from the calculated file passed
		// last, while the header still records the named one.
		first.reloadConversionTable("UNIT", "\t", "/no/such/unit.txt", false, newer);
		assertEquals("KILOGRAM", second.convert("UNIT", "KG", "-", false));
		assertEquals("SECOND", second.convert("UNIT", "s", "-", true));
		// m is gone: a reload replaces the rows instead of adding to them.
		assertEquals("-", second.convert("UNIT", "m", "-", true));
		assertEquals("/no/such/unit.txt", gs.readById(ConversionRepository.class, PROJECT + "@UNIT").getFileName());
		first.reloadConversionTable("UNIT", "\t", "/no/such/unit.txt", false, null); // a missing file keeps the table
		assertEquals("KILOGRAM", second.convert("UNIT", "KG", "-", false));
		// the delimiter is taken as it is written
		first.reloadConversionTable("PIPE", "|", file("pipe.txt", "A|1"), false, null);
		assertEquals("1", second.convert("PIPE", "A", "-", true));
	}

	@Test
	void dynamicTableStaysWithTheEntityThatLoadedIt() throws Exception {
		first.reloadConversionTable("COLOR", ",", file("color1.txt", "Red,R", "Green,G"), false, null);
		// Loaded as dynamic, the second set belongs to first alone: the shared header stays
		// static, and second keeps seeing R and no Blue.
		first.reloadConversionTable("COLOR", ",", file("color2.txt", "Red,ROT", "Blue,BLAU"), true, null);
		assertFalse(gs.readById(ConversionRepository.class, PROJECT + "@COLOR").getIsDynamic());
		assertEquals("ROT", first.convert("COLOR", "RED", "-", false));
		// For first, RED fails the exact-case match and Green is missing from its dynamic set, so
		// both give the default.
		assertEquals("-", first.convert("COLOR", "RED", "-", true));
		assertEquals("-", first.convert("COLOR", "Green", "-", true));
		assertEquals("BLAU", first.convert("COLOR", "Blue", "-", true));
		assertEquals("R", second.convert("COLOR", "red", "-", false));
		assertEquals("-", second.convert("COLOR", "Blue", "-", false));
	}

	// ---- PSS publish/subscribe

	static FlowRequest[] pssRequests(int bpId) {
		return gs.readMultiple(new SQLQuery<>(FlowRequest.class, "projectKey=? AND bpId=? AND invokeComponentType=?", PROJECT, bpId, -54), 50);
	}

	static PSSData[] subscriptions(String name) {
		return gs.readMultiple(new SQLQuery<>(PSSData.class, "projectKey=? AND pssName=?", PROJECT, name), 50);
	}

	@Test
	void publishInvokesTheSubscribedFlowsOnceSubscriptionsOnlyOnce() throws Exception {
		first.PSSsubscribe(21, 1, false, "ORDERS");
		first.PSSsubscribe(21, 2, true, "ORDERS");
		first.PSSsubscribe(21, 3, false, "INVOICES");
		new WorkerEntity(OTHER, serverId).PSSsubscribe(21, 4, false, "ORDERS");
		second.PSSpublish("ORDERS", new byte[] { 7, 8 }, 900L);
		// ORDERS has two subscriptions in this project, flows 1 and 2; flow 3 is on INVOICES and
		// flow 4 belongs to OTHER, so two requests are written.
		FlowRequest[] sent = pssRequests(21);
		assertEquals(2, sent.length);
		assertEquals(Set.of(1, 2), Set.of(sent[0].getFlowId(), sent[1].getFlowId()));
		for (FlowRequest r : sent) {
			assertEquals(MessageStatus.READY_FOR_USE, r.getMessageStatus());
			assertArrayEquals(new byte[] { 7, 8 }, r.getPayload().getParamsPack());
			assertEquals(secondId, r.getCreatedByWorkerId());
			assertEquals(serverId, r.getCreatedByServerId());
			// the PU's ReadyForUse statistics bean records each request
			assertTrue(PuSupport.await(() -> gs.readById(FlowReqHistory.class, r.getMessageId()) != null));
		}
		assertNull(gs.readById(Lock.class, PROJECT + "@PSS_" + PROJECT + "@!@ORDERS"));
		// The publish removed flow 2's one-time subscription, leaving flow 1's.
		assertEquals(1, subscriptions("ORDERS").length);

		second.PSSpublish("ORDERS", null, 901L);
		assertEquals(3, pssRequests(21).length);
		// The second publish reaches flow 1 alone, so flow 2 has a single request; a name with no
		// subscribers adds none.
		assertEquals(1, gs.readMultiple(new SQLQuery<>(FlowRequest.class, "projectKey=? AND bpId=? AND flowId=2", PROJECT, 21), 50).length);
		second.PSSpublish("NOBODY", null, 902L);
		assertEquals(3, pssRequests(21).length);
	}

	@Test
	void removeTakesOneFlowOrTheWholeName() throws Exception {
		first.PSSsubscribe(22, 1, false, "STOCK");
		// Subscribing again with the same BP, flow and name replaces that entry, keyed by project,
		// BP, flow and name, so the later oneTime true is what remains.
		first.PSSsubscribe(22, 1, true, "STOCK");
		first.PSSsubscribe(22, 2, false, "STOCK");
		first.PSSsubscribe(23, 1, false, "STOCK");
		first.PSSsubscribe(22, 1, false, "PRICE");
		assertEquals(3, subscriptions("STOCK").length);
		assertTrue(gs.readById(PSSData.class, PROJECT + "!@!22!@!1!@!STOCK").getOneTime());
		first.PSSremove(22, 2, "STOCK");
		assertEquals(2, subscriptions("STOCK").length);
		// Null BP and flow remove every subscription of the name, leaving PRICE.
		first.PSSremove(null, null, "STOCK");
		assertEquals(0, subscriptions("STOCK").length);
		assertEquals(1, subscriptions("PRICE").length);
		second.PSSpublish("STOCK", null, 910L);
		assertEquals(0, pssRequests(22).length + pssRequests(23).length);
	}

	// ---- activity messages

	static List<ActivityMessageData> drain(String project) {
		// Takes activity messages one by one until the reader returns null, then sorts them by id,
		// which the tests read as write order.
		ServerServicesEntity reader = new ServerServicesEntity(project, serverId);
		List<ActivityMessageData> all = new ArrayList<>();
		for (ActivityMessageData m; (m = reader.getActMessage()) != null;) {
			all.add(m);
		}
		all.sort(Comparator.comparingLong(ActivityMessageData::getActMessageId));
		return all;
	}

	@Test
	void theEngineReaderTakesTheProjectsActivityMessages() throws Exception {
		// Emptying the queue first means only this test's messages are counted.
		drain(PROJECT);
		long before = System.currentTimeMillis();
		first.writeActMessage(PROJECT, 1, 1, 300L, 4, 20, "step started", new byte[] { 1 }, 77, "x", false);
		long after = System.currentTimeMillis();
		new WorkerEntity(OTHER, serverId).writeActMessage(OTHER, 2, 2, 301L, 0, 21, "elsewhere", null, 0, "", true);
		assertEquals("", new MonitorEntity().SetFlowStatus(PROJECT, 1, 1, false));
		assertFalse(first.isFlowEnable(1, 1));
		new MonitorEntity().SetFlowStatus(PROJECT, 1, 1, true);
		// The change for unknown flow 99 fails and writes no activity message, so three are
		// expected: the written one, then 54 for the disable and 55 for the enable.
		assertNotEquals("", new MonitorEntity().SetFlowStatus(PROJECT, 1, 99, false));

		List<ActivityMessageData> read = drain(PROJECT);
		assertEquals(3, read.size());
		ActivityMessageData m = read.get(0);
		assertEquals(List.of(1, 1, 300L, 4, 20, "step started", 77, "x", false),
				Arrays.asList(m.getBpId(), m.getFlowId(), m.getFsId(), m.getStepId(), m.getMessageTypeId(), m.getMessageString(),
						m.getUserCode(), m.getExt(), m.getIsTrigger()));
		assertArrayEquals(new byte[] { 1 }, m.getUserBlob());
		// The time stamp is kept as text to the millisecond, so once parsed it must land between
		// the clock readings taken around the write.
		long written = new java.text.SimpleDateFormat("yyyy/MM/dd-HHmmssSSS").parse(m.getDateTimeStr()).getTime();
		assertTrue(written >= before && written <= after, m.getDateTimeStr());
		assertEquals(List.of(54, 55), List.of(read.get(1).getMessageTypeId(), read.get(2).getMessageTypeId()));
		assertEquals(1, read.get(2).getFlowId());
		assertTrue(read.get(0).getActMessageId() < read.get(1).getActMessageId());
		// The reader removes what it returns: a second drain finds nothing, and OTHER's message is
		// seen only through a reader for OTHER.
		assertTrue(drain(PROJECT).isEmpty());
		assertEquals(List.of("elsewhere"), drain(OTHER).stream().map(ActivityMessageData::getMessageString).toList());
	}
}

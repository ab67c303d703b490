/*
 * Integration tests that start the built processing unit once through PuSupport, with space
 * PU_SETTINGS and two extra context properties, then check the GlobalSettings entry the unit
 * writes and an MBean it registers. The two rebalance values passed in should reappear in the
 * settings; the other expected values are not passed by the test. The MBean is looked up in this
 * JVM's platform MBean server, which shows that the unit runs inside the test's own JVM.
 */
package com.torrazo.xpi.server.pu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import com.torrazo.xpi.server.data.GlobalSettings;

/** The global settings in the space and the dbg MBean, as the processing unit leaves them. */
class ProcessingUnitIT {
	private static PuSupport pu;
	private static GigaSpace gs;

	@BeforeAll
	static void start() throws Exception {
		// The arguments after the space name are read as name and value pairs; the string "30"
		// must come back as the integer rebalance interval 30.
		pu = new PuSupport("PU_SETTINGS", "rebalance-partitions", "true", "rebalance-interval", "30");
		gs = pu.gigaSpace();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	@Test
	void globalSettingsArePublishedWithTheDeploymentProperties() throws Exception {
		// The settings entry appears some time after startup, so the test polls for up to ten
		// seconds before reading it.
		assertTrue(PuSupport.await(() -> gs.readById(GlobalSettings.class, 1) != null));
		GlobalSettings g = gs.readById(GlobalSettings.class, 1);
		assertEquals(5, g.getStartRequestedDelaySec());
		assertEquals(3, g.getStartRequestedRetries());
		assertEquals(30, g.getStartInProgressDelaySec());
		assertEquals(60, g.getServerInitializingDelaySec());
		assertEquals(30, g.getServerRunningDelaySec());
		assertEquals(3, g.getServerRunningRetries());
		assertEquals("xpi-engine", g.getMagicXPIconfigFileName());
		assertTrue(g.getMagicXPIconfigProcessParameters().contains("-ServerId=[SERVER_ID]"));
		assertEquals(3, g.getMaxRetryStartServerCycle());
		assertEquals(10, g.getReturnToPrimaryServerCheckInterval());
		assertEquals(24, g.getHistoryCleanHours());
		// The expected true and 30 are the two context properties given in start.
		assertEquals(Boolean.TRUE, g.getRebalance_partitions());
		assertEquals(30, g.getRebalance_interval());
	}

	@Test
	void dbgMBeanIsReadAndSetOverJmx() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		// The object name must match the name the unit registers the MBean under.
		ObjectName dbg = new ObjectName("com.torrazo.xpi.server.dbg:type=Dbg");
		assertEquals("demo", server.getAttribute(dbg, "Message"));
		// The new value stays set in this JVM after the test ends.
		server.setAttribute(dbg, new Attribute("Message", "traced"));
		assertEquals("traced", server.getAttribute(dbg, "Message"));
	}
}

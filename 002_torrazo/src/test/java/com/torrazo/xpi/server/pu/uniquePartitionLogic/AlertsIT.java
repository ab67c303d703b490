/*
 * Checks alert calculation and rebalance settings in a processing unit started once for the whole
 * class. Both tests share the static `pu`, its `gs` space and `rebalanceLog`. `rebalanceLog` is
 * filled by a log4j appender that is attached before the unit starts, so it also holds messages
 * logged during startup. The alert test writes servers, trigger metadata, one trigger instance and
 * a stale alert, runs the `calculateAlerts` task, then checks the alerts left in the space.
 */
package com.torrazo.xpi.server.pu.uniquePartitionLogic;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openspaces.core.GigaSpace;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.helpers.Alert;
import com.torrazo.xpi.server.data.helpers.Alert.AlertKey;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.project.metadata.TriggerMetadata;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.pu.PuSupport;
import com.torrazo.xpi.server.pu.PuTasks;

class AlertsIT {
	static PuSupport pu;
	static GigaSpace gs;
	/**
	 * Thread-safe list, since the appender may be called from threads other than the test's while
	 * the test reads it.
	 */
	static final List<String> rebalanceLog = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		// Attached before `PuSupport` is built, so the rebalance line logged at startup is
		// captured for `rebalanceTakesItsSettingsFromTheContextProperties`.
		org.apache.log4j.Logger.getLogger("magicxpi.pu.rebalance").addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				rebalanceLog.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		// Name/value pairs for the unit; the second test expects them back as `GlobalSettings`
		// values true and 7.
		pu = new PuSupport("PU_ALERTS", "rebalance-partitions", "true", "rebalance-interval", "7");
		gs = pu.gigaSpace();
	}

	@AfterAll
	static void stop() {
		pu.stop();
	}

	/**
	 * Builds a server of project PA whose name is `host` and whose host list is `hosts`.
	 */
	static ServerData server(int id, ServerData.Status status, String host, String... hosts) {
		ServerData s = new ServerData();
		s.setServerId(id);
		s.setProjectKey("PA");
		s.setStatus(status);
		s.setServerName(host);
		s.setServers(Arrays.asList(hosts));
		// 3600000 ms puts the validate time one hour ahead.
		s.setValidateStateTime(new Date(System.currentTimeMillis() + 3600000));
		return s;
	}

	@Test
	void alertsForStoppedServersAlternateHostsAndMissingTriggers() throws Exception {
		// A leftover SLA_PROBLEM alert; the expected result has three alerts of other types, so it
		// must be gone after the task runs.
		Alert stale = new Alert();
		stale.setId(99);
		stale.setAlertType(AlertKey.SLA_PROBLEM);
		gs.write(stale);
		// Server 2 is stopped, giving SERVER_NOT_RUNNING. Server 8 runs on h2 while h1 is first in
		// its list, and is expected in the alternate-host message. Server 9 runs on h1 and is not.
		gs.write(server(2, ServerData.Status.STOPPED, "h1", "h1"));
		gs.write(server(8, ServerData.Status.RUNNING, "h2", "h1", "h2"));
		gs.write(server(9, ServerData.Status.RUNNING, "h1", "h1", "h2"));
		// Triggers 3 (Orders) and 4 (Stock) are defined, but only trigger 4 gets a running
		// instance, so only Orders is expected to fail to initialize.
		gs.write(new TriggerMetadata("PA", 1, 2, 3, "Orders"));
		gs.write(new TriggerMetadata("PA", 1, 2, 4, "Stock"));
		TriggerData running = new TriggerData();
		running.setTriggerInstanceId(40L);
		running.setProjectKey("PA");
		running.setBpId(1L);
		running.setFlowId(2L);
		running.setTriggerId(4L);
		gs.write(running);

		PuTasks.run(pu, "calculateAlerts", "Balancer");

		// An empty query reads up to 100 alerts. `toMap` throws on a repeated alert type, so each
		// type must appear once.
		Map<AlertKey, Alert> alerts = Arrays.stream(gs.readMultiple(new SQLQuery<>(Alert.class, ""), 100))
				.collect(Collectors.toMap(Alert::getAlertType, a -> a));
		assertEquals(3, alerts.size(), alerts.keySet().toString());
		Alert stopped = alerts.get(AlertKey.SERVER_NOT_RUNNING);
		assertEquals("PA", stopped.getProjectKey());
		assertEquals(Alert.Severity.MEDIUM, stopped.getSeverity());
		assertEquals("The server [serverId: 2] are not currently running.", stopped.getMessage());
		assertEquals("The server [8] running on an alternate host.", alerts.get(AlertKey.ENGINE_IN_ALTERNATE_HOST).getMessage());
		assertEquals("The Orders trigger failed to initialize.", alerts.get(AlertKey.TRIGGER_FAILED_INIT).getMessage());
	}

	@Test
	void rebalanceTakesItsSettingsFromTheContextProperties() throws Exception {
		// Settings are stored under id 1.
		GlobalSettings settings = gs.readById(GlobalSettings.class, 1);
		assertTrue(settings.getRebalance_partitions());
		assertEquals(7, settings.getRebalance_interval());
		assertTrue(rebalanceLog.contains("RebalanceSpacePartitions - rebalance = true, rebalance interval = 7"), rebalanceLog.toString());
	}
}

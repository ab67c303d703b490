/*
 * Checks that ids handed out by entities come from counters held in the space. Session ids, unique
 * counters and flow-sequence ids come from the ProjectCounters object stored under the project's
 * name, and message ids come from the CounterData object with id 1. One project is started for the
 * whole class, so the tests compare against the stored counter rather than fixed values.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CountersTest {
	static final String PROJECT = "COUNTERS";
	static ServerManagerEntity server;

	@BeforeAll
	static void start() throws Exception {
		server = EngineSupport.startProject(PROJECT);
	}

	static ProjectCounters counters(String project) {
		// Read afresh on every call, so it shows the value stored after the latest increment.
		return EngineSupport.gigaSpace().readById(ProjectCounters.class, project);
	}

	static FlowRequest newMessage(BaseEntity entity) throws Exception {
		return entity.createFlowRequestMessage(PROJECT, 1, 1, 1, null, new ArrayList<>(), 0, 0, 0, false, "", 0L);
	}

	@Test
	void sessionIdsAndUniqueCountersComeFromTheProjectCounters() throws Exception {
		long session = server.getSessionId();
		long unique = server.getUniqueCounter();
		assertEquals(session + 1, server.getSessionId());
		assertEquals(unique + 1, server.getUniqueCounter());
		assertEquals(session + 1, counters(PROJECT).getLastSessionId());
		assertEquals(unique + 1, counters(PROJECT).getLastUniqueCounter());
	}

	@Test
	void messageAndFlowSequenceIds() throws Exception {
		FlowRequest a = newMessage(server);
		FlowRequest b = newMessage(server);
		assertEquals(a.getMessageId() + 1, b.getMessageId());
		assertEquals(b.getMessageId(), EngineSupport.gigaSpace().readById(CounterData.class, 1).getLastMessageId());
		assertEquals(PROJECT, b.getProjectKey());
		assertEquals(MessageStatus.READY_FOR_USE, b.getMessageStatus());

		WorkerEntity worker = EngineSupport.worker(server);
		// Each changeFsId(0L) call returns the next flow-sequence id and stores it as the
		// project's last one.
		long fsid = worker.changeFsId(0L);
		assertEquals(fsid + 1, worker.changeFsId(0L));
		assertEquals(fsid + 1, counters(PROJECT).getLastFsId());
	}

	@Test
	void idsStayUniqueUnderConcurrentCalls() throws Exception {
		long before = counters(PROJECT).getLastUniqueCounter();
		ExecutorService pool = Executors.newFixedThreadPool(6);
		List<Future<List<Long>>> results = new ArrayList<>();
		for (int t = 0; t < 6; t++) {
			// Each thread has its own BaseEntity, so the six threads meet only through the shared
			// counters in the space.
			BaseEntity entity = new BaseEntity(PROJECT, server.getServerId());
			results.add(pool.submit(() -> {
				List<Long> ids = new ArrayList<>();
				for (int i = 0; i < 10; i++) {
					ids.add(entity.getUniqueCounter());
					// Message ids are negated so they cannot collide with unique counters in the
					// one set; 6 threads times 10 rounds times 2 ids gives 120, and any repeated
					// id would leave fewer.
					ids.add(-newMessage(entity).getMessageId());
				}
				return ids;
			}));
		}
		Set<Long> seen = new HashSet<>();
		for (Future<List<Long>> r : results) {
			seen.addAll(r.get(60, TimeUnit.SECONDS));
		}
		pool.shutdown();
		assertEquals(120, seen.size());
		assertEquals(before + 60, counters(PROJECT).getLastUniqueCounter());
	}

	@Test
	void projectCountersAreKeptPerLoadedProject() throws Exception {
		ServerManagerEntity other = EngineSupport.startProject("COUNTERS_OTHER");
		long mine = counters(PROJECT).getLastSessionId();
		// A second project's session ids start at 1 and leave this project's counter alone; a
		// project that was never started has no counters, and getSessionId throws.
		assertEquals(1, other.getSessionId());
		assertEquals(mine, counters(PROJECT).getLastSessionId());
		BaseEntity unloaded = new BaseEntity("COUNTERS_NOT_LOADED", server.getServerId());
		assertThrows(ApplicationException.class, unloaded::getSessionId);
	}
}

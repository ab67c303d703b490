/*
 * Exercises resource locks taken by workers and a trigger of one engine started through
 * EngineSupport. Tests read the Lock entries straight from the space by project and name. They
 * cover the return codes of Lock and unLock, name trimming, scope per project, a race of eight
 * workers, and clearing by fsid.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.LockType;

import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LocksTest {
	static final String PROJECT = "LOCKS";
	static ServerManagerEntity server;
	static WorkerEntity first, second;
	static int firstId;

	@BeforeAll
	static void start() throws Exception {
		server = EngineSupport.startProject(PROJECT);
		first = new WorkerEntity(PROJECT, server.getServerId());
		firstId = first.connect();
		second = EngineSupport.worker(server);
	}

	/**
	 * Lock entries are keyed by project, "@" and the trimmed resource name, so names passed with
	 * spaces are read back here without them.
	 */
	static Lock held(String name) {
		return EngineSupport.gigaSpace().readById(Lock.class, PROJECT + "@" + name);
	}

	@Test
	void locksAndUnlocksAResource() {
		// Padded names on both calls reach the same lock; Lock answers 0 when it takes a free
		// resource, and unLock answers 1 when it releases one.
		assertEquals(0, first.Lock(" ORDERS ", 100L));
		assertEquals(100L, second.getLockedByFsid("ORDERS  "));
		assertEquals(LockType.WORKER, held("ORDERS").getLockType());
		assertEquals(firstId, held("ORDERS").getWorkerCreated());
		assertEquals(1, first.unLock("ORDERS "));
		assertEquals(0L, first.getLockedByFsid("ORDERS"));
	}

	@Test
	void aHeldLockAnswersByFsidWorkerAndPersistence() {
		assertEquals(0, first.Lock("STOCK", 7L, true));
		// Expected answers: the same fsid again gives 1 whichever worker asks, another worker
		// under another fsid gives 2, and the holding worker under a new fsid with false gives 10.
		assertEquals(1, first.Lock("STOCK", 7L, true));
		assertEquals(2, second.Lock("STOCK", 8L, true));
		assertEquals(10, first.Lock("STOCK", 9L, false));
		assertEquals(1, second.Lock("STOCK", 7L, false));
		assertEquals(7L, second.getLockedByFsid("STOCK"));
		// the same name is free in another project
		WorkerEntity elsewhere = new WorkerEntity("LOCKS_OTHER", server.getServerId());
		assertEquals(0, elsewhere.Lock("STOCK", 8L));
		assertEquals(1, elsewhere.unLock("STOCK"));
		assertEquals(1, first.unLock("STOCK"));
	}

	@Test
	void anotherWorkerReleasesALockOnce() {
		assertEquals(0, first.Lock("BATCH", 11L));
		assertEquals(1, second.unLock("BATCH"));
		// Any worker may release the lock; a second release finds nothing and answers 0.
		assertEquals(0, second.unLock("BATCH"));
		assertEquals(0, second.Lock("BATCH", 12L));
		assertEquals(12L, first.getLockedByFsid("BATCH"));
		second.unLock("BATCH");
	}

	@Test
	void onlyOneOfConcurrentLockersWins() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(8);
		// The latch holds all eight tasks until each is submitted, so the Lock calls overlap; one
		// must get 0 and the other seven 2.
		CountDownLatch go = new CountDownLatch(1);
		List<Future<Integer>> codes = new ArrayList<>();
		for (int i = 0; i < 8; i++) {
			long fsid = 500 + i;
			WorkerEntity worker = new WorkerEntity(PROJECT, server.getServerId());
			codes.add(pool.submit(() -> {
				go.await();
				return worker.Lock("RACE", fsid);
			}));
		}
		go.countDown();
		List<Integer> seen = new ArrayList<>();
		for (Future<Integer> code : codes) {
			seen.add(code.get(20, TimeUnit.SECONDS));
		}
		pool.shutdown();
		Collections.sort(seen);
		assertEquals(List.of(0, 2, 2, 2, 2, 2, 2, 2), seen);
		assertEquals(1, first.unLock("RACE"));
	}

	@Test
	void fsidCleanupLeavesOtherFlowsAndTriggerLocks() throws Exception {
		TriggerEntity trigger = new TriggerEntity(PROJECT, server.getServerId());
		trigger.connect(102, 1, 1, 1, "step", 10, 1, 1);
		assertEquals(0, first.Lock("A", 21L));
		assertEquals(0, first.Lock("B", 21L));
		assertEquals(0, second.Lock("C", 22L));
		assertEquals(0, trigger.Lock(" T ", 21L));
		assertEquals(2, first.Lock("T", 23L));
		assertEquals(LockType.TRIGGER, held("T").getLockType());

		// Only worker locks of fsid 21 go: C belongs to fsid 22, and T, though held under fsid 21,
		// is a trigger lock.
		first.clearFSIDLockObjects(21L);
		assertNull(held("A"));
		assertNull(held("B"));
		assertEquals(22L, first.getLockedByFsid("C"));
		assertEquals(21L, first.getLockedByFsid("T"));
		assertEquals(1, trigger.unLock("T"));
		assertEquals(1, second.unLock("C"));
		trigger.disconnect();
	}
}

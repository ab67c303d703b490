/*
 * Checks events posted and awaited between two workers of one engine started through
 * EngineSupport. A posted event carries its code, text, blob and the poster's worker id, and one
 * wait takes it. A wait matches only by name within the same project.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.messages.EventData;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventsTest {
	static final String PROJECT = "EVENTS";
	static WorkerEntity poster, waiter;
	static int posterId;

	@BeforeAll
	static void start() throws Exception {
		ServerManagerEntity server = EngineSupport.startProject(PROJECT);
		poster = new WorkerEntity(PROJECT, server.getServerId());
		posterId = poster.connect();
		waiter = EngineSupport.worker(server);
	}

	/**
	 * Counts EventData entries still in the space for a project and name; zero after a wait shows
	 * the wait removed the event instead of only reading it.
	 */
	static int pending(String project, String name) {
		return EngineSupport.gigaSpace().count(new SQLQuery<>(EventData.class, "projectKey=? AND eventName=?", project, name));
	}

	@Test
	void postedEventIsTakenByItsWaiter() {
		poster.postEvent("ORDER_READY", 5, "order 1", new byte[] { 1, 2 });
		EventData event = waiter.waitForEvent("ORDER_READY");
		assertEquals(5, event.getUserCode());
		assertEquals("order 1", event.getUserString());
		assertArrayEquals(new byte[] { 1, 2 }, event.getUserBlob());
		assertEquals(posterId, event.getCreatedByWorkerId());
		assertEquals(0, pending(PROJECT, "ORDER_READY"));
	}

	@Test
	void waitStartedBeforeThePostGetsOnlyItsOwnEvent() throws Exception {
		CompletableFuture<EventData> waiting = CompletableFuture.supplyAsync(() -> waiter.waitForEvent("DONE"));
		// The pause lets the asynchronous wait begin before anything is posted, so the asserts
		// below test a wait already in progress.
		Thread.sleep(300);
		poster.postEvent("OTHER", 1, "other name", null);
		new WorkerEntity("EVENTS_OTHER", poster.getServerId()).postEvent("DONE", 2, "other project", null);
		Thread.sleep(300);
		assertFalse(waiting.isDone());
		poster.postEvent("DONE", 3, "mine", null);
		assertEquals(3, waiting.get(10, TimeUnit.SECONDS).getUserCode());
		// The other project's DONE is still in the space, and the wrongly named OTHER event is
		// left for the next wait to take.
		assertEquals(1, pending("EVENTS_OTHER", "DONE"));
		assertEquals(1, waiter.waitForEvent("OTHER").getUserCode());
	}

	@Test
	void eachPostIsDeliveredOnce() {
		poster.postEvent("TICK", 1, "a", null);
		poster.postEvent("TICK", 2, "b", null);
		assertEquals(Set.of(1, 2), Set.of(waiter.waitForEvent("TICK").getUserCode(), waiter.waitForEvent("TICK").getUserCode()));
		assertEquals(0, pending(PROJECT, "TICK"));
	}
}

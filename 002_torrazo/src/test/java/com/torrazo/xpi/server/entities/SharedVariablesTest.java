/*
 * Checks project-scoped shared variables that one WorkerEntity sets and reads on an engine started
 * by EngineSupport: trimming of type and name, storage per type, replacement, removal, isolation
 * between projects, and binary values with their text encoding.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.Variable.BlobDataType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SharedVariablesTest {
	static final String PROJECT = "SHARED_VARIABLES";
	static WorkerEntity worker;

	@BeforeAll
	static void start() throws Exception {
		worker = EngineSupport.worker(EngineSupport.startProject(PROJECT));
	}

	@Test
	void setsAndReadsAGlobalVariable() {
		// The type "A " and the name " CUSTOMER " are trimmed: the read with "CUSTOMER  " finds
		// the variable, its type is "A" and its scope is "G".
		worker.sharedValSet("A ", " CUSTOMER ", "Acme");
		Variable v = worker.sharedValGetVar("CUSTOMER  ");
		assertEquals("Acme", v.getValAlpha());
		assertEquals("A", v.getType());
		assertEquals("G", v.getScope());
		assertEquals(PROJECT, v.getProjectKey());
	}

	@Test
	void storesEachTypeReplacesAndRemoves() {
		// Each type letter fills its own field: N numeric, L logical, and D and T keep their
		// strings as date and time values.
		worker.sharedValSet("N", "AMOUNT", 12.5);
		worker.sharedValSet("L", "FLAG", Boolean.TRUE);
		worker.sharedValSet("D", "DAY", "20240131");
		worker.sharedValSet("T", "HOUR", "235959");
		assertEquals(12.5, worker.sharedValGetVar("AMOUNT").getValNumeric());
		assertTrue(worker.sharedValGetVar("FLAG").getValLogic());
		assertEquals("20240131", worker.sharedValGetVar("DAY").getValDate());
		assertEquals("235959", worker.sharedValGetVar("HOUR").getValTime());
		// A second set of the same name replaces the value: 12.5 reads back as 7.0.
		worker.sharedValSet("N", "AMOUNT", 7.0);
		assertEquals(7.0, worker.sharedValGetVar("AMOUNT").getValNumeric());
		// a null value, or an empty alpha value, removes the variable
		worker.sharedValSet("N", "AMOUNT", null);
		assertNull(worker.sharedValGetVar("AMOUNT"));
		worker.sharedValSet("A", "NOTE", "x");
		worker.sharedValSet("A", "NOTE", "");
		assertNull(worker.sharedValGetVar("NOTE"));
	}

	@Test
	void variablesBelongToTheirProject() {
		worker.sharedValSet("A", "REGION", "north");
		// Same server id but a different project key: that worker does not see REGION, and its own
		// write leaves the first project's value unchanged.
		WorkerEntity other = new WorkerEntity("SHARED_VARIABLES_OTHER", worker.getServerId());
		assertNull(other.sharedValGetVar("REGION"));
		other.sharedValSet("A", "REGION", "south");
		assertEquals("north", worker.sharedValGetVar("REGION").getValAlpha());
	}

	@Test
	void storesBlobsWithGivenOrDetectedType() {
		byte[] text = "plain text".getBytes();
		worker.sharedValSetB(" DOC ", text, " ");
		Variable doc = worker.sharedValGetVar("DOC");
		assertEquals("B", doc.getType());
		assertArrayEquals(text, doc.getValBinary());
		assertEquals(BlobDataType.ANSI, doc.getBlobDataType());
		worker.sharedValSetB("DOC", text, "8");
		assertEquals(BlobDataType.UTF8, worker.sharedValGetVar("DOC").getBlobDataType());
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Changes applied in place to each matching entry: set a property, or add to a numeric one. */
public class ChangeSet implements Serializable {
	private static final long serialVersionUID = 1L;

	/** {path, value} for set, {path, Long delta, null} for increment */
	private final List<Object[]> operations = new ArrayList<>();

	public ChangeSet set(String path, Serializable value) {
		operations.add(new Object[] { path, value });
		return this;
	}

	public ChangeSet increment(String path, long delta) {
		operations.add(new Object[] { path, delta, null });
		return this;
	}

	public List<Object[]> getOperations() {
		return operations;
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

/** Isolation and locking of a read. */
public class ReadModifiers extends standin.gigaspaces.Modifiers {
	private static final long serialVersionUID = 1L;

	public static final ReadModifiers READ_COMMITTED = new ReadModifiers(standin.gigaspaces.Modifiers.READ_COMMITTED);
	public static final ReadModifiers DIRTY_READ = new ReadModifiers(standin.gigaspaces.Modifiers.DIRTY_READ);
	public static final ReadModifiers EXCLUSIVE_READ_LOCK = new ReadModifiers(standin.gigaspaces.Modifiers.EXCLUSIVE_READ_LOCK);

	private ReadModifiers(int code) {
		super(code);
	}
}

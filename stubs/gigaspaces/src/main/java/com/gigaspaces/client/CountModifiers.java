/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

/** Isolation of a count. */
public class CountModifiers extends standin.gigaspaces.Modifiers {
	private static final long serialVersionUID = 1L;

	public static final CountModifiers READ_COMMITTED = new CountModifiers(standin.gigaspaces.Modifiers.READ_COMMITTED);
	public static final CountModifiers DIRTY_READ = new CountModifiers(standin.gigaspaces.Modifiers.DIRTY_READ);

	private CountModifiers(int code) {
		super(code);
	}
}

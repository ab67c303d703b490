/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

/** How a write treats an entry with the same id. */
public class WriteModifiers extends standin.gigaspaces.Modifiers {
	private static final long serialVersionUID = 1L;

	public static final WriteModifiers WRITE_ONLY = new WriteModifiers(standin.gigaspaces.Modifiers.WRITE_ONLY);
	public static final WriteModifiers PARTIAL_UPDATE = new WriteModifiers(standin.gigaspaces.Modifiers.PARTIAL_UPDATE);
	public static final WriteModifiers UPDATE_OR_WRITE = new WriteModifiers(standin.gigaspaces.Modifiers.NONE);

	private WriteModifiers(int code) {
		super(code);
	}
}

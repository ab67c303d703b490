/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

/** Options of a clear. */
public class ClearModifiers extends standin.gigaspaces.Modifiers {
	private static final long serialVersionUID = 1L;

	public static final ClearModifiers NONE = new ClearModifiers(standin.gigaspaces.Modifiers.NONE);

	private ClearModifiers(int code) {
		super(code);
	}
}

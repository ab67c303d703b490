/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.client;

/** Order of a take (the stand-in always takes the oldest first). */
public class TakeModifiers extends standin.gigaspaces.Modifiers {
	private static final long serialVersionUID = 1L;

	public static final TakeModifiers FIFO = new TakeModifiers(standin.gigaspaces.Modifiers.NONE);
	public static final TakeModifiers NONE = new TakeModifiers(standin.gigaspaces.Modifiers.NONE);

	private TakeModifiers(int code) {
		super(code);
	}
}

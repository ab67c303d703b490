/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.j_spaces.core;

/** A space proxy. */
public interface IJSpace {
	/** The space name: the last segment of its URL. */
	String getName();
}

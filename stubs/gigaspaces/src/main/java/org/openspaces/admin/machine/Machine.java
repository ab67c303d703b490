/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.machine;

/** A machine of the grid. */
public interface Machine {
	String getHostName();

	String getHostAddress();
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsa;

/** The agents of the grid. */
public interface GridServiceAgents {
	GridServiceAgent[] getAgents();
}

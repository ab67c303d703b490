/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsa;

import org.openspaces.admin.machine.Machine;

import com.gigaspaces.grid.gsa.AgentProcessesDetails;

/** The agent of a machine: starts process types and lists and kills what it started. */
public interface GridServiceAgent {
	Machine getMachine();

	/** Starts the process; returns its agent id (greater than 0 when started). */
	int startGridService(GridServiceOptions options);

	void killByAgentId(int agentId);

	AgentProcessesDetails getProcessesDetails();
}

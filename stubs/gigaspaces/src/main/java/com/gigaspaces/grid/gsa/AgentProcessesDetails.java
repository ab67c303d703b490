/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.grid.gsa;

import java.io.Serializable;

/** The processes an agent started and that still run. */
public class AgentProcessesDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final AgentProcessDetails[] details;

	public AgentProcessesDetails(AgentProcessDetails[] details) {
		this.details = details;
	}

	public AgentProcessDetails[] getProcessDetails() {
		return details;
	}
}

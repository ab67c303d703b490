/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.grid.gsa;

import java.io.Serializable;

/** A process an agent started: its agent id and its operating-system process id. */
public class AgentProcessDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int agentId;
	private final long processId;

	public AgentProcessDetails(int agentId, long processId) {
		this.agentId = agentId;
		this.processId = processId;
	}

	public int getAgentId() {
		return agentId;
	}

	public long getProcessId() {
		return processId;
	}
}

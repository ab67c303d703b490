package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.torrazo.xpi.server.common.Utils;

@SpaceClass
public enum ProjectState {
	UNDEFINED, // Not valid state
	NOT_EXIST, // System state (for project that doesn't exist)
	UNINITIALIZED, // Before initialization
	INITIALIZED, // Initialized ,Ready to run
	RUNNING, // Executing flows
	SHUTDOWN_IN_PROGRESS; // Preforming shutdown logic

	/**
	 * Parsing is left to Utils, together with the meaning of the boolean flag.
	 */
	public static ProjectState fromString(String currentState) {
		return Utils.resolveEnumFromString(ProjectState.class, currentState, true);
	}

	//is project state is RUNNING
	public boolean isRunning(){
		// True only for RUNNING. INITIALIZED and SHUTDOWN_IN_PROGRESS give false.
		return (RUNNING == this);
	}
}

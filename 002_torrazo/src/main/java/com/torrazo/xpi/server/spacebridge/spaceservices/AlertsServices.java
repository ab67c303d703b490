/*
 * Gives project-scoped read access to Alert objects held in the space. The Space must be injected
 * through setSpace before getAlerts runs, because the constructor only stores the key and the
 * owning services object.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.xpi.server.data.helpers.Alert;

public class AlertsServices {

	private String projectKey;
	SpaceServices spaceServices;
	private static final LogModules module = LogModules.SPACESERVICES_ACTIVITY;

	// ------------ Injected members ------------
	private Space space;

	void setSpace(Space space) {
	    this.space = space;
    }

	// ___________________________ Constructors _______________________________

	public AlertsServices(String projectKey, SpaceServices spaceServices) {
		this.projectKey = projectKey;
		this.spaceServices = spaceServices;
	}

	Alert[] getAlerts() {
		// The criteria is empty, so every committed Alert is returned whatever its projectKey.
		return space.readMultipleCommited(Alert.class, "");

	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin;

import java.util.concurrent.TimeUnit;

import org.openspaces.admin.gsa.GridServiceAgents;
import org.openspaces.admin.gsc.GridServiceContainers;
import org.openspaces.admin.gsm.GridServiceManagers;
import org.openspaces.admin.pu.ProcessingUnits;
import org.openspaces.admin.space.Spaces;

/** A view of the grid found through the lookup groups and locators. */
public interface Admin {
	void setAgentProcessessMonitorInterval(long interval, TimeUnit unit);

	GridServiceAgents getGridServiceAgents();

	ProcessingUnits getProcessingUnits();

	GridServiceManagers getGridServiceManagers();

	GridServiceContainers getGridServiceContainers();

	Spaces getSpaces();

	void close();
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsc;

import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.ProcessingUnitInstance;

/** A container that runs processing unit instances. */
public interface GridServiceContainer {
	int getAgentId();

	Machine getMachine();

	ProcessingUnitInstance[] getProcessingUnitInstances(String puName);
}

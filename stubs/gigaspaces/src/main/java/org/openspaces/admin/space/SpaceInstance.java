/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.space;

import org.openspaces.admin.machine.Machine;

import com.gigaspaces.cluster.activeelection.SpaceMode;

/** An instance of a space. */
public interface SpaceInstance {
	SpacePartition getPartition();

	SpaceMode getMode();

	Machine getMachine();
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

import java.util.concurrent.TimeUnit;

import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.space.SpaceInstance;

/** A running instance of a processing unit. */
public interface ProcessingUnitInstance {
	String getName();

	int getInstanceId();

	int getBackupId();

	Machine getMachine();

	SpaceInstance getSpaceInstance();

	/** Moves the instance to another container; null when it cannot. */
	ProcessingUnitInstance relocateAndWait(long timeout, TimeUnit unit);
}

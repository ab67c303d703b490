/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

import java.util.concurrent.TimeUnit;

/** The processing units deployed on the grid. */
public interface ProcessingUnits {
	boolean isEmpty();

	ProcessingUnit getProcessingUnit(String name);

	/** The processing unit once it is deployed, or null when it is not in time. */
	ProcessingUnit waitFor(String name, long timeout, TimeUnit unit);
}

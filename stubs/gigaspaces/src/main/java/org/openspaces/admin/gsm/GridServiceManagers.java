/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsm;

import java.util.concurrent.TimeUnit;

/** The deployment managers of the grid. */
public interface GridServiceManagers {
	/** A manager, or null when none is found in time. */
	GridServiceManager waitForAtLeastOne(long timeout, TimeUnit unit);
}

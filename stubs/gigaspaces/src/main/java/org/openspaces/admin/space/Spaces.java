/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.space;

import java.util.concurrent.TimeUnit;

/** The spaces of the grid. */
public interface Spaces {
	/** The space once it is found, or null when it is not in time. */
	Space waitFor(String name, long timeout, TimeUnit unit);
}

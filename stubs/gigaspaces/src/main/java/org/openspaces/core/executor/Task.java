/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.executor;

import java.io.Serializable;

/** A task to run next to the space. */
public interface Task<T extends Serializable> extends Serializable {
	T execute() throws Exception;
}

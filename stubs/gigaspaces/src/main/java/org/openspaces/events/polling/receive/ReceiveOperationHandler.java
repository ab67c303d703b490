/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.polling.receive;

import org.openspaces.core.GigaSpace;
import org.springframework.dao.DataAccessException;

/** Receives the next entry for a polling container. */
public interface ReceiveOperationHandler {
	Object receive(Object template, GigaSpace gigaSpace, long receiveTimeout) throws DataAccessException;
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core;

import org.springframework.dao.DataIntegrityViolationException;

/** A WRITE_ONLY write of an entry whose id is already in the space. */
public class EntryAlreadyInSpaceException extends DataIntegrityViolationException {
	private static final long serialVersionUID = 1L;

	public EntryAlreadyInSpaceException(String message) {
		super(message);
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

/** A processing unit of that name is already deployed. */
public class ProcessingUnitAlreadyDeployedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ProcessingUnitAlreadyDeployedException(String puName) {
		super("processing unit " + puName + " is already deployed");
	}
}

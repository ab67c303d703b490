/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

/** The state of a deployed processing unit. */
public enum DeploymentStatus {
	UNDEPLOYED, SCHEDULED, INTACT, COMPROMISED, BROKEN
}

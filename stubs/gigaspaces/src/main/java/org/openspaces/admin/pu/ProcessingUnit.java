/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

import java.util.concurrent.TimeUnit;

/** A deployed processing unit. */
public interface ProcessingUnit {
	String getName();

	DeploymentStatus getStatus();

	boolean undeployAndWait(long timeout, TimeUnit unit);

	int getNumberOfInstances();

	int getNumberOfBackups();

	int getTotalNumberOfInstances();

	/** True once that many instances run, false when they do not in time. */
	boolean waitFor(int numberOfInstances, long timeout, TimeUnit unit);
}

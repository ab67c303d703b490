/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsm;

import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitDeployment;

/** A deployment manager. */
public interface GridServiceManager {
	ProcessingUnit deploy(ProcessingUnitDeployment deployment);
}

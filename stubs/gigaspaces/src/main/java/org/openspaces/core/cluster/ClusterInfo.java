/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.cluster;

/** The processing unit instance's place in its cluster: the stand-in runs one instance, number 1. */
public class ClusterInfo {
	public Integer getInstanceId() {
		return 1;
	}
}

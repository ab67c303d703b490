/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.space;

/** A partition of a space. */
public interface SpacePartition {
	int getPartitionId();
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.space;

/** A space of the grid. */
public interface Space {
}

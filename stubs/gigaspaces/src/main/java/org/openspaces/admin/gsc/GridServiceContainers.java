/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsc;

/** The containers of the grid. */
public interface GridServiceContainers extends Iterable<GridServiceContainer> {
}

/*
 * GigaSpaces XAP stand-in (stubs/): the Admin API's view of the grid. No grid program runs yet, so it finds no agents,
 * managers, containers, processing units or spaces.
 */
package standin.gigaspaces.admin;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.openspaces.admin.Admin;
import org.openspaces.admin.gsa.GridServiceAgent;
import org.openspaces.admin.gsa.GridServiceAgents;
import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.gsc.GridServiceContainers;
import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.gsm.GridServiceManagers;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnits;
import org.openspaces.admin.space.Spaces;

public class StandinAdmin implements Admin, GridServiceAgents, ProcessingUnits, GridServiceManagers, GridServiceContainers {
	private final String groups;
	private final String locators;

	public StandinAdmin(String groups, String locators) {
		this.groups = groups;
		this.locators = locators;
	}

	@Override
	public void setAgentProcessessMonitorInterval(long interval, TimeUnit unit) {
	}

	@Override
	public GridServiceAgents getGridServiceAgents() {
		return this;
	}

	@Override
	public GridServiceAgent[] getAgents() {
		return new GridServiceAgent[0];
	}

	@Override
	public ProcessingUnits getProcessingUnits() {
		return this;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public ProcessingUnit getProcessingUnit(String name) {
		return null;
	}

	@Override
	public ProcessingUnit waitFor(String name, long timeout, TimeUnit unit) {
		return null;
	}

	@Override
	public GridServiceManagers getGridServiceManagers() {
		return this;
	}

	@Override
	public GridServiceManager waitForAtLeastOne(long timeout, TimeUnit unit) {
		return null;
	}

	@Override
	public GridServiceContainers getGridServiceContainers() {
		return this;
	}

	@Override
	public Iterator<GridServiceContainer> iterator() {
		return Collections.emptyIterator();
	}

	@Override
	public Spaces getSpaces() {
		return (name, timeout, unit) -> null;
	}

	@Override
	public void close() {
	}

	@Override
	public String toString() {
		return "Admin[groups=" + groups + ", locators=" + locators + "]";
	}
}

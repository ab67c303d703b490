/*
 * GigaSpaces XAP stand-in (stubs/): the Admin API's view of the grid of this machine (the Grid program), found
 * through the lookup groups or locators on each call; without a grid it finds no agents, managers, containers,
 * processing units or spaces. The grid has one agent and one container, and runs one instance of each processing unit.
 */
package standin.gigaspaces;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.openspaces.admin.Admin;
import org.openspaces.admin.gsa.GridServiceAgent;
import org.openspaces.admin.gsa.GridServiceAgents;
import org.openspaces.admin.gsa.GridServiceOptions;
import org.openspaces.admin.gsc.GridServiceContainer;
import org.openspaces.admin.gsc.GridServiceContainers;
import org.openspaces.admin.gsm.GridServiceManager;
import org.openspaces.admin.gsm.GridServiceManagers;
import org.openspaces.admin.machine.Machine;
import org.openspaces.admin.pu.DeploymentStatus;
import org.openspaces.admin.pu.ProcessingUnit;
import org.openspaces.admin.pu.ProcessingUnitDeployment;
import org.openspaces.admin.pu.ProcessingUnitInstance;
import org.openspaces.admin.pu.ProcessingUnits;
import org.openspaces.admin.space.SpaceInstance;
import org.openspaces.admin.space.SpacePartition;
import org.openspaces.admin.space.Spaces;
import org.springframework.dao.DataAccessResourceFailureException;

import com.gigaspaces.cluster.activeelection.SpaceMode;
import com.gigaspaces.grid.gsa.AgentProcessDetails;
import com.gigaspaces.grid.gsa.AgentProcessesDetails;

public class StandinAdmin implements Admin, GridServiceAgents, ProcessingUnits, GridServiceManagers, GridServiceContainers {
	private final String groups;
	private final String locators;

	public StandinAdmin(String groups, String locators) {
		this.groups = groups;
		this.locators = locators;
	}

	private GridService grid() {
		return Grid.find(groups, locators);
	}

	private interface RemoteCall<T> {
		T run() throws RemoteException;
	}

	private static <T> T call(RemoteCall<T> call) {
		try {
			return call.run();
		} catch (RemoteException e) {
			throw new DataAccessResourceFailureException("grid unreachable: " + e.getMessage(), e);
		}
	}

	/** Polls until a value comes or the time is up (null then). */
	private static <T> T waitFor(Supplier<T> found, long timeout, TimeUnit unit) {
		long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
		T value = found.get();
		while (value == null && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
			value = found.get();
		}
		return value;
	}

	@Override
	public void setAgentProcessessMonitorInterval(long interval, TimeUnit unit) {
		// the agent's process list is read on each call
	}

	@Override
	public GridServiceAgents getGridServiceAgents() {
		return this;
	}

	@Override
	public GridServiceAgent[] getAgents() {
		GridService grid = grid();
		return grid == null ? new GridServiceAgent[0] : new GridServiceAgent[] { new Agent(grid) };
	}

	@Override
	public ProcessingUnits getProcessingUnits() {
		return this;
	}

	private List<String> deployed() {
		GridService grid = grid();
		return grid == null ? Collections.emptyList() : call(grid::processingUnits);
	}

	@Override
	public boolean isEmpty() {
		return deployed().isEmpty();
	}

	@Override
	public ProcessingUnit getProcessingUnit(String name) {
		return deployed().contains(name) ? new Pu(name) : null;
	}

	@Override
	public ProcessingUnit waitFor(String name, long timeout, TimeUnit unit) {
		return waitFor(() -> getProcessingUnit(name), timeout, unit);
	}

	@Override
	public GridServiceManagers getGridServiceManagers() {
		return this;
	}

	@Override
	public GridServiceManager waitForAtLeastOne(long timeout, TimeUnit unit) {
		GridService grid = waitFor(this::grid, timeout, unit);
		return grid == null ? null : (ProcessingUnitDeployment d) -> new Pu(call(() -> grid.deploy(d.getArchive().getAbsolutePath(),
				d.getSla(), d.getContextProperties())));
	}

	@Override
	public GridServiceContainers getGridServiceContainers() {
		return this;
	}

	@Override
	public Iterator<GridServiceContainer> iterator() {
		GridService grid = grid();
		return grid == null ? Collections.emptyIterator() : Collections.<GridServiceContainer>singletonList(new Container(grid)).iterator();
	}

	@Override
	public Spaces getSpaces() {
		return (name, timeout, unit) -> waitFor(() -> {
			GridService grid = grid();
			return grid != null && call(() -> grid.space(name)) != null ? new org.openspaces.admin.space.Space() {
			} : null;
		}, timeout, unit);
	}

	/**
	 * Nothing is released here, unlike the real Admin, whose close releases the resources and
	 * listeners it holds.
	 */
	@Override
	public void close() {
	}

	/** This machine, as the grid names it. */
	private static Machine machine(GridService grid) {
		String host = call(grid::host);
		return new Machine() {
			@Override
			public String getHostName() {
				return host;
			}

			@Override
			public String getHostAddress() {
				return Grid.hostAddress(host);
			}
		};
	}

	private static final class Agent implements GridServiceAgent {
		private final GridService grid;

		Agent(GridService grid) {
			this.grid = grid;
		}

		@Override
		public Machine getMachine() {
			return machine(grid);
		}

		@Override
		public int startGridService(GridServiceOptions options) {
			return call(() -> grid.startProcess(options.getType(), options.getArguments()));
		}

		@Override
		public void killByAgentId(int agentId) {
			call(() -> {
				grid.kill(agentId);
				return null;
			});
		}

		@Override
		public AgentProcessesDetails getProcessesDetails() {
			long[][] running = call(grid::processes);
			AgentProcessDetails[] details = new AgentProcessDetails[running.length];
			for (int i = 0; i < running.length; i++) {
				details[i] = new AgentProcessDetails((int) running[i][0], running[i][1]);
			}
			return new AgentProcessesDetails(details);
		}
	}

	private final class Pu implements ProcessingUnit {
		private final String name;

		Pu(String name) {
			this.name = name;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public DeploymentStatus getStatus() {
			return deployed().contains(name) ? DeploymentStatus.INTACT : DeploymentStatus.UNDEPLOYED;
		}

		/**
		 * The timeout is ignored and the result is that of a single undeploy call, while the real
		 * method waits up to the timeout for the unit to be undeployed.
		 */
		@Override
		public boolean undeployAndWait(long timeout, TimeUnit unit) {
			GridService grid = grid();
			return grid != null && call(() -> grid.undeploy(name));
		}

		@Override
		public int getNumberOfInstances() {
			return 1;
		}

		@Override
		public int getNumberOfBackups() {
			return 0;
		}

		@Override
		public int getTotalNumberOfInstances() {
			return 1;
		}

		/**
		 * Any positive instance count is met as soon as the unit is deployed, because the stub
		 * runs one instance, while the real method waits for that many instances to be running.
		 */
		@Override
		public boolean waitFor(int numberOfInstances, long timeout, TimeUnit unit) {
			return StandinAdmin.waitFor(() -> deployed().contains(name) || numberOfInstances == 0 ? Boolean.TRUE : null, timeout, unit) != null;
		}
	}

	private final class Container implements GridServiceContainer {
		private final GridService grid;

		Container(GridService grid) {
			this.grid = grid;
		}

		@Override
		public int getAgentId() {
			return 0;
		}

		@Override
		public Machine getMachine() {
			return machine(grid);
		}

		@Override
		public ProcessingUnitInstance[] getProcessingUnitInstances(String puName) {
			if (!deployed().contains(puName)) {
				return new ProcessingUnitInstance[0];
			}
			Machine machine = getMachine();
			SpaceInstance space = new SpaceInstance() {
				@Override
				public SpacePartition getPartition() {
					return () -> 0;
				}

				@Override
				public SpaceMode getMode() {
					return SpaceMode.PRIMARY;
				}

				@Override
				public Machine getMachine() {
					return machine;
				}
			};
			return new ProcessingUnitInstance[] { new ProcessingUnitInstance() {
				@Override
				public String getName() {
					return puName;
				}

				@Override
				public int getInstanceId() {
					return 1;
				}

				@Override
				public int getBackupId() {
					return 0;
				}

				@Override
				public Machine getMachine() {
					return machine;
				}

				@Override
				public SpaceInstance getSpaceInstance() {
					return space;
				}

				@Override
				public ProcessingUnitInstance relocateAndWait(long timeout, TimeUnit unit) {
					// one container: nowhere to move it
					return null;
				}
			} };
		}
	}
}

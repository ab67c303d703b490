/*
 * GigaSpaces XAP stand-in (stubs/): the grid of this machine in one program: a lookup service (an RMI registry on the
 * locator port), a deployment manager and container that run processing unit jars, and an agent that starts the
 * process types of a folder of scripts (TYPE.sh, given the arguments), lists them and kills them. It commands no
 * other machine.
 * Usage: Grid -group NAME -port PORT -host NAME -processes DIR
 */
package standin.gigaspaces;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openspaces.admin.pu.ProcessingUnitAlreadyDeployedException;

/**
 * Groups without locators reach only the grid at localhost on port 4174 here, unlike XAP, which
 * finds the lookup services of the groups by multicast discovery.
 */
public class Grid implements GridService {
	public static final int DEFAULT_PORT = 4174;
	static final String REGISTRY_NAME = "grid";

	private final String group;
	private final String host;
	private final File processes;
	private final File logs;
	private final Map<String, ProcessingUnitContainer> units = new LinkedHashMap<>();
	private final Map<Integer, Process> started = new LinkedHashMap<>();
	private int nextAgentId = 1;

	public Grid(String group, String host, File processes, File logs) {
		this.group = group;
		this.host = host;
		this.processes = processes;
		this.logs = logs;
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		int port = Integer.parseInt(options.getOrDefault("-port", String.valueOf(DEFAULT_PORT)));
		String host = options.getOrDefault("-host", "localhost");
		System.setProperty("java.rmi.server.hostname", host);
		File logs = new File(System.getProperty("java.io.tmpdir"), "grid-" + port);
		logs.mkdirs();
		Grid grid = new Grid(options.getOrDefault("-group", ""), host, new File(options.getOrDefault("-processes", "processes")), logs);
		Registry registry = LocateRegistry.createRegistry(port);
		registry.rebind(REGISTRY_NAME, UnicastRemoteObject.exportObject(grid, 0));
		Runtime.getRuntime().addShutdownHook(new Thread(grid::shutdown));
		System.out.println("grid started: group " + grid.group + ", locator " + host + ":" + port + ", processes " + grid.processes
				+ ", logs " + logs);
	}

	@Override
	public String group() {
		return group;
	}

	@Override
	public String host() {
		return host;
	}

	@Override
	public synchronized int startProcess(String type, List<String> arguments) throws RemoteException {
		File script = new File(processes, type + ".sh");
		if (!script.isFile()) {
			throw new RemoteException("no process type " + type + " in " + processes);
		}
		List<String> command = new ArrayList<>();
		command.add("bash");
		command.add(script.getAbsolutePath());
		command.addAll(arguments);
		int agentId = nextAgentId++;
		try {
			Process p = new ProcessBuilder(command).redirectErrorStream(true)
					.redirectOutput(new File(logs, type + "-" + agentId + ".log")).start();
			started.put(agentId, p);
			System.out.println("agent: started " + type + " as agent id " + agentId + ", pid " + p.pid());
			return agentId;
		} catch (IOException e) {
			throw new RemoteException("cannot start " + type, e);
		}
	}

	@Override
	public synchronized void kill(int agentId) {
		Process p = started.remove(agentId);
		if (p != null) {
			p.descendants().forEach(ProcessHandle::destroy);
			p.destroy();
		}
	}

	@Override
	public synchronized long[][] processes() {
		List<long[]> alive = new ArrayList<>();
		started.forEach((id, p) -> {
			if (p.isAlive()) {
				alive.add(new long[] { id, p.pid() });
			}
		});
		return alive.toArray(new long[0][]);
	}

	@Override
	public synchronized String deploy(String jarPath, String sla, Map<String, String> contextProperties) throws RemoteException {
		File jar = new File(jarPath);
		String name = ProcessingUnitContainer.puName(jar);
		if (units.containsKey(name)) {
			throw new ProcessingUnitAlreadyDeployedException(name);
		}
		try {
			units.put(name, ProcessingUnitContainer.start(jar, contextProperties));
			System.out.println("deployed " + name + " from " + jarPath + (sla != null ? " with SLA " + sla : "") + " " + contextProperties);
			return name;
		} catch (IOException | RuntimeException e) {
			throw new RemoteException("cannot deploy " + jarPath + ": " + e, e);
		}
	}

	@Override
	public synchronized boolean undeploy(String puName) {
		ProcessingUnitContainer pu = units.remove(puName);
		if (pu == null) {
			return false;
		}
		for (String space : pu.spaces()) {
			SpaceEngine engine = Spaces.local(space);
			try {
				if (engine != null) {
					UnicastRemoteObject.unexportObject(engine, true);
				}
			} catch (RemoteException e) {
				// not exported: no one asked for it
			}
		}
		pu.stop();
		System.out.println("undeployed " + puName);
		return true;
	}

	@Override
	public synchronized List<String> processingUnits() {
		return new ArrayList<>(units.keySet());
	}

	@Override
	public synchronized SpaceStore space(String name) throws RemoteException {
		for (ProcessingUnitContainer pu : units.values()) {
			if (pu.spaces().contains(name)) {
				SpaceEngine engine = Spaces.local(name);
				try {
					return (SpaceStore) UnicastRemoteObject.toStub(engine);
				} catch (java.rmi.NoSuchObjectException e) {
					return (SpaceStore) UnicastRemoteObject.exportObject(engine, 0);
				}
			}
		}
		return null;
	}

	private synchronized void shutdown() {
		new ArrayList<>(units.keySet()).forEach(this::undeploy);
		new ArrayList<>(started.keySet()).forEach(this::kill);
	}

	/** The grid reached through the locators (host:port, comma-separated), or for a group through this machine's default port. */
	static GridService find(String groups, String locators) {
		List<String> addresses = new ArrayList<>();
		boolean byLocators = locators != null && !locators.trim().isEmpty();
		if (byLocators) {
			for (String l : locators.split(",")) {
				addresses.add(l.trim());
			}
		} else if (groups != null && !groups.trim().isEmpty()) {
			// With no locators, a group name is looked for only on this machine's default port. A
			// grid whose group is not among the names given leaves the search with null.
			addresses.add("localhost:" + DEFAULT_PORT);
		}
		for (String address : addresses) {
			int colon = address.lastIndexOf(':');
			try {
				String h = colon < 0 ? address : address.substring(0, colon);
				int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(address.substring(colon + 1));
				GridService grid = (GridService) LocateRegistry.getRegistry(h, port).lookup(REGISTRY_NAME);
				if (byLocators || groupMatches(grid.group(), groups)) {
					return grid;
				}
			} catch (Exception e) {
				// not there: try the next one
			}
		}
		return null;
	}

	private static boolean groupMatches(String group, String groups) {
		for (String g : groups.split(",")) {
			if (g.trim().equals(group)) {
				return true;
			}
		}
		return false;
	}

	static String hostAddress(String host) {
		try {
			return InetAddress.getByName(host).getHostAddress();
		} catch (IOException e) {
			return host;
		}
	}
}

/* GigaSpaces XAP stand-in (stubs/): what the grid of this machine offers to other processes. */
package standin.gigaspaces;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

/**
 * The grid program's lookup service, deployment manager, container and agent, reached through an RMI registry on the
 * grid's locator port.
 */
public interface GridService extends Remote {
	/** The lookup group the grid belongs to. */
	String group() throws RemoteException;

	/** The name of this machine as the grid reports it. */
	String host() throws RemoteException;

	/** Starts a process type from the grid's folder of scripts with the arguments; returns its agent id. */
	int startProcess(String type, List<String> arguments) throws RemoteException;

	void kill(int agentId) throws RemoteException;

	/** {agent id, process id} of each process the agent started that still runs. */
	long[][] processes() throws RemoteException;

	/** Runs a processing unit jar in the grid's container; returns the PU name. */
	String deploy(String jarPath, String sla, Map<String, String> contextProperties) throws RemoteException;

	/** Stops a deployed processing unit; false when none has that name. */
	boolean undeploy(String puName) throws RemoteException;

	List<String> processingUnits() throws RemoteException;

	/** A space that a deployed processing unit declares, or null. */
	SpaceStore space(String name) throws RemoteException;
}

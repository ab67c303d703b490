/* GigaSpaces XAP stand-in (stubs/): the operations of a space, the same in this process and from another one. */
package standin.gigaspaces;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * A space's operations on copies (snapshots). Transactions are ids handed out by begin(); 0 means none. Timeouts
 * are in milliseconds; modifiers are the flags of {@link Modifiers}.
 */
public interface SpaceStore extends Remote {
	String name() throws RemoteException;

	long begin(long timeoutMs) throws RemoteException;

	void commit(long tx) throws RemoteException;

	void abort(long tx) throws RemoteException;

	/** Reads (or takes) up to max matches, waiting up to timeoutMs for the first one. */
	Snapshot[] read(Query query, long tx, int modifiers, int max, long timeoutMs, boolean take) throws RemoteException;

	void write(Snapshot entry, long tx, int modifiers) throws RemoteException;

	int count(Query query, long tx, int modifiers) throws RemoteException;

	int change(Query query, long tx, java.util.List<Object[]> operations) throws RemoteException;
}

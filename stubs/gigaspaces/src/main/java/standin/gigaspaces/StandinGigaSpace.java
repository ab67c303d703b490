/* GigaSpaces XAP stand-in (stubs/): GigaSpace over a space proxy, joining the thread's transaction. */
package standin.gigaspaces;

import java.lang.reflect.Array;
import java.rmi.RemoteException;

import org.openspaces.core.GigaSpace;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.transaction.PlatformTransactionManager;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.ClearModifiers;
import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.TakeModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.gigaspaces.query.ISpaceQuery;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SQLQuery;

public class StandinGigaSpace implements GigaSpace {
	private final SpaceProxy space;
	private final PlatformTransactionManager transactionManager;

	public StandinGigaSpace(SpaceProxy space, PlatformTransactionManager transactionManager) {
		this.space = space;
		this.transactionManager = transactionManager;
	}

	@Override
	public IJSpace getSpace() {
		return space;
	}

	PlatformTransactionManager transactionManager() {
		return transactionManager;
	}

	/** Takes the first entry matching a template or query, waiting up to the timeout (for polling containers). */
	Object takeMatching(Object template, long timeout) {
		return first(read(template, Modifiers.NONE, 1, timeout, true));
	}

	private interface Call<R> {
		R run(long tx) throws RemoteException;
	}

	private <R> R call(Call<R> call) {
		try {
			long tx = transactionManager instanceof StandinTransactionManager
					? ((StandinTransactionManager) transactionManager).currentTx(space.store) : 0;
			return call.run(tx);
		} catch (RemoteException e) {
			throw new DataAccessResourceFailureException("space " + space.getName() + " unreachable: " + e.getMessage(), e);
		}
	}

	/** The class of the entries an operation returns. */
	private static Class<?> typeOf(Object query) {
		return query instanceof SQLQuery ? ((SQLQuery<?>) query).getType() : query instanceof Class ? (Class<?>) query : query.getClass();
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] materialize(Snapshot[] found, Class<?> type) {
		ClassLoader loader = type.getClassLoader() != null ? type.getClassLoader() : Thread.currentThread().getContextClassLoader();
		T[] result = (T[]) Array.newInstance(type, found.length);
		for (int i = 0; i < found.length; i++) {
			result[i] = (T) found[i].materialize(loader);
		}
		return result;
	}

	private <T> T[] read(Object query, int modifiers, int max, long timeout, boolean take) {
		Query q = Query.of(query);
		Snapshot[] found = call(tx -> space.store.read(q, tx, modifiers, max, timeout, take));
		return materialize(found, typeOf(query));
	}

	private static <T> T first(T[] found) {
		return found.length == 0 ? null : found[0];
	}

	@Override
	public <T> T[] readMultiple(ISpaceQuery<T> query, int maxEntries, ReadModifiers modifiers) {
		return read(query, Modifiers.of(modifiers), maxEntries, 0, false);
	}

	@Override
	public <T> T[] readMultiple(ISpaceQuery<T> query, int maxEntries) {
		return read(query, Modifiers.NONE, maxEntries, 0, false);
	}

	@Override
	public <T> T[] readMultiple(ISpaceQuery<T> query) {
		return read(query, Modifiers.NONE, Integer.MAX_VALUE, 0, false);
	}

	@Override
	public <T> T[] readMultiple(T template, int maxEntries) {
		return read(template, Modifiers.NONE, maxEntries, 0, false);
	}

	@Override
	public <T> void write(T entry) {
		write(entry, null);
	}

	@Override
	public <T> void write(T entry, WriteModifiers modifiers) {
		Snapshot s = Snapshot.of(entry);
		call(tx -> {
			space.store.write(s, tx, Modifiers.of(modifiers));
			return null;
		});
	}

	/**
	 * The lease and timeout are ignored here, while in GigaSpaces the lease limits how long a
	 * written entry stays in the space.
	 */
	@Override
	public <T> void write(T entry, long lease, long timeout, WriteModifiers modifiers) {
		write(entry, modifiers);
	}

	@Override
	public <T> void writeMultiple(T[] entries) {
		writeMultiple(entries, null);
	}

	@Override
	public <T> void writeMultiple(T[] entries, WriteModifiers modifiers) {
		for (T entry : entries) {
			write(entry, modifiers);
		}
	}

	@Override
	public <T> T read(ISpaceQuery<T> query, long timeout, ReadModifiers modifiers) {
		return first(read(query, Modifiers.of(modifiers), 1, timeout, false));
	}

	@Override
	public <T> T read(T template) {
		return first(read(template, Modifiers.NONE, 1, 0, false));
	}

	@Override
	public <T> T read(ISpaceQuery<T> query) {
		return first(read(query, Modifiers.NONE, 1, 0, false));
	}

	@Override
	public <T> T read(T template, long timeout, ReadModifiers modifiers) {
		return first(read(template, Modifiers.of(modifiers), 1, timeout, false));
	}

	@Override
	public <T> T read(ISpaceQuery<T> query, long timeout) {
		return first(read(query, Modifiers.NONE, 1, timeout, false));
	}

	@Override
	public <T> T readById(Class<T> type, Object id) {
		return first(byId(type, id, 0, false));
	}

	private <T> T[] byId(Class<T> type, Object id, long timeout, boolean take) {
		Query q = Query.byId(type, id);
		Snapshot[] found = call(tx -> space.store.read(q, tx, Modifiers.NONE, 1, timeout, take));
		return materialize(found, type);
	}

	@Override
	public <T> T take(ISpaceQuery<T> query) {
		return first(read(query, Modifiers.NONE, 1, 0, true));
	}

	@Override
	public <T> T take(T template) {
		return first(read(template, Modifiers.NONE, 1, 0, true));
	}

	@Override
	public <T> T take(ISpaceQuery<T> query, long timeout) {
		return first(read(query, Modifiers.NONE, 1, timeout, true));
	}

	@Override
	public <T> T takeById(Class<T> type, Object id) {
		return first(byId(type, id, 0, true));
	}

	/**
	 * The routing value is ignored here, while in GigaSpaces it selects the partition to take
	 * from.
	 */
	@Override
	public <T> T takeById(Class<T> type, Object id, Object routing, long timeout) {
		return first(byId(type, id, timeout, true));
	}

	@Override
	public <T> T[] takeMultiple(ISpaceQuery<T> query, int maxEntries) {
		return read(query, Modifiers.NONE, maxEntries, 0, true);
	}

	/**
	 * The take modifiers are dropped and NONE is used instead, while GigaSpaces applies the given
	 * modifiers.
	 */
	@Override
	public <T> T[] takeMultiple(ISpaceQuery<T> query, int maxEntries, TakeModifiers modifiers) {
		return read(query, Modifiers.NONE, maxEntries, 0, true);
	}

	@Override
	public <T> T[] takeMultiple(T template) {
		return read(template, Modifiers.NONE, Integer.MAX_VALUE, 0, true);
	}

	@Override
	public int count(Object template, CountModifiers modifiers) {
		Query q = Query.of(template);
		return call(tx -> space.store.count(q, tx, Modifiers.of(modifiers)));
	}

	@Override
	public int count(Object template) {
		return count(template, null);
	}

	@Override
	public void clear(Object template) {
		clear(template, null);
	}

	/**
	 * The clear modifiers are ignored here, while GigaSpaces applies them.
	 */
	@Override
	public int clear(Object template, ClearModifiers modifiers) {
		Query q = Query.of(template);
		return call(tx -> space.store.read(q, tx, Modifiers.NONE, Integer.MAX_VALUE, 0, true).length);
	}

	@Override
	public <T> void change(ISpaceQuery<T> query, ChangeSet changes) {
		changeMatching(query, changes);
	}

	@Override
	public <T> void change(T template, ChangeSet changes) {
		changeMatching(template, changes);
	}

	private void changeMatching(Object query, ChangeSet changes) {
		Query q = Query.of(query);
		call(tx -> space.store.change(q, tx, changes.getOperations()));
	}
}

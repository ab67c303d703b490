/*
 * GigaSpaces XAP stand-in (stubs/): the space itself, an in-memory store of entry copies with transactions, locks,
 * blocking operations and notifications, as the project's callers rely on them.
 */
package standin.gigaspaces;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.springframework.dao.CannotAcquireLockException;
import org.springframework.dao.DataRetrievalFailureException;
import org.openspaces.core.EntryAlreadyInSpaceException;

/**
 * The entries in insertion order. An entry changed by a transaction keeps its committed state beside the pending
 * one and is locked by that transaction until it commits or aborts (or its timeout passes). Readers without a
 * transaction see committed state; READ_COMMITTED also does inside a transaction; DIRTY_READ sees pending state;
 * other transactions' reads, takes and exclusive reads skip a locked entry.
 */
public class SpaceEngine implements SpaceStore {
	private static final long LOCK_WAIT_MS = 10000;
	static final long DEFAULT_TX_TIMEOUT_MS = 60000;

	private final String name;
	private final Map<Long, Record> records = new LinkedHashMap<>();
	private final Map<Long, Tx> txs = new LinkedHashMap<>();
	private final List<Listener> listeners = new CopyOnWriteArrayList<>();
	private final ExecutorService notifier;
	private long nextSeq = 1;
	private long nextTx = 1;
	private long nextAutoId = 1;

	private static final class Record {
		final long seq;
		Snapshot committed;
		Snapshot pending;
		Tx owner;
		boolean taken;

		Record(long seq) {
			this.seq = seq;
		}
	}

	private static final class Tx {
		final long id;
		final long deadline;
		final Set<Record> touched = new LinkedHashSet<>();

		Tx(long id, long deadline) {
			this.id = id;
			this.deadline = deadline;
		}
	}

	private static final class Listener {
		final Query query;
		final boolean onWrite;
		final boolean onUpdate;
		final Consumer<Snapshot> handler;

		Listener(Query query, boolean onWrite, boolean onUpdate, Consumer<Snapshot> handler) {
			this.query = query;
			this.onWrite = onWrite;
			this.onUpdate = onUpdate;
			this.handler = handler;
		}
	}

	public SpaceEngine(String name) {
		this.name = name;
		notifier = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "space-" + name + "-notify");
			t.setDaemon(true);
			return t;
		});
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public synchronized long begin(long timeoutMs) {
		long id = nextTx++;
		txs.put(id, new Tx(id, System.currentTimeMillis() + (timeoutMs > 0 ? timeoutMs : DEFAULT_TX_TIMEOUT_MS)));
		return id;
	}

	@Override
	public void commit(long txId) {
		List<Object[]> events = new ArrayList<>();
		synchronized (this) {
			expire();
			Tx t = txs.remove(txId);
			if (t == null) {
				throw new IllegalStateException("transaction " + txId + " is not active (ended or timed out)");
			}
			for (Record r : t.touched) {
				if (r.owner != t) {
					continue;
				}
				if (r.taken) {
					records.remove(r.seq);
				} else if (r.pending != null) {
					events.add(new Object[] { r.committed == null, r.pending });
					r.committed = r.pending;
				}
				release(r);
			}
			notifyAll();
		}
		fire(events);
	}

	@Override
	public synchronized void abort(long txId) {
		Tx t = txs.remove(txId);
		if (t != null) {
			rollback(t);
		}
	}

	private void rollback(Tx t) {
		for (Record r : t.touched) {
			if (r.owner == t) {
				if (r.committed == null) {
					records.remove(r.seq);
				}
				release(r);
			}
		}
		notifyAll();
	}

	private static void release(Record r) {
		r.owner = null;
		r.pending = null;
		r.taken = false;
	}

	/** Aborts the transactions whose timeout has passed. */
	private void expire() {
		long now = System.currentTimeMillis();
		for (Iterator<Tx> i = txs.values().iterator(); i.hasNext();) {
			Tx t = i.next();
			if (t.deadline < now) {
				i.remove();
				rollback(t);
			}
		}
	}

	private Tx tx(long txId) {
		if (txId == 0) {
			return null;
		}
		Tx t = txs.get(txId);
		if (t == null) {
			throw new IllegalStateException("transaction " + txId + " is not active (ended or timed out)");
		}
		return t;
	}

	/** The entry as the caller sees it, or null when it is hidden or locked for this operation. */
	private static Snapshot view(Record r, Tx t, int modifiers, boolean lock) {
		if (r.owner == null) {
			return r.committed;
		}
		if (r.owner == t || (!lock && (modifiers & Modifiers.DIRTY_READ) != 0)) {
			return r.taken ? null : r.pending != null ? r.pending : r.committed;
		}
		if (lock || (t != null && (modifiers & Modifiers.READ_COMMITTED) == 0)) {
			return null;
		}
		return r.committed;
	}

	@Override
	public synchronized Snapshot[] read(Query query, long txId, int modifiers, int max, long timeoutMs, boolean take) {
		long deadline = System.currentTimeMillis() + timeoutMs;
		boolean exclusive = (modifiers & Modifiers.EXCLUSIVE_READ_LOCK) != 0;
		while (true) {
			expire();
			Tx t = tx(txId);
			IdentityHashMap<Snapshot, Record> found = new IdentityHashMap<>();
			List<Snapshot> matches = new ArrayList<>();
			for (Record r : records.values()) {
				Snapshot v = view(r, t, modifiers, take || exclusive);
				if (v != null && query.matches(v)) {
					found.put(v, r);
					matches.add(v);
				}
			}
			matches = query.order(matches);
			if (matches.size() > max) {
				matches = new ArrayList<>(matches.subList(0, max));
			}
			for (Snapshot v : matches) {
				Record r = found.get(v);
				if (take && t == null) {
					records.remove(r.seq);
				} else if (t != null && (take || exclusive)) {
					r.owner = t;
					r.taken = take;
					t.touched.add(r);
				}
			}
			long left = deadline - System.currentTimeMillis();
			if (!matches.isEmpty() || left <= 0 || Thread.currentThread().isInterrupted()) {
				if (take && !matches.isEmpty()) {
					notifyAll();
				}
				Snapshot[] result = new Snapshot[matches.size()];
				for (int i = 0; i < result.length; i++) {
					result[i] = matches.get(i).copy();
				}
				return result;
			}
			pause(left);
		}
	}

	/** Waits for a change; an interrupted wait ends as a time-out would (the caller is being stopped). */
	private void pause(long left) {
		try {
			wait(Math.min(left, 100));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void write(Snapshot entry, long txId, int modifiers) {
		List<Object[]> events = new ArrayList<>();
		synchronized (this) {
			Snapshot value = entry.copy();
			if (value.autoGenerateId && value.id() == null) {
				// A generated id is the space name, a dash and a per-space counter, such as name-1
				// then name-2, unlike the UID strings XAP generates.
				value.props.put(value.idProperty, name + "-" + nextAutoId++);
			}
			long deadline = System.currentTimeMillis() + LOCK_WAIT_MS;
			while (true) {
				expire();
				Tx t = tx(txId);
				Record r = value.id() == null ? null : findById(value.type(), value.id());
				if (r == null) {
					if ((modifiers & Modifiers.PARTIAL_UPDATE) != 0) {
						throw new DataRetrievalFailureException("no " + value.type() + " with id " + value.id() + " to update");
					}
					r = new Record(nextSeq++);
					records.put(r.seq, r);
					if (t == null) {
						r.committed = value;
						events.add(new Object[] { true, value });
					} else {
						r.pending = value;
						r.owner = t;
						t.touched.add(r);
					}
					break;
				}
				if ((modifiers & Modifiers.WRITE_ONLY) != 0 && !(r.owner == t && r.taken)) {
					throw new EntryAlreadyInSpaceException(value.type() + " with id " + value.id() + " is already in space " + name);
				}
				if (r.owner == null || r.owner == t) {
					Snapshot current = r.owner == t && r.pending != null ? r.pending : r.committed;
					if ((modifiers & Modifiers.PARTIAL_UPDATE) != 0) {
						Snapshot merged = current.copy();
						value.props.forEach((k, v) -> {
							if (v != null) {
								merged.props.put(k, v);
							}
						});
						value = merged;
					}
					update(r, t, value, events);
					break;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0 || Thread.currentThread().isInterrupted()) {
					throw new CannotAcquireLockException(value.type() + " with id " + value.id() + " is locked by another transaction");
				}
				pause(left);
			}
			notifyAll();
		}
		fire(events);
	}

	private void update(Record r, Tx t, Snapshot value, List<Object[]> events) {
		if (t == null) {
			r.committed = value;
			events.add(new Object[] { false, value });
		} else {
			r.owner = t;
			r.pending = value;
			r.taken = false;
			t.touched.add(r);
		}
	}

	private Record findById(String type, Object id) {
		for (Record r : records.values()) {
			Snapshot s = r.committed != null ? r.committed : r.pending;
			if (s.type().equals(type) && Snapshot.valueEquals(s.id(), id)) {
				return r;
			}
		}
		return null;
	}

	@Override
	public synchronized int count(Query query, long txId, int modifiers) {
		expire();
		Tx t = tx(txId);
		int n = 0;
		for (Record r : records.values()) {
			Snapshot v = view(r, t, modifiers, false);
			if (v != null && query.matches(v)) {
				n++;
			}
		}
		return n;
	}

	@Override
	public int change(Query query, long txId, List<Object[]> operations) {
		List<Object[]> events = new ArrayList<>();
		int n = 0;
		synchronized (this) {
			expire();
			Tx t = tx(txId);
			for (Record r : new ArrayList<>(records.values())) {
				Snapshot v = view(r, t, Modifiers.NONE, true);
				if (v != null && query.matches(v)) {
					Snapshot changed = v.copy();
					for (Object[] op : operations) {
						String path = (String) op[0];
						changed.props.put(path, op.length == 2 ? Snapshot.toValue(op[1]) : add(changed.get(path), (Long) op[1]));
					}
					update(r, t, changed, events);
					n++;
				}
			}
			notifyAll();
		}
		fire(events);
		return n;
	}

	private static Object add(Object value, long delta) {
		if (value instanceof Integer) {
			return (int) (((Integer) value) + delta);
		}
		if (value instanceof Double) {
			return ((Double) value) + delta;
		}
		return (value == null ? 0L : ((Number) value).longValue()) + delta;
	}

	/** Calls the handler with a copy of each entry written (onWrite) or updated (onUpdate) that matches, after commit. */
	public Object addListener(Query query, boolean onWrite, boolean onUpdate, Consumer<Snapshot> handler) {
		Listener l = new Listener(query, onWrite, onUpdate, handler);
		listeners.add(l);
		return l;
	}

	public void removeListener(Object listener) {
		listeners.remove(listener);
	}

	private void fire(List<Object[]> events) {
		if (events.isEmpty() || listeners.isEmpty()) {
			return;
		}
		notifier.execute(() -> {
			for (Object[] e : events) {
				boolean written = (Boolean) e[0];
				Snapshot s = (Snapshot) e[1];
				for (Listener l : listeners) {
					if ((written ? l.onWrite : l.onUpdate) && l.query.matches(s)) {
						try {
							l.handler.accept(s.copy());
						} catch (RuntimeException ex) {
							// a failing listener does not stop the others
						}
					}
				}
			}
		});
	}
}

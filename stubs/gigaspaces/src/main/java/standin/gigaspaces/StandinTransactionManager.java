/* GigaSpaces XAP stand-in (stubs/): the transaction manager that space operations join (Spring's programmatic API). */
package standin.gigaspaces;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionSystemException;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.SmartTransactionObject;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * A Spring transaction manager whose transaction begins a transaction on each space that an operation of the thread
 * touches, and commits or aborts them all together. Nested getTransaction calls join the outer one.
 */
public class StandinTransactionManager extends AbstractPlatformTransactionManager {
	private static final long serialVersionUID = 1L;

	/** The transaction bound to the thread: a space transaction id per store. */
	private static final class SpaceTransaction {
		final long timeoutMs;
		final Map<SpaceStore, Long> ids = new LinkedHashMap<>();

		SpaceTransaction(long timeoutMs) {
			this.timeoutMs = timeoutMs;
		}
	}

	/** The holder in the thread's resources, or null. */
	private static final class Holder implements SmartTransactionObject {
		SpaceTransaction tx;
		boolean rollbackOnly;

		@Override
		public boolean isRollbackOnly() {
			return rollbackOnly;
		}

		@Override
		public void flush() {
		}
	}

	/** The thread's transaction id on the given store (begun on first use), 0 without a transaction. */
	long currentTx(SpaceStore store) throws RemoteException {
		Holder h = (Holder) TransactionSynchronizationManager.getResource(this);
		if (h == null || h.tx == null) {
			return 0;
		}
		Long id = h.tx.ids.get(store);
		if (id == null) {
			id = store.begin(h.tx.timeoutMs);
			h.tx.ids.put(store, id);
		}
		return id;
	}

	@Override
	protected Object doGetTransaction() {
		Holder h = (Holder) TransactionSynchronizationManager.getResource(this);
		return h != null ? h : new Holder();
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		return ((Holder) transaction).tx != null;
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
		int seconds = determineTimeout(definition);
		Holder h = (Holder) transaction;
		h.tx = new SpaceTransaction(seconds == TransactionDefinition.TIMEOUT_DEFAULT ? 0 : seconds * 1000L);
		TransactionSynchronizationManager.bindResource(this, h);
	}

	@Override
	protected Object doSuspend(Object transaction) {
		((Holder) transaction).tx = null;
		return TransactionSynchronizationManager.unbindResource(this);
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
		TransactionSynchronizationManager.bindResource(this, suspendedResources);
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
		SpaceTransaction tx = ((Holder) status.getTransaction()).tx;
		for (Map.Entry<SpaceStore, Long> e : tx.ids.entrySet()) {
			try {
				e.getKey().commit(e.getValue());
			} catch (RemoteException | RuntimeException ex) {
				throw new TransactionSystemException("commit failed: " + ex.getMessage(), ex);
			}
		}
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
		SpaceTransaction tx = ((Holder) status.getTransaction()).tx;
		for (Map.Entry<SpaceStore, Long> e : tx.ids.entrySet()) {
			try {
				e.getKey().abort(e.getValue());
			} catch (RemoteException | RuntimeException ex) {
				throw new TransactionSystemException("rollback failed: " + ex.getMessage(), ex);
			}
		}
	}

	/** A participating transaction rolled back: the outer one can only roll back. */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
		((Holder) status.getTransaction()).rollbackOnly = true;
	}

	@Override
	protected void doCleanupAfterCompletion(Object transaction) {
		((Holder) transaction).tx = null;
		((Holder) transaction).rollbackOnly = false;
		TransactionSynchronizationManager.unbindResourceIfPossible(this);
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.transaction.manager;

import org.springframework.transaction.PlatformTransactionManager;

import standin.gigaspaces.StandinTransactionManager;

/** Builds the transaction manager that space operations join. */
public class DistributedJiniTxManagerConfigurer {
	private final StandinTransactionManager transactionManager = new StandinTransactionManager();

	/** The default transaction timeout in seconds. */
	public DistributedJiniTxManagerConfigurer defaultTimeout(int seconds) {
		transactionManager.setDefaultTimeout(seconds);
		return this;
	}

	public PlatformTransactionManager transactionManager() {
		return transactionManager;
	}

	public void destroy() throws Exception {
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core;

import org.springframework.transaction.PlatformTransactionManager;

import com.j_spaces.core.IJSpace;

import standin.gigaspaces.SpaceProxy;
import standin.gigaspaces.StandinGigaSpace;

/** Builds a GigaSpace over a space proxy. */
public class GigaSpaceConfigurer {
	private final IJSpace space;
	private PlatformTransactionManager transactionManager;

	public GigaSpaceConfigurer(IJSpace space) {
		this.space = space;
	}

	public GigaSpaceConfigurer transactionManager(PlatformTransactionManager transactionManager) {
		this.transactionManager = transactionManager;
		return this;
	}

	public GigaSpace gigaSpace() {
		return new StandinGigaSpace((SpaceProxy) space, transactionManager);
	}
}

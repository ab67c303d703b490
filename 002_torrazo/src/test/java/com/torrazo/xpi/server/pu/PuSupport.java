package com.torrazo.xpi.server.pu;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;

import standin.gigaspaces.ProcessingUnitContainer;

/**
 * Runs the built processing unit (target/mgxpi-gs.jar) in the grid container, with its space named for the test,
 * and gives the test a client of that space, as an outside process would have.
 */
public class PuSupport {
	private final ProcessingUnitContainer pu;
	private final GigaSpace gigaSpace;

	public PuSupport(String spaceName, String... contextProperties) throws Exception {
		Map<String, String> props = new HashMap<>();
		props.put("space-name", spaceName);
		// Arguments are key, value pairs, and a trailing key without a value is ignored. For
		// example, ("a", "1", "b") sets only a=1.
		for (int i = 0; i + 1 < contextProperties.length; i += 2) {
			props.put(contextProperties[i], contextProperties[i + 1]);
		}
		// The path is relative to the working directory, so the jar must first be built in the
		// module's target.
		pu = ProcessingUnitContainer.start(new File("target/mgxpi-gs.jar"), props);
		// The client finds the space through lookup group "test" and gets a distributed
		// transaction manager, as an outside process would.
		gigaSpace = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/" + spaceName).lookupGroups("test").space())
				.transactionManager(new DistributedJiniTxManagerConfigurer().transactionManager()).gigaSpace();
	}

	public GigaSpace gigaSpace() {
		return gigaSpace;
	}

	/** Waits up to ten seconds for the condition. */
	public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 200 checks 50 ms apart. The check after the loop counts a condition met at the very end.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	public void stop() {
		pu.stop();
	}
}

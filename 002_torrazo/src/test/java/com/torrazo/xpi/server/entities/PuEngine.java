package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.project.metadata.*;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.*;

/** Plays the engine on the PU's space: a server entry as start-servers writes it, then connect, load BP 1 and a licence, RUNNING. */
final class PuEngine {
	static ServerManagerEntity start(String space, ServerData server, boolean running, FlowMetadata... flows) throws Exception {
		String project = server.getProjectKey();
		ServerManagerEntity engine = connect(space, server);
		if (flows.length > 0) {
			ProjectMetadata metadata = new ProjectMetadata(project, server.getServerId());
			metadata.setIbpBuildVersion("1");
			metadata.addBP(new BpMetadata("test", project, 1, "BP_1"));
			metadata.getBpList().get(0).getFlowList().addAll(java.util.List.of(flows));
			engine.loadProject(metadata, false);
			engine.loadLicenseData("XPI", "SN-1", 1, 0, "vendor", "29991231", "sum");
		}
		if (running) {
			engine.updateProjectStateInitialized();
			engine.updateServerRunning();
		}
		return engine;
	}

	/** The server entry as start-servers leaves it (an id from the server counter, START_IN_PROGRESS), then the engine's connect. */
	static ServerManagerEntity connect(String space, ServerData server) throws Exception {
		SpaceServices cli = new SpaceServices(server.getProjectKey());
		cli.initGS(space, "test", null);
		server.setServerId(cli.getNextId(SpaceObjectType.SERVER).intValue());
		server.setStatus(ServerData.Status.START_IN_PROGRESS);
		Space.getSpace().getGigaSpace().write(server);
		ServerManagerEntity engine = new ServerManagerEntity(space, "test", null, server.getProjectKey(), server.getServerName(), server.getServerId());
		assertNotNull(engine.connect());
		return engine;
	}

	/** a flow of BP 1 (timeout policy "P") */
	static FlowMetadata flow(String project, int flowId, boolean enabled, boolean active, int timeoutSec) {
		return new FlowMetadata(project, "test", 1, flowId, "F" + flowId, 0, enabled, active, timeoutSec, "P", "N", 0, 0);
	}
}

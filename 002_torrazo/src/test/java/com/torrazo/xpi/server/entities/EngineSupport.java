/*
 * Builds, inside the test JVM, the state an engine finds at start-up, so entity tests run without
 * a processing unit. It opens an embedded space and writes a server entry marked START_IN_PROGRESS
 * under a fresh id. A ServerManagerEntity then connects to that entry, loads a one-BP project and
 * marks it initialized. worker() connects more workers to the same server, and gigaSpace() lets
 * tests read the space directly.
 */
package com.torrazo.xpi.server.entities;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.project.metadata.BpMetadata;
import com.torrazo.xpi.server.data.project.metadata.ProjectMetadata;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.spacebridge.spaceservices.Space;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.space.UrlSpaceConfigurer;

/** Plays the grid and the engine: the module's space, a started server entry, connect, load, RUNNING. */
final class EngineSupport {
	static final String SPACE = "TEST_SPACE";

	static synchronized ServerManagerEntity startProject(String project) throws Exception {
		// The "/./" URL opens the space embedded in this JVM before initGS, so SpaceServices
		// connects to a space that already exists.
		new UrlSpaceConfigurer("/./" + SPACE).space();
		SpaceServices cli = new SpaceServices(project);
		cli.initGS(SPACE, "TEST_GROUP", null);
		int serverId = cli.getNextId(SpaceObjectType.SERVER).intValue();
		ServerData started = new ServerData("CLI", project, "localhost", 0, false, false, 2);
		started.setServerId(serverId);
		started.setStatus(ServerData.Status.START_IN_PROGRESS);
		gigaSpace().write(started);

		ServerManagerEntity server = new ServerManagerEntity(SPACE, "TEST_GROUP", null, project, "localhost", serverId);
		assertNotNull(server.connect());
		ProjectMetadata metadata = new ProjectMetadata(project, serverId);
		metadata.setIbpBuildVersion("1");
		metadata.addBP(new BpMetadata("test", project, 1, "BP_1"));
		server.loadProject(metadata, false);
		server.updateProjectStateInitialized();
		return server;
	}

	static WorkerEntity worker(ServerManagerEntity server) throws Exception {
		WorkerEntity worker = new WorkerEntity(server.getProjectKey(), server.getServerId());
		worker.connect();
		return worker;
	}

	static GigaSpace gigaSpace() {
		return Space.getSpace().getGigaSpace();
	}
}

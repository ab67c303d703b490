/*
 * Sends external request messages into the space and waits for the matching response. It also
 * checks through the SpaceBridge singleton whether a project is in the RUNNING state. The logger
 * must be set with setLogger first, because each of these methods reads its module on entry. Each
 * one switches the logger to REQUESTER and sets the previous module back before returning. The
 * main method shows the call order: create the entity, set the logger, connect, then query.
 */
package com.torrazo.xpi.server.entities;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.ILogModules;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceBridge;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.messages.ExternalRequest;
import com.torrazo.xpi.server.messages.ExternalResponse;

public class ReqesterEntity {
	private static final LogModules module = LogModules.REQUESTER;
	private ExternalServicesLogger logger;

	public void setLogger(ExternalServicesLogger logger) {
		this.logger = logger;
	}

	public void writeReqMessage(ExternalRequest message) {
		// The caller's module is saved here and restored at the end, so logging from this method
		// is tagged REQUESTER without changing the shared logger for other users.
		ILogModules oldModule = this.logger.getModule();
		this.logger.setModule(module);

		String method_name = "writeReqMessage - ";
		logger.logWrapped(LogLevel.LEVEL_TRACE, method_name + " started");

		SpaceBridge.getSpaceBridge().writeOnly(message);
		this.logger.logWrapped(LogLevel.LEVEL_DEBUG, method_name + message + " sent to space");

		this.logger.logWrapped(LogLevel.LEVEL_TRACE, method_name + "finished");
		this.logger.setModule(oldModule);
	}

	public ExternalResponse getResponseMessage(String contextId, int timeoutInMilli) {
		ILogModules oldModule = this.logger.getModule();
		this.logger.setModule(module);

		// The timeout is logged in whole seconds by integer division, so 2500 ms shows as 2.
		logger.logWrapped(
				LogLevel.LEVEL_DEBUG,
				"getResponseMessage - started.ContextID:[%s],Timeout:[%d seconds]",
				contextId, timeoutInMilli / 1000);

		SpaceBridge bridge = SpaceBridge.getSpaceBridge();
		// Blocks for up to timeoutInMilli, taking (removing) the ExternalResponse found under
		// contextId, which is passed as both key arguments. The result is cast without a check and
		// can be null.
		ExternalResponse response = (ExternalResponse) bridge.takeById(
				ExternalResponse.class,
				contextId,
				contextId,
				timeoutInMilli);

		// The received message is logged only when the response and its payload are both present.
		// A null response is still returned, so callers must handle it.
		if (response != null && response.getResponse() != null) {
			logger.logWrapped(LogLevel.LEVEL_DEBUG, "getResponseMessage - received from space");
		}

		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "finished");
		this.logger.setModule(oldModule);
		return response;
	}

	public boolean isProjectRunning(String projectName) {
		ILogModules oldModule = this.logger.getModule();
		this.logger.setModule(module);

		logger.logWrapped(LogLevel.LEVEL_TRACE, "isProjectRunning started");

		// The stored projectKey does not have the prefix, so it is removed before querying. For
		// example, "IFSOrders" becomes "Orders".
		projectName = withoutPrefix(projectName);
		String queryString = "projectKey = ? and projectState = ?";
		ProjectState running = ProjectState.RUNNING;
		// Each ? is replaced with %s, so the log line shows the query with the actual key and
		// state filled in.
		logger.logWrapped(LogLevel.LEVEL_DEBUG, "Query:" + queryString.replace("?", "%s"), projectName, running);
		SQLQuery<ProjectData> query = new SQLQuery<ProjectData>(ProjectData.class, queryString);
		query.setParameters(projectName, running);
		// A project counts as running only when at least one ProjectData matches both the key and
		// RUNNING.
		boolean result = SpaceBridge.getSpaceBridge().read(query) != null;
		logger.logWrapped(LogLevel.LEVEL_DEBUG, "isProjectRunning? " + (result ? "yes" : "no"));

		this.logger.setModule(oldModule);
		return result;
	}

	public boolean connect(String spaceName, String spaceGroup, String spaceLocators) {
		return SpaceBridge.getSpaceBridge().initGS(spaceName, new SpaceDiscoveryObject(spaceGroup, spaceLocators));
	}

	public static void main(String[] args) throws Exception {
		ReqesterEntity entity = new ReqesterEntity();
		// Sets the logger field directly, which the later isProjectRunning call needs.
		entity.logger = new ExternalServicesLogger(System.out, module, false, 30);
		if (entity.connect("MAGIC_SPACE", "Magicxpi-4.0.0_demo-host", "")) {
			String projectName = "simpleSendRcv";
			System.out.println("Exist?" + entity.isProjectRunning(projectName));
		}
	}

	/**
	 * Removes only a single leading "IFS" and returns other names unchanged. A null name throws
	 * NullPointerException from startsWith.
	 */
	private String withoutPrefix(String project) {
		String result = project;
		String prefix = "IFS";
		if (project.startsWith(prefix) ) {
			result = result.substring(prefix.length());
		}

		return result;
	}
}

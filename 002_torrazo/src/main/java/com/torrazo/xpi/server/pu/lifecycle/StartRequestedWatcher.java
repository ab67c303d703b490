/*
 * Moves servers out of START_REQUESTED. The polling container hands each matching ServerData to
 * processStartRequestedServers, and the returned object is written back to the space. A server
 * with a blank host is set to RUNNING, and the project file is checked before anything else. If
 * the host has no agent, the watcher counts a retry with a delay and, past the retry limit, moves
 * to the next host through retryServerStatus. If an agent is there, it fills the global parameter
 * template, starts the process and, when it gets a positive GSA id, sets START_IN_PROGRESS.
 */
package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.ServerData.Status;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.openspaces.events.EventDriven;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;

@EventDriven
@Polling(receiveTimeout = 1000, gigaSpace = "gigaSpace")
@TransactionalEvent
public class StartRequestedWatcher extends StatusWatcherBase {

	/**
	 * setStatus runs after super so the receive handler is built for START_REQUESTED.
	 */
	public StartRequestedWatcher() {
		super(LogModules.SPACE_PU_STARTUP);
		super.setStatus(Status.START_REQUESTED);
	}

	@SpaceDataEvent
	public ServerData processStartRequestedServers(ServerData serverData) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, status + " started");
		if (serverData == null) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, status + " terminated. ServerData is null");
			return serverData;
		}

		// The template keeps one %s for the later action text; e.g. host "h1", id 7 gives
		// "<status> - %s.Host:[h1],ID:[7]".
		String messageFormat = "Host:[%s],ID:[%d]";
		String host = serverData.getServerName();
		Integer id = serverData.getServerId();
		messageFormat = status + " - %s." + String.format(messageFormat, host, id);

		Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, "Server"));
		// A blank host ends the attempt at once: the entry goes back as RUNNING without any agent
		// call.
		if (Utils.isEmptyOrBlank(host)) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module,
					String.format(messageFormat, "terminated. ServerData provided without host"));
			serverData.setStatus(Status.RUNNING);
			return serverData;
		}

		// The result is not used here, but the call can strip a trailing separator from the stored
		// projects directory, so it must run before createParameters reads it.
		validateProjectFile(serverData);
		try {
			// An exception here or in the retry branch lands in the outer catch, which only logs,
			// so the status stays as received.
			if (!admin.isAgentExist(host)) {

				// in case the GSA for server does not exist
				Integer retries = getStatusRetriesCount();
				String retriesMessage = GlobalSettings.isUnlimited(getStatusRetriesCount()) ? "UNLIMITED" : retries.toString();

				String message = String.format(messageFormat, "GSA not found for [HOST] retry [RETRY]/[RETRIES]");
				message = message.replace("[HOST]", host);
				message = message.replace("[RETRY]", "" + serverData.getRetryCount());
				message = message.replace("[RETRIES]", retriesMessage);
				Logger.logMessage(LogLevel.LEVEL_WARN, module, message);

				// Increments the retry count and calls incrementTime with getStatusDelayUnit (the
				// start-requested delay) in Calendar.SECOND units.
				super.incrementRetries(serverData);

				// With a limit of 3, the third pass without an agent brings the count to 3 and
				// triggers a move to the next host; an unlimited setting never triggers it.
				if (super.isExceededNumberOfRetries(serverData)) {
					retryServerStatus(serverData, Status.START_REQUESTED);
					Logger.logMessage(LogLevel.LEVEL_ERROR, module,
							String.format(messageFormat, "start server failed due to exceed number of retries"));
				}
			} else {

				String processName = null;

				// try to start process
				serverData.setValidateStateTime(new Date());
				try {
					processName = super.getMagicXpiProcessName();
					String processParams = createParameters(serverData, getGlobalSetting()
							.getMagicXPIconfigProcessParameters());
					String message = String.format(messageFormat, "starting");
					Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
					// Only a positive id counts as started; otherwise the entry stays
					// START_REQUESTED with its retry count untouched.
					Integer gsaID = admin.startProcess(host, processName, true, processParams);
					if (gsaID > 0) {
						serverData.setGsaID(gsaID);
						serverData.setStatus(Status.START_IN_PROGRESS);
						serverData.setRetryCount(0);
						Logger.logMessage(
								LogLevel.LEVEL_INFO,
								module,
								String.format(messageFormat,
										(String.format("started.New Status:[%s]", serverData.getStatus()))));
					}

				} catch (Exception e) {
					// failed to start process
					retryServerStatus(serverData, Status.START_REQUESTED);

					serverData.setFailureReason(e.getMessage());
					String message = String.format(messageFormat,
							(String.format("start failed.Process:[%s]", processName)));
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
				}
			}
		} catch (Exception e1) {
			// locate server failed
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "failed to locate GSA"), e1, 0);
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "finished"));

		return serverData;
	}

	/**
	 * Logs every placeholder value, then substitutes them into the template; e.g. projects
	 * directory "C:\p" with separator "\" gives "C:\\p\\" for [PROJECTS].
	 */
	private String createParameters(ServerData serverData, String template) {

		String projectsDir = serverData.getProjectsDirectory();
		String fileSeparator = System.getProperty("file.separator");

		String projectName = serverData.getProjectKey().trim();
		String serverId = serverData.getServerId().toString();

		String spaceName = getSpaceName();
		String projects = (projectsDir + fileSeparator).replace(fileSeparator, (fileSeparator + fileSeparator));

		String formatString = "\n%s = [%s]";

		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		writer.print(status);
		writer.printf(formatString, "template", template);
		writer.printf(formatString, "[PROJECTS_DIR]", projectsDir);
		writer.printf(formatString, "[PROJECT_NAME]", projectName);
		writer.printf(formatString, "[SERVER_ID]", serverId);
		writer.printf(formatString, "[SPACE]", spaceName);
		writer.printf(formatString, "[GROUP]", spaceGroup);
		writer.printf(formatString, "[LOCATORS]", spaceLocators);
		writer.printf(formatString, "[PROJECTS]", projects);
		String res = template.replace("[PROJECTS_DIR]", projectsDir);
		res = res.replace("[PROJECT_NAME]", projectName);
		res = res.replace("[SERVER_ID]", serverId);
		res = res.replace("[SPACE]", spaceName);
		res = res.replace("[GROUP]", spaceGroup);
		res = res.replace("[LOCATORS]", spaceLocators);
		res = res.replace("[PROJECTS]", projects);
		// Runs after all substitutions so commas inside substituted values are escaped too: "a,b"
		// becomes "a\,b".
		res = res.replace(",", "\\,");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, out.toString());

		return res;
	}

	/**
	 * Builds "<projectsDir>/<projectKey>/ifs.ini" and reports whether it exists; e.g.
	 * "/data/proj/" and key "P1" give "/data/proj/P1/ifs.ini", and "/data/proj" is stored back.
	 */
	private boolean validateProjectFile(ServerData data) {

		String fullPath = data.getProjectsDirectory().trim();
		// A blank directory returns false before any path is built.
		if (Utils.isEmptyOrBlank(fullPath))
			return false;

		String fileSeparator = System.getProperty("file.separator");

		if (fullPath.endsWith(fileSeparator))
			data.setProjectsDirectory(fullPath.substring(0, fullPath.length() - 1));

		if (!fullPath.endsWith(fileSeparator))
			fullPath += fileSeparator;

		fullPath += data.getProjectKey();
		fullPath += fileSeparator;
		fullPath += "ifs.ini";

		File file = new File(fullPath);

		boolean fileExists = file.exists();
		if (fileExists)
			Logger.logMessage(LogLevel.LEVEL_TRACE, module, status + " - file " + fullPath + " is VALID");
		else
			Logger.logMessage(LogLevel.LEVEL_WARN, module, status + " - file " + fullPath + " DOES NOT EXIST!!!");

		return fileExists;
	}

	@Override
	protected Integer getStatusRetriesCount() {
		// Both values come from global settings, read again on each call through a new
		// SpaceServices.
		return getGlobalSetting().getStartRequestedRetries();
	}

	@Override
	protected Integer getStatusDelayUnit() {
		return getGlobalSetting().getStartRequestedDelaySec();
	}

}

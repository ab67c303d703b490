package com.torrazo.xpi.server.pu.lifecycle;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.ServerData.Status;
import com.torrazo.xpi.server.spacebridge.spaceservices.Admin;
import com.torrazo.xpi.server.spacebridge.spaceservices.Space;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.Calendar;
import java.util.Map;

import javax.annotation.PreDestroy;

import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.polling.ReceiveHandler;

/**
 * Base for polling watchers that are each bound to one ServerData status. admin and the lookup
 * settings are static and shared by all watchers loaded by the same class loader.
 */
public abstract class StatusWatcherBase {
	protected static Admin admin = null;
	protected static String spaceGroup = "";
	protected static String spaceLocators = "";

	protected LogModules module;
	protected Status status;

	static {
		// Runs once at class load. A missing LOOKUPGROUPS or LOOKUPLOCATORS becomes "" after
		// quotes are removed.
		if (admin == null) {
			Map<String, String> env = System.getenv();
			spaceGroup = Utils.ensureNoQuotes(env.get("LOOKUPGROUPS"));
			if (spaceGroup == null)
				spaceGroup = "";
			spaceLocators = Utils.ensureNoQuotes(env.get("LOOKUPLOCATORS"));
			if (spaceLocators == null)
				spaceLocators = "";

			String iboilHomeName = Utils.ensureNoQuotes(System.getProperty("com.torrazo.ibolt.home"));
			LogModules logModule = LogModules.SPACE_PU_STARTUP;
			admin = new Admin(new SpaceDiscoveryObject(spaceGroup, spaceLocators));
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "********************************************************************************************************");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                                                                                                      *");
			String tmp = Utils.isEmpty(iboilHomeName) ? "EMPTY" : iboilHomeName;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     MAGICXPI HOME   = [" + tmp + "]");
			tmp = Utils.isEmpty(spaceGroup) ? "EMPTY" : spaceGroup;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     LOOKUP GROUP    = [" + tmp + "]");
			tmp = Utils.isEmpty(spaceLocators) ? "EMPTY" : spaceLocators;
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                     LOOKUP LOCATORS = [" + tmp + "]");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "*                                                                                                      *");
			Logger.logMessage(LogLevel.LEVEL_INFO, logModule, "********************************************************************************************************");
		}
	}

	protected StatusWatcherBase(LogModules module) {
		this.module = module;
	}

	/**
	 * The template does not select by status; the status-specific part is the handler created in
	 * setStatus.
	 */
	@EventTemplate
	public ServerData findServers() {
		return new ServerData();
	}

	@ReceiveHandler
	ReceiveServerDataHandler handler() {
		return handler;
	}

	/**
	 * Stays null until setStatus runs, which every subclass constructor does.
	 */
	private ReceiveServerDataHandler handler;

	@PostPrimary
	public void init() {
		Logger.logMessage(LogLevel.LEVEL_INFO, module, "*****" + getClass().getSimpleName() + "***** initialized");
	}

	/**
	 * The unlimited marker is checked first so it is never compared as a count. With a limit of 5,
	 * this returns true once the retry count reaches 5.
	 */
	protected boolean isExceededNumberOfRetries(ServerData serverData) {

		if (GlobalSettings.isUnlimited(getStatusRetriesCount()))
			return false;

		return (serverData.getRetryCount() >= getStatusRetriesCount());
	}

	/**
	 * Get number of retries for the handler
	 * 
	 * @return number of retries to try before failure, or a value treated as
	 *         unlimited by GlobalSettings.isUnlimited
	 */
	protected abstract Integer getStatusRetriesCount();

	/**
	 * @return type of delay for server, default set to seconds
	 */
	protected Integer getStatusDelayType() {
		return Calendar.SECOND;
	}

	/**
	 * @return delay unit of for the waiting between retries for each status
	 */
	protected abstract Integer getStatusDelayUnit();

	/**
	 * Extracts the delay number from a string of two words, for example
	 * "12 Seconds" returns 12. The caller decides the time unit.
	 * 
	 * @param value
	 *            the string to parse
	 * @return Integer - the retry delay, or null if the string is not made of
	 *         two words
	 */
	protected Integer getStatusDelayUnit(String value) {
		String[] strings = value.split(" ");
		// "12 Seconds" gives 12, "12" gives null, and "abc sec" throws NumberFormatException.
		return (strings.length != 2) ? null : new Integer(strings[0]);
	}

	protected GlobalSettings getGlobalSetting() {
		// A new SpaceServices is used on every call, so changed settings apply on the next poll.
		return new SpaceServices().getGlobalSettings();
	}

	protected void incrementRetries(ServerData data) {
		data.incementRetries();
		// Each retry delays the entry by getStatusDelayUnit units of getStatusDelayType; for
		// example 3 means 3 seconds.
		data.incrementTime(getStatusDelayUnit(), getStatusDelayType());
	}

	protected void setStatus(Status status) {
		this.status = status;
		// Changing the status replaces the receive handler.
		handler = new ReceiveServerDataHandler(status);
	}

	protected String getMagicXpiProcessName() {
		return getGlobalSetting().getMagicXPIconfigFileName();
	}

	protected String message(ServerData server, String action) {
		String proccess = getMagicXpiProcessName();
		Integer gsaID = server.getGsaID();
		String host = server.getServerName();

		String res = "[PROCESS_NAME][GSA_PID]@[HOST] [ACTION] ";
		res = res.replace("[PROCESS_NAME]", proccess);
		res = res.replace("[GSA_PID]", gsaID.toString());
		res = res.replace("[HOST]", host);
		res = res.replace("[ACTION]", action);

		return res + server;
	}

	protected String retryMessage(ServerData server, String action) {
		String proccess = getMagicXpiProcessName();
		Integer gsaID = server.getGsaID();
		String host = server.getServerName();
		Integer statusRetriesCount = getStatusRetriesCount();
		// Unlike message, null and blank fields are printed as "NULL" or "EMPTY" here instead of
		// being substituted directly.
		String statusRetriesString = (statusRetriesCount == null) ? "NULL" : statusRetriesCount.toString();
		Integer currentRetries = server.getRetryCount();
		String retriesString;
		if (currentRetries == null)
			retriesString = "NULL";
		else if (GlobalSettings.isUnlimited(currentRetries))
			retriesString = "UNLIMITED";
		else
			retriesString = currentRetries.toString();

		String res = "[PROCESS_NAME][GSA_PID]@[HOST] [ACTION] [RETRY]/[RETRIES] retries ";
		res = res.replace("[PROCESS_NAME]", Utils.isEmptyOrBlank(proccess) ? "EMPTY" : proccess);
		res = res.replace("[GSA_PID]", (gsaID == null) ? "NULL" : gsaID.toString());
		res = res.replace("[HOST]", Utils.isEmptyOrBlank(host) ? "EMPTY" : host);
		res = res.replace("[ACTION]", Utils.isEmptyOrBlank(action) ? "EMPTY" : action);
		res = res.replace("[RETRIES]", statusRetriesString);
		res = res.replace("[RETRY]", retriesString);
		return res + server;
	}

	protected String getSpaceName() {
		return Space.getSpace().getName();
	}

	@PreDestroy
	public void destroy() {
		// admin is shared, so the first watcher destroyed closes it and later destroy calls find
		// it null. The static block does not run again to recreate it.
		if (admin != null) {
			admin.close();
			admin = null;
			Logger.logMessage(LogLevel.LEVEL_INFO, module, this.getClass().getSimpleName() + ".destroy Admin object released");
		}
	}

	/**
	 * Moves the server to the next host in its list and sets it to
	 * START_REQUESTED. After the last host it goes back to the first one and
	 * increments the cycle retry counter. If no host is left to try, the server
	 * is set to START_FAILED.
	 * 
	 * @param server
	 *            ServerData object for the current server
	 * @param comeFromStatus
	 *            the status the server was in when the retry was requested
	 */
	public void retryServerStatus(ServerData server, Status comeFromStatus) {
		if (setNextServer(server, comeFromStatus)) {
			server.setStatus(Status.START_REQUESTED);
			// A new host starts with a full set of retries.
			server.setRetryCount(0);
		} else
		// rotate over all server list ,means no alternate left
		{
			server.setStatus(Status.START_FAILED);
		}
	}

	/**
	 * this is low level API for retry server mechanism
	 * 
	 * @param server
	 *            StartServerData objects, it's IN-OUT parameter but will affect
	 *            only serverName - as you know we support on dns name or host
	 *            name.
	 * @param comeFromStatus
	 *            when START_IN_PROGRESS or SERVER_INITIALIZING and the server
	 *            has a single host, no retry is done
	 * @return true if another host name was set on the server, false if the
	 *         retries should stop
	 */
	private boolean setNextServer(ServerData server, Status comeFromStatus) {
		SpaceServices spaceServices = new SpaceServices();
		// A maxCycle of -1 means there is no limit on cycles through the host list.
		int maxCycle = spaceServices.getGlobalSettings().getMaxRetryStartServerCycle();
		LogModules module = LogModules.SPACE_PU_STARTUP;
		String origialServerName = server.getServerName();
		int serversSize = server.getServers().size();

		// A server with a single host that was already starting is not retried.
		if ((comeFromStatus == Status.START_IN_PROGRESS || comeFromStatus == Status.SERVER_INITIALIZING) && serversSize == 1)
			return false;
		// With hosts [a,b,c] the order is a to b, b to c, then c back to a with the cycle count
		// incremented. With maxCycle 2, the third wrap returns false.
		for (int i = 0; i < serversSize; i++) {
			String srv = server.getServers().get(i);
			if (srv.equals(server.getServerName())) {
				// we found our current server name
				if (i + 1 < serversSize) {
					// we have more servers-name in the list:
					server.setServerName(server.getServers().get(i + 1));
					String msg = "The recovery mechanism is trying to start the engine with an ID of [" + server.getServerId()
							+ "] on the alternate host/IP [" + server.getServerName() + "]. ";
					Logger.logMessage(LogLevel.LEVEL_WARN, module, msg);
					writeActMessage(spaceServices, server, msg);
					return true;
				} else {// We exhausted servers list try again .)
					if (server.getCycleRetryCount() == null)
						server.setCycleRetryCount(0);
					server.setCycleRetryCount(server.getCycleRetryCount() + 1);
					if ((server.getCycleRetryCount() > maxCycle) && (maxCycle != -1)) {
						Logger.logMessage(
								LogLevel.LEVEL_WARN,
								module,
								"The engine [" + origialServerName + "] not found " + server.getCycleRetryCount()
										+ " times. moved to START_FAILED status.");
						return false; // stop retry condition
					}
					server.setServerName(server.getServers().get(0));// take
																		// first
																		// one

					String msg = "The recovery mechanism is trying to start the engine with an ID of [" + server.getServerId()
							+ "] on the primary host/IP [" + server.getServerName() + "]. ";
					Logger.logMessage(LogLevel.LEVEL_WARN, module, msg);
					writeActMessage(spaceServices, server, msg);
					Logger.logMessage(LogLevel.LEVEL_WARN, module,
							"The engine [" + origialServerName + "] not found. trying to load primary engine [" + server.getServerName() + "]. ");
					return true;
				}

			}
		}
		// Returns false when the current name is not in the list, which leads to START_FAILED.
		return false; // in case we haven't found a match.
	}

	// writes the message as an activity message of the server's project
	void writeActMessage(SpaceServices spaceServices, ServerData serverData, String msgString) {
		// Only the project key and the text vary; the other ids are fixed.
		String projectKey = serverData.getProjectKey();
		Integer bpId = 0;
		Integer flowId = 0;
		Long fsid = 0L;
		Integer stepId = 0;
		Integer messageTypeId = 15;
		String messageString = msgString;
		byte[] userBlob = null;
		Integer userCode = 0;
		String ext = "TXT";
		Boolean isTrigger = false;
		spaceServices.writeActMessage(projectKey, bpId, flowId, fsid, stepId, messageTypeId, messageString, userBlob, userCode, ext, isTrigger);
	}

}

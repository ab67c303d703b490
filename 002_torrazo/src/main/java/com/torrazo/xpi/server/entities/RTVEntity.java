/*
 * Gives the external monitoring application read and control access to project, server, worker,
 * flow, trigger, lock, PSS, license, statistics and alert data held in the space. The constructor
 * creates the SpaceServices instance in the spaceServices field, and nearly every method forwards
 * straight to it and returns its result unchanged. A few methods add their own logic before
 * delegating: they filter workers by server, choose which server statuses a stop, start or delete
 * call is given, or assemble a ServerData from loose parameters. The two license recalculation
 * methods are the exception and build a separate SpaceServices instead of using the field.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.helpers.Alert;
import com.torrazo.xpi.server.data.helpers.StatisticsHistory;
import com.torrazo.xpi.server.data.helpers.TriggerActivityMessages;
import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.BpData;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.project.TriggerData;
import com.torrazo.xpi.server.data.server.Scheduler;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.FlowReqHistory;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.PSSData;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/***
 * External application entity (RTV server), provide services to the external application
 *
 */
public class RTVEntity extends ExternalAppEntity {

	/**
	 * The superclass receives the MONITOR module and name first, so the module used in the debug
	 * log line below comes from it. The SpaceServices created here is the one shared by every
	 * later delegating call.
	 */
	public RTVEntity() {
		super(LogModules.MONITOR, "Monitor");
		spaceServices = new SpaceServices();
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "created");
	}

	public ProjectData[] getProjectsList() {
		ProjectData[] projects;
		projects = spaceServices.getProjects();
		return projects;
	}
	
	public LicenseFeature[] getLicenseFeaturesCommited() {
		return spaceServices.getLicenseFeaturesCommited();
	}

	public ProjectCounters[] getProjectsCounterList() {
		ProjectCounters[] projects;
		projects = spaceServices.getAllProjectsCounter();
		return projects;
	}

	public FlowData[] getFlowList() {
		FlowData[] flows;
		flows = spaceServices.getFlowsDataCommited();
		return flows;
	}

	public WorkerData[] getWorkersList() {
		WorkerData[] workers;
		workers = spaceServices.getAllWorkers();
		return workers;
	}

	public WorkerData[] getWorkersList(int serverId) {
		WorkerData[] workers;
		// Filters in memory after fetching all workers. For example, workers on servers 1, 2 and 1
		// with serverId 1 give an array of two, and an id with no match gives an empty array
		// rather than null.
		workers = Arrays.stream(spaceServices.getAllWorkers()).filter(w -> w.getServerId() == serverId).toArray(WorkerData[]::new);
		return workers;
	}

	public ServerData[] getServersList() {
		ServerData[] servers;
		servers = spaceServices.getAllServers();
		return servers;
	}

	public TriggerData[] getTriggersList() {
		TriggerData[] triggers;
		triggers = spaceServices.getAllTriggers();
		return triggers;
	}

	public ServerData[] getServersList(String projectKey) {
		ServerData[] servers;
		servers = spaceServices.getAllServers(projectKey);
		return servers;
	}

	public TriggerData[] getTriggersList(String projectKey) {
		TriggerData[] triggers;
		triggers = spaceServices.getAllTriggers(projectKey);
		return triggers;
	}

	public FlowRequest[] getFlowReqList() {
		FlowRequest[] flowReq;
		flowReq = spaceServices.getAllMessages();
		return flowReq;
	}

	public FlowData[] getFlowList(String projectKey) {
		FlowData[] flows;
		flows = spaceServices.getFlowsDataCommited(projectKey);
		return flows;
	}

	public BpData[] getbpList(String projectKey) {
		BpData[] bps;
		bps = spaceServices.getBpDataCommited(projectKey);
		return bps;
	}

	public Lock[] getWorkersLocks() {
		Lock[] locks;
		locks = spaceServices.getWorkersLocks();
		return locks;
	}

	public Scheduler[] getScheduler() {
		Scheduler[] scheduler;
		scheduler = spaceServices.getSchedulers("");
		return scheduler;
	}

	public PSSData[] getPSSData() {
		PSSData[] pssData;
		pssData = spaceServices.getPssData();
		return pssData;
	}
	
	public FlowReqHistory[] getFlowReqHistory() {
		return spaceServices.getFlowReqHistory();
	}
	
	public FlowReqHistory[] getFlowReqHistory(int sinceSec) {
		return spaceServices.getFlowReqHistory(sinceSec);
	}

	/**
	 * Always returns 0, whatever the clear did, unlike clearPSS and clearAllPSS, which return the
	 * count SpaceServices reports.
	 */
	public int clearLocks(String projectKey) {
		spaceServices.clearProjectWorkersLockObjects(projectKey);
		return 0;
	}

	/**
	 * Also returns a fixed 0, so callers cannot tell from the return value whether the named lock
	 * existed.
	 */
	public int clearLock(String projectKey, String lockName) {
		spaceServices.clearLock(projectKey, lockName);
		return 0;
	}

	public int clearPSS(String projectKey, String name) {
		return spaceServices.clearPSS(projectKey, name);
	}

	public int clearAllPSS(String projectKey) {
		return spaceServices.clearAllPSS(projectKey);
	}

	/**
	 * Passes the configuration XML, debug flag and log stream through unchanged, so output about
	 * the start goes to the stream the caller supplies.
	 */
	public void startProject(String configXML, boolean loadInDebugMode, PrintStream logs) {

		spaceServices.startServers(configXML, loadInDebugMode, logs);
	}

	/**
	 * Get the commited state of project
	 */
	public ProjectState getProjectComittedState(String projectKey) {

		ProjectState projectState=spaceServices.getProjectComittedState(projectKey);
		
		return projectState;
	}

	public void updateFlowStatus(String projectKey, int bpId, int flowId, boolean isEnable) throws ApplicationException {
		spaceServices.updateFlowEnableStatus(projectKey, bpId, flowId, isEnable);
	}

	/**
	 * stop server
	 * 
	 * @param serverID
	 *            - server to stop
	 * @param timeout
	 *            - stop timeout
	 */
	public void stopServer(String projectKey, Integer serverID, Integer timeout) {
		// Builds a one-element status list holding only RUNNING and passes it to stopServer with
		// the timeout.
		List<ServerData.Status> statuses = Arrays.asList(ServerData.Status.RUNNING);
		spaceServices.stopServer(projectKey, serverID, timeout, statuses);
	}

	public void deleteServer(String projectKey, Integer serverID) {
		// deleteServer and startServer pass the same three statuses: START_FAILED, STOPPED and
		// STOPPED_FAILED.
		List<ServerData.Status> stoppedStatuses = Arrays.asList(ServerData.Status.START_FAILED, ServerData.Status.STOPPED,
				ServerData.Status.STOPPED_FAILED);
		spaceServices.deleteServer(projectKey, serverID, stoppedStatuses);
	}

	public void startServer(String projectKey, Integer serverID) {
		List<ServerData.Status> statuses = Arrays.asList(ServerData.Status.START_FAILED, ServerData.Status.STOPPED,
				ServerData.Status.STOPPED_FAILED);
		spaceServices.startServer(projectKey, serverID, statuses);
	}

	/**
	 * Trigger recalculation of the license type
	 * 
	 * @throws ApplicationException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 */
	public void RecalculateLicenseType() throws ApplicationException, InstantiationException, IllegalAccessException {
		// Uses a freshly constructed local SpaceServices that shadows the field, so the two
		// overloads do not go through the instance made in the constructor.
		SpaceServices spaceServices = new SpaceServices();
		spaceServices.RecalculateLicenseType();
	}

	public void RecalculateLicenseType(String projectKey) throws ApplicationException, InstantiationException, IllegalAccessException {
		SpaceServices spaceServices = new SpaceServices();
		spaceServices.RecalculateLicenseType(projectKey);
	}

	public void runNewServer(
			String projectKey,
			String host,
			String projects,
			Boolean loadTriggers,
			Boolean loadScheduler,
			Boolean loadAutoStart,
			Integer workersNumber,
			String alternateHosts) throws ApplicationException {
		// Copies the loose parameters into a new ServerData for the project and starts its restart
		// and retry counters at zero.
		ServerData data = new ServerData(projectKey);
		data.setAutoStartFlow(loadAutoStart);
		data.setServerName(host);
		data.setProjectsDirectory(projects);
		data.setLoadTriggers(loadTriggers);
		data.setLoadScheduler(loadScheduler);
		data.setNumberOfWorkers(workersNumber);
		data.setRestartTimes(0);
		data.setRetryCount(0);
		List<String> servers = null;
		// A blank or null alternateHosts leaves the list as just the host. Otherwise it splits on
		// commas, dropping the spaces around them. For example, host "a" with "b , c" gives [a, b,
		// c].
		if (alternateHosts != null && !Utils.isEmptyOrBlank(alternateHosts)) {
			servers = Arrays.asList(alternateHosts.split("\\s*,\\s*"));
			// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
			// the primary host is inserted at index 0.
			ArrayList<String> tmp = new ArrayList<String>(servers);
			tmp.add(0, host);
			servers = tmp;
		} else {
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(0, host);
			servers = tmp;
		}
		// In both branches the primary host is the first entry of the server list handed to
		// startNewServer.
		data.setServers(servers);
		spaceServices.startNewServer(data);
	}
	
	public ArrayList<StatisticsHistory> getStatisticsMessages(long fromDate, long toDate) {
		return spaceServices.getStatisticsMessages(fromDate, toDate);
	}
	
	public ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey) {
		return spaceServices.getTriggersActivityStatistics(projectKey);
	}
	
	public ArrayList<TriggerActivityMessages> getTriggersActivityStatistics(String projectKey, long fromDate) {
		return spaceServices.getTriggersActivityStatistics(projectKey, fromDate);
	}
	
	public int getFlowRequestHistoryCount() {
		return spaceServices.getFlowRequestHistoryCount();
	}
	
	public Alert[] getAlerts() {
		return spaceServices.getAlerts();
	}
}

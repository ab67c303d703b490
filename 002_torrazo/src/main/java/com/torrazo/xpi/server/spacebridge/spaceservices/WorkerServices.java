package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.StopFSIDCommand;
import com.torrazo.xpi.server.messages.TimeoutKillLimitationCommand;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

public class WorkerServices {

	private String projectKey;

	private Space space;

	private SpaceServices spaceServices;
	private static final LogModules MODULE = LogModules.SPACESERVICES_WORKER ;

	/**
	 * spaceServices is null here, so registerWorker, recalculateWorkerLicenseType and the
	 * message-creating methods need the two-argument constructor.
	 */
	WorkerServices()
	{
		this("", null);
	}
	
	
	WorkerServices(String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}

	/**
	 * No constructor sets the space, so this must be called before any method that reads or writes
	 * space.
	 */
	void setSpace(Space space) {
		this.space = space;
	}


	void setProjectKey(String projectKey){
		this.projectKey = projectKey;
	}

	String getProjectKey()
	{
		return projectKey;
	}
	
	/**
	 * initializes the license type of a new worker (agent) and logs its
	 * registration.
	 * 
	 * @param workerData
	 */
	void registerWorker(WorkerData workerData) {
		initWorkerLicenseType(workerData);
		Logger
				.logMessage(
						LogLevel.LEVEL_INFO,
						LogModules.SPACESERVICES_WORKER,
						"registerWorker, ServerId " + workerData.getServerId()
								+ ", WorkerId " + workerData.getWorkerId(), null, 0);

	}

	private void initWorkerLicenseType(WorkerData workerData) {
		spaceServices.getLicenseServices().initWorkerLicenseType(workerData);
	}

	/**
	 * re-calculates the worker license type (only if it is not a fixed
	 * license type)
	 * 
	 * @param workerData
	 */
	public void recalculateWorkerLicenseType(WorkerData workerData) {
		if (workerData.getLicenseType() != WorkerData.LicenseType.FIXED) {
			initWorkerLicenseType(workerData);
		}
	}

	/**
	 * takes worker control record from space. if the worker was still working
	 * on a message while the project is running, it is written back as not
	 * alive so that recovery can process it. failures roll back silently.
	 * 
	 * @param workerId
	 */
	void unregisterWorker(int workerId) {
		TransactionStatus transactionStatus = null;

		transactionStatus = space.getNewTransaction(1);
				
		try {
			WorkerData worker = (WorkerData) space.getGigaSpace().takeById(WorkerData.class, workerId);
			// the worker was not killed but hasn't yet finished with current
			// message
			if (worker != null) {
				{
					// A currentMessageId of 0 means no message was in progress, so the taken
					// record is simply removed.
					if (worker.getCurrentMessageId() != 0) {
						// Handel the case the server was stopped, and not
						// completed the work
						// we need to mark the worker as not alive and leave the
						// recovery (if needed) to another process
						boolean needRecovery = false;
						try {
							ProjectData project = spaceServices.getProjectDataComitted(projectKey);
							if (project.getProjectState() == ProjectState.RUNNING) {
								needRecovery = true; // need to recover only if
															// projet is in
															// running state
							}
						} catch (ApplicationException e) {
							e.printStackTrace();
							needRecovery = true;
						}
						if (needRecovery)  {
							Logger
							.logMessage(
									LogLevel.LEVEL_WARN,
									LogModules.SPACESERVICES_WORKER,
									"unregisterWorker, worker ("
											+ workerId
											+ ") disconnected, but not complete to work on message ("
											+ worker.getCurrentMessageId()
											 + "), stop server only, recovery will process. "
											+ "\truntimeTree: " + worker.getFlowRuntimeTree(),
									null, 0);
							// Writing the record back, marked not alive, keeps the runtime tree
							// available for recovery.
							worker.setIsAlive(false);
							space.getGigaSpace().write(worker);
						}
						else {
						Logger
								.logMessage(
										LogLevel.LEVEL_WARN,
										LogModules.SPACESERVICES_WORKER,
										"unregisterWorker, worker ("
												+ workerId
												+ ") disconnected, but not complete to work on message ("
												+ worker.getCurrentMessageId() + "), "
												+ "\truntimeTree: " + worker.getFlowRuntimeTree(),
										null, 0);
						}
					}

				}
			} else {
				Logger
						.logMessage(
								LogLevel.LEVEL_WARN,
								LogModules.SPACESERVICES_WORKER,
								"unregisterWorker, trying to disconnect worker ("
										+ workerId + "), does not exist or is locked",
								null, 0);
			}
			space.commitTransaction(transactionStatus);
		} catch (Exception e) {
			space.rollbackTransaction(transactionStatus);
		}
	}

	/**
	 * @return Returns the set of the project workers on space.
	 */
	WorkerData[] getProjectWorkers() {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		String criteria = "projectKey=?";
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class, criteria);
		query.setParameter(1, getProjectKey());
		// Integer.MAX_VALUE as the limit reads every matching record; this read passes no
		// READ_COMMITTED modifier, unlike getWorkers.
		WorkerData[] workers = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE);
		return workers;
	}

	/**
	 * compute and return an ArrayList of the worker ids for a specific
	 * serverId on space.
	 *
	 * @return ArrayList of worker ids
	 */
	ArrayList<Integer> getWorkersIdx(int parentServerId) {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		WorkerData[] workersPerServer = getWorkers(parentServerId);
		ArrayList<Integer> result = new ArrayList<Integer>();

		for (int i = 0; i < workersPerServer.length; i++) {
			result.add(workersPerServer[i].getWorkerId());
		}

		String parameters = String.format("Project:[%s],ServerID:[%d]", projectKey, parentServerId);
		String messageFormat = "getWorkersIdx - %s." + parameters;
		Logger.logMessage(LogLevel.LEVEL_DEBUG,MODULE,String.format(messageFormat, "Result:" + result));

		return result;
	}

	/**
	 * compute and return an array of the project WorkerData objects for a
	 * specific serverId on space.
	 *
	 * @return array of WorkerData objects
	 */
	WorkerData[] getWorkers(int parentServerId) {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		String messageFormat = "getWorkers - %s." + String.format("Project:[%s],ServerID:[%d]", projectKey, parentServerId);
		Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat, "started"));

		// parentServerId is an int, so concatenating it puts only digits into the criteria. The
		// project key stays a bound parameter.
		String criteria = "projectKey=?"
						+ " and serverId=" + parentServerId;
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class, criteria);
		query.setParameter(1, getProjectKey());
		// readMultiple of all WorkerData objects match the spaceCriteria
		WorkerData[] workersPerServer = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE,
																		  ReadModifiers.READ_COMMITTED);
		String message = String.format("Result:[%d workers].%s", workersPerServer.length, Utils.criteria(criteria));
		Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat,message));
		Logger.logMessage(LogLevel.LEVEL_TRACE, MODULE, String.format(messageFormat, "finished"));
		return workersPerServer;
	}

	/**
	 * compute and return an array of all WorkerData objects on space.
	 *
	 * @return array of all WorkerData objects
	 */
	WorkerData[] getAllWorkers() {
		String criteria = "";
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class, criteria);
		// readMultiple of all WorkerData objects match the spaceCriteria
		WorkerData[] workersPerServer = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE,
																		  ReadModifiers.READ_COMMITTED);
		String message = String.format("Result:[%d workers].%s", workersPerServer.length, Utils.criteria(criteria));
		return workersPerServer;
	}
	
	/**
	 * compute and return an array of all WorkerData objects on space. the
	 * serverId is not used for filtering.
	 *
	 * @return array of all WorkerData objects
	 */
	WorkerData[] getAllWorkers(int ServerId) {
		
		String criteria = "";
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(WorkerData.class, criteria);
		// readMultiple of all WorkerData objects match the spaceCriteria
		WorkerData[] workersPerServer = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE,
																		  ReadModifiers.READ_COMMITTED);
		String message = String.format("Result:[%d workers].%s", workersPerServer.length, Utils.criteria(criteria));
		return workersPerServer;
	}


	/**
	 * Returns the WorkerData for a specific workerId on space. <br>
	 * Usually this will be for the "current worker". <br>
	 * If exists - returns the worker, otherwise - retries until it is found.
	 * 
	 * @param workerId
	 * @return the WorkerData for a specific workerId.
	 */
	WorkerData getWorkerData(int workerId) {
		WorkerData worker = null;
		int tryingToGet = 0; // how many time has been trying to get worker
		while (worker == null) {
			tryingToGet++;
			worker = space.getGigaSpace().readById(WorkerData.class, workerId);
			if (worker == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Logger.logMessage(LogLevel.LEVEL_ERROR,
							LogModules.SPACESERVICES_WORKER,
							"getWorkerData (in Thread.sleep) " + workerId, e, 0);
				}

			}
			if (tryingToGet % 10 == 0)
				Logger.logMessage(LogLevel.LEVEL_ERROR,
						LogModules.SPACESERVICES_WORKER,
						"getWorkerData, access to worker " + workerId
								+ " data failed (" + tryingToGet + " retries)");
		}
		return worker;
	}

	/**
	 * Return the WorkerData for a specific workerId on space with
	 * ReadModifiers.READ_COMMITTED . the method returns without waiting for the
	 * desired worker object.
	 * 
	 * @param workerId
	 * @return the WorkerData for a specific workerId or null when failed to get
	 *         a worker.
	 */
	WorkerData getWorkerDataCommited(int workerId) {
		WorkerData workerTpl = new WorkerData();
		workerTpl.initNulls();
		workerTpl.setWorkerId(workerId);
		WorkerData worker = (WorkerData) space
				.getGigaSpace()
				.read(workerTpl, 0,
						ReadModifiers.READ_COMMITTED);

		return worker;
	}

	/**
	 * update the WorkerData for a specific workerId on space.
	 * 
	 * @param workerData
	 */
	void setWorkerData(WorkerData workerData) {
		space.write(workerData);
	}

	/**
	 * update the save point to current worker runtime tree, on space.
	 * 
	 * @param workerId
	 * @param bpId
	 * @param flowId
	 * @param stepID
	 * @param fsid
	 * @param blob
	 */
	void updateSavePoint(long workerId, long bpId, long flowId, int stepID,
			long fsid, byte[] blob) {
		WorkerData worker = getWorkerData((int) workerId);
		worker.updateSavePoint(bpId, flowId, stepID, fsid, blob, (int) workerId);
		setWorkerData(worker);
	}

	/**
	 * update the Parallel Child fsId & messageId from worker data on space.
	 * 
	 * @param workerId
	 * @param messageId
	 * @param fsid
	 */
	void updateParallelChield(long workerId, Long messageId, long fsid) {
		WorkerData worker = getWorkerData((int) workerId);
		worker.updateParallelChild(fsid, messageId);
		setWorkerData(worker);
	}

	/**
	 * writes a StopFSIDCommand to space, to be processed by the agents
	 * (workers) that run the given fsId.
	 *
	 * @param fsId
	 *            the fsId we want to stop
	 * @param workerId
	 *            the workerId which creates the command.
	 * @param action
	 *            the action we want to perform.
	 * @param userErrorCode
	 *            the user error code of the command.
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws ApplicationException
	 */
	void informServersSuspendFsid(Long fsId, long workerId, String action,
			int userErrorCode) throws ApplicationException,
			InstantiationException, IllegalAccessException {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		StopFSIDCommand cmd = spaceServices.getMessageServices().createNewMessage(StopFSIDCommand.class);
		cmd.setStopFsId(fsId);
		cmd.setWorkerCreator(workerId);
		cmd.setAction(action);
		cmd.setUserErrorCode(userErrorCode);

		space.write(cmd);
	}
	private static final String isSuspendFsIdCriteria1 = "projectKey=?  AND (stopFsId=?)";

	private static final String isSuspendFsIdCriteria2 = "projectKey=? AND (stopFsId=? OR stopFsId=?)";

	private static final String isSuspendFsIdCriteria3 = "projectKey=? AND (stopFsId=? OR stopFsId=? OR stopFsId=?)";


	private static final String isSuspendFsIdCriteria4 = "projectKey=? AND (stopFsId=? OR stopFsId=? OR stopFsId=? OR stopFsId=?)";


	private static final String isSuspendFsIdCriteria5 = "projectKey=? AND (stopFsId=? OR stopFsId=? OR stopFsId=? OR stopFsId=? OR stopFsId=?)";

	/**
	 * Builds a query matching a stop command for any fsId in the runtime tree. Parameter 1 is
	 * always the project key, and the fsIds fill parameters 2 to n+1 in list order. Sizes 1 to 5
	 * reuse the prebuilt criteria strings. Any exception is logged and yields null.
	 */
	private SQLQuery<StopFSIDCommand> getSuspendQuery(
			ArrayList<Long> fullRuntimeFsIdList) {
		int runtimeTreeSize = fullRuntimeFsIdList.size();
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SERVER_WORKER,
				"getSuspendQuery, runtimeTreeSize = " + runtimeTreeSize);
		try {

			switch (runtimeTreeSize) {
			case 1:
			{
				SQLQuery<StopFSIDCommand> isSuspendFsIdQuery1 = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, isSuspendFsIdCriteria1);
				isSuspendFsIdQuery1.setParameter(1, getProjectKey());
				isSuspendFsIdQuery1.setParameter(2, fullRuntimeFsIdList
						.get(0));
				return isSuspendFsIdQuery1;
			}
			case 2:
			{
				SQLQuery<StopFSIDCommand> isSuspendFsIdQuery2 = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, isSuspendFsIdCriteria2);
			isSuspendFsIdQuery2.setParameter(1, getProjectKey());
				isSuspendFsIdQuery2.setParameter(2, fullRuntimeFsIdList
						.get(0));
				isSuspendFsIdQuery2.setParameter(3, fullRuntimeFsIdList
						.get(1));
				return isSuspendFsIdQuery2;
			}
			case 3:
			{
				SQLQuery<StopFSIDCommand> isSuspendFsIdQuery3 = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, isSuspendFsIdCriteria3);
				isSuspendFsIdQuery3.setParameter(1, getProjectKey());
				isSuspendFsIdQuery3.setParameter(2, fullRuntimeFsIdList
						.get(0));
				isSuspendFsIdQuery3.setParameter(3, fullRuntimeFsIdList
						.get(1));
				isSuspendFsIdQuery3.setParameter(4, fullRuntimeFsIdList
						.get(2));
				return isSuspendFsIdQuery3;
			 }
			case 4:
			{
				SQLQuery<StopFSIDCommand> isSuspendFsIdQuery4 = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, isSuspendFsIdCriteria4);
				isSuspendFsIdQuery4.setParameter(1, getProjectKey());
				isSuspendFsIdQuery4.setParameter(2, fullRuntimeFsIdList
						.get(0)); 
				isSuspendFsIdQuery4.setParameter(3, fullRuntimeFsIdList
						.get(1)); 
				isSuspendFsIdQuery4.setParameter(4, fullRuntimeFsIdList
						.get(2)); 
				isSuspendFsIdQuery4.setParameter(5, fullRuntimeFsIdList
						.get(3)); 
				return isSuspendFsIdQuery4;
			}
			case 5:
			{
				SQLQuery<StopFSIDCommand> isSuspendFsIdQuery5 = new SQLQuery<StopFSIDCommand>(StopFSIDCommand.class, isSuspendFsIdCriteria5);
				isSuspendFsIdQuery5.setParameter(1, getProjectKey());
				isSuspendFsIdQuery5.setParameter(2, fullRuntimeFsIdList
						.get(0)); 
				isSuspendFsIdQuery5.setParameter(3, fullRuntimeFsIdList
						.get(1)); 
				isSuspendFsIdQuery5.setParameter(4, fullRuntimeFsIdList
						.get(2)); 
				isSuspendFsIdQuery5.setParameter(5, fullRuntimeFsIdList
						.get(3)); 
				isSuspendFsIdQuery5.setParameter(6, fullRuntimeFsIdList
							.get(4)); 

					return isSuspendFsIdQuery5;
				}
			
			
			// For example, 6 fsIds give "projectKey=?  AND (stopFsId=? OR ... OR stopFsId=?)" with
			// six placeholders, bound as parameters 2 to 7.
			default:
				String isSuspendFsIdCriteriaDynamic = "projectKey=?  AND (";
				for (int i = 0; i < fullRuntimeFsIdList.size(); i++) {
					if (i > 0) {
						isSuspendFsIdCriteriaDynamic += " OR ";
					}
					isSuspendFsIdCriteriaDynamic += "stopFsId=?";
				}

				isSuspendFsIdCriteriaDynamic += ")";

				SQLQuery<StopFSIDCommand> isSuspendFsIdQueryDynamic = new SQLQuery<StopFSIDCommand>(
						StopFSIDCommand.class, isSuspendFsIdCriteriaDynamic);

				isSuspendFsIdQueryDynamic.setParameter(1, getProjectKey());
				// parameter 1 is the project key, so the fsid at
				// zero index is parameter 2
				for (int i = 0; i < fullRuntimeFsIdList.size(); i++) {
					long fsid = fullRuntimeFsIdList.get(i);
					isSuspendFsIdQueryDynamic.setParameter(i + 2, fsid);
				}
				return isSuspendFsIdQueryDynamic;

			}

		} catch (Exception e) {
			Logger
					.logMessage(
							LogLevel.LEVEL_ERROR,
							LogModules.SERVER_WORKER,
							"exception on: getSuspendQuery, runtimeTreeSize = "
									+ runtimeTreeSize, null, e, 0);
			return null;
		}
	}

	/**
	 * Returns "<fsid>_<action>_<userErrorCode>" for the first matching stop command, for example
	 * fsid 42, action "stop" and code 3 give "42_stop_3". It returns an empty string when no
	 * command matches or the query could not be built. The command is read, not taken, so it stays
	 * in space for every other worker running the same fsId.
	 */
	String isSuspendFsId(ArrayList<Long> fullRuntimeFsIdList) {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		SQLQuery<StopFSIDCommand> query = getSuspendQuery(fullRuntimeFsIdList);
		if (query != null) {

			// A timeout of 0 makes this a poll: it returns at once instead of waiting for a
			// command to be written.
			StopFSIDCommand commandStopFsId = space.getGigaSpace().read(query,
					0, ReadModifiers.READ_COMMITTED);
			if (commandStopFsId != null) {

				Long fsidToStop = commandStopFsId.getStopFsId();
				String action = commandStopFsId.getAction();
				int userErrorCode = commandStopFsId.getUserErrorCode();

				String ret = fsidToStop.toString() + "_" + action + "_"
						+ userErrorCode;

				commandStopFsId = null;
				return ret;
			}
		}
		return "";
	}

	@Transactional	
	void updateTimeoutKillMsgDone(long msgId) throws ApplicationException {
		if (msgId != 0L) {
			TimeoutKillLimitationCommand cmd = null;
			cmd = getCommandTimeoutKillLimitation(msgId);
			cmd.setMessageStatus(MessageStatus.DONE.toString());
			space.write(cmd);
		}
	}

	/**
	 * Returns the flag's value from before this call and then sets it to true. Only the first call
	 * for a message gets false, and later calls get true. msgId 0, or any failure (which is rolled
	 * back), returns false.
	 */
	boolean updateTimeoutKillMsgUserMessageOccure(long msgId)
			throws ApplicationException {
		boolean ret = false;

		TransactionStatus transactionStatus = null;
		try{
			if (msgId != 0L) {
				transactionStatus = space.getNewTransaction();				
	
				TimeoutKillLimitationCommand cmd = null;
				cmd = getCommandTimeoutKillLimitation(msgId);
				ret = cmd.getIsUserTimeLimitationAct();
				cmd.setIsUserTimeLimitationAct(true);	
	
				space.write(cmd);		
				space.commitTransaction(transactionStatus);
		}
		}
		catch (Exception e){
			space.rollbackTransaction(transactionStatus);
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Any space failure, including a missing command, surfaces as ApplicationException to the
	 * caller.
	 */
	private TimeoutKillLimitationCommand getCommandTimeoutKillLimitation(
			long msgId) throws ApplicationException {
		String criteria = "messageId=" + msgId;
		try {
			TimeoutKillLimitationCommand cmd = (TimeoutKillLimitationCommand) space
					.readExclusive(TimeoutKillLimitationCommand.class, criteria);
			return cmd;
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}

	
	void removeTimeOutCmd(long cmdId) {
		space.getGigaSpace().takeById(TimeoutKillLimitationCommand.class, cmdId);
		
	}
	

	/**
	 * The returned message id is also stored on workerRelated. Only the in-memory object is
	 * changed; this method writes the command, not the worker record.
	 */
	long addTimeoutKillLimitationCommand(WorkerData workerRelated,
			long stopFsId, long bpId, long flowId, Date timeLimitation, Date userTimeLimitation) throws ApplicationException,
			InstantiationException, IllegalAccessException {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		long createdCommandId =0; 
		TimeoutKillLimitationCommand cmdTimeout = spaceServices
				.getMessageServices().createNewMessage(
						TimeoutKillLimitationCommand.class);

		cmdTimeout.setWorkerCreator(workerRelated.getWorkerId());

		cmdTimeout.setStopFsId(stopFsId);
		cmdTimeout.setTimeLimitation(timeLimitation);
		cmdTimeout.setUserTimeLimitation(userTimeLimitation);
		
		cmdTimeout.setBpId(bpId);
		cmdTimeout.setFlowId(flowId);
		
		cmdTimeout.setIsUserTimeLimitationAct(false);

		createdCommandId = cmdTimeout.getMessageId();
		workerRelated.setTimeoutCommandMessageId(createdCommandId);

		space.write(cmdTimeout);
		return createdCommandId;
	}

	void workerAbort(WorkerData worker) {
	}

	/**
	 * counts the specified project workers.
	 * 
	 * @return number of workers
	 */
	int getWorkersCount() {
		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

		String criteria = "projectKey=?";
		
		
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(
				WorkerData.class, criteria);
		query.setParameter(1, getProjectKey());

		// Counts committed records only, so workers written inside an open transaction are not
		// included.
		int workersCount = space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
		return workersCount;
	}



	/**
	 * initNulls leaves every other template field null, so PARTIAL_UPDATE changes only
	 * workerLastIsAlive on the record matched by workerId. The existing fields stay as they were.
	 */
	void updateLastIsAlveWorker(Integer workerId, String projectKey) {
		try
		{
			WorkerData workerData = new WorkerData();
			workerData.initNulls();
			
			workerData.setWorkerId(workerId);
			workerData.setProjectKey(projectKey);
			
			workerData.setWorkerLastIsAlive(Calendar.getInstance().getTime());
			space.getGigaSpace()
			.write(workerData, 0, 0, WriteModifiers.PARTIAL_UPDATE);
		}
		catch(Exception e)
		{
			Logger
					.logMessage(
							LogLevel.LEVEL_ERROR,
							LogModules.SPACESERVICES_WORKER,
							"updateLastIsAlveWorker failed to update worker status, workerId "+workerId, e, 0);
			
		}
	
	}
	
	/**
	 * Refreshes workerLastIsAlive along with the status, so a status change also counts as
	 * liveness.
	 */
	void updateWorkerStatus(Integer workerId, String projectKey, WorkerData.Status status) {
		try
		{
			WorkerData workerData = new WorkerData();
			workerData.initNulls();
			
			workerData.setWorkerId(workerId);
			workerData.setProjectKey(projectKey);
			
			workerData.setWorkerLastIsAlive(Calendar.getInstance().getTime());
			workerData.setStatus(status);
			
			space.getGigaSpace()
			.write(workerData, 0, 0, WriteModifiers.PARTIAL_UPDATE);
		}
		catch(Exception e)
		{
			Logger
					.logMessage(
							LogLevel.LEVEL_ERROR,
							LogModules.SPACESERVICES_WORKER,
							"updateWorkerStatus failed to update worker status, workerId "+workerId, e, 0);
			
		}
	
	}
	
	/**
	 * serverId is used only in the error log; the record is matched by workerId.
	 */
	void updateLastIsAlveServer(Integer serverId, Integer workerId, String projectKey)
	{
		try
		{
			WorkerData workerData = new WorkerData();
			workerData.initNulls();
			
			workerData.setWorkerId(workerId);
			workerData.setProjectKey(projectKey);
			
			workerData.setServerLastIsAlive(Calendar
					.getInstance().getTime());
			space.getGigaSpace()
			.write(workerData, 0, 0, WriteModifiers.PARTIAL_UPDATE);
		}
		catch(Exception e)
		{
			Logger
					.logMessage(
							LogLevel.LEVEL_ERROR,
							LogModules.SPACESERVICES_WORKER,
							"updateLastIsAlveServer failed to update worker status, serverId="+serverId+", workerId "+workerId, e, 0);
			
		}
	}
	/**
	 * Marks only isAlive false through a partial update. The record stays in space.
	 */
	void updateNotIsAlve(Integer serverId, Integer workerId, String projectKey)
	{
		try
		{
		Logger
		.logMessage(
				LogLevel.LEVEL_INFO,
				LogModules.SPACESERVICES_WORKER,
				"updateNotIsAlve, workerId " + workerId, null, 0);
		WorkerData workerData = new WorkerData();
		workerData.initNulls();

		workerData.setWorkerId(workerId);
		workerData.setProjectKey(projectKey);
		
		workerData.setIsAlive(false);
		space.getGigaSpace().write(workerData, 0, 0,
				WriteModifiers.PARTIAL_UPDATE);
		}
		catch(Exception e)
		{
			Logger
					.logMessage(
							LogLevel.LEVEL_ERROR,
							LogModules.SPACESERVICES_WORKER,
							"updateNotIsAlve failed to update worker status, serverId="+serverId+", workerId "+workerId, e, 0);
			
		}
	}

	/**
	 * count worker by server id
	 * 
	 * @return number of the project workers on the server
	 */
	int getServerWorkersCount(int parentServerId) {

		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		String criteria = "projectKey=?" +
				" AND serverId=\'" + parentServerId + "\'";
		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(
				WorkerData.class, criteria);
		query.setParameter(1, getProjectKey());
		
		int workersCount = space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
		return workersCount;
	}



	/**
	 * With descending order and a limit of 1, this returns the worker with the latest
	 * workerLastIsAlive, or null if the project has none.
	 */
	WorkerData getLastWorkerActivity() {
		assert projectKey != null && projectKey != "" : "Unexpected projectKey. projectKey must be provided";
		
		String criteria = "projectKey=?"
				+ " order by workerLastIsAlive desc";

			Logger
					.logMessage(
							LogLevel.LEVEL_DEBUG,
							LogModules.SPACESERVICES_WORKER,
							"getLastWorkerActivity :" + criteria, null, 0);

			SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(
					WorkerData.class, criteria);
			query.setParameter(1, projectKey);
			WorkerData[] workerData = (WorkerData[]) space.getGigaSpace().readMultiple(query,
					1, ReadModifiers.READ_COMMITTED);
			if (workerData != null && workerData.length > 0)
				return workerData[0];
		
		return null;
	}
	

	
	/**
	 * will return most recent activity of any worker
	 * 
	 * @return
	 */
	WorkerData getMaxLastWorkerActivity() {
		assert projectKey != null && projectKey != "" : "Unexpected projectKey. projectKey must be provided";
		String criteria = "projectKey=?" +
		" order by workerLastIsAlive desc";

		Logger.logMessage(LogLevel.LEVEL_DEBUG,LogModules.SPACESERVICES_SERVER, "getServerCount running triggers:" + criteria, null, 0);

		SQLQuery<WorkerData> query = new SQLQuery<WorkerData>(
				WorkerData.class, criteria);
		query.setParameter(1, projectKey);
		WorkerData[] workers = space.getGigaSpace().readMultiple(query, 1);
		WorkerData workerData = (workers != null && workers.length > 0) ? workers[0] : null;
		return workerData;

	}
}

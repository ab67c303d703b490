/*
 * Runs one worker's side of a space-based message loop. connect registers a WorkerData record in
 * the space and gets a worker id. readMessage takes a FlowRequest in a transaction and resets the
 * per-message state. While the message runs, the caller reports flow and step starts and ends,
 * which keep the flow runtime tree in WorkerData and save it back. canContinue checks for crash,
 * abort and timeout. Each message ends with updateMessageDone, updateMessageFailed,
 * returnMessageToSpace or restartTimeoutMessage, and each of these drops the timeout command,
 * writes the status as a partial update and calls workerFinishCycle. connect must run before
 * readMessage, which throws while workerData is null.
 */
package com.torrazo.xpi.server.entities;

import com.gigaspaces.client.CountModifiers;
import com.torrazo.ibolt.commons.logging.LogContext;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.GlobalSettings;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.LockType;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.helpers.ContinueSteps;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.project.ProjectState;
import com.torrazo.xpi.server.data.server.FlowSequenceData;
import com.torrazo.xpi.server.data.server.StepWTData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.EventData;
import com.torrazo.xpi.server.messages.ExternalResponse;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.MgHttpResponse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Holds one worker's identity, set by connect, plus per-message state that readMessage and
 * workerFinishCycle reset between messages.
 */
public class WorkerEntity extends BaseEntity {
	private int workerId;
	private WorkerData workerData;
	/**
	 * Fsid of the flow now running, 0 when none; updateFlowProcStart, updateStepProcStart,
	 * updateStepProcEnd and updateFlowProcEnd move it.
	 */
	private long currentFsId;

	/**
	 * Set to the previous currentFsId when a flow starts; recomputed from the second-to-last
	 * runtime tree entry when a flow ends.
	 */
	private long parentFsid = 0;

	private long currentBpId;
	private long currentFlowId;
	private long currentStepId;

	/**
	 * Bp and flow ids of the message that was read; updateStepProcStart compares against them to
	 * decide whether a step save point is stored.
	 */
	private long rootBpId;
	private long rootFlowId;

	/**
	 * Copied from the message; updateTimeoutInfo registers no timeout when it is 4 or 9.
	 */
	private Integer invokeComponentType = 0;

	/**
	 * Deadline for the running work, from the message or the flow definition; canContinue checks
	 * it only while non-null and clears it once a timeout is reported, so a timeout fires once.
	 */
	private Date timeoutLimitation;
	private String timeoutPolicy;

	/**
	 * Id of the timeout kill command written to the space, 0 when none; updateTimeoutProcessDone
	 * removes the command and resets this to 0.
	 */
	private Long timeoutCommandMessageId = 0L;
	/**
	 * Grace seconds added to a flow deadline to get the kill time; filled by connect.
	 */
	private Integer flowTimeoutGraceTimeSec = null;
	/**
	 * Flow sequences of the ancestors, taken from the message; getFullRuntimeTree puts them ahead
	 * of this worker's own tree.
	 */
	private ArrayList<FlowSequenceData> parentRuntimeTree = new ArrayList<FlowSequenceData>();
	/**
	 * Counts consecutive waitForCompletion calls that kept waiting; reset when waiting ends and
	 * used to log every 50th call.
	 */
	private int wfcTimes;
	private long rootMessageId;
	/**
	 * Makes sure IN_PROCESS is written once per message, at the first flow start after readMessage
	 * clears it.
	 */
	private boolean isMessageUpdatedToInProcess;
	/**
	 * Set when a flow with invoke type -55 starts and cleared when that same fsid ends; while it
	 * is set, canContinue ignores aborts.
	 */
	private boolean isCleanupFlowRunning;
	private long fsidOfCleanupFlow;
	private LogModules module = LogModules.SERVER_WORKER;

	/**
	 * Loaded lazily from the global settings on the first restartTimeoutMessage call, then kept
	 * for the life of this entity.
	 */
	private Integer maxRetryOnFailure = null;

	/**
	 * Starts from the message's failure count, is raised by restartTimeoutMessage and is written
	 * back with every status update.
	 */
	private int messageFailureCount = 0;

	/**
	 * Constructor
	 * 
	 * @param projectKey
	 * @param serverId
	 */
	public WorkerEntity(String projectKey, int serverId) {
		// A null projectKey throws NullPointerException here, because trim is called on it.
		super(projectKey.trim(), serverId);
		this.serverId = serverId;

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(
				"WorkerEntity@%x - created." + "ServerID:[%d],Project[:%s]",
				hashCode(), this.serverId, this.projectKey));

	}

	/**
	 * connect to space
	 */
	public int connect() throws ApplicationException {

		String messageFormat = "WorkerEntity@"
				+ Integer.toHexString(this.hashCode()) + ".connect - %s."
				+ String.format("ServerID:[%d],Project:[%s]", serverId,
						projectKey);
		String message = "";
		// The state comes back as a string, so it is compared with the enum's toString.
		String projectState = spaceServices.getProjectState(projectKey);
		if (projectState
				.equals(ProjectState.SHUTDOWN_IN_PROGRESS.toString())) {
			message = String.format(messageFormat,
					"FAILED. Project in state SHUTDOWN_IN_PROGRESS",
					projectKey, serverId, workerId);
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			// Returns before any WorkerData is built, so workerData stays null and a later
			// readMessage throws.
			return -1;
		}

		String creator = "SERVER_" + serverId;
		int processId = ServerManagerEntity.processId;
		// The creator is tagged "SERVER_<serverId>" and carries the process id kept by
		// ServerManagerEntity.
		workerData = new WorkerData(creator, projectKey, serverId, processId);

		// The id comes from the space's WORKER id sequence; intValue narrows the Long to an int.
		workerId = spaceServices.getNextId(SpaceObjectType.WORKER).intValue();
		workerData.setWorkerId(workerId);

		message = "WorkerData created."
				+ String.format("WorkerID:[%d]", workerId);

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
				String.format(messageFormat, message));

		workerData.setLicenseFeature(ServerManagerEntity.LICENSE_FEATURE);

		// Registered only after the id and license feature are set, so the stored record carries
		// both.
		spaceServices.registerWorker(workerData);

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(
				messageFormat, "Worker data updated in space"));

		ProjectData d = spaceServices.getProjectDataComitted(projectKey);

		flowTimeoutGraceTimeSec = d.getFlowTimeoutGraceTimeSec();
		if (flowTimeoutGraceTimeSec == null) {

			// Defaults to 300 seconds when the project data gives no grace time.
			flowTimeoutGraceTimeSec = Integer.valueOf(5 * 60);
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(
				messageFormat, String.format("Flow Grace Timeout:["
						+ flowTimeoutGraceTimeSec + " seconds]")));

		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				module,
				String.format(messageFormat, "***************** Worker "
						+ workerId + " CONNECTED to Space *****************"));

		// Returns the new worker id, while a refused connect returns -1.
		return workerId;
	}

	// obtains the worker's license type from the space
	public void initWorkerLicenseType() {
		// Needs workerData from a successful connect.
		spaceServices.initWorkerLicenseType(workerData);
	}

	/**
	 * disconnect from space
	 */
	public void disconnect() {
		// Only unregisters in the space; the local fields keep their values.
		spaceServices.unregisterWroker(workerId);
		String messageFormat = "disconnect - %s."
				+ String.format("WorkerID:[%d],ServerID:[%d],Project:[%s]",
						workerId, serverId, projectKey);
		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				module,
				String.format(messageFormat, "***************** Worker "
						+ workerId + " DISCONNECTED from Space *****************"));

	}

	/**
	 * read message from space
	 * 
	 * @throws ApplicationException
	 */
	public FlowRequest readMessage() throws ApplicationException {

		// Clears leftovers from the previous message before reading. Clearing the IN_PROCESS flag
		// lets updateFlowProcStart mark the new message.
		isMessageUpdatedToInProcess = false;
		currentFsId = 0;
		parentFsid = 0;
		timeoutLimitation = null;
		timeoutPolicy = null;
		timeoutCommandMessageId = 0L;
		FlowRequest msg = null;
		rootMessageId = 0;
		rootBpId = 0;
		rootFlowId = 0;

		messageFailureCount = 0;

		String methodName = "readMessage - ";

		if (workerData == null) {
			String message = methodName + "WorkerEntity is NULL, in readMessage " + this;
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
			throw new ApplicationException(message);
		}

		// The command id was just reset to 0, so the worker record shows no pending timeout
		// command.
		workerData.setTimeoutCommandMessageId(timeoutCommandMessageId);

		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		Logger.logMessage(
				LogLevel.LEVEL_TRACE,
				LogModules.SERVER_WORKER,
				"readMessage, sId=" + serverId + ",wId=" + workerId + " "
						+ this);

		// Returns null when no message is ready for this worker.
		msg = spaceServices.readDataMessageTransactional(workerData);

		if (msg != null) {

			Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
					"readMessage FlowRequest_received, [sId:" + serverId
							+ ",wId:" + workerId + "] " + msg);

			parentRuntimeTree = msg.getParentsRuntimeTree();
			timeoutLimitation = msg.getRootFlowTimeoutAt();
			invokeComponentType = msg.getInvokeComponentType();
			// A null root id becomes 0, which makes writeMessage use this message's own id as the
			// root for any children.
			rootMessageId = msg.getRootMessageId() == null ? 0L : msg.getRootMessageId();
			rootBpId = msg.getBpId();

			rootFlowId = msg.getFlowId();
			workerData.setParentsRuntimeTree(parentRuntimeTree);
			workerData.setCurrentMessageId(msg.getMessageId());

			messageFailureCount = msg.getFailureCount() == null ? 0 : msg
					.getFailureCount();

			// Saved so the space record shows which message this worker holds and its ancestor
			// flows.
			saveWorkerData();

		} else if ((workerData.getCurrentMessageId() == null ? 0L : workerData.getCurrentMessageId()) != 0
				|| workerData.getStatus() == null) {
			workerData.setCurrentMessageId(0L);
			
			checkInLicense(false);
			saveWorkerData();
		}
		return msg;
	}

	/**
	 * save worker data
	 * 
	 */
	private void saveWorkerData() {
		Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SERVER_WORKER,
				"saveWorkerData" + this);
		// Stamps last-alive on every save, so each save also acts as a heartbeat.
		workerData.setWorkerLastIsAlive(Calendar.getInstance().getTime());
		spaceServices.setWorkerData(workerData);
	}

	/**
	 * writeResponseMessage
	 * 
	 * @param response
	 */
	public void writeResponseMessage(ExternalResponse response) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"WorkerEntity, " + this + ". writeResponseMessage " + response);
		spaceServices.writeResponseMessage(response);
	}

	/**
	 * writeHttpResponse
	 * 
	 * @param httpRes
	 */
	public void writeHttpResponse(MgHttpResponse httpRes) {
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"WorkerEntity, " + this + ". writeHttpResponse " + httpRes);
		spaceServices.writeResponseMessage(httpRes);
	}

	/**
	 * Write flow request message into space; for invoke type -53 the project
	 * must be running
	 * 
	 * @param message
	 * @throws ApplicationException
	 */
	public void writeMessage(FlowRequest message) throws ApplicationException {
		message.setCreatedByServerId(serverId);
		message.setCreatedByWorkerId(workerId);

		// Root id passes down the chain: for any type but 4, the child gets the current root id,
		// or the current message id when this message is itself the root. Example: rootMessageId 0
		// and current message 42 give the child root 42. Type 4 always gets root 0.
		if (message.getInvokeComponentType() != 4) {

			message.setRootMessageId(rootMessageId != 0 ? rootMessageId
					: workerData.getCurrentMessageId());
		} else {
			message.setRootMessageId(0L);
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"WorkerEntity writeMessage PARALLEL or AUTOREPEAT, " + this
						+ "\n" + message);

		// For type 9, the child's message id is recorded against the current fsid in the worker
		// record, which is then saved.
		if (message.getInvokeComponentType() == 9) {
			workerData.updateParallelChild(currentFsId, message.getMessageId());
			saveWorkerData();
		}
		// Type -53 needs the project in RUNNING. Missing project data counts as UNDEFINED and
		// fails too; the exception is thrown before anything is written.
		if (message.getInvokeComponentType() == -53) {
			ProjectData projectData = spaceServices
					.getProjectDataComitted(projectKey);
			ProjectState projectState = ProjectState.UNDEFINED;
			if (projectData != null)
				projectState = projectData.getProjectState();
			if (projectState != ProjectState.RUNNING) {
				Logger.logMessage(
						LogLevel.LEVEL_ERROR,
						LogModules.SERVER_WORKER,
						"writeMessage error, project does not exist, project="
								+ projectKey + " " + this + "\n" + message);
				throw new ApplicationException(
						"Project is  not in  running mode.");
			}

		}

		spaceServices.writeDataMessage(message);

	}

	/**
	 * partially update the message status in the space
	 * 
	 * @param messageId
	 */
	private void updateMessageStatus(Long messageId, MessageStatus status,
			boolean cleanWorkerId, boolean countRetryToSpace,
			FlowRequest.FailedReason failedReason) {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"updateMessageStatus, msgId=" + messageId + " status=" + status
						+ " " + this);

		// Builds a blank request holding only the fields set below and sends it through
		// updateMessagePartial.
		FlowRequest message = new FlowRequest();

		message.initNulls();
		message.setMessageId(messageId);

		message.setMessageStatus(status);
		// Worker id 0 releases the message from this worker; otherwise this worker stays its
		// owner.
		if (cleanWorkerId) {
			message.setWorkerId(0);
		} else {
			message.setWorkerId(workerId);
		}

		// Raises the retry count held in this request object by one, starting from 0 when it is
		// null.
		if (countRetryToSpace) {
			if (message.getRetryCount() == null) {
				message.setRetryCount(0);
			}
			message.setRetryCount(message.getRetryCount() + 1);
		}

		// Always sent, so the space keeps the local count, including any increment made by
		// restartTimeoutMessage.
		message.setFailureCount(messageFailureCount);
		message.setFailedReason(failedReason);

		spaceServices.updateMessagePartial(message);

		return;
	}

	/**
	 * Hands the message back for another read without counting a failure. The timeout command is
	 * removed first so it cannot fire for a message this worker no longer holds. workerFinishCycle
	 * runs before the save so the saved record shows no current message.
	 */
	public void returnMessageToSpace(Long messageId) {
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"returnMessageToSpace msgId=" + messageId + " " + this);
		
		updateTimeoutProcessDone();
		
		updateMessageStatus(messageId, MessageStatus.READY_FOR_USE, true, true, null);
		workerFinishCycle();
		
		saveWorkerData();
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);
		
		return;
	}

	/**
	 * Returns 0 when the message is requeued, or the raised failure count when it is marked
	 * FAILED.
	 */
	public int restartTimeoutMessage(Long messageId) {
		int ret = 0;;
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"restartTimeoutMessage msgId=" + messageId + " " + this);

		updateTimeoutProcessDone();

		if (this.maxRetryOnFailure == null) {
			this.maxRetryOnFailure = getMaxRetryOnFailure();
		}
		
		// Pre-increment, so the count grows even when the limit is unlimited. Example: limit 3 and
		// count 3 give 4, which is over 3, so the message becomes FAILED with
		// NUMBER_OF_RETRY_EXCEEDED and 4 is returned; count 2 gives 3, which is not over, so the
		// message goes back to READY_FOR_USE.
		if ((++this.messageFailureCount > this.maxRetryOnFailure)
				&& (!GlobalSettings.isUnlimited(this.maxRetryOnFailure))) {
			ret = this.messageFailureCount;
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					LogModules.SERVER_WORKER,
					"restartTimeoutMessage update to FAILED status. msgId="
							+ messageId + " messageFailureCount "
							+ this.messageFailureCount + " maxRetryOnFailure "
							+ this.maxRetryOnFailure + ".  " + this);

			updateMessageStatus(messageId, MessageStatus.FAILED, true, true,
					FlowRequest.FailedReason.NUMBER_OF_RETRY_EXCEEDED);
		} else {
			updateMessageStatus(messageId, MessageStatus.READY_FOR_USE, true, true, null);
			ret = 0;
		}
		
		workerFinishCycle();
		saveWorkerData();
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);
		
		return ret;
	}

	private int getMaxRetryOnFailure() {
		return spaceServices.getGlobalSettings().getMaxRetryOnFailure();
	}

	/**
	 * updateMessageDone
	 * 
	 * @param messageId
	 */
	public void updateMessageDone(Long messageId) {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"updateMessageDone  msgId=" + messageId + " " + this);

		updateTimeoutProcessDone();
		
		// Checks that the current message is still in the space with a read-committed count before
		// marking it DONE.
		if (spaceServices.canContinueCresh(workerData.getCurrentMessageId(), CountModifiers.READ_COMMITTED)) {

			updateMessageStatus(messageId, MessageStatus.DONE, false, false, null);	
			
		} else {
			Logger.logMessage(
					LogLevel.LEVEL_INFO,
					LogModules.SERVER_WORKER,
					" updateMessageDone. message not found, trying dirty read.  msgId="
							+ messageId + " " + this);

			// A dirty read also sees entries written under uncommitted transactions. If neither
			// read finds the message, no status is written, but the cycle still finishes and the
			// done counter still rises.
			if (spaceServices.canContinueCresh(workerData.getCurrentMessageId(), CountModifiers.DIRTY_READ)) {
				updateMessageStatus(messageId, MessageStatus.DONE, false, false, null);	
			}
		}
				
		workerFinishCycle();

		workerData.incrementMessagesDone();
		saveWorkerData();
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		Logger.logMessage(
				LogLevel.LEVEL_DEBUG,
				LogModules.SERVER_WORKER,
				"updateMessageDone, message processing completed, messageId="
						+ messageId);
	}

	/**
	 * updateMessageFailed to set fail status to this message
	 * 
	 * @param messageId
	 */
	public void updateMessageFailed(Long messageId, int reason) {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"updateMessageFailed  msgId=" + messageId + " " + this);

		updateTimeoutProcessDone();

		
		FlowRequest.FailedReason failedReason = null;
		// Codes 10 to 13 map to a reason; any other code leaves the reason null and still marks
		// the message FAILED. This worker stays the owner and no retry is counted.
		switch (reason) {
		case 10:
			failedReason = FlowRequest.FailedReason.HTTP_MISSING_MANDATORY_DATA;
			break;
		case 11:
			failedReason = FlowRequest.FailedReason.EXCEEDED_MAX_INSTANCE_NO_WAIT;
			break;
		case 12:
			failedReason = FlowRequest.FailedReason.ROOT_FLOW_DISSABLED;
			break;
		case 13:
			failedReason = FlowRequest.FailedReason.UNKNOWN;
			break;

		}


		updateMessageStatus(messageId, MessageStatus.FAILED, false, false, failedReason);

		
		workerFinishCycle();
		saveWorkerData();
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		Logger.logMessage(LogLevel.LEVEL_INFO,
				LogModules.SERVER_WORKER,
				"WorkerEntity - message processing failed, messageId="
						+ messageId + "reason :" + failedReason);
	}
	
	
	
	/**
	 * clean up variable on regular workerFinishCycle
	 */
	private void workerFinishCycle() {
		// Resets the per-message fields and releases the license. timeoutLimitation and the
		// IN_PROCESS flag are left for readMessage to reset.
		parentRuntimeTree = null;
		currentFsId = 0;
		parentFsid = 0;
		rootMessageId = 0;
		messageFailureCount = 0;

		// The null tree is also stored in the worker record, together with current message 0.
		workerData.setParentsRuntimeTree(parentRuntimeTree);
		workerData.setCurrentMessageId(0L);
		
		checkInLicense(false);

		invokeComponentType = 0;
		// Clears the logging context and the space's local conversion table so the next message
		// starts with neither.
		LogContext.clearPath();
		LogContext.clearFsid();

		spaceServices.clearLocalConversionTable();
		spaceServices.setLockWorkerId(this.workerId);
	}

	/**
	 * Update the bp and flow ids of the message in the space.
	 * 
	 * @param bpId
	 * @param flowId
	 * @param messageId
	 */
	public void updateBpFlowInMessage(int bpId, int flowId, long messageId) {

		// Partial update that changes only the bp and flow ids of the stored message.
		FlowRequest message = new FlowRequest();
		message.initNulls();
		message.setMessageId(messageId);
		message.setBpId(bpId);
		message.setFlowId(flowId);

		spaceServices.updateMessagePartial(message);

	}

	/**
	 * updateFlowProcStart
	 * 
	 * @param bpId
	 * @param flowId
	 * @param stepId
	 * @param invokeType
	 * @param parallelFsId
	 * @return fsid
	 * @throws ApplicationException
	 */
	public long updateFlowProcStart(long bpId, long flowId, long stepId,
			long invokeType, long parallelFsId) throws ApplicationException,
			InstantiationException, IllegalAccessException {

		// Returns the new fsid when the flow may start; otherwise it returns the code from
		// canInvokeFlow, or -51 when that check throws.
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);
		LogContext.setPath(bpId, flowId, stepId);
		// Records the caller's fsid as parent before currentFsId is replaced below.
		this.parentFsid = currentFsId;

		int canInvokeFlowResult = 1;

		try {
			// Parallel children come with an fsid and skip the invoke check, so
			// canInvokeFlowResult stays 1 for them.
			if (parallelFsId == 0) {
				canInvokeFlowResult = canInvokeFlow(bpId, flowId, stepId,
						invokeType);
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SERVER_WORKER,
					"updateFlowProcStart", e, 0);

			return -51;// Internal error
		}

		if (canInvokeFlowResult == 1
				) {
			// A flow instance is counted only for a non-parallel start whose invoke type is not 4.
			boolean instanceCounted = true;
			if (parallelFsId != 0) {
				instanceCounted = false;
			}
			if (invokeType == 4) {
				instanceCounted = false;
			}

			if (parallelFsId == 0) {
				this.currentFsId = spaceServices
						.getNextId(SpaceObjectType.FLOW_SEQUENCE);
			} else {
				this.currentFsId = parallelFsId;
			}
			int reason = 0;

			// updateFlowStarted returns the fsid that is kept, which replaces the one chosen
			// above.
			this.currentFsId = workerData.updateFlowStarted(bpId, flowId,
					this.currentFsId, instanceCounted, workerId, reason);
			// Runs after the flow is added to the tree, because updateTimeoutInfo checks for a
			// tree of size 1 to spot the top flow.
			updateTimeoutInfo(bpId, flowId, currentFsId);

			saveWorkerData();
			LogContext.setFsid(String.valueOf(this.currentFsId), "UNKNOWN");
			
			if (!isMessageUpdatedToInProcess) {
				isMessageUpdatedToInProcess = true;
				updateMessageStatus(workerData.getCurrentMessageId(), MessageStatus.IN_PROCESS, false, false, null);
			}
			
			// Remembers which fsid is the cleanup flow, so that updateFlowProcEnd clears the flag
			// only when that flow ends.
			if (invokeType == -55) {
				this.isCleanupFlowRunning = true;
				this.fsidOfCleanupFlow = this.currentFsId;
			}

			Logger.logMessage(
					LogLevel.LEVEL_DEBUG,
					LogModules.SERVER_WORKER,
					String.format(
							"WorkerEntity - flow processing started, [bpId=%d],[flowId=%d],[fsId=%d]",
							this.currentBpId, this.currentFlowId,
							this.currentFsId));
			return currentFsId;
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG,
				LogModules.SERVER_WORKER,
				"updateFlowProcStart. error code = " + canInvokeFlowResult, 0);
		// Any result other than 1 is returned as-is, in place of an fsid.
		return canInvokeFlowResult;
	}

	/**
	 * can Invoke Flow
	 * 
	 * @param bpId
	 * @param flowId
	 * @return
	 */
	private int canInvokeFlow(long bpId, long flowId, long stepId,
			long invokeType) throws Exception {
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);
		// The space decides whether the flow may start; 1 means allowed.
		int retOk = spaceServices.canInvokeFlowTransactional(bpId, flowId,
				stepId, invokeType);
		return retOk;
	}

	private void updateTimeoutInfo(long bpId, long flowId, long stopFsId)
			throws ApplicationException, InstantiationException,
			IllegalAccessException {

		// Registers a timeout only for the first flow in this worker's tree, and only when the
		// invoke type is not 4 or 9. The deadline replaces the one taken from the message, and
		// becomes null when the flow has none.
		if (workerData.getFlowRuntimeTree().size() == 1
				&& invokeComponentType != 4 && invokeComponentType != 9) {
			timeoutLimitation = spaceServices.getFlowTimeoutLimitation(bpId,
					flowId);

			if (timeoutLimitation != null) {

				timeoutPolicy = spaceServices.getFlowTimeoutPolicy(bpId,
						flowId);

				Date timeLimitationToKill = new Date();

				Date userTimeLimitation = new Date();

				Calendar cal = Calendar.getInstance();

				cal.setTime(timeoutLimitation);
				userTimeLimitation = cal.getTime();
				Logger.logMessage(LogLevel.LEVEL_DEBUG,
						LogModules.SERVER_WORKER,
						"Flow started with timeout limit, bpId=" + bpId
								+ ", flowId=" + flowId);
				// Kill time is the deadline plus the grace time: a deadline T with the default 300
				// s grace gives a kill command at T+300 s.
				cal.add(Calendar.SECOND, flowTimeoutGraceTimeSec);
				timeLimitationToKill = cal.getTime();

				// The returned command id is kept so that updateTimeoutProcessDone can remove the
				// command when the message ends.
				timeoutCommandMessageId = spaceServices
						.addTimeoutKillLimitationCommand(workerData, stopFsId,
								bpId, flowId, timeLimitationToKill,
								userTimeLimitation);
			}

		}

	}

	public Boolean getTimeOutCommand() {

		boolean ret = false;
		try {
			// An ApplicationException is printed and swallowed, leaving the result false.
			ret = spaceServices
					.updateTimeoutKillMsgUserMessageOccure(timeoutCommandMessageId);
		} catch (ApplicationException e) {

			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * waitForCompletion
	 * 
	 * @param bpId
	 * @param flowId
	 * @param fsId
	 * @param isLAstStep
	 * @return
	 */
	public boolean waitForCompletion(long bpId, long flowId, long fsId,
			long isLAstStep) {

		// Returns true while parallel children of fsId are still outstanding, so the caller polls
		// again; returns false once they are done or when fsId is unknown.
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		FlowSequenceData flowSequence = workerData.getFlowSequenceData(fsId);

		if (flowSequence != null) {
			// Only warns when fsId is not the last tree entry; the check goes on either way.
			if ((workerData.getFlowRuntimeTree()
					.get(workerData.getFlowRuntimeTree().size() - 1).getFsId() != fsId)) {
				Logger.logMessage(
						LogLevel.LEVEL_WARN,
						LogModules.SERVER_WORKER,
						"WorkerEntity waitForCompletion fsid not last on tree, fsid"
								+ fsId);
			}
			// allParallelsCompleted removes finished children from the list, so each later poll
			// checks only those still pending.
			if (allParallelsCompleted(flowSequence)) {
				wfcTimes = 0;
				return false;
			} else {
				workerData
						.setStatus(WorkerData.Status.WAIT_FOR_COMPLETION);
				saveWorkerData();
				wfcTimes++;

				if (wfcTimes % 50 == 0) {
					Logger.logMessage(LogLevel.LEVEL_DEBUG,
							LogModules.SERVER_WORKER,
							"waitForCompletion fsid" + fsId + ". waiting:"
									+ wfcTimes + " times");
				}

				// On the last step the license is checked in with a forced release while waiting.
				if (isLAstStep == 1) {
					
					setLicenseWFC();
				}
				return true;
			}

		} else {
			Logger.logMessage(LogLevel.LEVEL_WARN,
					LogModules.SERVER_WORKER,
					"WorkerEntity waitForCompletion fsid does not exist, fsid"
							+ fsId);
			wfcTimes = 0;
			return false;
		}

	}
	
	private void setLicenseWFC()
	{
		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				 "setLicenseWFC WokerId = " + workerData.getWorkerId() + ", LicenseType = " + workerData.getLicenseType());
		checkInLicense(true);
		
		
	}

	/**
	 * allParallelsCompleted
	 * 
	 * @param fsObj
	 * @return
	 */
	private boolean allParallelsCompleted(FlowSequenceData fsObj) {
		// A child whose message is gone counts as complete; any status other than DONE keeps the
		// wait going. An empty list returns true.
		boolean allDone = true;
		ArrayList<Long> listCompletedMessages = new ArrayList<Long>();

		for (Long parallelMessageId : fsObj.getListParallelMessage()) {

			Logger.logMessage(LogLevel.LEVEL_DEBUG,
					LogModules.SERVER_WORKER,
					"allParallelsCompleted msgid=" + parallelMessageId);

			FlowRequest msg = spaceServices
					.getMessageByIdCommited(parallelMessageId);

			if (msg == null) {
				Logger.logMessage(
						LogLevel.LEVEL_DEBUG,
						LogModules.SERVER_WORKER,
						"allParallelsCompleted - null message, msgid="
								+ parallelMessageId);
				listCompletedMessages.add(parallelMessageId);
			} else {

				if (msg.getMessageStatus().equals(MessageStatus.DONE)) {
					Logger.logMessage(
							LogLevel.LEVEL_DEBUG,
							LogModules.SERVER_WORKER,
							"allParallelsCompleted - MSG_STATUS_DONE, msgid="
									+ parallelMessageId);
					listCompletedMessages.add(parallelMessageId);
				} else {
					allDone = false;
				}
			}

		}
		// Removal happens after the loop because removing from the list inside the for-each over
		// it would break the iteration.
		for (Long msgCompleted : listCompletedMessages) {
			fsObj.getListParallelMessage().remove(msgCompleted);
		}

		Logger.logMessage(LogLevel.LEVEL_DEBUG,
				LogModules.SERVER_WORKER,
				"allParallelsCompleted - completed, returns " + allDone);

		return allDone;
	}

	/**
	 * flow abort update
	 * 
	 * @param bpId
	 * @param flowId
	 * @param fsid
	 * @throws Exception
	 */
	public void updateFlowProcAborted(long bpId, long flowId, long fsid)
			throws Exception  {
		// The space abort updates workerData, which is then saved.
		spaceServices.flowAbort(workerData, fsid, bpId, flowId);
		saveWorkerData();

		Logger.logMessage(LogLevel.LEVEL_INFO,
				LogModules.SERVER_WORKER,
				String.format(
						"WorkerEntity - flow processing aborted, [bpId=%d],[flowId=%d],[fsId=%d]",
						bpId, flowId, fsid));
	}

	public void clearFSIDLockObjects(long fsid) {
		spaceServices.clearFSIDLockObjects(fsid);
	}

	/**
	 * flow end update
	 * 
	 * @param bpId
	 * @param flowId
	 * @param fsid
	 * @throws ApplicationException
	 */
	public void updateFlowProcEnd(long bpId, long flowId, long fsid)
			throws ApplicationException {

		// The cleanup flag is cleared only when the ending fsid is the cleanup flow's own fsid.
		if (this.isCleanupFlowRunning) {
			if (this.fsidOfCleanupFlow == fsid) {
				this.isCleanupFlowRunning = false;
			}
		}
		
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		spaceServices.flowDone(workerData, fsid, bpId, flowId);
		saveWorkerData();

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"WorkerEntity - flow processing completed");
		// After flowDone, the current pointers move to the last remaining tree entry, the caller
		// flow. Example: with tree [fs 5, fs 8] left, current becomes 8 and parent becomes 5; with
		// [fs 5] parent becomes 0; with an empty or null tree, everything becomes 0.
		if (workerData.getFlowRuntimeTree() != null)
			if (workerData.getFlowRuntimeTree().size() > 0) {
				FlowSequenceData fsObj = workerData.getFlowRuntimeTree().get(
						workerData.getFlowRuntimeTree().size() - 1);

				currentBpId = fsObj.getBpID();
				currentFlowId = fsObj.getFlowID();
				currentFsId = fsObj.getFsId();
				currentStepId = 0;

				if (workerData.getFlowRuntimeTree().size() > 1) {
					FlowSequenceData parentFsObj = workerData.getFlowRuntimeTree().get(
							workerData.getFlowRuntimeTree().size() - 2);
					parentFsid = parentFsObj.getFsId();
				} else {
					parentFsid = 0;
				}

			} else {
				currentBpId = 0;
				currentFlowId = 0;
				currentFsId = 0;
				parentFsid = 0;
				currentStepId = 0;
			}
		else {
			currentBpId = 0;
			currentFlowId = 0;
			currentFsId = 0;
			parentFsid = 0;
			currentStepId = 0;
		}

	}

	/**
	 * updateStepProcStart
	 * 
	 * @param bpId
	 * @param flowId
	 * @param stepId
	 * @param stepName
	 * @return
	 */
	public ContinueSteps updateStepProcStart(long bpId, long flowId, long fsid,
			long stepId, String stepName, byte[] savePointInfo) {

		LogContext.setPath(bpId, flowId, stepId);

		workerData.updateStepStarted((int) stepId, stepName);
		workerData.setStatus(WorkerData.Status.RUNNING);
		// When save point info is given for a step of the top level root
		// flow, store it as the step save point
		if (savePointInfo != null && bpId == rootBpId && flowId == rootFlowId) {
			if (parentRuntimeTree == null || parentRuntimeTree.size() == 0) {
				StepWTData stepSavePoint = new StepWTData(bpId, flowId,
						(int) stepId, fsid, savePointInfo, workerId);
				workerData.setStepSavePoint(stepSavePoint);
			}
		}

		saveWorkerData();
		LogContext.setStep(stepId);
		// Sets the current pointers, then runs the crash, abort and timeout checks, so every step
		// start can be told to stop.
		this.currentFsId = fsid;
		setCurrentBpId(bpId);
		setCurrentFlowId(flowId);
		setCurrentStepId(stepId);
		return canContinue();
	}

	/**
	 * canContinue check in space message abort, if it present
	 * 
	 * @return
	 */
	public ContinueSteps canContinue() {
		// Checks run in this order and the first non-null result wins: crash, abort (skipped while
		// a cleanup flow runs), then timeout. With none of them, the result allows continuing.
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		ContinueSteps retOk = new ContinueSteps();
		retOk.setCanContinue(true);

		ContinueSteps resCresh = canContinueCrash();
		if (resCresh != null) {
			return resCresh;
		}

		ContinueSteps resAbort = canContinueAbort();
		if (resAbort != null) {
			// an abort is ignored while a cleanup flow is running
			if (!this.isCleanupFlowRunning) {
				return resAbort;
			}
		}

		if (timeoutLimitation != null) {
			ContinueSteps retTimeout = canContinueTimeout();
			if (retTimeout != null) {
				// Cleared so the same timeout is reported only once.
				timeoutLimitation = null;
				return retTimeout;
			}
		}

		return retOk;
	}

	private ContinueSteps canContinueCrash() {
		// A message missing from a read-committed count means the work behind this worker is gone:
		// stop the current fsid with policy "A" and reason CRASH.
		boolean isMessageExist = spaceServices.canContinueCresh(
				workerData.getCurrentMessageId(), CountModifiers.READ_COMMITTED);
		if (isMessageExist) {
			return null;
		}

		ContinueSteps result = new ContinueSteps();
		result.setCanContinue(false);
		result.setFsid(currentFsId);
		result.setPolicy("A");
		result.setReason("CRASH");
		return result;
	}

	private ContinueSteps canContinueTimeout() {
		ContinueSteps result = null;
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		Date currentDate = cal.getTime();

		// Once past the deadline, a stored policy targets the first entry of this worker's tree;
		// with no policy the result carries fsid 0 and an empty policy.
		if (currentDate.after(timeoutLimitation)) {
			if (timeoutPolicy != null) {
				FlowSequenceData fsData = workerData.getFlowRuntimeTree()
						.get(0);

				Long fsid = fsData.getFsId();

				result = new ContinueSteps();
				result.setCanContinue(false);
				result.setFsid(fsid);
				result.setPolicy(timeoutPolicy);
				result.setReason("TIMEOUT");
				return result;
			}

			result = new ContinueSteps();
			result.setCanContinue(false);
			result.setFsid(0L);
			result.setPolicy("");
			result.setReason("TIMEOUT");
			return result;
		}

		return result;

	}

	private ContinueSteps canContinueAbort() {

		String tmpLogFsidSearch = "";
		ContinueSteps result = null;
		ArrayList<Long> fullRunTimeTreeList = new ArrayList<Long>();
		// Collects every fsid from the ancestors and from this worker's own tree, so a suspension
		// of any of them stops this step.
		for (FlowSequenceData fsData : getFullRuntimeTree()) {
			fullRunTimeTreeList.add(fsData.getFsId());
			tmpLogFsidSearch += ("," + fsData.getFsId());
		}

		String fsid_action = spaceServices
				.isSuspendFsId(fullRunTimeTreeList);

		fullRunTimeTreeList = null;
		tmpLogFsidSearch = null;

		// An empty answer means no suspension.
		if (fsid_action == "") {
			return result;
		}

		result = new ContinueSteps();
		result.setCanContinue(false);
		// The answer has the form fsid_policy_code; for example "120_A_7" gives fsid 120, policy A
		// and user error code 7.
		result.setFsid(Long.parseLong(fsid_action.split("_")[0]));
		result.setPolicy(fsid_action.split("_")[1]);
		result.setUserErrorCode(Integer.parseInt(fsid_action.split("_")[2]));
		result.setReason("ERROR");

		return result;

	}

	/**
	 * updateStepProcEnd sets the current fsid at step end.
	 * 
	 * @param bpId
	 * @param flowId
	 * @param fsid
	 * @param stepId
	 */
	public void updateStepProcEnd(long bpId, long flowId, long fsid, long stepId) {
		// Only records the fsid; the worker record is not saved here.
		this.currentFsId = fsid;

	}

	/**
	 * inform the servers to stop the given fsid by action
	 * 
	 * @param fsId
	 * @param action
	 * @param userErrorCode
	 * @throws ApplicationException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public void stopFsId(long fsId, String action, int userErrorCode)
			throws ApplicationException, InstantiationException,
			IllegalAccessException {

		Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
				"stopFsId fsid=" + fsId + ", action=" + action);

		// The space carries the stop request, with this worker's id and the user error code, to
		// the servers.
		spaceServices.informServersSuspendFsid(fsId, workerId, action,
				userErrorCode);

	}

	public long changeFsId(long oldFsId) throws ApplicationException {

		// A fresh fsid from the FLOW_SEQUENCE sequence replaces the old one in the worker tree,
		// and the tree is saved.
		long newFsId = spaceServices.getNextId(SpaceObjectType.FLOW_SEQUENCE);

		workerData.changeFsId(oldFsId, newFsId);

		saveWorkerData();
		return newFsId;

	}

	private void updateTimeoutProcessDone() {

		// Called first by every method that ends a message, so no kill command outlives the
		// message; the id is reset both locally and in workerData.
		spaceServices.removeTimeOutCmd(this.timeoutCommandMessageId);
		this.timeoutCommandMessageId = 0L;
		workerData.setTimeoutCommandMessageId(this.timeoutCommandMessageId);
	}

	/**
	 * case FlowRangeAbort in the same transaction for DB
	 * 
	 * @param bpid
	 * @param flowid
	 * @param fsid
	 * @return ArrayList<FlowSequenceData>
	 * @throws Exception
	 */
	public ArrayList<FlowSequenceData> DB_TransRolledBack(long bpid,
			long flowid, long fsid, boolean clearCurrentFlow) throws Exception {
		ArrayList<FlowSequenceData> rolledBackList = null;
		// The space aborts the range in workerData and returns the flow sequences it rolled back.
		rolledBackList = spaceServices.flowRangeAbort(workerData, fsid, bpid,
				flowid, clearCurrentFlow);
		return rolledBackList;

	}

	public ArrayList<FlowSequenceData> getFullRuntimeTree() {
		ArrayList<FlowSequenceData> fullRunTimeTree = new ArrayList<FlowSequenceData>();
		// Ancestors first, then this worker's own flows, so the list runs from the root message's
		// flows to the current one.
		fullRunTimeTree.addAll(parentRuntimeTree);
		fullRunTimeTree.addAll(workerData.getFlowRuntimeTree());
		return fullRunTimeTree;
	}

	public Date getTimeoutLimitation() {
		return timeoutLimitation;
	}

	public int Lock(String name, long fsidCreated, boolean isPersistence) {
		// Heartbeat, then a WORKER-type lock under the trimmed name; the space's result code is
		// returned unchanged.
		spaceServices.updateLastIsAlveWorker(workerId, projectKey);

		return spaceServices.Lock(name.trim(), fsidCreated, workerId, LockType.WORKER, isPersistence);
	}

	public int Lock(String name, long fsidCreated) {
		// Returns 4 if the space call throws; any non-zero result is logged as a failed lock. This
		// overload always asks for a persistent lock.
		int ret = 4;
		name = name.trim();
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trigger lock. name=(" + name + ")" +  " trigger " + this);
		try {
		
			ret = spaceServices.Lock(name, fsidCreated, workerId, LockType.WORKER, true);
		}
		catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_WARN, module, "trigger failed to lock, name=" + name +  " trigger " + this , e, 0);
		}
		
		if (ret != 0) {
			Logger.logMessage(LogLevel.LEVEL_WARN, module, "trigger failed to lock, name=" + name +  " trigger " + this);
		}
		
		return ret;
	}

	public int unLock(String name) {
		return spaceServices.unLock(name.trim());
	}

	public long getLockedByFsid(String lockName) {
		long lockedByFsid = 0L;
		// Returns 0 when no lock with that name exists in this project.
		Lock lockObj = spaceServices.getLockObject(projectKey, lockName.trim());
		if (lockObj != null) {
			lockedByFsid = lockObj.getFsidCreated();
		}
		return lockedByFsid;
	}

	@Override
	public String toString() {
		return "WorkerEntity [projectKey=" + projectKey + ", [sId:" + serverId
				+ ",wId:" + workerId + "], currentFsId=" + currentFsId
				+ ", workerData=" + workerData + "]";
	}

	public void setCurrentBpId(long currentBpId) {
		this.currentBpId = currentBpId;
	}

	public long getCurrentBpId() {
		return currentBpId;
	}

	public void setCurrentFlowId(long currentFlowId) {
		this.currentFlowId = currentFlowId;
	}

	public long getCurrentFlowId() {
		return currentFlowId;
	}

	public void setCurrentStepId(long currentStepId) {
		this.currentStepId = currentStepId;
	}

	public long getCurrentStepId() {
		return currentStepId;
	}

	public long getParentFsid() {
		return parentFsid;
	}

	private void checkInLicense(boolean forceLicenseRelease) {
		try {
			// Exceptions are printed and swallowed, so finishing a cycle or waiting goes on even
			// when check-in fails.
			spaceServices.getLicenseServices().checkInLicense(workerData, forceLicenseRelease);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	public void postEvent(String eventName, int userCode, String userString,
			byte[] userBlob) {
		// The event is posted tagged with this worker's id.
		spaceServices.postEvent(eventName, userCode, userString, userBlob,
				workerId);

	}

	public EventData waitForEvent(String eventName) {
		return spaceServices.waitForEvent(eventName);
	}

	public void PSSpublish(String pssName, byte[] params, long fsidCreated) {
		// Published tagged with this worker's and this server's ids.
		spaceServices.PSSpublish(pssName, params, fsidCreated, this.workerId,
				this.serverId);
	}

	public void PSSremove(Integer bpId, Integer flowId, String pssName) {
		spaceServices.PSSremove(bpId, flowId, pssName);
	}

}

/*
 * Recovers work left behind by workers marked not alive. A polling event container matches each
 * WorkerData whose isAlive flag is false and hands it to processNotAliveWorker. That method
 * resolves the root message of the worker's current message and loads the flow definition for it.
 * It then uses the flow's timeout policy or its recovery policy, depending on whether a DONE kill
 * command created by the worker exists. For the A, S and P policies it writes two activity
 * messages and builds a RecoveryData entry, marking the root message RECOVERING and its related
 * messages ABORTED; for N it fails the current message. After that each flow in the worker's
 * runtime tree is aborted, with writes going through the client proxy injected as
 * gigaSpace_AsClient.
 */
package com.torrazo.xpi.server.pu.recovery;

import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.RecoveryData;
import com.torrazo.xpi.server.data.RecoveryInfo;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.server.FlowSequenceData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.messages.MessageStatus;
import com.torrazo.xpi.server.messages.TimeoutKillLimitationCommand;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.polling.Polling;
import org.springframework.dao.DataAccessException;

/**
 * 
 * Processes all workers that are "not alive" and perform worker termination
 * 
 * 
 */

@EventDriven
@Polling(receiveTimeout = 1000, gigaSpace = "gigaSpace")
@TransactionalEvent
public class TerminatedWorkerCleaner {

	/**
	 * %B prints the recovery flag as TRUE or FALSE; this format is used only for the log line in
	 * getRootMessageId.
	 */
	private static final String FLOW_REQUEST_TO_STRING = "FlowRequest[flowID:%d],[workerID:%d,fromRecovery:%B]";

	private static final String FLOW_DATA_TO_STRING = 
		"FlowData[ID:%d],[name:%s,timeoutPolicy:%s],[recoveryPolicy:%s]";
	
	private static final String WORKER_TO_STRING = "Worker[ID:%d],[currentMessage:%d],[server:%d]";

	private static final LogModules module = LogModules.SPACE_PU_HEALTH;
	
	
	/**
	 * Client proxy used for every direct write in this class and for the timeout-command read,
	 * while the polling container is bound to the bean named gigaSpace.
	 */
	@GigaSpaceContext(name = "gigaSpace_AsClient")
	private GigaSpace gigaSpaceAsClient;
	
	
	/**
	 * Runs when this instance becomes primary; it only logs.
	 */
	@PostPrimary
	public void init() {
		
		Logger.logMessage(LogLevel.LEVEL_INFO, module,
            "*****WorkerNotAliveService***** initialized");

	}
	
	
	/**
	 * Template matching any worker that is not alive
	 * (null fields are not used for matching).
	 * 
	 * return WorkerData
	 */
	@EventTemplate
	public WorkerData findNotAliveWorker() {

		WorkerData worker = new WorkerData();
		// initNulls leaves every other field null so it acts as a wildcard, making the template
		// match any worker whose isAlive is false, whatever its other values.
		worker.initNulls();
		worker.setIsAlive(false);
		return worker;

	}

	// match the returned data with our template (look above) and proccess the event
	    @SpaceDataEvent
	   public WorkerData processNotAliveWorker(WorkerData worker){
		
	    // Every exception below, including the read error rethrown by isFromTimeout, is caught by
	    // the outer catch and logged, so one bad worker never stops the container.
	    String workerToString = String.format(WORKER_TO_STRING, worker.getWorkerId(),
				worker.getCurrentMessageId(), worker.getServerId());

        Logger.logMessage(LogLevel.LEVEL_INFO, module, 
			"processNotAliveWorker(" + workerToString + ") - started");

		// One SpaceServices bound to the worker's project key serves all lookups for this event;
		// updateFlowReqFailed builds its own.
		SpaceServices spaceServices = new SpaceServices(worker.getProjectKey());
		try {
		       		
		    // for messages from recovery get root message id
			long rootMessageId = getRootMessageId(worker, spaceServices);
			
			Logger.logMessage(LogLevel.LEVEL_INFO, module, "processNotAliveWorker(" + workerToString + ") - rootMessageId = "+ rootMessageId);

			// Zero means the worker had no current message or the lookup failed, so nothing is
			// recovered or aborted for this worker.
			if (rootMessageId != 0) {
				
				FlowData flowData = getFlowData(spaceServices, rootMessageId);
				
				if (flowData != null) {
					
					String flowDataToString = String.format(FLOW_DATA_TO_STRING,
							flowData.getFlowId(), flowData.getFlowName(),
							flowData.getTimeoutPolicy(), flowData.getRecoveryPolicy());
					
					Logger.logMessage(LogLevel.LEVEL_INFO, module, 
							"processNotAliveWorker(" + workerToString + ") - found "
							        + flowDataToString);
					
					// A worker killed by a timeout command follows the flow's timeout policy; any
					// other death follows its recovery policy.
					boolean isFromTimeout = isFromTimeout(worker);
					String recoveryPloicy = null;
					if (isFromTimeout) {
						 recoveryPloicy = flowData.getTimeoutPolicy();
					}
					else {
						recoveryPloicy = flowData.getRecoveryPolicy();
					}
					
					// Only the codes A, S and P get a label for the logs and activity messages;
					// any other code keeps the empty string.
					String recoveryPolicyStr = ""; 
					if (recoveryPloicy.equals("A")){
						recoveryPolicyStr = "Abort";
					}
					
					if (recoveryPloicy.equals("S")){
						recoveryPolicyStr = "Restart";
					}
					
					if (recoveryPloicy.equals("P")){
						recoveryPolicyStr = "Save point";
					}			

					Logger.logMessage(LogLevel.LEVEL_INFO, module,
						"recoveryPloicy: "+ " " +recoveryPolicyStr + ", " + (isFromTimeout ? " from timeout definition. ":" from recovery definition."));
					
					// A, S and P all go through the same recovery record, which carries the policy
					// code; N fails the current message, and any other code skips straight to
					// aborting the runtime tree.
					if (recoveryPloicy.equals("A") || recoveryPloicy.equals("S") || recoveryPloicy.equals("P")) {
					      // create recovery record for all related messages

						Integer messageTypeId = 2;
						ArrayList<FlowSequenceData> runtime = worker.getFlowRuntimeTree();
						// The activity messages are tied to the last entry of the runtime tree:
						// with entries whose fsIds are 10, 11 and 12, the value 12 is used; a null
						// or empty tree gives 0.
						Long fsid = (long) 0;
						if (runtime != null && runtime.size()>0){
							fsid = runtime.get(runtime.size() - 1).getFsId();
						}
						Logger.logMessage(LogLevel.LEVEL_INFO, module, "currentFSID: " + " " + fsid);
						
						// Two activity messages are written, the second naming the policy label
						// chosen above.
						spaceServices.writeActMessage(flowData.getProjectKey(), flowData.getBpId(), flowData.getFlowId(), fsid, 0, messageTypeId, "Recovery has been executed", null, 0, "", false);
						spaceServices.writeActMessage(flowData.getProjectKey(), flowData.getBpId(), flowData.getFlowId(), fsid, 0, messageTypeId, "Recovery policy: " + recoveryPolicyStr, null, 0, "", false);
						
						Logger.logMessage(LogLevel.LEVEL_INFO, module, "recoveryPloicy: " + " " + recoveryPloicy);
					

						signAllRelatedMessages(rootMessageId, worker, flowData, spaceServices, isFromTimeout);
					}
					else if (recoveryPloicy.equals("N")) {
						// N means no recovery is defined, so the current message is failed instead
						// of recovered.
						updateFlowReqFailed(worker);
						
					}
				
				}
				else {// flowData null
					Logger.logMessage(LogLevel.LEVEL_INFO, module, "processNotAliveWorker(" + workerToString + 
					    ") - can't recieve flow data from messageId = " +  rootMessageId + ".(message not exist)");
				    
                    // Without flow data, the worker's own current message, not the root, is marked
                    // ABORTED and written back whole.
                    FlowRequest flowReq = spaceServices.getMessageById(worker.getCurrentMessageId());
					if (flowReq != null) {
						flowReq.setMessageStatus(MessageStatus.ABORTED);
						gigaSpaceAsClient.write(flowReq);
					}
				}					
				
				// Runs for every nonzero root id, whichever branch was taken above, so the
				// worker's flows are aborted even after a recovery record was built.
				updateFlowAborted(worker, spaceServices);				
			} // if rootMessageId
			
			Logger.logMessage(LogLevel.LEVEL_INFO, module, 
					"Removing_object, Reason: worker is not alive. "+" workerData" + worker);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, " Error in worker not alive, Reason: worker is not alive. "+" workerData" + worker, e, 0);
		}
		    
		// Returning null means nothing is written back to the space for this worker.
		return null;
	}
	
	
	
	/**
	 * Marks the worker's current message FAILED with reason NO_RECOVERY_DEFINED and writes the
	 * whole message back; an id of 0 or below means no message and is skipped.
	 */
	private void updateFlowReqFailed(WorkerData worker) {
		
		if (worker.getCurrentMessageId() > 0) {
			String projectKey = worker.getProjectKey();
			SpaceServices spaceServices = new SpaceServices(projectKey);
			FlowRequest flowReq = spaceServices.getMessageById(worker.getCurrentMessageId());
			flowReq.setMessageStatus(MessageStatus.FAILED);
			flowReq.setFailedReason(FlowRequest.FailedReason.NO_RECOVERY_DEFINED);
			gigaSpaceAsClient.write(flowReq);
		}
		
	}	

	
	private FlowData getFlowData(SpaceServices spaceServices, long msgId) {
		
		// Both reads use the committed variants; a missing message yields null, which the caller
		// logs as a message that does not exist.
		FlowRequest message = spaceServices.getMessageByIdCommited(msgId);
		FlowData flowData = null; 
		if (message != null)
			flowData = spaceServices.getFlowDataCommited(message.getBpId(), message.getFlowId());
		
		return flowData; 
	}

	
	/**
	 * set flow as aborted as all messages related to this flow 
	 */
	private void updateFlowAborted(WorkerData worker,
			SpaceServices spaceServices) {
		
		// The runtime tree is copied into a new list before the loop; each flow, the parent
		// included, is aborted in its own call, and an ApplicationException on one entry is logged
		// while the loop goes on to the next.
		ArrayList<FlowSequenceData> fsList = new ArrayList<>(worker.getFlowRuntimeTree());
		
		int listSize = fsList.size();
		for (int index = 0; index < listSize; index++) {
			//abort all flows in the tree also the father
			FlowSequenceData flowSequenceData = fsList.get(index);
			try {
				spaceServices.flowAbortTrans(
							worker, 
							flowSequenceData.getFsId(),
							flowSequenceData.getBpID(),
							flowSequenceData.getFlowID());
			} catch (ApplicationException e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error in updateFlowAborted " + worker, e, 
						0);
			}
		}
	}

	/**
	 * Returns the root id stored on the worker's current message, or the current message id itself
	 * when that root id is null or 0 or the message is not found. Example: current 500 with root
	 * 480 gives 480; root 0 gives 500. A null or 0 current id, or any exception during the lookup,
	 * gives 0, which makes the caller skip recovery.
	 */
	private long getRootMessageId(WorkerData worker, SpaceServices spaceServices) {
		// Get root message
		// get the messageID that this worker worked on
		Long messageID = worker.getCurrentMessageId();

		String workerToString = String.format(WORKER_TO_STRING,
				worker.getWorkerId(), worker.getCurrentMessageId(),
				worker.getServerId());

		Logger.logMessage(LogLevel.LEVEL_INFO, module, "getRootMessageId(" + workerToString + ") = " + messageID);
		if (messageID != null && messageID != 0) {
			
			Long rootMessageId = (long) 0;
			try {
				FlowRequest message = spaceServices.getMessageByIdCommited(messageID);				
				if (message != null) {
					
					// get the root message id from the flow request
					rootMessageId = message.getRootMessageId();					
					
					Logger.logMessage(LogLevel.LEVEL_INFO, module, 
                            "getRootMessageId(" + workerToString + ") - Flow Request found for messageID = " +messageID);

					String flowRequestToString = String.format(FLOW_REQUEST_TO_STRING, 
							message.getFlowId(), message.getWorkerId(), message.getIsFromRecovery());

					Logger.logMessage(LogLevel.LEVEL_INFO, module,
                             "getRootMessageId(" + workerToString + ") - Flow Request" +  flowRequestToString);					

				} else {
					
					Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
                            "getRootMessageId(" + workerToString + ") - Flow Request not found for messageID = " +messageID);
				}				
				
				// without a root message id the worker's own message is used
				if (rootMessageId != null && rootMessageId != 0)
					return rootMessageId;
				else
					return messageID;
			}
			catch (Exception e) {
				// log with the best known message id and return 0
				Long mID = rootMessageId;
				if (mID == null || mID == 0)
					mID = messageID;
				
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, 
                        "getRootMessageId(" + workerToString + ") - unexpected error occured", e, mID.intValue());

				return 0;
			}			

		} else {
			return 0;
		}
		

	}

	/**
	 * this a main function which transact all related messages
	 * 
	 * @param rootMessageId
	 * @param worker
	 * @param flowData 
	 * @param spaceServices 
	 * @param isFromTimeout 
	 */
	private void signAllRelatedMessages(long rootMessageId,
			WorkerData worker, FlowData flowData,
			SpaceServices spaceServices, boolean isFromTimeout) {
		// Builds one RecoveryData entry for the root message, updates the statuses of the root and
		// its related messages, then writes the entry; an exception before the write, such as from
		// the root lookup, ends the method with a log line and no RecoveryData.
		String projectKey = worker.getProjectKey();
		
		try {
			FlowRequest[] relatedMessages = spaceServices.getMessagesByRootMessageId(rootMessageId);

			// for each relatedMessage(for each have the same rootMessageID as
			// the message) it creates a record in the space

			RecoveryData recoveryData = new RecoveryData();
			recoveryData.setRootMessageId(rootMessageId);
			recoveryData.setCheckDate(System.currentTimeMillis());
			recoveryData.setRetryCount(0);
			recoveryData.setProjectKey(projectKey);
			// The root message supplies the root bp and flow ids and names the worker whose save
			// point is copied below.
			FlowRequest rootMessage = spaceServices.getMessageById(rootMessageId);  
			recoveryData.setRootBpId(rootMessage.getBpId());				
			recoveryData.setRootFlowId(rootMessage.getFlowId());
			
			ArrayList<RecoveryInfo> infoList = new ArrayList<RecoveryInfo>();
			recoveryData.setInfo(infoList);
			// A timeout-driven recovery records 0 for the recovery bp and flow ids; otherwise the
			// flow's cleanup recovery bp and flow are recorded.
			if (isFromTimeout) {
				recoveryData.setRecoveryPolicy(flowData.getTimeoutPolicy())  ;
				recoveryData.setRecoveryBpId(0);
				recoveryData.setRecoveryFlowId(0);
			}
			else {
				recoveryData.setRecoveryPolicy(flowData.getRecoveryPolicy())  ;
				recoveryData.setRecoveryBpId(flowData.getCleanupRecoveryBpId());
				recoveryData.setRecoveryFlowId(flowData.getCleanupRecoveryFlowId());
			}

			// The save point comes from the worker that owned the root message: the dead worker
			// itself when it is that owner, otherwise that owner's committed WorkerData; if that
			// worker or its save point is missing, no save point is set.
			int workerOnMessageId = rootMessage.getWorkerId();
			Logger.logMessage(LogLevel.LEVEL_INFO, module, "---> workerOnMessageId:" + workerOnMessageId + ", rootMessage.getWorkerId()" + rootMessage.getWorkerId());
			// the root worker can be alive in this time.
			if (workerOnMessageId == worker.getWorkerId()) {
				if (worker.getStepSavePoint() != null) {
					Logger.logMessage(LogLevel.LEVEL_INFO, module, "---> SP root worker:" + worker.getStepSavePoint().getStepID());
					recoveryData.setSavePointStepId(worker.getStepSavePoint().getStepID());
					recoveryData.setSavePointData(worker.getStepSavePoint().getBlob());
				}
			} else {
				WorkerData workerOnMessage = spaceServices.getWorkerDataCommited(workerOnMessageId);
				if (workerOnMessage != null) {
					Logger.logMessage(LogLevel.LEVEL_INFO, module, "---> workerOnMessage:" + workerOnMessage);
					if (workerOnMessage.getStepSavePoint() != null) {
						Logger.logMessage(LogLevel.LEVEL_INFO, module, "---> SP chield worker:" + workerOnMessage.getStepSavePoint().getStepID());
						recoveryData.setSavePointStepId(workerOnMessage.getStepSavePoint().getStepID());
						recoveryData.setSavePointData(workerOnMessage.getStepSavePoint().getBlob());
					}
				}
			}
			Logger.logMessage(LogLevel.LEVEL_INFO, module, 
                    "signAllRelatedMessages(" + rootMessageId + ") - update message status");
			// The root is set RECOVERING first; each related message then gets an IN_PROCESS
			// RecoveryInfo entry and is set ABORTED. Update failures are swallowed inside
			// updateMessageStatus, so the loop always completes.
			updateMessageStatus(rootMessageId, spaceServices, true);	
			for (FlowRequest flowRequest : relatedMessages) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "change child message status to ABORTED. messageId=" + flowRequest.getMessageId() + ", message=" + flowRequest);
				
				RecoveryInfo info = new RecoveryInfo();
				info.setMessageId(flowRequest.getMessageId());
				info.setWorkerId(flowRequest.getWorkerId());
				info.setStatus("IN_PROCESS");
				infoList.add(info);
				
				Logger.logMessage(LogLevel.LEVEL_INFO, module, 
						"signAllRelatedMessages(" + rootMessageId + ") - update message status for messageI = " + flowRequest.getMessageId());
				updateMessageStatus(flowRequest.getMessageId(), spaceServices, false);
			}

			Logger.logMessage(LogLevel.LEVEL_INFO, module, "signAllRelatedMessages(" + rootMessageId + ") - recoveryData = " + recoveryData + " created");
						
			try {
			    // WRITE_ONLY makes the write fail if an entry with the same id is already in the
			    // space; that failure is only logged, and the status changes made above stay as
			    // they are.
			    gigaSpaceAsClient.write(recoveryData, WriteModifiers.WRITE_ONLY);
			    Logger.logMessage(LogLevel.LEVEL_INFO, module, 
						"signAllRelatedMessages(" + rootMessageId + ") - recoveryData = " + recoveryData + " sent to space successfully");
			} catch (Exception e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error in signAllRelatedMessages, message already exists " + worker, e, 0);
			}
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Error in signAllRelatedMessages " + worker, e, 0);
		}
	}

	/**
	 * update flow request at the space by a partial update:
	 * the root message is set to RECOVERING, other messages to ABORTED,
	 * and the worker id is cleared.
	 * @param messageId the message to transact its status
	 * @param spaceServices
	 * @param isRoot is this message the root message?
	 */
	private void updateMessageStatus(long messageId, SpaceServices spaceServices, boolean isRoot) {

		// The template starts all-null so that only the id, the status and the cleared worker id
		// take part in the partial update.
		FlowRequest message = new FlowRequest();
		message.initNulls();
		message.setMessageId(messageId);
		MessageStatus status = isRoot?MessageStatus.RECOVERING:MessageStatus.ABORTED;
		message.setMessageStatus(status);
		message.setWorkerId(0);

		Logger.logMessage(LogLevel.LEVEL_INFO, module, 	"updateMessageStatus(" + messageId + ") = " + status);

		try {
			spaceServices.updateMessagePartial(message);

			Logger.logMessage(LogLevel.LEVEL_INFO, module, 
					"updateMessageStatus(" + messageId + ") - send successfully to space");
		}
		catch (Exception e) {
			// Errors are logged at TRACE and not rethrown, so one failed update never stops
			// signAllRelatedMessages.
			Logger.logMessage(LogLevel.LEVEL_TRACE, module, "Error in updateMessageStatus", e, 0);
		}
		
	}
	
	/**
	 * True when a TimeoutKillLimitationCommand created by this worker is in DONE status. For
	 * worker 7 the criteria read workerCreator=7 plus the DONE status text. The read waits 0 ms
	 * and sees only committed data.
	 */
	private boolean isFromTimeout(WorkerData worker) {
		
		TimeoutKillLimitationCommand timeoutCommand = null;

		String criteria = "workerCreator="+worker.getWorkerId()+" and messageStatus='"+MessageStatus.DONE+"'";
		
		SQLQuery<TimeoutKillLimitationCommand> query = new SQLQuery<TimeoutKillLimitationCommand>(
				TimeoutKillLimitationCommand.class, criteria);
		
		try {
			timeoutCommand = (TimeoutKillLimitationCommand) gigaSpaceAsClient.read(query,
					0L,ReadModifiers.READ_COMMITTED);  
			return (timeoutCommand != null);
		}
		 catch (DataAccessException e) {
			 Logger.logMessage(LogLevel.LEVEL_ERROR, module, "isFromTimeout, worker = " + worker, e, 0);
			 
			 // The exception is rethrown after logging, so processNotAliveWorker drops to its
			 // outer catch before any recovery step runs.
			 throw e;
		}
		 
	}	

}

/*
 * Stores one worker's runtime state as a GigaSpaces space object keyed by workerId. The state
 * covers its server and process, current message, license fields, heartbeat timestamps and an
 * ordered list of the flow sequences it is executing. updateFlowStarted appends to
 * flowRuntimeTree, and step and parallel-child updates act on its last entry. Lookup, removal and
 * fsId replacement search the list by fsId. Setting the current message also derives the status.
 * initNulls sets most fields to null, including both trees. After that, only getFullRuntimeTree
 * and getWFCMessages of the list-walking methods guard against null.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.project.BaseData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A description of a worker and its runtime state.
 * Worker is identified by the worker Id. Each worker has it's own Process.
 */
@SpaceClass
public class WorkerData extends BaseData implements Serializable {
    public enum Status {
        IDLE, RUNNING, WAIT_FOR_COMPLETION
    }

    public static enum LicenseType {
        FIXED,
        FLOATING,
        NOT_ALLOWED
    }

    public static enum LicenseStatus {
        CHECKED_OUT,
        CHECKED_IN
    }

    private static final long serialVersionUID = 1L;
    private Integer serverId; // The serverId this worker belongs to
    private Integer processId; // The worker process identifier
    private Integer workerId;
    /**
     * A value of 0 or null means no message; setCurrentMessageId maps it to IDLE.
     */
    private Long currentMessageId = 0L;
    /**
     * Entries are appended as flows start, so the last element is the innermost flow, which step
     * and parallel updates target.
     */
    private ArrayList<FlowSequenceData> flowRuntimeTree = new ArrayList<FlowSequenceData>();
    private ArrayList<FlowSequenceData> parentsRuntimeTree = new ArrayList<FlowSequenceData>();
    private StepWTData stepSavePoint;
    private Long timeoutCommandMessageId = 0L;
    /**
     * Both heartbeat dates start at the epoch, so any real heartbeat time is later than the
     * initial value.
     */
    private Date workerLastIsAlive = new Date(0);
    private Date serverLastIsAlive = new Date(0);
    private Boolean isAlive = true;
    private Status status;
    private String licenseFeature;
    private LicenseType licenseType;
    private LicenseStatus licenseStatus;
    /**
     * Starts null; incrementMessagesDone treats null as zero.
     */
    private Long messagesDone;

    /**
     * The parallel message id is added even when the matching sequence is not the last entry; that
     * case only logs a warning. When no sequence matches, nothing is recorded.
     */
    public void updateParallelChild(long fsid, Long messageId) {
        FlowSequenceData fSequenceObj = getFlowSequenceData(fsid);
        if (fSequenceObj != null) {
            if (flowRuntimeTree.get(flowRuntimeTree.size() - 1).getFsId() != fsid) {
                Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SERVER_WORKER,
                        "Error in updateParallelChild, fsObject is not last on tree, fsid= " + fsid
                                + ", messageId=" + messageId + ", runtimeTree= "
                                + flowRuntimeTree);

            }
            fSequenceObj.getListParallelMessage().add(messageId);
        } else
            Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SERVER_WORKER,
                    "Error on updateParallelChild, fsObject not found,fsid= " + fsid
                            + ", messageId=" + messageId);
    }

    /**
     * workerId is not set here; it must be assigned through setWorkerId before the object has its
     * space id.
     */
    public WorkerData(String creator, String projectKey, int serverID, int processId) {
        super(creator, projectKey);
        this.serverId = serverID;
        this.processId = processId;
    }

    public void clearRunTimeInfo() {
        flowRuntimeTree.clear();
    }

    public WorkerData() {

    }

    public void setWorkerId(Integer workerID) {
        this.workerId = workerID;
    }

    @SpaceId
    public Integer getWorkerId() {
        return workerId;
    }

    public Integer getServerId() {
        return serverId;
    }

    public void setServerId(Integer serverID) {
        this.serverId = serverID;
    }

    public ArrayList<FlowSequenceData> getFlowRuntimeTree() {
        return flowRuntimeTree;
    }

    public void setFlowRuntimeTree(ArrayList<FlowSequenceData> flowRuntimeTree) {
        this.flowRuntimeTree = flowRuntimeTree;
    }

    public StepWTData getStepSavePoint() {
        return stepSavePoint;
    }

    public void setStepSavePoint(StepWTData stepSavePoint) {
        this.stepSavePoint = stepSavePoint;
    }

    /**
     * Status follows the id: 42 gives RUNNING, while 0 or null gives IDLE.
     */
    public void setCurrentMessageId(Long currentMessageId) {
        this.currentMessageId = currentMessageId;
        if ((currentMessageId != null) && (currentMessageId != 0))
            setStatus(Status.RUNNING);
        else
            setStatus(Status.IDLE);
    }

    public Long getCurrentMessageId() {
        return currentMessageId;
    }

    /**
     * The new sequence records the worker's currentMessageId at the time of the call. The supplied
     * fsid is returned unchanged.
     */
    public long updateFlowStarted(long bpId, long flowID, long fsid, boolean instanceCounted,
            int workerId, int reason) throws ApplicationException {
        flowRuntimeTree.add(new FlowSequenceData(bpId, flowID, fsid, instanceCounted, workerId, reason,
                currentMessageId));
        return fsid;
    }

    public int canCompleteFlow(long bpId, long flowID, long fsId) {
        return 0;
    }

    /**
     * Only one save point is kept; each call replaces the previous one.
     */
    public void updateSavePoint(long bpId, long flowId, int stepID, long fsid, byte[] blob, int workerId) {
        stepSavePoint = new StepWTData(bpId, flowId, stepID, fsid, blob, workerId);
    }

    /**
     * Linear scan that returns the first entry with a matching fsId, or null when the list has
     * none.
     */
    public FlowSequenceData getFlowSequenceData(long fsId) {
        for (FlowSequenceData fSequenceObj : flowRuntimeTree)
            if (fSequenceObj.getFsId() == fsId)
                return fSequenceObj;
        return null;
    }
        
    public void removeFlowSequenceData(FlowSequenceData fsData) {
        // ArrayList.remove relies on FlowSequenceData.equals, so passing the instance returned by
        // getFlowSequenceData removes that entry.
        flowRuntimeTree.remove(fsData);
    }

    public void changeFsId(long oldfsId, long newFsId) {
        Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER,
                "WorkerData changeFsId, oldFsid= " + oldfsId + ", newFsid= " + newFsId
                        + " (error handling=Restart)");
        FlowSequenceData oldFsData = null;
        // iteration counts the entries visited. It equals the list size both when the match is
        // last and when there is no match. For [a, b, c] with b matching, iteration is 2 against a
        // size of 3, so the debug message is logged.
        int iteration = 0;
        for (FlowSequenceData fsData : flowRuntimeTree) {
            iteration++;
            if (fsData.getFsId() == oldfsId) {
                oldFsData = fsData;
                break;
            }
        }
        if (iteration != flowRuntimeTree.size())
            Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SERVER_WORKER, "changeFsId, oldFsid= "
                    + oldfsId + ", newFsid= " + newFsId + ", old fsId is not the last one");
        if (oldFsData != null) {
            removeFlowSequenceData(oldFsData);
            // Only the seven constructor values are carried over. Values set later through setters
            // on the old entry, such as the step id and name, are not passed on.
            FlowSequenceData newFsData = new FlowSequenceData(oldFsData.getBpID(),
                    oldFsData.getFlowID(), newFsId, oldFsData.isInstanceCounted(),
                    oldFsData.getWorkerId(), oldFsData.getReasonCode(), oldFsData.getMessageId());
            // The replacement is appended, so a sequence found in the middle of the list becomes
            // the last entry.
            flowRuntimeTree.add(newFsData);
        } else
            Logger.logMessage(LogLevel.LEVEL_WARN, LogModules.SERVER_WORKER, "changeFsId, oldFsid= " + oldfsId + ", newFsid= " + newFsId
                            + ", old fsId does not exist on fslist");
    }

    public boolean isWorkingOnFsId(long fsId) {
        for (FlowSequenceData fsData : flowRuntimeTree) {
            if (fsData.getFsId() == fsId)
                return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "WorkerData [serverId=" + serverId + ", workerId=" + workerId
                + ", currentMessageId=" + currentMessageId + ", flowRuntimeTree="
                + flowRuntimeTree + ", stepSavePoint="
                + stepSavePoint + "]";
    }

    public void setTimeoutCommandMessageId(Long timeoutCommandMessageId) {
        this.timeoutCommandMessageId = timeoutCommandMessageId;
    }

    public Long getTimeoutCommandMessageId() {
        return timeoutCommandMessageId;
    }

    public void setWorkerLastIsAlive(Date workerLastIsAlive) {
        this.workerLastIsAlive = workerLastIsAlive;
    }

    public Date getWorkerLastIsAlive() {
        return workerLastIsAlive;
    }

    public void setServerLastIsAlive(Date serverLastIsAlive) {
        this.serverLastIsAlive = serverLastIsAlive;
    }

    public Date getServerLastIsAlive() {
        return serverLastIsAlive;
    }

    public void updateStepStarted(int stepId, String stepName) {
        // Assumes at least one running sequence; an empty list throws IndexOutOfBoundsException.
        FlowSequenceData fsData = flowRuntimeTree.get(flowRuntimeTree.size() - 1);
        fsData.setStepId(stepId);
        fsData.setStepName(stepName);
    }

    @Override
    public void initNulls() {
        // processId, status, the license fields and messagesDone keep their values; only the
        // listed fields are cleared.
        super.initNulls();
        serverId = null;
        workerId = null;
        currentMessageId = null;
        flowRuntimeTree = null;
        stepSavePoint = null;
        timeoutCommandMessageId = null;
        workerLastIsAlive = null;
        serverLastIsAlive = null;
        setIsAlive(null);
        parentsRuntimeTree = null;
    }

    public void setParentsRuntimeTree(ArrayList<FlowSequenceData> parentsRuntimeTree) {
        this.parentsRuntimeTree = parentsRuntimeTree;
    }

    public ArrayList<FlowSequenceData> getParentsRuntimeTree() {
        return parentsRuntimeTree;
    }

    /**
     * Parent sequences come first, then this worker's own sequences. The result is a new list, so
     * adding to or removing from it leaves both trees unchanged.
     */
    public ArrayList<FlowSequenceData> getFullRuntimeTree() {
        ArrayList<FlowSequenceData> fullRunTimeTree = new ArrayList<FlowSequenceData>();
        if (parentsRuntimeTree != null)
            fullRunTimeTree.addAll(parentsRuntimeTree);
        if (flowRuntimeTree != null)
            fullRunTimeTree.addAll(flowRuntimeTree);
        return fullRunTimeTree;
    }

    public void incrementMessagesDone() {
        // The first call on a null counter yields 1.
        if (messagesDone == null)
            messagesDone = (long) 0;
        messagesDone++;
    }

    public void setMessagesDone(Long messagesDone) {
        this.messagesDone = messagesDone;
    }

    public Long getMessagesDone() {
        return messagesDone;
    }

    public void setIsAlive(Boolean isAlive) {
        this.isAlive = isAlive;
    }

    public Boolean getIsAlive() {
        return isAlive;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public ArrayList<Long> getWFCMessages() {
        // Returns null for both a null and an empty tree. Otherwise it returns the live
        // parallel-message list of the last sequence, so changes to it are visible in the worker.
        if (flowRuntimeTree == null) {
            return null;
        }
        if (flowRuntimeTree.size() == 0) {
            return null;
        }
        FlowSequenceData flowSequence = flowRuntimeTree.get(flowRuntimeTree.size() - 1);
        return flowSequence.getListParallelMessage();
    }

    public void setLicenseFeature(String licenseFeature) {
        this.licenseFeature = licenseFeature;
    }

    public String getLicenseFeature() {
        return licenseFeature;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseStatus(LicenseStatus licenseStatus) {
        this.licenseStatus = licenseStatus;
    }

    public LicenseStatus getLicenseStatus() {
        return licenseStatus;
    }

    public void setProcessId(Integer processId) {
        this.processId = processId;
    }

    public Integer getProcessId() {
        return processId;
    }

}

/*
 * Manages a project's flow runtime state in the space. It ends and aborts the flow sequences
 * recorded in a worker's runtime tree, counts running flow instances, and reads or exclusively
 * locks FlowData and FlowRequest entries with SQL criteria built from the project key. flowDone
 * wraps proceedFlowDone in a space transaction, committing on success and otherwise rolling back
 * and rethrowing as ApplicationException. flowAbort and flowRangeAbort clear lock objects before
 * delegating to flowDone. The project key is mutable instance state read by most queries, and
 * updateFlowEnableStatus overwrites it.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.project.FlowData;
import com.torrazo.xpi.server.data.server.FlowSequenceData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.FlowRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

public final class FlowServices {


    /**
     * The lock and worker services of the shared SpaceServices get the same space. This needs
     * spaceservices to be set, which only the two-argument constructor does.
     */
    void setSpace(Space space) {
        this.space = space;
        spaceservices.getLockServices().setSpace(space);
        spaceservices.getWorkerServices().setSpace(space);
    }

    // INTERNAL USE ONLY
    FlowServices() {
        // The key starts empty, and methods that assert on it need setProjectKey to be called
        // first.
        setProjectKey("");
    }

    FlowServices(final String projectKey, final SpaceServices ss) {
        setProjectKey(projectKey);
        spaceservices = ss;
    }

    void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    String getProjectKey() {
        return projectKey;
    }

    void flowDone(final WorkerData wd, final long fsId, final long bpId, final long flowId,
            final boolean needUpdate)
            throws ApplicationException {

        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        final String logInfo;
        logInfo = String.format(" project:%s fsId:%d bpId:%d flowId:%d",
                getProjectKey(),
                fsId,
                bpId,
                flowId);


        // The transaction is opened before proceedFlowDone runs and is committed only after it
        // returns without throwing.
        TransactionStatus ts = space.getNewTransaction();


        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logInfo);

        try {

            proceedFlowDone(wd, fsId, bpId, flowId, needUpdate);


            space.commitTransaction(ts);


        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "flowDone failed" + logInfo, e, 0);

            try {
                // If the rollback itself fails, the thrown ApplicationException wraps the rollback
                // error, and the original failure is only logged.
                space.rollbackTransaction(ts);
            } catch (Exception e1) {
                throw new ApplicationException(e1);
            }
            throw new ApplicationException(e);
        }
    }

    @Transactional
    void proceedFlowDone(final WorkerData wd, final long fsId, final long bpId, final long flowId,
            final boolean needUpdate) throws ApplicationException {

        final String logInfo;
        logInfo = String.format(" project:%s fsId:%d bpId:%d flowId:%d",
                getProjectKey(),
                fsId,
                bpId,
                flowId);

        // A missing sequence is logged as an error and changes nothing. No exception is raised.
        final FlowSequenceData fsObj = wd.getFlowSequenceData(fsId);

        if (fsObj != null) {
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logInfo);
            // The sequence must match both bpId and flowId. On a mismatch the error is logged and
            // the worker data is left untouched.
            if ((fsObj.getBpID() == bpId) && (fsObj.getFlowID() == flowId)) {

                wd.removeFlowSequenceData(fsObj);

                // When needUpdate is false, the removal exists only in the in-memory wd, and the
                // caller must write it.
                if (needUpdate) {
                    spaceservices.getWorkerServices().setWorkerData(wd);
                }

                // Once the runtime tree is empty, the worker's timeout command message is marked
                // done.
                if (wd.getFlowRuntimeTree().size() == 0) {
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, logInfo);

                    spaceservices.getWorkerServices().updateTimeoutKillMsgDone(wd.getTimeoutCommandMessageId());

                }
                // remove if instance flowWaitCount object
                if (fsObj.isInstanceCounted()) {
                    // Only sequences that were counted as instances decrement the flow's
                    // running-instance count.
                    reduceInstanceCounter(bpId, flowId);
                }
            } else {
                Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                        "flowDone error, bpid && flowid not same, in worker data" + logInfo);
            }

        } else {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "flowDone error, fsObject does not exist,  from restart in server ?" + logInfo);
        }
    }

    void flowAbort(final WorkerData wd, final long fsid, final long bpId, final long flowId,
            final boolean needUpdate) throws ApplicationException {
        // Lock objects for this fsid are cleared before the transactional done runs.
        spaceservices.getLockServices().clearFSIDLockObjects(fsid);
        flowDone(wd, fsid, bpId, flowId, needUpdate);
    }

    // Aborts, from the top of the runtime tree down, every flow above the given one
    ArrayList<FlowSequenceData> flowRangeAbort(WorkerData wd, long fsid, long bpId, long flowId,
            boolean removeSelf) throws ApplicationException {

        boolean isFsidExist = false;
        ArrayList<FlowSequenceData> rolledBackList = new ArrayList<>();

        FlowSequenceData fsData = null;
        // Walks the tree from the last index down, aborting each entry until it reaches the
        // target. For tree [A,B,C,D] with target B, D and then C are aborted and added in that
        // order. When removeSelf is set, B is added to the list and its locks are cleared, but B
        // is not itself aborted, so it stays in the tree.
        for (int i = wd.getFlowRuntimeTree().size() - 1; i >= 0; i--) {

            fsData = wd.getFlowRuntimeTree().get(i);

            if ((fsData.getFsId() == fsid) && (fsData.getFlowID() == flowId)
                    && (fsData.getBpID() == bpId)) {
                isFsidExist = true;
                if (removeSelf) {
                    rolledBackList.add(fsData);
                    spaceservices.getLockServices().clearFSIDLockObjects(fsid);
                }
                break;
            }
            // needUpdate true writes wd after each abort. Because proceedFlowDone removes entry i,
            // the next index i-1 is still valid.
            flowAbort(wd, fsData.getFsId(), fsData.getBpID(), fsData.getFlowID(), true);
            rolledBackList.add(fsData);

        }

        // If the target is never found, the loop has already aborted every entry. Only the final
        // worker write is skipped and an error is logged.
        if (isFsidExist) {
            spaceservices.getWorkerServices().setWorkerData(wd);
        } else {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                    "Error on flowRangeAbort, fsid not exist " + fsid + ", bpid=" + bpId + ", flowId="
                            + flowId + ", projectKEy=" + getProjectKey() + " workerData=" + wd);
        }

        return rolledBackList;
    }

    @Transactional
    void reduceInstanceCounter(final long bpId, final long flowId) throws ApplicationException {
        FlowData flow = null;
        flow = getFlowExclusive(bpId, flowId);

        // The counter change is made on the exclusively read entry and then written back.
        flow.updateFlowEnded();
        updateFlowData(flow);
    }

    FlowData getFlowExclusive(long bpId, long flowId) throws ApplicationException {
        return getFlowExclusive(getProjectKey(), bpId, flowId);
    }

    FlowData getFlowExclusive(final String projectKey, final long bpId, final long flowId)
            throws ApplicationException {
        // The assertion checks the instance key, while the criteria use the projectKey argument.
        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        // For example, key P1, bpId 3 and flowId 7 give "projectKey='P1'  AND bpId=3 AND
        // flowId=7".
        final String criteria = "projectKey='" + projectKey + "'" + "  AND bpId=" + bpId + " AND flowId=" + flowId;
        try {
            final FlowData flow = space.readExclusive(FlowData.class, criteria);

            return flow;
        } catch (Exception e) {
            throw new ApplicationException(e);
        }
    }

    FlowData getFlowDataCommited(long bpId, long flowId) {
        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        final String criteria = "projectKey='" + getProjectKey() + "'" + "  AND bpId=" + bpId + " AND flowId=" + flowId;
        final SQLQuery<FlowData> query = new SQLQuery<>(FlowData.class, criteria);

        // A zero timeout returns immediately. READ_COMMITTED returns the last committed state
        // instead of waiting on entries locked by an open transaction. The callers below
        // dereference the result directly, so a missing FlowData makes them throw.
        final FlowData flow =
                space.getGigaSpace().read(query, 0, ReadModifiers.READ_COMMITTED);
        return flow;

    }

    FlowData[] getFlowsDataCommited() {

        String criteria = "";
        // A null or empty key leaves the criteria empty, so FlowData for all projects is read.
        if (getProjectKey() != null && !getProjectKey().equals("")) {
            criteria = "projectKey='" + getProjectKey() + "'";
        }
        final SQLQuery<FlowData> query = new SQLQuery<>(FlowData.class, criteria);
        // Integer.MAX_VALUE serves as an effectively unlimited result count.
        final FlowData[] flows = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
        return flows;

    }

    FlowData[] getFlowsDataCommited(final String projectKey) {

        String criteria = "";

        // There is no null or empty check here, so a null key becomes the literal criteria
        // projectKey='null'.
        criteria = "projectKey='" + projectKey + "'";

        final SQLQuery<FlowData> query = new SQLQuery<>(FlowData.class, criteria);
        final FlowData[] flows = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
        return flows;

    }

    Date getFlowTimeoutLimitation(long bpId, long flowId) {

        Date resultTimeout = null;
        final FlowData flow = getFlowDataCommited(bpId, flowId);
        int timeoutDefinition = flow.getTimeout();

        // A timeout of 0 means no limit and yields null. Otherwise the deadline is now plus that
        // many seconds; for example, 30 gives a time 30 seconds from now.
        if (timeoutDefinition != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.SECOND, timeoutDefinition);
            resultTimeout = cal.getTime();
        }
        return resultTimeout;

    }

    String getFlowTimeoutPolicy(long bpId, long flowId) {

        String resultTimeoutPolicy = null;
        final FlowData flow = getFlowDataCommited(bpId, flowId);
        resultTimeoutPolicy = flow.getTimeoutPolicy();

        return resultTimeoutPolicy;

    }

    Boolean updateFlowEnableStatus(final long bpId, final long flowId, final boolean isEnable)
            throws ApplicationException {
        return updateFlowEnableStatus(projectKey, bpId, flowId, isEnable);
    }

    Boolean updateFlowEnableStatus(final String projectKey, final long bpId,
            final long flowId, final boolean isEnable)
            throws ApplicationException {

        // The instance key is replaced, so this call and every later call on this object use the
        // new project.
        this.projectKey = projectKey;

        TransactionStatus ts = null;
        try {
            ts = space.getNewTransaction();
            // The two-argument getFlowExclusive reads the key that was just assigned.
            final FlowData flow = getFlowExclusive(bpId, flowId);

            flow.setIsEnable(isEnable);
            space.write(flow);
            space.commitTransaction(ts);
        } catch (Exception exception) {
            String message = "updateFlowEnableStatus {bpId:%d,flowId:%d,isEnable:%b} failed to update status";
            message = String.format(message, bpId, flowId, isEnable);
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, exception, 0);

            try {
                space.rollbackTransaction(ts);
                Logger.logMessage(LogLevel.LEVEL_INFO, module, "rollback transaction successful");
            } catch (Exception e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, "failed to rollback transaction", exception, 0);
            }
            // Any failure is reported as false rather than thrown, after an attempted rollback.
            return false;
        }
        return true;
    }


    void updateFlowData(final FlowData flowData) {
        space.write(flowData);
    }


    boolean isFlowEnable(long bpId, long flowId) {

        boolean ret = false;
        final FlowData flow = getFlowDataCommited(bpId, flowId);
        ret = flow.getIsEnable();

        return ret;

    }

    boolean isFlowActive(final long bpId, final long flowId) {

        boolean ret = false;
        final FlowData flow = getFlowDataCommited(bpId, flowId);
        ret = flow.getIsActive();

        return ret;

    }

    @Transactional
    int canInvokeFlow(long bpId, long flowId, long stepId, long invokeType) throws ApplicationException {
        // -22 is always replaced by the result of updateFlowStarted. A missing flow returns -99
        // instead.
        int returnCode = -22;
        FlowData flow = null;

        try {
            flow = getFlowExclusive(bpId, flowId);
        } catch (ApplicationException e) {
            throw new ApplicationException(e);
        }

        if (flow == null) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "FlowServices.canInvokeFlow FLOW_NOT_FOUND bpId=" + bpId
                    + ", flowId=" + flowId);
            return -99;
        }

        // The flow is written back whatever code updateFlowStarted returns.
        returnCode = flow.updateFlowStarted(stepId, invokeType);
        updateFlowData(flow);

        return returnCode;

    }

    int getPendingFlowReqCount() {

        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        // Counts the project's FlowRequest entries whose messageStatus is READY_FOR_USE, reading
        // committed state only.
        String criteria = "projectKey='" + getProjectKey() + "'"  + " AND messageStatus='" +  "READY_FOR_USE" + "'";
        final SQLQuery<FlowRequest> query = new SQLQuery<>(FlowRequest.class,criteria);
        final int count =  space.getGigaSpace().count(query, CountModifiers.READ_COMMITTED);
        return count;
    }




    FlowRequest getFlowRequestStarted(Long messageId) {

        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        String criteria = "projectKey='" + getProjectKey() + "'" + " AND messageId=" + messageId;

        SQLQuery<FlowRequest> query = new SQLQuery<>(FlowRequest.class,criteria);


        // A plain read with no timeout or modifiers. It returns null when no request matches.
        FlowRequest flowr = (FlowRequest) space.getGigaSpace().read(query);
        return flowr;
    }


 FlowRequest[] getFlowRequests() {

        assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";

        String criteria = "projectKey='" + getProjectKey() + "'";

        SQLQuery<FlowRequest> query = new SQLQuery<>(FlowRequest.class,criteria);
        FlowRequest[] flowRequests =  space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);


        return flowRequests;

    }




    // PRIVATE
    private String projectKey;
    private Space space;
    private static final LogModules module = LogModules.SPACESERVICES_FLOW;
    /**
     * This field stays null when the no-argument constructor is used.
     */
    SpaceServices spaceservices;
}

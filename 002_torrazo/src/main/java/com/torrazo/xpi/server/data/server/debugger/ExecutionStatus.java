/*
 * Space entry recording the debugger's view of one executing flow thread: the worker and thread
 * running it, the business process, flow, step and next step, a status code, breakpoint and
 * set-next-step flags, the parent thread, and an optional packed parameter blob. Entries are
 * routed by project key and identified by an id rebuilt on each read from project, business
 * process, flow, thread and internal process thread id. Several boolean fields have a second
 * setter taking an int, where 1 means true and any other value means false.
 */
package com.torrazo.xpi.server.data.server.debugger;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * class represent entry of ExecutionStatus
 */
@SpaceClass
public class ExecutionStatus  implements Serializable{
  private String projectKey;
  private int workerId; //worker that handle the thread
  private Long threadId; //same as the fsId
  private int bpId;
  private int flowId;
  private int flowSeq;
  private int stepId;
  private int executeNext;
  private int status = 0;//state of the worker - for invocation 
  /**
   * Starts as false, and the setters here only store primitive values, so the unboxing getter gets
   * a value from them.
   */
  private Boolean breakpoint = false;
  private Boolean setNextStepIndication = false;
  private Long parentThreadId;
  /**
   * Starts at 0, but setFlowExecutionReason never stores 0, so 0 only remains if that setter was
   * never called.
   */
  private int flowExecutionReason = 0;
  private String treeViewEntryName;
  private int contextPacked = 0; // 0- stack no context        1- need context 
  		//Username, Activity, FlowId, FlowSeq, TaskId, stepId, debugFlowId, debugFlowSeq
  private byte[] paramPack; //stack pack or context pack depend contextPacked field
  private String internalProcessThreadId;
  private Boolean studioPackRequest = false;
  private Date timeCreated = Calendar.getInstance().getTime();
  private String uniqeId;

    
  
    public void setUniqeId(String uniqeId) {
        this.uniqeId = uniqeId;// projectKey @ bpId @ flowId @fsId @ internalProcessThreadId
    }

    @SpaceId
    public String getUniqeId() {
        // Recomputed on each read, overriding setUniqeId; unset Long or String parts concatenate
        // as "null", so projectKey "P", bpId 1, flowId 2 and no thread ids give "P@1@2@null@null".
        uniqeId = projectKey + "@" + bpId + "@" + flowId + "@" + threadId + "@" + internalProcessThreadId;
        return uniqeId;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @SpaceRouting
    public String getProjectKey() {
        return projectKey;
    }
    
    public void setThreadId(Long threadId) {
        this.threadId = threadId;
    }

    public Long getThreadId() {
        return this.threadId;
    }

  public void setBpId(int bpId) {
    this.bpId = bpId;
  }

  public int getBpId() {
    return this.bpId;
  }

  public void setFlowId(int flowId) {
    this.flowId = flowId;
  }

  public int getFlowId() {
    return this.flowId;
  }
  
  public void setFlowSeq(int flowSeq) {
    this.flowSeq = flowSeq;
  }

  public int getFlowSeq() {
    return this.flowSeq;
  }
 
  public void setStepId(int stepId) {
    this.stepId = stepId;
  }

  public int getStepId() {
    return this.stepId;
  }

  public void setExecuteNext(int executeNext) {
    this.executeNext = executeNext;
  }

  public int getExecuteNext() {
    return this.executeNext;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return this.status;
  }

  public void setBreakpoint(boolean breakpoint) {
    this.breakpoint = breakpoint;
  }

  /**
   * Int form of the flag: 1 sets true, and every other value, such as 0, 2 or -1, sets false.
   */
  public void mySetBreakpoint(int breakpoint) {
    this.breakpoint = breakpoint == 1;
  }

  public boolean getBreakpoint() {
    return this.breakpoint;
  }

  public void setSetNextStepIndication(boolean setNextStepIndication) {
    this.setNextStepIndication = setNextStepIndication;
  }

  /**
   * Same 1-means-true conversion as mySetBreakpoint.
   */
  public void mySetSetNextStepIndication(int setNextStepIndication) {
    this.setNextStepIndication = setNextStepIndication == 1;
  }

  public boolean getSetNextStepIndication() {
    return this.setNextStepIndication;
  }

  public void setParentThreadId(Long parentThreadId) {
    this.parentThreadId = parentThreadId;
  }

  public Long getParentThreadId() {
    return this.parentThreadId;
  }

  public void setFlowExecutionReason(int flowExecutionReason) {
	  // A reason of 0 is replaced by 1, so the stored reason is nonzero after any call; other
	  // values, negatives included, pass through unchanged.
	  if (flowExecutionReason == 0)
	  	flowExecutionReason = 1;
    this.flowExecutionReason = flowExecutionReason;
  }

  public int getFlowExecutionReason() {
    return this.flowExecutionReason;
  }

  public void setTreeViewEntryName(String treeViewEntryName) {
    this.treeViewEntryName = treeViewEntryName;
  }

  public String getTreeViewEntryName() {
    return this.treeViewEntryName;
  }

  public void setContextPacked(int contextPacked) {
    this.contextPacked = contextPacked;
  }

  public int getContextPacked() {
    return this.contextPacked;
  }

  public void setInternalProcessThreadId(String internalProcessThreadId) {
    this.internalProcessThreadId = internalProcessThreadId;
  }

  public String getInternalProcessThreadId() {
    return this.internalProcessThreadId;
  }

  public void setTimeCreated(Date timeCreated) {
    this.timeCreated = timeCreated;
  }

  public Date getTimeCreated() {
    return this.timeCreated;
  }

  public void setWorkerId(int workerId) {
    this.workerId = workerId;
  }

  public int getWorkerId() {
    return this.workerId;
  }

  /**
   * Keeps the caller's array reference as is, so later changes to that array show up in this
   * entry.
   */
  public void setParamPack(byte[] paramPack) {
    this.paramPack = paramPack;
  }

  public byte[] getParamPack() {
    return this.paramPack;
  }

  public void setStudioPackRequest(boolean studioPackRequestInt) {
		this.studioPackRequest = studioPackRequestInt;
	}

  /**
   * Same 1-means-true conversion as mySetBreakpoint.
   */
  public void mySetStudioPackRequest(int studioPackRequestInt) {
		this.studioPackRequest = studioPackRequestInt == 1;
	}

  public boolean getStudioPackRequest() {
    return this.studioPackRequest;
  }
}

/*
 * Space entry holding the statistics-relevant part of a flow request, with FIFO support enabled
 * for all operations. messageId is both the entry id and the routing key, while the project key,
 * the trigger fields and the three date fields are indexed for queries. An instance is built
 * either through the no-argument constructor and setters, or by copying from a FlowRequest. The
 * copy fills every non-date field from that request and sets the dates to fixed values.
 */
package com.torrazo.xpi.server.messages;

import com.gigaspaces.annotation.pojo.FifoSupport;
import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

/**
 * Information about flow request (only the parts needed by the statistics). POJO class representing FlowReqHistory.
 *
 */
@SpaceClass(fifoSupport = FifoSupport.ALL)
public class FlowReqHistory {

	private String projectKey;
	/**
	 * This is the id and the routing key, so a second history with the same messageId is the same
	 * entry in the space.
	 */
	private Long messageId;
	private Integer bpId;
	private Integer flowId;
	private Integer invokeComponentType;
	private Integer workerId;
	private Long parentFsId;

	private Long triggerInstanceId; // in cases when trigger id is -1 problem with 2 types of -1 - trigger and activity - so now also trigger type id.
	private Long triggerId;
	private Integer triggerTypeId;
	private Long rootMessageId;
	/**
	 * The three dates are Long values whose unit this class does not fix; the FlowRequest
	 * constructor sets only incomeDate, and sets it to 0.
	 */
	private Long incomeDate;
	private Long inProgressDate;
	private Long endDate;
	/**
	 * Stored as given; the copy constructor takes it from the request's message status at
	 * construction time.
	 */
	private MessageStatus endReason;

	/**
	 * Leaves every field null until the setters fill them.
	 */
	public FlowReqHistory() {
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	@SpaceIndex
	public String getProjectKey() {
		return this.projectKey;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	@SpaceId
	@SpaceRouting
	public Long getMessageId() {
		return this.messageId;
	}

	public void setBpId(Integer bpId) {
		this.bpId = bpId;
	}

	public Integer getBpId() {
		return this.bpId;
	}

	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}

	public Integer getFlowId() {
		return this.flowId;
	}

	public void setInvokeComponentType(Integer invokeComponentType) {
		this.invokeComponentType = invokeComponentType;
	}

	public Integer getInvokeComponentType() {
		return this.invokeComponentType;
	}

	public void setWorkerId(Integer workerId) {
		this.workerId = workerId;
	}

	public Integer getWorkerId() {
		return this.workerId;
	}

	public void setParentFsId(Long parentFsId) {
		this.parentFsId = parentFsId;
	}

	public Long getParentFsId() {
		return this.parentFsId;
	}


	public void setTriggerInstanceId(Long triggerInstanceId) {
		this.triggerInstanceId = triggerInstanceId;
	}

	@SpaceIndex
	public Long getTriggerInstanceId() {
		return this.triggerInstanceId;
	}

	public void setTriggerId(Long triggerId) {
		this.triggerId = triggerId;
	}

	@SpaceIndex
	public Long getTriggerId() {
		return this.triggerId;
	}
	
	
	public void setTriggerTypeId(Integer triggerTypeId) {
		this.triggerTypeId = triggerTypeId;
	}

	@SpaceIndex
	public Integer getTriggerTypeId() {
		return this.triggerTypeId;
	}


	public void setRootMessageId(Long rootMessageId) {
		this.rootMessageId = rootMessageId;
	}

	public Long getRootMessageId() {
		return this.rootMessageId;
	}

	public void setIncomeDate(Long incomeDate) {
		this.incomeDate = incomeDate;
	}

	@SpaceIndex
	public Long getIncomeDate() {
		return this.incomeDate;
	}

	public void setInProgressDate(Long inProgressDate) {
		this.inProgressDate = inProgressDate;
	}

	@SpaceIndex
	public Long getInProgressDate() {
		return this.inProgressDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	@SpaceIndex
	public Long getEndDate() {
		return this.endDate;
	}

	public void setEndReason(MessageStatus endReason) {
		this.endReason = endReason;
	}

	public MessageStatus getEndReason() {
		return this.endReason;
	}

	/**
	 * Used to create a FlowReqHistory from a FlowRequest.
	 *
	 * @param flowReq
	 */
	public FlowReqHistory(FlowRequest flowReq) {
		// flowReq must be non-null, otherwise this first getter call throws a
		// NullPointerException.
		this.bpId = flowReq.getBpId();
		// The status is copied once, so a later status change on the FlowRequest does not reach
		// this history.
		this.endReason = flowReq.getMessageStatus();
		this.flowId = flowReq.getFlowId();
		// incomeDate is always 0 after this constructor, not a time taken from the request; a
		// caller wanting a real value must call setIncomeDate afterwards.
		this.incomeDate = 0L;
		this.invokeComponentType = flowReq.getInvokeComponentType();
		this.messageId = flowReq.getMessageId();
		this.parentFsId = flowReq.getParentFsId();
		this.projectKey = flowReq.getProjectKey();
		this.rootMessageId = flowReq.getRootMessageId();
		this.triggerId = flowReq.getTriggerId();
		this.triggerInstanceId = flowReq.getTriggerInstanceId();
		this.triggerTypeId = flowReq.getTriggerTypeId();
		this.workerId = flowReq.getWorkerId();
		// Both stay null until setEndDate and setInProgressDate are called.
		this.endDate = null; // may not have data for this field
		this.inProgressDate = null; // may not have data for this field
	}


}

/*
 * Records one flow-sequence entry for the space: business process, flow and sequence ids, worker,
 * step, reason code, message id, and the time of creation. The constructor derives threadId from
 * fsId and messageId by zero-padding them into one 12-digit decimal string. equals, hashCode and
 * compareTo use fsId alone. Entries therefore sort by sequence id, and two objects with the same
 * fsId count as equal whatever their other fields hold.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

@SpaceClass
public class FlowSequenceData implements Serializable,Comparable<FlowSequenceData>{
	
	private static final long serialVersionUID = -1972567494402233868L;
	private Long bpID;
	private Long flowID;
	private Long fsId;
	private Date timeStamp;
	private boolean instanceCounted = false;
	private Integer workerId;
	private Integer stepId;
	private String stepName;
	private Long threadId;
	private Integer reasonCode;
	private Long messageId;
	/**
	 * Starts empty for each new object; setListParallelMessage swaps in the caller's list as
	 * given.
	 */
	private ArrayList<Long> listParallelMessage = new ArrayList<Long>();
	/**
	 * Shared by every instance as the logging module for the debug and error messages in
	 * calculateThreadId.
	 */
	private static LogModules module = LogModules.SERVER_WORKER;
	
	
	public FlowSequenceData(Long bpID, Long flowID, Long fsId, boolean instanceCounted,Integer workerId,Integer reason,Long messageId) {
		super();
		this.bpID = bpID;
		this.flowID = flowID;
		this.fsId = fsId;
		this.instanceCounted = instanceCounted;
		// Stamped once at construction with the current time; only setTimeStamp changes it
		// afterwards.
		this.timeStamp = Calendar.getInstance().getTime();
		this.setWorkerId(workerId);
		this.reasonCode = reason;
		this.setMessageId(messageId);
		// Computed from the constructor arguments, so later calls to setFsId or setMessageId do
		// not update threadId; setThreadId must be called to change it.
		this.threadId = calculateThreadId(fsId,messageId);
	}
	
	// Builds the thread id from the flow sequence id padded to 7 digits followed by the message id padded to 5 digits.
	private static Long calculateThreadId(Long fsId,Long messageId)
	{

		// The template keeps a %s slot for the stage text, and the already formatted ids are
		// appended after it. Each log call then fills only that slot, for example
		// "calculateThreadID - started.FlowSeqID:[42],MessageID:[3]".
		String sFormat = "calculateThreadID - %s.";
		sFormat = sFormat + String.format("FlowSeqID:[%d],MessageID:[%d]",fsId,messageId);
		Logger. logMessage(LogLevel.LEVEL_DEBUG,module, String.format(sFormat,"started"));
		// Stays 0 if any step below throws, so a failed calculation yields thread id 0 rather than
		// an exception.
		Long ret = 0L;
		String threadID="";
		// An integer NumberFormat follows the default locale and may insert grouping separators.
		// Setting minimum and maximum digits both to 7 pads short values with leading zeros and
		// drops digits above the seventh.
		NumberFormat format = NumberFormat.getIntegerInstance();
		
		format.setMaximumIntegerDigits(7);
		format.setMinimumIntegerDigits(7);

		try
		{
			String sfsid = format.format(fsId).trim();
			
			// The same formatter is reused with a width of 5, so messageId is padded or cut to
			// exactly five digits.
			format.setMaximumIntegerDigits(5);
			format.setMinimumIntegerDigits(5);
			
			String smessageId = format.format(messageId).trim();
			
			// For example, fsId 42 and messageId 3 give "0000042" + "00003" = "000004200003".
			threadID =  sfsid+smessageId;
			
			format.setMaximumIntegerDigits(12);
			format.setMinimumIntegerDigits(12);
			// Removes the comma, dot and space that grouping can add, such as "0,000,042".
			threadID= threadID.trim().replaceAll("[,. ]", "");
			
			StringBuilder onlyDigits = new StringBuilder();
			// Keeps only digit characters, which also drops any separator the regex misses, such
			// as a locale's non-breaking space.
			for (int i=0;i<threadID.length();i++)
			{
				Character ch = threadID.charAt(i);
				if (Character.isDigit(ch))
						onlyDigits.append(ch);
			}
			threadID = onlyDigits.toString();
			Logger. logMessage(LogLevel.LEVEL_DEBUG,module, String.format(sFormat, String.format("ThreadID(String):[%s]",threadID)));
			// Twelve digits always fit in a long. Leading zeros are dropped, so "000004200003"
			// becomes 4200003.
			ret = new Long(threadID);
			Logger. logMessage(LogLevel.LEVEL_DEBUG,module, String.format(sFormat,String.format("ThreadID:[%d]",ret)));
		}
		catch (Exception e)
		{
		 Logger. logMessage(LogLevel.LEVEL_ERROR, module, String.format(sFormat,"unexpected error"), e, 0);
		}
		
		return ret;
		
	}
	public Long getFsId() {
		return fsId;
	}
	public void setFsId(Long fsId) {
		this.fsId = fsId;
	}
	public Long getBpID() {
		return bpID;
	}
	public void setBpID(Long bpID) {
		this.bpID = bpID;
	}
	public Long getFlowID() {
		return flowID;
	}
	public void setFlowID(Long flowID) {
		this.flowID = flowID;
	}
	public ArrayList<Long> getListParallelMessage() {
		return listParallelMessage;
	}
	public void setListParallelMessage(ArrayList<Long> listParallelMessage) {
		this.listParallelMessage = listParallelMessage;
	}
	public Date getTimeStamp() {
		return timeStamp;
	}
	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}
	public boolean isInstanceCounted() {
		return instanceCounted;
	}
	public void setInstanceCounted(boolean instanceCounted) {
		this.instanceCounted = instanceCounted;
	}
	@Override
	public String toString() {
		return "FlowSequenceData [bpID=" + bpID + ", flowID=" + flowID
				 + ", ThreadID=" + threadId + ", fsId="
				+ fsId + ", timeStamp=" + timeStamp + ", instanceCounted="
				+ instanceCounted + ", listParallelMessage="
				+ listParallelMessage + "]";
	}
	public void setThreadId(Long threadId) {
		this.threadId = threadId;
	}
	public Long getThreadId() {
		return threadId;
	}
	
	public void setReasonCode(Integer reasonCode) {
		this.reasonCode = reasonCode;
	}
	public Integer getReasonCode() {
		return reasonCode;
	}
	public void setStepId(Integer stepId) {
		this.stepId = stepId;
	}
	public Integer getStepId() {
		return stepId;
	}
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
	public String getStepName() {
		return stepName;
	}
	public void setWorkerId(Integer workerId) {
		this.workerId = workerId;
	}
	public Integer getWorkerId() {
		return workerId;
	}
	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
	public Long getMessageId() {
		return messageId;
	}

	/**
	 * Orders by fsId only. Both objects need a non-null fsId, since Long.compareTo is called on
	 * this.fsId with the other fsId as its argument.
	 */
	@Override
	public int compareTo(FlowSequenceData o) {
		return this.fsId.compareTo(o.fsId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes fsId alone to stay consistent with equals; a null fsId hashes to 31.
		result = prime * result + ((fsId == null) ? 0 : fsId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FlowSequenceData other = (FlowSequenceData) obj;
		// Two objects whose fsId are both null count as equal.
		if (fsId == null) {
			if (other.fsId != null)
				return false;
		} else if (!fsId.equals(other.fsId))
			return false;
		return true;
	}
	
	
	
}

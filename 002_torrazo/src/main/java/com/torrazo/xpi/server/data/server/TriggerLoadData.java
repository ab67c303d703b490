/*
 * Names one trigger, by business process, flow and trigger ids plus a name, read from XML
 * attributes through the JAXB annotations on the setters.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAttribute;

@SpaceClass
public class TriggerLoadData implements Serializable 	{
	private Integer bpId;
	private Integer flowId;
	private Integer triggerId;
	private String triggerName;
	
	/**
	 * The annotation sits on the setter, so JAXB maps BP_ID to bpId through this property; the
	 * other ids and the name follow the same pattern.
	 */
	@XmlAttribute(name="BP_ID")
	public void setBpId(Integer bpId) {
		this.bpId = bpId;
	}
	public Integer getBpId() {
		return bpId;
	}
	@XmlAttribute(name="Flow_ID")
	public void setFlowId(Integer flowId) {
		this.flowId = flowId;
	}
	public Integer getFlowId() {
		return flowId;
	}
	@XmlAttribute(name="Trigger_ID")
	public void setTriggerId(Integer triggerId) {
		this.triggerId = triggerId;
	}
	public Integer getTriggerId() {
		return triggerId;
	}
	@XmlAttribute(name="Name")
	public void setTriggerName(String triggerName) {
		this.triggerName = triggerName;
	}
	public String getTriggerName() {
		return triggerName;
	}
	/**
	 * Matches on the three ids only and ignores triggerName, so two entries that differ only in
	 * name are equal, and hashCode hashes the same three ids.
	 */
	@Override
	public boolean equals(Object obj) {
		TriggerLoadData trigger = (TriggerLoadData)obj;
		if ( Objects.equals(this.bpId, trigger.bpId)&&Objects.equals(this.flowId, trigger.flowId)&& Objects.equals(this.triggerId, trigger.triggerId))
			return true;
		else return false;
	}
	@Override
	public int hashCode() {
		// Objects.hash accepts null ids, so entries with missing ids still hash the same way
		// equals compares them.
		return Objects.hash(this.bpId, this.flowId, this.triggerId);
	}
	@Override
	public String toString() {
		return "bpId : " + this.bpId + ", flowId : " + this.flowId + ", stepId : " + this.triggerId + ", triggerName : " + this.triggerName;
	}

}

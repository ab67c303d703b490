/*
 * Space entry for an HL7 listener setup of one project. It holds the process mode, acknowledgement
 * type, port, argument list and the bp, flow and trigger ids it targets, and it is identified by
 * project key and port.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.data.project.metadata.Hl7Metadata;

import java.util.ArrayList;

@SpaceClass
public class Hl7Data extends BaseData {

	private static final long serialVersionUID = 1L;

	private String uniqueId;
	private String processMode;
	private String acknowledgeType;
	private Integer port;
	private Integer BpId;
	private Integer FlowId;
	private Integer TriggerId;
	/**
	 * Starts as an empty list for the no-argument constructor; the metadata constructor replaces
	 * it with the list taken from the metadata.
	 */
	private ArrayList<ExternalTriggerArgument> hl7Arguments = new ArrayList<ExternalTriggerArgument>();

	public Hl7Data() {
	}

	/**
	 * Runs the implicit no-argument BaseData constructor, so the creation time is the current
	 * clock and the key is set afterwards through setProjectKey.
	 */
	public Hl7Data(Hl7Metadata hl7Metadata, String projectKey) {
		super.setProjectKey(projectKey);
		this.BpId = hl7Metadata.getBpId();
		this.FlowId = hl7Metadata.getFlowId();
		this.TriggerId = hl7Metadata.getTriggerId();
		this.processMode = hl7Metadata.getProcessMode();
		this.acknowledgeType = hl7Metadata.getAcknowledgeType();
		this.port = hl7Metadata.getPort();
		this.hl7Arguments = hl7Metadata.getHl7Arguments();
		// The bp, flow and trigger ids are left out of the id: key "P1" and port 2575 give
		// "P1!@!2575", so two setups of one project on the same port share one space id.
		this.uniqueId = projectKey + "!@!" + port;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@SpaceId
	public String getUniqueId() {
		return uniqueId;
	}

	public void setProcessMode(String processMode) {
		this.processMode = processMode;
	}

	public String getProcessMode() {
		return processMode;
	}

	public void setAcknowledgeType(String acknowledgeType) {
		this.acknowledgeType = acknowledgeType;
	}

	public String getAcknowledgeType() {
		return acknowledgeType;
	}

	public void setHl7Arguments(ArrayList<ExternalTriggerArgument> hl7Arguments) {
		this.hl7Arguments = hl7Arguments;
	}

	public ArrayList<ExternalTriggerArgument> getHl7Arguments() {
		return hl7Arguments;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public Integer getPort() {
		return port;
	}

	public void setBpId(Integer bpId) {
		BpId = bpId;
	}

	public Integer getBpId() {
		return BpId;
	}

	public void setFlowId(Integer flowId) {
		FlowId = flowId;
	}

	public Integer getFlowId() {
		return FlowId;
	}

	public void setTriggerId(Integer triggerId) {
		TriggerId = triggerId;
	}

	public Integer getTriggerId() {
		return TriggerId;
	}

}

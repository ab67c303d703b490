/*
 * Hl7 trigger metadata: a process mode, acknowledge type, port and list of ExternalTriggerArgument
 * entries, layered on the ids and uid that TriggerMetadata keeps.
 */
package com.torrazo.xpi.server.data.project.metadata;

import java.util.ArrayList;

public class Hl7Metadata extends TriggerMetadata {
	
	
	 private String processMode;
	 private String acknowledgeType;
	 private ArrayList<ExternalTriggerArgument> hl7Arguments = new ArrayList<ExternalTriggerArgument>();
	 private int port;
	 
	public Hl7Metadata() {
		
	}
	
	
	public Hl7Metadata(
			int BpId, 
			int FlowId, 
			int TriggerId, 
			String processMode, 
			String acknowledgeType, 
			int port) {
		// Each base setter rebuilds uid from projectKey, bpId, flowId and triggerId. projectKey is
		// not set here, so for bpId 1, flowId 2 and triggerId 3 the uid reads "null_1_2_3" until
		// setProjectKey is called, which rebuilds it again.
		super.setBpId(BpId);
		super.setFlowId(FlowId);
		super.setTriggerId(TriggerId);
		this.processMode = processMode;
		this.acknowledgeType = acknowledgeType;
		this.setPort(port);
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


	public void addHl7Argument(ExternalTriggerArgument hl7Argument) {
		this.hl7Arguments.add(hl7Argument);
	}


	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		this.port = port;
	}


	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}
	
}

/*
 * Tcp trigger metadata: a port, a processing mode and an argument list added to the ids and uid
 * kept by TriggerMetadata.
 */
package com.torrazo.xpi.server.data.project.metadata;

import java.util.ArrayList;

public class TcpMetadata extends TriggerMetadata {


	private int port;
	private String processingMode;
	private ArrayList<ExternalTriggerArgument> tcpArguments = new ArrayList<ExternalTriggerArgument>();

	/**
	 * Leaves port 0 and processingMode null; the argument list still starts empty.
	 */
	public TcpMetadata() {}

	/*
	 * Constructor
	 */
	public TcpMetadata(int BpId, 
			int FlowId,
			int TriggerId, 
			String processingMode,
			int port){

		// Each base setter recomputes uid; projectKey is not passed here, so it has to be set
		// separately through setProjectKey for the uid to include it.
		super.setBpId(BpId);
		super.setFlowId(FlowId);
		super.setTriggerId(TriggerId);		
		this.processingMode = processingMode;
		this.setPort(port);
	}	

	public void setProcessingMode(String processingMode) {
		this.processingMode = processingMode;
	}

	public String getProcessingMode() {
		return processingMode;
	}

	public void setTcpArguments(ArrayList<ExternalTriggerArgument> tcpArguments) {
		this.tcpArguments = tcpArguments;
	}

	public ArrayList<ExternalTriggerArgument> getTcpArguments() {
		return tcpArguments;
	}

	public void addTcpArgument(ExternalTriggerArgument tcpArgument){
		this.tcpArguments.add(tcpArgument);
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

/*
 * Sapr3 trigger metadata built on the TriggerMetadata ids and uid. It holds a message type, iDoc
 * type, extension and aleUpdate value, optional gwHost, gwService, progID and resultTypeCombo
 * values, and an argument list. The two constructors differ only in whether the gw, progID and
 * resultTypeCombo fields are filled.
 */
package com.torrazo.xpi.server.data.project.metadata;

import java.util.ArrayList;

public class Sapr3Metadata extends TriggerMetadata{
	

	private String messageType;
	private String iDocType;
	private String extension;
	private int aleUpdate;
	private String gwHost;
	private String gwService;
	private String progID;
	private int resultTypeCombo;
	
	private ArrayList<ExternalTriggerArgument> sapr3Arguments = new ArrayList<ExternalTriggerArgument>();
	
	
	/**
	 * Leaves every string null and every int 0; the argument list still starts empty.
	 */
	public Sapr3Metadata(){
		
	}
	
	/**
	 * With this constructor gwHost, gwService and progID stay null and resultTypeCombo stays 0
	 * until their setters are called.
	 */
	public Sapr3Metadata(
			int BpId, 
			int FlowId, 
			int TriggerId, 
			String messageType, 
			String iDocType, 
			String extension, 
			int aleUpdate){
		// Each base setter rebuilds uid, so after these three calls the uid reflects the given ids
		// together with whatever projectKey the base currently holds.
		super.setBpId(BpId);
		super.setFlowId(FlowId);
		super.setTriggerId(TriggerId);
		this.messageType = messageType;
		this.iDocType = iDocType;
		this.extension = extension;
		this.aleUpdate = aleUpdate;
	}
	
	public Sapr3Metadata(
			int BpId, 
			int FlowId,
			int TriggerId, 
			String messageType, 
			String iDocType, 
			String extension,
			int aleUpdate,
			String gwHost,
			String gwService,
			String progID,
			int retsultTypeCombo){
		super.setBpId(BpId);
		super.setFlowId(FlowId);
		super.setTriggerId(TriggerId);
		this.messageType = messageType;
		this.iDocType = iDocType;
		this.extension = extension;
		this.aleUpdate = aleUpdate;
		this.gwHost = gwHost;
		this.gwService = gwService;
		this.progID = progID;
		this.resultTypeCombo = retsultTypeCombo;
		
	}
    
	
	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setiDocType(String iDocType) {
		this.iDocType = iDocType;
	}

	public String getiDocType() {
		return iDocType;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
	
	public void setSapr3Arguments(ArrayList<ExternalTriggerArgument> sapr3Arguments) {
		this.sapr3Arguments = sapr3Arguments;
	}
	
	public ArrayList<ExternalTriggerArgument> getSapr3Arguments() {
		return sapr3Arguments;
	}	

	/**
	 * Appends to the current list; after setSapr3Arguments(null) this throws NullPointerException.
	 */
	public void addSapr3Argument(ExternalTriggerArgument sapr3argument){
		this.sapr3Arguments.add(sapr3argument);
	}

	public void setAleUpdate(int aleUpdate) {
		this.aleUpdate = aleUpdate;
	}

	public int getAleUpdate() {
		return aleUpdate;
	}

	public String getGwHost() {
		return gwHost;
	}

	public void setGwHost(String gwHost) {
		this.gwHost = gwHost;
	}

	public String getGwService() {
		return gwService;
	}

	public void setGwService(String gwService) {
		this.gwService = gwService;
	}

	public String getProgID() {
		return progID;
	}

	public void setProgID(String progID) {
		this.progID = progID;
	}

	public int getResultTypeCombo() {
		return resultTypeCombo;
	}

	public void setResultTypeCombo(int resultTypeCombo) {
		this.resultTypeCombo = resultTypeCombo;
	}
}

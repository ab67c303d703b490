/*
 * Describes one step of a flow as a space object whose id joins the project key with bpID, flowID
 * and stepID. The setters for those three numbers rebuild the id so it stays in line with them.
 * The step name is not part of the id.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.StepMetadata;

@SpaceClass
public class StepData extends BaseData {
	private static final long serialVersionUID = 1L;
	private String uid;

	private int bpID;
	private int flowID;
	private int stepID;
	private String stepName;
	
	public StepData(StepMetadata metaData) {
		super(metaData);	
		bpID = metaData.getBpID();
		flowID = metaData.getFlowID();
		stepID = metaData.getStepID();
		stepName = metaData.getStepName();
		
		// Runs after super(metaData), so it uses whatever projectKey the base constructor left.
		// Example: key P1, bpID 3, flowID 7 and stepID 2 give P1_3_7_2.
		uid = this.projectKey + "_" + this.bpID + "_" + this.flowID + "_" + this.stepID + "";
	}
	
	public StepData (){}

	/**
	 * Sets no project key, so the id starts with whatever projectKey the base class holds by
	 * default.
	 */
	public StepData(int bpID, int flowID, int stepID, String stepName) {
		this.bpID = bpID;
		this.flowID = flowID;
		this.stepID = stepID;
		this.stepName = stepName;
		
		uid = this.projectKey + "_" + this.bpID + "_" + this.flowID + "_" + this.stepID + "";
	}
	
	public int getBpID() {
		return bpID;
	}
	
	public void setBpID(int bpID) {
		this.bpID = bpID;
		uid = this.projectKey + "_" + this.bpID + "_" + this.flowID + "_" + this.stepID + "";
	}

	public int getFlowID() {
		return this.flowID;
	}

	public void setFlowID(int flowID) {
		this.flowID = flowID;
		uid = this.projectKey + "_" + this.bpID + "_" + this.flowID + "_" + this.stepID + "";
	}

	public int getStepID() {
		return this.stepID;
	}

	public void setStepID(int stepID) {
		this.stepID = stepID;
		uid = this.projectKey + "_" + this.bpID + "_" + this.flowID + "_" + this.stepID + "";
	}	
	
	public String getStepName() {
		return stepName;
	}
	
	public void setStepName(String stepName) {
		this.stepName = stepName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	
	@SpaceId
	public String getUid() {
		return uid;
	}
}

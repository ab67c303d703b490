/*
 * Step record marked for the GigaSpaces space through @SpaceClass, holding one step's BP id, flow
 * id, step id and name, with a setter for each of them.
 */
package com.torrazo.xpi.server.data.project.metadata;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.torrazo.xpi.server.data.project.BaseData;

/**
 * Step metadata class.
 */
@SpaceClass
public class StepMetadata extends BaseData {

	private static final long serialVersionUID = 1L;

	private int bpID;
	private int flowID;
	private int stepID;	
	private String stepName;

	public StepMetadata() {}

	/*
	 * Constructor
	 */
	public StepMetadata(int bpID, int flowID, int stepID, String stepName) {		
		// No explicit super call is made here, so BaseData's no-arg constructor runs and creator
		// and project key are left to whatever that constructor does.
		this.bpID = bpID;
		this.flowID = flowID;
		this.stepID = stepID;		
		this.stepName = stepName;
	}

	public int getBpID() {
		return bpID;
	}

	public void setBpID(int bpID) {
		this.bpID = bpID;
	}

	public int getFlowID() {
		return flowID;
	}

	public void setFlowID(int flowID) {
		this.flowID = flowID;
	}

	public int getStepID() {
		return stepID;
	}

	public void setStepID(int stepID) {
		this.stepID = stepID;
	}

	public String getStepName() {
		return stepName;
	}

	public void setStepName(String stepName) {
		this.stepName = stepName;
	}
}

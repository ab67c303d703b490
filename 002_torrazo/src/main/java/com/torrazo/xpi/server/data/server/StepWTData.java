/*
 * Extends FlowSequenceData with an int step number and a byte-array payload. The constructor
 * passes reason code 0 and message id 0, so the inherited threadId is fsid padded to seven digits
 * followed by five zeros; for example, fsid 42 gives 4200000.
 */
package com.torrazo.xpi.server.data.server;

import com.gigaspaces.annotation.pojo.SpaceClass;

import java.io.Serializable;

@SpaceClass
public class StepWTData extends FlowSequenceData implements Serializable {
	private static final long serialVersionUID = 1481624388209597660L;
	private int stepID;
	private byte[] blob;
	
	public StepWTData(long bpID, long flowID, int stepID, long fsid, byte[] blob, int workerId) {
		super(bpID, flowID, fsid, false, workerId,0,0L);
		setStepID(stepID);
		setBlob(blob);		
	}

	public void setStepID(int stepID) {
		this.stepID = stepID;
	}

	public int getStepID() {
		return stepID;
	}

	public void setBlob(byte[] blob) {
		this.blob = blob;
	}

	public byte[] getBlob() {
		return blob;
	}

}

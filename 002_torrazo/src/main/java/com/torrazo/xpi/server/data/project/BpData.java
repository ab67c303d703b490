/*
 * Space entry for one Bp of a project, holding its id and name and keyed by uniqueId.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.BpMetadata;

@SpaceClass
public class BpData extends BaseData {

	private static final long serialVersionUID = 1L;

	private String uniqueId;
	private int bpId;
	private String bpName;

	public BpData(BpMetadata bpMetaData) {
		super(bpMetaData);
		this.bpId = bpMetaData.getBpID();
		this.bpName = bpMetaData.getBpName();
		// Plain concatenation with no separator: key "P1" and id 7 give "P17".
		this.uniqueId = this.projectKey + this.bpId;
	}

	public BpData() {
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@SpaceId
	public String getUniqueId() {
		return uniqueId;
	}

	public int getBpId() {
		return bpId;
	}

	/**
	 * Rebuilds uniqueId from the current projectKey, so set the key before the id; while the key
	 * is null the id becomes, for example, "null7".
	 */
	public void setBpId(int bpID) {
		this.bpId = bpID;
		uniqueId = projectKey + this.bpId;
	}

	public String getBpName() {
		return bpName;
	}

	public void setBpName(String bpName) {
		this.bpName = bpName;
	}

}

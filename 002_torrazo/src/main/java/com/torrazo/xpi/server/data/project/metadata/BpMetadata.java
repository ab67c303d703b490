/*
 * Holds a BP's id and name together with the flows that belong to it, kept in the order they were
 * added. Creator and project key are passed up to BaseData.
 */
package com.torrazo.xpi.server.data.project.metadata;

import com.torrazo.xpi.server.data.project.BaseData;

import java.util.ArrayList;

/**
 * BP metadata class.
 */
public class BpMetadata extends BaseData {

	private static final long serialVersionUID = 1L;

	private int bpID;
	private String bpName;
	// Array of all flow in BP
	private ArrayList<FlowMetadata> flowList = new ArrayList<FlowMetadata>();

	/**
	 * Returns the live list rather than a copy, so anything a caller adds to it changes this
	 * object.
	 */
	public ArrayList<FlowMetadata> getFlowList() {		
		return flowList;
	}
	
	/**
	 * Constructor with params.
	 */
	public BpMetadata(String creator, String projectKey, int bpID, String bpName) {
		super(creator, projectKey);
		this.bpID = bpID;
		this.bpName = bpName;
	}

	/**
	 * Replaces the list reference, so later addFlow calls append to the given list; if null is
	 * passed, addFlow throws NullPointerException.
	 */
	public void setFlowList(ArrayList<FlowMetadata> flowList) {
		this.flowList = flowList;
	}

	public void addFlow(FlowMetadata flow) {
		flowList.add(flow);
	}

	public int getBpID() {
		return bpID;
	}

	public void setBpID(int bpID) {
		this.bpID = bpID;
	}

	public String getBpName() {
		return bpName;
	}

	public void setBpName(String bpName) {
		this.bpName = bpName;
	}

}

package com.torrazo.xpi.server.data.project.metadata;

import com.torrazo.xpi.server.data.project.BaseData;

import java.util.ArrayList;

/**
 * Project metadata class.
 */
public class ProjectMetadata extends BaseData {

	private static final long serialVersionUID = 1L;

	private String iniEntry1;	
	private Integer flowTimeoutGraceTimeSec;
	private String ibpBuildVersion;

	private String uniqueId;
	
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * A flag that indicates this project represents a project that was loaded (deployed) already
	 */
	private boolean isLoaded = false;
	private int creatorServerId;


	public boolean isLoaded() {
		return isLoaded;
	}

	public void setLoaded(boolean isLoaded) {
		this.isLoaded = isLoaded;
	}

	// Array of all BPs in project
	private ArrayList<BpMetadata> bpList = new ArrayList<BpMetadata>();

	/**
	 * get all Bps list
	 * 
	 * @return bps
	 */
	public ArrayList<BpMetadata> getBpList() {
		return bpList;
	}


	public ProjectMetadata(String  projectUniqueID, int serverId) {
		// The creator is always the empty string here. The same id serves as both the BaseData
		// projectKey and uniqueId.
		super("", projectUniqueID);
		
		
		this.uniqueId = projectUniqueID;
		this.creatorServerId = serverId;
	}

	public void addBP(BpMetadata bp) {
		bpList.add(bp);
	}

	/**
	 * Has no setter, so the value is fixed by the constructor, and is 0 after the no-arg one.
	 */
	public int getServerId(){
		return creatorServerId;
	}

	/**
	 * uniqueId stays null and creatorServerId stays 0. BaseData fields get whatever its no-arg
	 * constructor gives.
	 */
	public ProjectMetadata() {
	}

	/**
	 * @return the iniEntry1
	 */
	public String getIniEntry1() {
		return iniEntry1;
	}

	/**
	 * @param logEntry1 the iniEntry1 to set
	 */
	public void setIniEntry1(String logEntry1) {
		this.iniEntry1 = logEntry1;
	}



	@Override
	public String toString() {
		// Appends the whole BP list, so the output grows with the number of BPs.
		return "ProjectMetadata [creatorServerId="
				+ creatorServerId + ", projectKey=" + super.projectKey + ", isLoaded="
				+ isLoaded + " " + bpList + "]";
	}


	/**
	 * @param flowTimeoutGraceTimeSec the flowTimeoutGraceTimeSec to set
	 */
	public void setFlowTimeoutGraceTimeSec(Integer flowTimeoutGraceTimeSec) {
		this.flowTimeoutGraceTimeSec = flowTimeoutGraceTimeSec;
	}

	/**
	 * @return the flowTimeoutGraceTimeSec
	 */
	public Integer getFlowTimeoutGraceTimeSec() {
		return flowTimeoutGraceTimeSec;
	}

	/**
	 * @param ibpBuildVersion the ibpBuildVersion to set
	 */
	public void setIbpBuildVersion(String ibpBuildVersion) {
		this.ibpBuildVersion = ibpBuildVersion;
	}

	/**
	 * @return the ibpBuildVersion
	 */
	public String getIbpBuildVersion() {
		return ibpBuildVersion;
	}

}

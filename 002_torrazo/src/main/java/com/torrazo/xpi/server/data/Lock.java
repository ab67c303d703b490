/*
 * A named lock owned by a project, identified in the space by "project@name" and routed by
 * project, so the locks of one project share a partition. The constructor, setProject and setName
 * each rebuild uniqueID, so changing either field keeps the id in step.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.util.Date;

/**
 * Lock object
 * 
 */
public class Lock {
	private String project;
	private String name;
	private String uniqueID;
	private long fsidCreated;
	private int workerCreated;
	private Date createDate;
	private LockType lockType;

	public Lock(String project, String name, long fsidCreated, int workerCreated, Date createDate, LockType lockType) {
		this.project = project;
		this.name = name;
		this.uniqueID = project + "@" + name;
		this.fsidCreated = fsidCreated;
		this.workerCreated = workerCreated;
		this.createDate = createDate;
		this.lockType = lockType;
	}

	/**
	 * Leaves every field unset, so uniqueID stays null until setProject or setName runs. After
	 * only one of them the id contains the text null: setProject("p") alone gives "p@null".
	 */
	public Lock() {
	}

	@SpaceId
	public String getUniqueID() {
		return uniqueID;
	}

	/**
	 * Overwrites the id directly. It can then disagree with project and name until either of those
	 * setters runs again.
	 */
	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	@SpaceRouting
	public String getProject() {
		return this.project;
	}

	public void setProject(String project) {
		this.project = project;
		uniqueID = project + "@" + name;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
		uniqueID = project + "@" + name;
	}

	public void setFsidCreated(long fsidCreated) {
		this.fsidCreated = fsidCreated;
	}

	public long getFsidCreated() {
		return this.fsidCreated;
	}

	public void setWorkerCreated(int workerCreated) {
		this.workerCreated = workerCreated;
	}

	public int getWorkerCreated() {
		return this.workerCreated;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getCreateDate() {
		return this.createDate;
	}

	@Override
	public String toString() {
		// The text leaves out uniqueID and lockType.
		return "Project=" + project + ", lockName=" + name + ", fsidCreated=" + fsidCreated + ", workerCreated=" + workerCreated + " createDate=" + createDate;
	}

	public void setLockType(LockType lockType) {
		this.lockType = lockType;
	}

	public LockType getLockType() {
		return lockType;
	}
}

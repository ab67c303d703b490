/*
 * Abstract base for project-scoped space objects, carrying the project key and a creation time.
 * The copy constructor takes the creation time from another BaseData, and the other constructors
 * set it to the current clock.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public abstract class BaseData implements Serializable {

	private static final long serialVersionUID = -5474479128012450632L;
	
	private static final String TO_STRING_FORMAT ="[Project:%s]";
	
	protected Date createdTimestamp;
	protected String projectKey;

	/**
	 * Subclasses pass their metadata here, so the new object keeps the source's creation time and
	 * key; copy must not be null.
	 */
	public BaseData(BaseData copy) {
		this.createdTimestamp = copy.getCreatedTimestamp();
		this.projectKey = copy.getProjectKey();
	}

	public BaseData(String projectKey) {
		this.createdTimestamp = Calendar.getInstance().getTime();
		this.projectKey = projectKey;
	}

	public BaseData() {
		this.createdTimestamp = Calendar.getInstance().getTime();
	}

	public BaseData(String userName, String projectKey) {
		this.projectKey = projectKey;
		this.createdTimestamp = Calendar.getInstance().getTime();
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public void setCreatedTimestamp(Date createTimestamp) {
		this.createdTimestamp = createTimestamp;
	}

	/**
	 * Routing on the project key places every object of one project, across all subclasses, on the
	 * same space partition.
	 */
	@SpaceRouting
	@SpaceIndex
	public String getProjectKey() {
		return projectKey;
	}

	public void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * Clears only the timestamp; HttpData overrides this to clear its own list first and then
	 * calls it.
	 */
	public void initNulls()
	{
		createdTimestamp = null;
	}
	
	@Override
	public String toString() {
		return  String.format(TO_STRING_FORMAT, projectKey);
	}
}

/*
 * Describes one conversion table of a project as a GigaSpaces entry: where it is loaded from (file
 * name and delimiter), whether it is dynamic, and when it was last updated. It is routed by
 * project key, indexed on table name and identified by uniqueName, which setProjectKey and
 * setTableName each rebuild as projectKey@tableName, so "P" and "T" give "P@T" and an unset part
 * shows as "null".
 */
package com.torrazo.xpi.server.data.conversion;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.Date;

public class ConversionRepository implements Serializable
{
	private String projectKey;
	private String tableName;
	private String uniqueName;
	private Boolean isDynamic;
	private String fileName;
	private String delimiter;
	private Date lastUpdated;
	
	public ConversionRepository() 
	{
	}
	
	public void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
		this.uniqueName = projectKey + "@" + tableName;
	}

	@SpaceRouting
	public String getProjectKey() {
		return projectKey;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
		this.uniqueName = projectKey + "@" + tableName;
	}
	
	@SpaceIndex
	public String getTableName()
	{
		return this.tableName;
	}

	public void setIsDynamic(Boolean isDynamic) 
	{
		this.isDynamic = isDynamic;
	}

	public Boolean getIsDynamic() 
	{
		return isDynamic;
	}

	public void setFileName(String fileName) 
	{
		this.fileName = fileName;
	}

	public String getFileName() 
	{
		return fileName;
	}

	public void setDelimiter(String delimiter) 
	{
		this.delimiter = delimiter;
	}

	public String getDelimiter() 
	{
		return delimiter;
	}

	public void setLastUpdated(Date lastUpdated) 
	{
		this.lastUpdated = lastUpdated;
	}

	public Date getLastUpdated() 
	{
		return lastUpdated;
	}

	/**
	 * Overrides the derived id only until setProjectKey or setTableName runs again.
	 */
	public void setUniqueName(String uniqueName)
	{
		this.uniqueName = uniqueName;
	}
	
	@SpaceId
	public String getUniqueName() 
	{
		return this.uniqueName;
	}

	/**
	 * Labels the table Dynamic or Static from isDynamic and then appends lastUpdated directly
	 * after that label.
	 */
	public String toString()
	{
		return "projectKey: " + projectKey + ", tableName: " + tableName + (isDynamic ? ", Dynamic" : ", Static") + this.lastUpdated;
	}
}

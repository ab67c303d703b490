/*
 * Holds one key/value row of a project's conversion table as a GigaSpaces entry, routed by project
 * key and indexed on project, table, original key and upper-cased key. Its space id uniqueName is
 * rebuilt as projectKey@tableName@keyOriginal by each of those three setters, so once all three
 * are set, project "P", table "T" and key "k" give "P@T@k"; any part not yet set appears as
 * "null".
 */
package com.torrazo.xpi.server.data.conversion;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceIndex;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;

public class ConversionData implements Serializable {

	private String projectKey;
	private String tableName;
	private String uniqueName;
	private String keyOriginal;
	private String keyUpper;
	private String value;

	public ConversionData()
	{
	}
	
	public void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
		this.uniqueName = projectKey + "@" + this.tableName + "@" + this.keyOriginal;
	}

	@SpaceRouting
	@SpaceIndex
	public String getProjectKey() {
		return projectKey;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
		this.uniqueName = projectKey + "@" + tableName + "@" + keyOriginal;
	}
	
	@SpaceIndex
	public String getTableName()
	{
		return this.tableName;
	}
	
	/**
	 * Overrides the derived id only until setProjectKey, setTableName or setKeyOriginal runs
	 * again.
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
	
	public void setKeyOriginal(String keyOriginal) 
	{
		this.keyOriginal = keyOriginal;
		this.uniqueName = projectKey + "@" + tableName + "@" + keyOriginal;
	}

	@SpaceIndex
	public String getKeyOriginal() 
	{
		return keyOriginal;
	}
	
	/**
	 * Stored as given; it is neither derived from keyOriginal nor part of uniqueName.
	 */
	public void setKeyUpper(String keyUpper)
	{
		this.keyUpper = keyUpper;
	}
	
	@SpaceIndex
	public String getKeyUpper() 
	{
		return this.keyUpper;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
	
	public String getValue()
	{
		return this.value;	
	}
	
	/**
	 * Omits uniqueName.
	 */
	public String toString()
	{
		return "ConversionData [projectKey=" + projectKey + ", tableName=" + tableName + ", keyOriginal=" + keyOriginal + ", keyUpper=" + keyUpper + 
				", value=" + value + "]";		
	}
}

/*
 * Reads business-process records (BpData) from the space with committed reads. The Space is
 * injected via setSpace after construction. Both query methods go through it: one filters by the
 * stored project key and the other by a key the caller supplies.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ReadModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.xpi.server.data.project.BpData;

/**
 * Provide business process related space services.  
 *
 */
public class BpServices {
	
	
	// ___________________________ Members ________________________________
	
	
	private String projectKey;
	SpaceServices spaceServices;
	
	
	// ------------ Injected members ------------
	private Space space;
	void setSpace(Space space) {
		this.space = space;
	}
	
	
	// ___________________________ Constructors _______________________________
	
	
	public BpServices(){
		// The no-arg form leaves the key empty and sets no parent services object.
		this("", null);
		
	}
	public BpServices(String projectKey, SpaceServices spaceServices){
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}
	
	protected void setProjectKey(String projectKey){
		this.projectKey = projectKey;
	}
	
	protected String getProjectKey(){
		return this.projectKey; 
	}
	
	protected BpData[] getBpDataCommited(){
		assert (getProjectKey() != "") : "Unexpected projectKey. projectKey must be provided"; 
		// For key "P1" the criteria becomes projectKey='P1'.
		String criteria = "projectKey='" + getProjectKey() + "'";
		SQLQuery<BpData> query = new SQLQuery<BpData>(BpData.class, criteria);
		// Integer.MAX_VALUE lifts the result cap, and READ_COMMITTED returns committed state
		// rather than writes still pending in open transactions.
		BpData[] bps = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return bps;
	}
	
	protected BpData[] getBpDataCommited(String projectKey){
		// A null or empty key gives empty criteria, which returns BpData for all projects.
		String criteria = (projectKey != null && !projectKey.equalsIgnoreCase("")) ? "projectKey='"+projectKey+"'" : ""; 
		SQLQuery<BpData> query = new SQLQuery<BpData>(BpData.class, criteria);
		BpData[] bps = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return bps;
	}
}

/*
 * Space entry describing one debugger control item, keyed by project, business process, flow,
 * step, table and type, and carrying two expression strings and a creation time. GigaSpaces routes
 * entries by the project key and identifies each one by an id rebuilt from those six key fields on
 * every read, so two entries with equal key fields map to the same id.
 */
package com.torrazo.xpi.server.data.server.debugger;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/**
 * class represent entry of ControlList
 */
@SpaceClass
public class ControlList implements Serializable {
	
	private String projectKey;
	private int bpId;
	private int flowId;
	private int stepId;
	private int type;
	private int tableId;
	private String expressionDev;
	private String expressionDep;
	/**
	 * Defaults to the moment the object is constructed; setTimeCreated overwrites it.
	 */
	private Date timeCreated = Calendar.getInstance().getTime();
	private String uniqeId;
	
	
    /**
     * The stored value is replaced by the next getUniqeId call, so setting it does not change the
     * id the space sees.
     */
    public void setUniqeId(String uniqeId) {
        this.uniqeId = uniqeId;// projectKey @ bpId @ flowId @ stepId @ tableId @ type
    }

    @SpaceId
    public String getUniqeId() {
        // Rebuilt on every read so it follows the current key fields, with tableId placed before
        // type: projectKey "P", bpId 1, flowId 2, stepId 3, type 5 and tableId 4 give
        // "P@1@2@3@4@5".
        uniqeId = projectKey + "@" + bpId + "@" + flowId + "@" + stepId + "@" + tableId + "@" + type;
        return uniqeId;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    /**
     * Routing by project key puts all of a project's control entries in the same space partition.
     */
    @SpaceRouting
    public String getProjectKey() {
        return projectKey;
    }
    
    public void setBpId(int bpId) {
        this.bpId = bpId;
    }

    public int getBpId() {
        return this.bpId;
    }

    public void setFlowId(int flowId) {
        this.flowId = flowId;
    }

    public int getFlowId() {
        return this.flowId;
    }    

    public void setStepId(int stepId) {
        this.stepId = stepId;
    }

    public int getStepId() {
        return this.stepId;
    }        

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return this.type;
    }       
    
    public void setTableId(int tableId) {
        this.tableId = tableId;
    }

    public int getTableId() {
        return this.tableId;
    }   
    
    public void setExpressionDev(String expressionDev) {
        this.expressionDev = expressionDev;
    }

    public String getExpressionDev() {
        return this.expressionDev;
    }   
    
    public void setExpressionDep(String expressionDep) {
        this.expressionDep = expressionDep;
    }

    public String getExpressionDep() {
        return this.expressionDep;
    }   
    
    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }

    public Date getTimeCreated() {
        return this.timeCreated;
    }   	
}

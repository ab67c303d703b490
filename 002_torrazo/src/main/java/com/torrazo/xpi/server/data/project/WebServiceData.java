/*
 * Holds the settings of one web-service operation as a space object, copied from a
 * WebServiceMetadata and a project key. The id is made from the project key and the operation name
 * only, through the static createUniqueID, which can be called to compute an id without building
 * an object. The bp, flow and trigger ids, the argument list and the fault value are stored but do
 * not affect the id.
 */
package com.torrazo.xpi.server.data.project;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.torrazo.xpi.server.data.project.metadata.ExternalTriggerArgument;
import com.torrazo.xpi.server.data.project.metadata.WebServiceMetadata;

import java.util.ArrayList;

@SpaceClass
public class WebServiceData extends BaseData {
        
    private static final long serialVersionUID = 1L;
    private Integer BpId;
    private Integer FlowId;
    private Integer TriggerId;
    private String uniqueId;
    private String operationName;
    private ArrayList<ExternalTriggerArgument> webServiceArgument = new ArrayList<ExternalTriggerArgument>();
    private String fault;

    /**
     * Project key, then operation name, joined by !@!.
     */
    private static final String UNIQUE_ID_FORMAT = "%s!@!%s";
    
    public WebServiceData(){}
    
    public WebServiceData(WebServiceMetadata webServiceMetaData,String projectKey){
        super(projectKey);
        this.BpId = webServiceMetaData.getBpId();
        this.FlowId = webServiceMetaData.getFlowId();
        this.TriggerId = webServiceMetaData.getTriggerId();

        this.operationName = webServiceMetaData.getOperation();
        this.webServiceArgument = webServiceMetaData.getWebServiceArgument();
        this.fault = webServiceMetaData.getFault();
        
        // Uses the operation name just read from the metadata; a later setOperationName does not
        // rebuild the id.
        this.uniqueId = createUniqueID(projectKey,this.operationName);
    }
    
    public void setUniqueId(String uniqueId){
        this.uniqueId = uniqueId;
    }
    
    @SpaceId
    public String getUniqueId(){
        return uniqueId;
    }
    
    public void setOperationName(String operationName){
        this.operationName = operationName;
    }
    
    public String getOperationName(){
        return operationName;
    }
    
    public void setWebServiceArgument(ArrayList <ExternalTriggerArgument> webServiceArgument){
        this.webServiceArgument = webServiceArgument;
    }
    
    public ArrayList <ExternalTriggerArgument> getWebServiceArgument(){
        return webServiceArgument;
    }
    
    public void setFault(String fault){
        this.fault = fault;
    }
    
    public String getFault(){
        return fault;
    }
    
    
    public void setBpId(Integer bpId){
        this.BpId = bpId;
    }
    
    public Integer getBpId(){
        return BpId;
    }
    
    public void setFlowId(Integer flowId){
        this.FlowId = flowId;
    }
    
    public Integer getFlowId(){
        return FlowId;
    }
    
    public void setTriggerId(Integer triggerId){
        this.TriggerId = triggerId;
    }
    
    public Integer getTriggerId(){
        return TriggerId;
    }
    
    /**
     * String.format writes a null argument as null. Example: project P1 and operation getOrder
     * give P1!@!getOrder; a null operation gives P1!@!null.
     */
    public static String createUniqueID(String project, String operation) {
        return String.format(UNIQUE_ID_FORMAT, project, operation);
    }

}

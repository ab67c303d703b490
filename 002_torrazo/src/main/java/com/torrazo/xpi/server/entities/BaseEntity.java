/*
 * Shared base for entity logic classes, holding a project key, a server id and a SpaceServices
 * bound to that project. Most methods trim their string ids and pass the work straight to the
 * SpaceServices instance, which handles shared variables, flow enable state, id counters, activity
 * messages, conversion tables and subscriptions. The public constructor creates the SpaceServices,
 * while the protected one leaves it null, so a subclass built that way must assign spaceServices
 * before calling any delegating method.
 */
package com.torrazo.xpi.server.entities;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.SpaceObjectType;
import com.torrazo.xpi.server.data.Variable;
import com.torrazo.xpi.server.data.conversion.ConversionRepository;
import com.torrazo.xpi.server.messages.FlowRequest;
import com.torrazo.xpi.server.spacebridge.spaceservices.SpaceServices;

import java.util.ArrayList;

/**
 * BaseEntity class will serve as the base class for all entity logic classes.
 * It will hold shared logic and members among all entity logic classes.
 *
 */
public class BaseEntity 
{
	String projectKey;
	int serverId;
	protected SpaceServices spaceServices;
	
	protected BaseEntity() 
	{
		
	}
	
	public BaseEntity(String projectKey, int serverId)
	{
		this.projectKey = projectKey;
		this.serverId = serverId;
		this.spaceServices = new SpaceServices(projectKey);		
	}

	public String getProjectKey()
	{
		return this.projectKey;
	}
	
	/**
	 * Changes only the stored key: spaceServices stays bound to the key given to the constructor,
	 * while reloadConversionTable picks up the new key.
	 */
	public void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
	}
	
	public int getServerId() 
	{
		return serverId;
	}

	public void setServerId(int serverId) 
	{
		this.serverId = serverId;
	}	
	
    public FlowRequest createFlowRequestMessage(String projectKey, Integer bpId, Integer flowId, Integer stepId, byte[] blob, ArrayList<Variable> variableList, Integer syncMode, Integer invokeComponentType, Integer invokeTypeId, Boolean isFromRecovery, String executionCommands, long fsId) throws ApplicationException, InstantiationException, IllegalAccessException
    {
    	// Builds a fresh SpaceServices for the projectKey argument rather than reusing the field,
    	// so the request targets whichever project is passed, while serverId still comes from this
    	// entity.
    	SpaceServices spaceServices = new SpaceServices(projectKey);
    	return spaceServices.createFlowRequestMessage(this.serverId, bpId, flowId, stepId, blob, variableList, syncMode, invokeComponentType, invokeTypeId, isFromRecovery, executionCommands, fsId);
    }
    
    public Variable sharedValGetVar(String varId) 
    { 
    	// Because of the trim, " X " and "X" read the same variable; a null varId throws before
    	// the space is reached.
    	return spaceServices.readVariableById(varId.trim());
    }
    
    public void sharedValSet(String dataTypeString, String varId, Object value) 
    {
    	// Always writes with the "G" argument and no blob data type.
    	spaceServices.sharedValSet(dataTypeString.trim(), varId.trim(), value, "G", null); 
    }    
  
    public void sharedValSetB(String varId, byte[] value, String blobType) 
    { 
    	try
		{
    		Variable.BlobDataType blobDataType = null;
    		// A blank blobType such as "  " makes the type be derived from the bytes themselves;
    		// any other text is parsed as the type name.
    		if(blobType.trim().isEmpty())
    		{
    			String blobDataTypetmp = Utils.getBlobDataType(value);
                blobDataType = Variable.BlobDataType.calcBlobDataType(blobDataTypetmp);
    		}
    		else
    		{
    			blobDataType = Variable.BlobDataType.calcBlobDataType(blobType);
    		}
    		spaceServices.sharedValSet("B", varId.trim(), value, "G", blobDataType);
		}
		catch(Exception e)
		{
			// Every failure, including a null blobType or varId, is logged and swallowed, so the
			// caller gets no sign that the write failed.
			Logger.logMessage(LogLevel.LEVEL_ERROR, (String) null, "sharedValSetB, Project= " + projectKey + e.getMessage(), null);
		}    	    
    }    
    
    public boolean isFlowEnable(long bpId, long flowId)
    {
    	return this.spaceServices.isFlowEnable(bpId, flowId);
    }
    
    public void updateFlowEnableStatus(long bpId, long flowId, boolean isEnable) throws ApplicationException
    {
    	this.spaceServices.updateFlowEnableStatus(bpId, flowId, isEnable);
    }
    
    public long getSessionId() throws ApplicationException
    {
    	// Session ids and unique counters come from separate SpaceObjectType sequences, so their
    	// values are independent of each other.
    	return this.spaceServices.getNextId(SpaceObjectType.SESSION);
    }

    public long getUniqueCounter() throws ApplicationException
    {
    	return this.spaceServices.getNextId(SpaceObjectType.UNIQUE_COUNTER);
    }

    public boolean isFlowActive(long bpId, long flowId) 
    { 
    	// Answers with the same enable check that isFlowEnable uses.
    	return spaceServices.isFlowEnable(bpId, flowId); 
    } 	  	

    
    public void writeActMessage(String projectKey, Integer bpId, Integer flowId, Long fsid, Integer stepId, Integer messageTypeId, String messageString, byte[] userBlob, Integer userCode, String ext, Boolean isTrigger)
    {
    	this.spaceServices.writeActMessage(projectKey, bpId, flowId, fsid, stepId, messageTypeId, messageString, userBlob, userCode, ext, isTrigger); 
    }
    
    public void reloadConversionTable(String tableName, String delimiter, String fileName,Boolean isDynamic, String calculatedFileName)
    {
    	ConversionRepository repository = new ConversionRepository();
    	repository.setProjectKey(this.projectKey);
    	repository.setTableName(tableName);
    	repository.setDelimiter(delimiter);
    	repository.setFileName(fileName);
    	repository.setIsDynamic(isDynamic);
    	// calculatedFileName goes to the reload call separately and is not stored in the
    	// repository object.
    	this.spaceServices.reloadConversionTable(repository,calculatedFileName);
    }
    
    public String convert(String tableName, String source, String defaultValue, Boolean isCaseSensitive)
    {
    	return this.spaceServices.convert(tableName, source, defaultValue, isCaseSensitive);
    }
    
    public void PSSsubscribe(int bpId, int flowId, boolean isOnce, String pssName)
    {
    	this.spaceServices.PSSsubscribe(bpId, flowId, isOnce, pssName);
    }    
}

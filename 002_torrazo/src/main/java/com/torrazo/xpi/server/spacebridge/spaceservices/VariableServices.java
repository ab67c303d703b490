/*
 * Stores and fetches one project's shared variables as Variable entries in the space, keyed by
 * name. sharedValSet either removes the variable when isRemoveFlag says so, or builds a typed
 * entry with buildVariableData and writes it. sharedValGet reads it back and returns the value
 * field chosen by its one-letter type code. Single-name reads and removals reuse one template
 * whose project key is fixed at construction and whose name each call overwrites. Prefix removal
 * uses a parameterized LIKE query.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.Variable;

public class VariableServices {

	private String projectKey;
	private Space space;
	SpaceServices spaceServices;
	private Variable template ;
	private String likeTemplate;
	
	void setSpace(Space space) {
		this.space = space;
	}

	VariableServices() {
		this("", null);
	}

	VariableServices(String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
		template = new Variable();
		template.setProjectKey(this.projectKey);
		
		// Parameters are bound in removeVariableStartingWith: first the project key, then the
		// prefix pattern.
		likeTemplate = "projectKey=? AND name LIKE ?";
	}

	private void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}

	/**
	 * The type code picks the value field: A alpha, N numeric, L logic, D date, T time, B binary.
	 * The value is cast to that field's type, so type N with an Integer throws ClassCastException.
	 * An unknown code leaves every value field unset, and blobDataType is stored only for B.
	 */
	Variable buildVariableData(String type, String name, Object val, String scope, Variable.BlobDataType blobDataType) {
		assert (projectKey!="") : "Unexpected projectKey. projectKey must be provided";
		Variable sharedVal = new Variable(name, type, projectKey, scope);
		
	    if (type.equals("A")) {sharedVal.setValAlpha((String)val);}
	    else if (type.equals("N")) {sharedVal.setValNumeric((Double)val);}
	    else if (type.equals("L")) {sharedVal.setValLogic((Boolean)val);}
	    else if (type.equals("D")) {sharedVal.setValDate((String)val);}
	    else if (type.equals("T")) {sharedVal.setValTime((String)val);}
	    else if (type.equals("B")) {sharedVal.setValBinary((byte[])val); sharedVal.setBlobDataType(blobDataType);}

		return sharedVal;
	}
	
	void sharedValSet(String type, String name, Object val, String scope, Variable.BlobDataType blobDataType )
	{
		// Example: type A with value "", or any type with null, deletes the variable named name
		// instead of writing it.
		if (isRemoveFlag(val, type)) {
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACESERVICES_VARIABLE, "sharedValSet - " + "project:" + projectKey + ",name:" + name + " will be removed from space.");
			removeVariableById(name); 
		}
		else {
			Variable sharedVal = buildVariableData(type, name, val, scope, blobDataType);
			Logger.logMessage(LogLevel.LEVEL_DEBUG, LogModules.SPACESERVICES_VARIABLE, "sharedValSet - " + "project:" + sharedVal.getProjectKey() + ",name:" + sharedVal.getName() + ",val = " + val);
			space.write(sharedVal);
		}
	}

	
	Object sharedValGet(String name)
	{
		// Returns null both when no variable exists and when its type code is none of the six
		// handled.
		Variable messageSharedValStr = readVariableById(name);
		if(messageSharedValStr == null)
			return null;
		
		if (messageSharedValStr.getType().equals("A")) {return messageSharedValStr.getValAlpha();}
		else if (messageSharedValStr.getType().equals("N")) {return messageSharedValStr.getValNumeric();}
		else if (messageSharedValStr.getType().equals("L")) {return messageSharedValStr.getValLogic();}
		else if (messageSharedValStr.getType().equals("D")) {return messageSharedValStr.getValDate();}
		else if (messageSharedValStr.getType().equals("T")) {return messageSharedValStr.getValTime();}
		else if (messageSharedValStr.getType().equals("B")) {return messageSharedValStr.getValBinary();}
		
		return null;		
	}

	Variable readVariableById(String name) {
		assert (projectKey!="") : "Unexpected projectKey. projectKey must be provided";
		// The shared template keeps its project key, so only the name changes from call to call.
		template.setName(name);
        return space.getGigaSpace().<Variable>read(template);
	}

	void removeVariableById(String name) {
		assert (projectKey!="") : "Unexpected projectKey. projectKey must be provided";
		template.setName(name);
		// clear removes every entry matching the template, not just the first.
		space.getGigaSpace().clear(template);
	}

	void removeVariableStartingWith(String name) {
		assert (projectKey!="") : "Unexpected projectKey. projectKey must be provided";
		SQLQuery<Variable> sqlQuery = new SQLQuery<Variable>(Variable.class, likeTemplate);
		sqlQuery.setParameter(1, projectKey);
		// Appending % makes the name a prefix: "order" removes "order1" and "orders" of this
		// project.
		sqlQuery.setParameter(2, name + "%");
		space.getGigaSpace().clear(sqlQuery);
	}
	
	// There is no flag in the data interface to mark a variable for removal, so a null value
	// (or an empty value for alpha variables) is treated as a removal request
	private boolean isRemoveFlag(Object value, String type) {
		return (value == null  ||
			   (type.equals("A") && value.toString().isEmpty()));
	}



}

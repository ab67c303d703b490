/*
 * Serializable value holder for one argument of an external trigger: its name, type codes,
 * direction, deployment expression, id and mandatory setting. Apart from getters and setters, the
 * only logic is toString, which renders the argument as its data type text, its name and its
 * deployment expression.
 */
package com.torrazo.xpi.server.data.project.metadata;

import com.torrazo.xpi.server.common.external.TriggerArgumentDataType;

import java.io.Serializable;

public class ExternalTriggerArgument implements Serializable {

	private static final long serialVersionUID = 1L;

	private String argumentName;
	private char argumentType;
	private char argumentDataType;
	private float argumentDataTypePicture;
	private String argumentDirection;
	private String deploymentExpression;
	
	private int argumentId;
	
	/**
	 * Boxed Boolean although the constructor takes a primitive boolean, so it is never null right
	 * after construction; only setIsMandatory can store null.
	 */
	private Boolean isMandatory;
	
	
	public ExternalTriggerArgument(int argumentId,String argumentName, char argumentType, char argumentDataType, float argumentDataTypePicture,
		String argumentDirection,  String deploymentExpression, boolean isMandatory) {
		
		this.argumentId = argumentId;
		this.argumentName = argumentName;
		this.argumentType = argumentType;
		this.argumentDataType = argumentDataType;
		this.argumentDataTypePicture = argumentDataTypePicture;
		this.argumentDirection = argumentDirection;
		this.deploymentExpression = deploymentExpression;
		this.isMandatory=isMandatory;
	}

	public String getArgumentName() {
		return argumentName;
	}

	public void setArgumentName(String argumentName) {
		this.argumentName = argumentName;
	}

	public char getArgumentType() {
		return argumentType;
	}

	public void setArgumentType(char argumentType) {
		this.argumentType = argumentType;
	}

	public char getArgumentDataType() {
		return argumentDataType;
	}

	public void setArgumentDataType(char argumentDataType) {
		this.argumentDataType = argumentDataType;
	}

	public String getDeploymentExpression() {
		return deploymentExpression;
	}

	public void setDeploymentExpression(String deploymentExpression) {
		this.deploymentExpression = deploymentExpression;
	}

	public void setArgumentDataTypePicture(float argumentDataTypePicture) {
		this.argumentDataTypePicture = argumentDataTypePicture;
	}

	public float getArgumentDataTypePicture() {
		return argumentDataTypePicture;
	}

	public void setArgumentDirection(String argumentDirection) {
		this.argumentDirection = argumentDirection;
	}

	public String getArgumentDirection() {
		return argumentDirection;
	}

	public void setArgumentId(int argumentId) {
		this.argumentId = argumentId;
	}

	public int getArgumentId() {
		return argumentId;
	}
	
	public void setIsMandatory(Boolean isMandatory) {
		this.isMandatory = isMandatory;
		
	}

	public Boolean getIsMandatory() {
		return isMandatory;
		
	}

	/**
	 * Produces "<type> <name> = <expression>", where the type is the string form of whatever
	 * TriggerArgumentDataType.typeOf returns for the char code; a null name or expression appears
	 * as the text "null" because String.format prints null that way.
	 */
	@Override
	public String toString() {
		return String.format("%s %s = %s", TriggerArgumentDataType.typeOf(argumentDataType), argumentName,
				deploymentExpression);
		
		
	}

	
	
}

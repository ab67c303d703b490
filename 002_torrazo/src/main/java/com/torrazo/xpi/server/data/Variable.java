/*
 * Holds one named, typed variable of a project as a GigaSpaces space entry, with one value field
 * per type code and the project key as routing property. The space id is derived as
 * projectKey@name by the constructor and by setProjectKey and setName, so whichever of those runs
 * last sets it, and setUniqueId overrides it only until the next of them runs. toString reports
 * only the value field that matches the type code.
 */
package com.torrazo.xpi.server.data;

import com.gigaspaces.annotation.pojo.SpaceClass;
import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceRouting;

import java.io.Serializable;

@SpaceClass
public class Variable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Type codes held in the type field; getValue compares against them to choose which val field
	 * is the current value, and any other code, or null, makes getValue return null.
	 */
	public static final String TYPE_ALPHA = "A";
	public static final String TYPE_NUMERIC = "N";
	public static final String TYPE_LOGIC = "L";
	public static final String TYPE_DATE = "D";
	public static final String TYPE_TIME = "T";
	public static final String TYPE_BINARY = "B";
	
	/**
	 * Blob encodings, each tied to a one-character code that calcBlobDataType maps back from.
	 */
	public enum BlobDataType {
		UNKNOWN(""),
		ANSI("A"),
		UNICODE("U"),
		UTF8("8"),
		BINARY("B");
		
		public final String value;
		
		BlobDataType(String value)
		{
			this.value = value; 
		}
		
		/**
		 * Scans values() in declaration order and returns the first constant whose code equals the
		 * argument; null or an unmatched code gives UNKNOWN, and an empty string also gives
		 * UNKNOWN because that is its code. Example: "8" returns UTF8.
		 */
		public static BlobDataType calcBlobDataType(String blobDataType)
		{
			for (BlobDataType v : BlobDataType.values()) {
				if (v.value.equals(blobDataType))
					return v;
			}	
			return UNKNOWN;
		}
	};
	
	private String projectKey;
	private String name;
	private String uniqueId;
	private String type;
	private BlobDataType blobDataType;
	private String scope;
	private String valAlpha;
	private Double valNumeric;
	private Boolean valLogic;
	private String valDate;
	private String valTime;
	private byte[] valBinary;
	
	/**
	 * projectKey must be assigned before setName, because setName builds uniqueId from the current
	 * projectKey: with project "P1" and name "x" the id becomes "P1@x", whereas the reverse order
	 * would leave "null@x".
	 */
	public Variable(String name, String type, String project, String scope) {
		this.projectKey = project;
		this.setName(name);
		this.type = type;
		this.scope = scope;
	}    

	
	/**
	 * Space id of the entry; stays null after the no-arg constructor until setName, setProjectKey
	 * or setUniqueId runs.
	 */
	@SpaceId
	public String getUniqueId() {
		return uniqueId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	/**
	 * Leaves every field null, including uniqueId.
	 */
	public Variable() {
	}

	/**
	 * Routing property, so all variables of one project are routed to the same partition.
	 */
	@SpaceRouting
	public String getProjectKey() {
		return projectKey;
	}

	/**
	 * Recomputes uniqueId from the new project and the current name; with name still null,
	 * setProjectKey("P1") gives "P1@null" until setName follows.
	 */
	public void setProjectKey(String project) {
		this.projectKey = project;
		this.uniqueId = projectKey + "@" + name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		this.uniqueId = projectKey + "@" + name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setBlobDataType(BlobDataType blobDataType) {
		this.blobDataType = blobDataType;
	}

	public BlobDataType getBlobDataType() {
		return this.blobDataType;
	}
	
	/**
	 * Returns the same code as the constant's value field, and an empty string for UNKNOWN or a
	 * null blobDataType.
	 */
	public String getBlobDataTypeSTR()
	{
		if (this.blobDataType == BlobDataType.ANSI)
			return "A";
		else
			if (this.blobDataType == BlobDataType.UNICODE)
				return "U";
			else
				if (this.blobDataType == BlobDataType.UTF8)
					return "8";
				else
					if (this.blobDataType == BlobDataType.BINARY)
						return "B";
					else
						return "";
	}
	
	public String getValAlpha() {
		return valAlpha;
	}

	public void setValAlpha(String valAlpha) {
		this.valAlpha = valAlpha;
	}

	public Double getValNumeric() {
		return valNumeric;
	}

	public void setValNumeric(Double valNumeric) {
		this.valNumeric = valNumeric;
	}

	public String getValDate(){
		return valDate;
	}

	public void setValDate(String valDate){
		this.valDate = valDate;
	}

	public String getValTime(){
		return valTime;
	}

	public void setValTime(String valTime){
		this.valTime = valTime;
	}

	public byte[] getValBinary() {
		return valBinary;
	}

	public void setValBinary(byte[] valBinary) {
		this.valBinary = valBinary;
	}

	public Boolean getValLogic() {
		return valLogic;
	}

	public void setValLogic(Boolean valLogic) {
		this.valLogic = valLogic;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getScope() {
		return scope;
	}

	/**
	 * Chooses the val field that matches the type code; the other val fields are ignored even if
	 * set. Called only by toString.
	 */
	private Object getValue(){
		if(TYPE_ALPHA.equals(type)){
			return valAlpha;
		} else if(TYPE_BINARY.equals(type)){
			return valBinary;
		} else if(TYPE_DATE.equals(type)){
			return valDate;
		} else if(TYPE_LOGIC.equals(type)){
			return valLogic;
		} else if(TYPE_NUMERIC.equals(type)){
			return valNumeric;
		} else if(TYPE_TIME.equals(type)){
			return valTime;
		}
		return null;
	}
	
	@Override
	public String toString(){
		return String.format("Variable {Name:[%s],Value:[%s],Scope:[%s],Project:[%s] }", name, this.getValue(),scope,projectKey);
	}

}

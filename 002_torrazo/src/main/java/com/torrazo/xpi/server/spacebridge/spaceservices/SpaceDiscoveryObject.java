/*
 * Turns a group name and a comma-separated locator list into a DiscoveryMode and the value that
 * goes with it. Non-blank locators take priority over the group. Both inputs being blank, or any
 * locator entry being blank, gives an illegal mode. isValid accepts only Group and Locators.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.xpi.server.common.Utils;

public class SpaceDiscoveryObject {
	private static final String TO_STING = "{SpaceDiscoveryObject Mode:[%s],Value:[%s]}";
	public static final int GENERAL_ERROR = -10;
	public static enum DiscoveryMode  {
		/**
		 * Each constant carries the int that getModeValue returns, and the negative constants mark
		 * rejected input.
		 */
		Group(0) , Locators(1), Ilegal(-1),  LocatorsIllegal(-2);
		public int value;
		private DiscoveryMode(int value) {
			this.value = value;
		}
	}
	private String group;
	private String locators;
	private String value;
	private DiscoveryMode mode;
	
	public SpaceDiscoveryObject(String group,String locators) {
		this.group = group;
		this.locators = locators;
		if(Utils.isEmptyOrBlank(group) && Utils.isEmptyOrBlank(locators)) {
			mode = DiscoveryMode.Ilegal;
		}
		else if(!Utils.isEmptyOrBlank(locators)) {
			value = locators;
			String[] locatorsStrings = locators.split(",");
			boolean valid = true;
			// The loop stops at the first blank entry. Java's split drops trailing empty strings,
			// so "h1,,h2" ends as LocatorsIllegal while "h1," splits to ["h1"] and stays Locators.
			for(int i = 0; i < locatorsStrings.length && valid; i++) {
				valid = locatorValid(locatorsStrings[i]);
			}
			mode = valid ? DiscoveryMode.Locators : DiscoveryMode.LocatorsIllegal;
		}
		else {
			mode = DiscoveryMode.Group;
			value = group;
		}
	}
	private boolean locatorValid(String locator) {
		return !Utils.isEmptyOrBlank(locator);
	}
	
	public String getValue() {
		return value;
	}
	public DiscoveryMode getMode() {
		return mode;
	}
	public void setMode(DiscoveryMode mode) {
		this.mode = mode;
		switch(this.mode) {
		case Group:
			value = group;
			break;
		case Locators:
			value = locators;
			break;
		// Ilegal and LocatorsIllegal reach this throw after this.mode has already been assigned,
		// so the object keeps the illegal mode and value is left unchanged.
		default:
			throw new IllegalArgumentException("Illegal argument.Must be DiscoveryMode.Group or DiscoveryMode.Locators");
		}
	}
	public int getModeValue() {
		return mode.value;
	}
	public boolean isValid() {
		return mode == DiscoveryMode.Group || mode == DiscoveryMode.Locators;
	}
	@Override
	public String toString() {
		return String.format(TO_STING, mode,value);
	}
	
}

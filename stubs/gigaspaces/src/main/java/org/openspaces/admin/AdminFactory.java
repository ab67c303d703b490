/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin;

import standin.gigaspaces.StandinAdmin;

/** Creates an Admin for lookup groups and locators; creating it neither blocks nor fails. */
public class AdminFactory {
	private String groups;
	private String locators;

	public AdminFactory addLocators(String locators) {
		this.locators = locators;
		return this;
	}

	public AdminFactory addGroups(String groups) {
		this.groups = groups;
		return this;
	}

	public Admin createAdmin() {
		return new StandinAdmin(groups, locators);
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.space;

import com.j_spaces.core.IJSpace;

import standin.gigaspaces.Spaces;

/**
 * A space by URL: "/./NAME" creates (or joins) the space NAME in this process; a "jini:" URL ending in /NAME finds it through the
 * lookup groups or locators.
 */
public class UrlSpaceConfigurer {
	private final String url;
	private String locators;
	private String groups;

	public UrlSpaceConfigurer(String url) {
		this.url = url;
	}

	public UrlSpaceConfigurer lookupLocators(String locators) {
		this.locators = locators;
		return this;
	}

	public UrlSpaceConfigurer lookupGroups(String groups) {
		this.groups = groups;
		return this;
	}

	public IJSpace space() {
		return Spaces.find(url, groups, locators);
	}
}

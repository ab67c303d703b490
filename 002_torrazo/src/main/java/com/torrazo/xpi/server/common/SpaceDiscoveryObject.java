/*
 * Checks a lookup group and a comma-separated locator list once at construction and picks a
 * DiscoveryMode from them. It later turns them into a UrlSpaceConfigurer or AdminFactory for
 * reaching a space. Validation fills groupValid and locatorsValid, which the mode choice and both
 * builders read. When locators are used without a group, both builders add DEFAULT_GROUP and log a
 * warning.
 */
package com.torrazo.xpi.server.common;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;

import org.openspaces.admin.AdminFactory;
import org.openspaces.core.space.UrlSpaceConfigurer;

public class SpaceDiscoveryObject
{
	private static final String TO_STING = "Discovery {Mode:[%s],Group:[%s],Locators:[%s]}";
	private static final String DEFAULT_GROUP = "MAGIC_XPI_DEFAULT_GROUP";
	public static final int GENERAL_ERROR = -10;
	private String group;
	private String locators;
	private DiscoveryMode mode;
	private Boolean groupValid;
	private Boolean locatorsValid;
	
	public static enum DiscoveryMode
	{
		Group(0),
		Locators(1),
		Ilegal(-1),
		LocatorsIllegal(-2);
		
		public int value;
		DiscoveryMode(int value)
		{
			this.value = value;
		}
	}
	
	public SpaceDiscoveryObject(String group,String locators)
	{
		this.group = group;
		this.locators = locators;
		mode = setMode();
	}

	/**
	 * Locators take priority when they are present and well formed; with no locators, the group
	 * decides. For example, "h1,h2" gives Locators. Empty locators with group "g" give Group, and
	 * with no group they give Ilegal. "h1,,h2" gives LocatorsIllegal whatever the group.
	 */
	private DiscoveryMode setMode()
	{
		setLocatorsValid();
		setGroupValid();
		if(isLocatorsValid())
		{
			if(isLocatorsMode())
			{
				return DiscoveryMode.Locators;
			}
			else
			{
				if(isGroupValid())
				{
					return DiscoveryMode.Group;
				}
				return DiscoveryMode.Ilegal;
			}
		}
		return DiscoveryMode.LocatorsIllegal;		
	}

	/**
	 * A missing or empty list counts as valid and means no locators, while null marks a blank
	 * entry. String.split drops trailing empty strings, so "h1," passes but ",h1" fails.
	 */
	private void setLocatorsValid()
	{
		if(locators==null || locators.isEmpty())
		{
			locatorsValid = true;
		}
		else
		{
			String[] locatorsStrings = locators.split(",");
			if(locatorsStrings.length==0)
			{
				locatorsValid = null;
			}
			for (String locator : locatorsStrings)
			{
				if(locator==null || locator.trim().isEmpty())
				{
					locatorsValid = null;
					return;
				}
			}
			locatorsValid = true;
		}
	}
	
	private void setGroupValid()
	{
		groupValid = (group!=null && !group.isEmpty());
	}

	/**
	 * Any non-null value counts as valid, since setLocatorsValid stores either true or null.
	 */
	private Boolean isLocatorsValid()
	{
		return locatorsValid != null;
	}
	
	private boolean isLocatorsMode()
	{
		return isLocatorsValid() && locators!=null && !locators.isEmpty();
	}
	
	private boolean isGroupsMode()
	{
		return isGroupValid() && group!=null && !group.isEmpty();
	}
	
	private boolean isGroupValid()
	{
		return groupValid;
	}
	
	public DiscoveryMode getMode()
	{
		return mode;
	}
	
	public boolean isValid()
	{
		return mode == DiscoveryMode.Group || mode == DiscoveryMode.Locators;
	}

	@Override
	public String toString()
	{
		return String.format(TO_STING, mode,group,locators);
	}

	public UrlSpaceConfigurer getConfigurer(String spaceName)
	{
		if(spaceName==null || spaceName.isEmpty())
		{
			return null;
		}
		// The URL leaves host and container as wildcards, so reaching the space depends only on
		// the locators and groups set below.
		UrlSpaceConfigurer configurer =  new UrlSpaceConfigurer("jini://*/*/" + spaceName);
		if(isLocatorsValid() && isLocatorsMode())
		{
			configurer.lookupLocators(locators);
		}
		if(isGroupValid())
		{
			configurer.lookupGroups(group);
		}
		// Here the locator list is in use and no group was given, so the default group fills the
		// gap.
		if(isLocatorsMode() && !isGroupValid())
		{
			Logger.logMessage(LogLevel.LEVEL_WARN, 
						      LogModules.SPACESERVICES_SPACE, 
						      "getConfigurer - In locators mode no group provided.Added default group:" + DEFAULT_GROUP);
			configurer.lookupGroups(DEFAULT_GROUP);
		}
		return configurer;
	}
	
	/**
	 * Applies the same locator and group choices as getConfigurer, but builds an AdminFactory for
	 * admin discovery.
	 */
	public AdminFactory getAdminFactory()
	{
		AdminFactory factory = new AdminFactory();
		if(isLocatorsValid() && isLocatorsMode())
		{
			factory.addLocators(locators);
		}
		if(isGroupValid() && isGroupsMode())
		{
			factory.addGroups(group);
		}
		if(isLocatorsMode() && !isGroupValid())
		{
			Logger.logMessage(LogLevel.LEVEL_WARN, 
						      LogModules.SPACESERVICES_SPACE, 
						      "getAdminFactory - In locators mode no group provided.Added default group:" + DEFAULT_GROUP);
			factory.addGroups(DEFAULT_GROUP);
		}
		return factory;
	}
}

/*
 * Reads and replaces a single GlobalSettings entry in the space, identified by a uniqueID fixed at
 * construction. Callers subclass the inner GlobalUpdater, whose updateGlobal supplies the new
 * settings. Its update method stamps them with the uniqueID and writes them, logging failures
 * instead of throwing. setSpace must be called before any read or update. The log module is
 * resolved once in a static block.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.GlobalSettings;

class GlobalServices {
     
	SpaceServices spaceServices;
	// PUBLIC
    public abstract class GlobalUpdater {
    	public abstract GlobalSettings updateGlobal();
    	
    	void update()
    	{
    		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "update - started");
    		try 
    		{
    			GlobalSettings GlobalSettingsClone = updateGlobal();
    			// The returned settings are stamped with uniqueID so the write targets the same id
    			// that getGlobalSettings reads.
    			GlobalSettingsClone.setUniqueID(uniqueID);
    			space.write(GlobalSettingsClone);
    			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "update - GlobalSetting object updated in space");			
    		}
    		catch(Exception e)
    		{
    			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "update - failed to write object to space",e, 0);
    		}
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "update - finished");

    	}
    }
    
    void setSpace(Space space) {
        this.space = space;
    }


    GlobalServices(Integer uniqeID, final SpaceServices spaceServices)
    {    	
    	uniqueID = uniqeID;
    	this.spaceServices = spaceServices;
    }

    GlobalSettings getGlobalSettings(){
    	GlobalSettings globalSettings = null;
    	Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getGlobalSettings started");
    	try
    	{
    		// Returns null when the read fails, with the error logged.
    		globalSettings = space.getGigaSpace().<GlobalSettings>readById(GlobalSettings.class,uniqueID);
    		Logger.logMessage(LogLevel.LEVEL_TRACE, module, "GlobalSettings found in space");
    	}
    	catch(Exception e)
    	{
    		Logger.logMessage(LogLevel.LEVEL_ERROR, module, "getGlobalSettings failed to read [GlobalSettings] object",e, 0);
    	}
    	Logger.logMessage(LogLevel.LEVEL_TRACE, module, "getGlobalSettings finished");

    	return globalSettings;
    }
    
    	
    
    void updateGlobalSettings(final GlobalUpdater updater)
    {
    	// A null updater is silently ignored.
    	if(updater != null)
    	{
    		updater.update();    		
    	}
    }
  
    // PRIVATE
    private Space space;
    private Integer uniqueID;
    private static LogModules module;
    static 
    {
    	String name = "SPACESERVICES_GLOBAL";
    	module = LogModules.valueOf(name);
    	// If the named module is not resolved, logging falls back to the general SPACESERVICES
    	// module.
    	if(module == null)
    	{
    		Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES, "log module " + name + " not found, try to update mgxpi-logging.jar"); 
    		module = LogModules.SPACESERVICES;
    	}
    	else
    	{
    		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "LogModule " + module + " exist. Mgxpi-logging.jar is up-to-date");
    	}
    }
    
}

/*
 * Reads a properties file into discovery settings: lookup group, lookup locators, space name and
 * requester timeout in seconds. The constructor only records the path and the logger, and load
 * does the reading and logs each step. isLoaded becomes true only after every check in load
 * passes. Callers should check it before trusting the getters, which may return null or partly
 * filled values if loading stopped early.
 */
package com.torrazo.api;

import com.torrazo.ibolt.commons.logging.ExternalServicesLogger;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.xpi.server.common.SpaceDiscoveryObject;
import com.torrazo.xpi.server.common.Utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class SpaceConnectionProperties {
    private static final long serialVersionUID = 6900766589807419197L;
    public static final String SPACE_NAME_KEY_NAME = "SpaceName";
    public static final String LOOKUP_GROUP_KEY_NAME = "LookupGroupName";
    public static final String LOOKUP_LOCATORS_KEY_NAME = "LookupLocators";
    public static final String REQUESTER_TIMEOUT_SEC = "RequesterTimeoutSec";
    /**
     * Seconds taken from RequesterTimeoutSec; 0 when that key is absent.
     */
    private int RequesterTimeoutSec;
    private String fileFullPath;

    private String lookupGroup;

    private String lookupLocators;
    private ExternalServicesLogger logger;
    private String spaceName;
    /**
     * Set only at the very end of a successful load, and never reset to false.
     */
    private boolean loaded;


    public SpaceConnectionProperties(String mgreqFullFilename, ExternalServicesLogger logger) {

        fileFullPath = mgreqFullFilename;
        this.logger = logger;
    }

    /**
     * Every failure path logs and returns without throwing, so the only failure signal a caller
     * gets is isLoaded staying false.
     */
    public void load() {
        String messageFormat = this.getClass().getSimpleName() + ".load - %s.";
        String message = "";

        message = String.format(messageFormat, "started");
        logger.logWrapped(LogLevel.LEVEL_TRACE, message);

        File file = new File(fileFullPath);

        if (!file.exists()) {
        	String fmt = "mgreq.ini file not found.Looking in [%s] location";
            String msg = String.format(fmt, file.getAbsolutePath());
            message = String.format(messageFormat, msg);
            logger.logWrapped(LogLevel.LEVEL_ERROR, message);
            return;
        }

        message = String.format(messageFormat, file.getAbsolutePath()  + " located in file system");
        logger.logWrapped(LogLevel.LEVEL_DEBUG, message);

        Reader reader = null;

        try {
            reader = new FileReader(file);

            Properties properties = new Properties();
            properties.load(reader);
            message = String.format(messageFormat, "all properties loaded");
            logger.logWrapped(LogLevel.LEVEL_DEBUG, message);

            // A missing group or locators value becomes an empty string, so SpaceDiscoveryObject
            // judges validity from strings rather than nulls.
            this.lookupGroup = properties.getProperty(LOOKUP_GROUP_KEY_NAME, "").trim();
            this.lookupLocators = properties.getProperty(LOOKUP_LOCATORS_KEY_NAME, "").trim();
            String timeoutSec = "0";
            // A missing key makes getProperty return null, and trim then throws. The catch logs
            // this and keeps "0", so a file with no RequesterTimeoutSec line gives a timeout of 0.
            try {
            	timeoutSec =  properties.getProperty(REQUESTER_TIMEOUT_SEC).trim();
            } catch (Exception e) {
            	logger.logWrapped(LogLevel.LEVEL_ERROR, REQUESTER_TIMEOUT_SEC + " " +  " is missing. default initialized. ");

            }
    	        // A present but non-numeric value such as "ten" throws NumberFormatException here;
    	        // the outer catch logs it and loaded stays false.
    	        this.RequesterTimeoutSec = Integer.parseInt(timeoutSec);
			SpaceDiscoveryObject object = new SpaceDiscoveryObject(lookupGroup,
					lookupLocators);

			SpaceDiscoveryObject.DiscoveryMode mode = object.getMode();
			// An invalid group/locators pair stops loading. Only the LocatorsIllegal and Ilegal
			// modes log a specific message, and any other mode returns silently.
			if (!object.isValid()) {
				switch (mode) {
					case LocatorsIllegal:
						message = String
								.format(messageFormat,
										"locators in illegal format.Expected format:host1[:port1],host2[:port2],..");
						logger.logWrapped(LogLevel.LEVEL_ERROR, message);
						break;
					case Ilegal:
						message = String
								.format(messageFormat,
										"group and locators are empty.Provide at least one of them");
						logger.logWrapped(LogLevel.LEVEL_ERROR, message);
						break;
				default:
					break;
				}
                return;
            }

            // Unlike the timeout, a missing SpaceName key throws here and is handled by the outer
            // catch, not by the blank check below.
            this.spaceName = properties.getProperty(SPACE_NAME_KEY_NAME).trim();

            if (Utils.isEmptyOrBlank(spaceName)){
                logger.logWrapped(LogLevel.LEVEL_ERROR,
                        String.format(messageFormat, "SpaceName missing"));
                return;
            }

            message = String.format(messageFormat, "Space properties loaded successfully");
            logger.logWrapped(LogLevel.LEVEL_DEBUG, message);

            loaded = true;

        } catch (Exception e) {
            logger.logError(e);

        } finally {
            // Closing in finally releases the reader on every path, including the early returns
            // inside the try.
            if (reader != null) {
				try {
					reader.close();
					logger.logWrapped(LogLevel.LEVEL_DEBUG,
							String.format(messageFormat, "file reader closed"));
				} catch (IOException e) {
					logger.logError(e);
				}
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

	public String getFileFullPath() {
		return fileFullPath;
	}

	public String getLookupGroup() {
		return lookupGroup;
	}

	public String getLookupLocators() {
		return lookupLocators;
	}

	public String getSpaceName() {
		return spaceName;
	}

	public int getRequesterTimeoutSec() {
		return RequesterTimeoutSec;
	}


}

package com.torrazo.ibolt.commons.logging;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class SystemInfo {
	
	/**
	 *  the method returns the full computer name
	 * @return
	 */
	public static String getComputername(){
		
                String computerName = null;
                
                try {
                    // Returns null when the local host name cannot be resolved.
                    computerName = InetAddress.getLocalHost().getCanonicalHostName();
                }
                catch (UnknownHostException e) {
                    e.printStackTrace();
                            }
                return computerName;
	  }
 
	/**
	 * The method get the operation syste - ,e.g.,Win,Linux etc
	 * @return
	 */
	public static String getOperatingSystem(){
		String Os= System.getProperty("os.name");
		return Os;
	  }
 
	/**
	 * The method get the system type (x64 or x86 )
	 * @return
	 */
	public static String getSystemType(){
		// This is the JVM's os.arch value, for example "amd64".
		String systemType = System.getProperty("os.arch");
		return systemType;
	  }
        
        
        /**
         * Mthod is used to get the current process ID of the application.
         * 
         * @return process ID
         */
        public static String getProcessId() {
            String pid = ManagementFactory.getRuntimeMXBean().getName();
            // The runtime bean name is commonly "pid@host", for example "12345@build01", which
            // yields "12345".
            return pid.split("@")[0];
        }

}

/*
 * Holds one lazily built MgrequestConfig shared by the process, together with the startup
 * arguments it is built from. It also provides a console trace that is switched on by the
 * edeveloper.log system property.
 */
package com.torrazo.api;

public class MgrequestCofigFactory {

    private static MgrequestConfig _requestConfig = null;

    private static String _callingIdString = null;
    private static int _flags = 0;
    private static String _iniPath = null;

    protected static synchronized MgrequestConfig createMgrequestConfig() {

        // Arguments passed to setMgrequest after the first create have no effect on the cached
        // instance.
        if (_requestConfig == null)
            _requestConfig = new MgrequestConfig(_callingIdString, _flags, _iniPath);

        return _requestConfig;
    }

    protected static synchronized void setMgrequest (String callingIdString, int flags,  String iniPath) {
        _callingIdString = callingIdString;
        _flags = flags;
        _iniPath = iniPath;
   }

    protected static void printToLog(String str) {
    	if(System.getProperty("edeveloper.log") != null) 
    		System.out.println("eDev: " + Thread.currentThread().getName() + " : " +  new java.util.Date().toString() + " : " + str);
        }

}

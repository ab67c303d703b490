/*
 * Tracks requester startup and cleanup through a static counter. Construction runs reqStartup, and
 * cleanUp or finalization runs reqCleanup; each is logged via MgrequestCofigFactory.
 */
package com.torrazo.api;

public class MgrequestConfig {

    private static int _instanceCount = 0;


    protected MgrequestConfig (String callingIdString, int flags,  String iniPath)  {
        reqStartup(callingIdString, flags, iniPath);
   }
       private synchronized void reqStartup(String callingIdString, int flags,  String iniPath)  {
           MgrequestCofigFactory.printToLog("Start reqStartup");
           // The counter is raised only from zero, so repeated startups leave it at 1.
           if (_instanceCount == 0)
           {
        	   _instanceCount+=1;
           }

           MgrequestCofigFactory.printToLog("End reqStartup");
        }

       private synchronized void reqCleanup() {

        MgrequestCofigFactory.printToLog("Start reqCleanup");
        if (_instanceCount == 1) {
        }
        _instanceCount--;
       MgrequestCofigFactory.printToLog("End reqCleanup");
       }


    protected void cleanUp () {
        reqCleanup();
    }

    /**
     * Cleanup also runs at collection time, so the counter drops here even when cleanUp was never
     * called.
     */
    protected void finalize() throws Throwable {
        reqCleanup();
        super.finalize();
    }

}

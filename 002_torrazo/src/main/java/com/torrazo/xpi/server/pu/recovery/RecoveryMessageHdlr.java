/*
 * Supplies a custom receive step for a polling container. On each call it binds the current time
 * to the first parameter of the query given at construction, then takes one matching RecoveryData
 * object, waiting up to the container's timeout. After setDisposed(true), each call returns null
 * without touching the space. A failed take is logged and treated as no data, so the container
 * simply polls again.
 */
package com.torrazo.xpi.server.pu.recovery;

import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.RecoveryData;

import org.openspaces.core.GigaSpace;
import org.openspaces.events.polling.receive.ReceiveOperationHandler;
import org.springframework.dao.DataAccessException;

public class RecoveryMessageHdlr implements ReceiveOperationHandler {

    /**
     * Its first parameter must accept a millisecond timestamp, since receive binds parameter 1 to
     * System.currentTimeMillis().
     */
    private SQLQuery<RecoveryData> sqlQery;

    private boolean disposed = false;

    private static final LogModules module = LogModules.SPACE_PU_RECOVERY;

    public RecoveryMessageHdlr(SQLQuery<RecoveryData> query) {
        sqlQery = query;
        disposed = false;
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, super.toString() + " created, query = " + sqlQery);
    }

    @Override
    public Object receive(Object template, GigaSpace gigaSpace, long timeout) throws DataAccessException {

        if (disposed) {
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, toString() + "PU already disposed");
            return null;
        }

        long deltaTime = System.currentTimeMillis();
        sqlQery.setParameter(1, deltaTime);

        Object data = null;
        try {
            // take removes the object from the space, so each due record is handed to one receiver
            // only.
            data = gigaSpace.take(sqlQery, timeout);
            if (data != null) {
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "RecoveryMessageHdlr data = " + data);
            }
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "failed to take object", e, 0);
        }
        return data;
    }

    public void setDisposed(boolean disposed) {
        this.disposed = disposed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - Query:" + sqlQery.getQuery();
    }
}

/*
 * Wraps a GigaSpaces GigaSpace proxy and a Jini distributed transaction manager. These are either
 * injected by Spring under the named resources or built by initGS from a space name, lookup groups
 * and locators. The last instance constructed or initialized is kept in a static field for
 * getSpace. Package-private helpers give the other space services writes, dirty and committed
 * reads, exclusive-lock reads with polling, and explicit begin, commit and rollback of
 * transactions. Most of them need gigaSpace set first; cleanGigaSpace drops it, so a later initGS
 * connects again.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.common.Utils;

import javax.annotation.Resource;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;
import org.springframework.dao.DataAccessException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class Space {

    /**
     * Default timeout handed to the Jini transaction manager; getNewTransaction(int) sets its own
     * timeout per transaction.
     */
    private static int TRANSACTION_TIMEOUT = 100;

    private DistributedJiniTxManagerConfigurer distributedJiniTxManagerConfigurer;

    @Resource(name = "gigaSpace_AsClient")
    private GigaSpace gigaSpace;

    @Resource(name = "transactionManager")
    private PlatformTransactionManager transactionManager;
    /**
     * Overwritten by each constructor call and again after a successful initGS, so getSpace
     * returns the last one.
     */
    private static Space space;

    private LogModules module = LogModules.SPACESERVICES_SPACE;

    public Space() {
        space = this;

        Logger.logMessage(LogLevel.LEVEL_INFO, module, this + " created");
    }

    public static Space getSpace() {
        return space;
    }

    /**
     * Expects the space name, groups and locators as the first three arguments and ignores any
     * others; with fewer it logs an error and returns.
     */
    public static void main(String[] args) throws Exception {
        if (args.length >= 3) {
            try {
                Space space = new Space();
                space.initGS(args[0], args[1], args[2]);
            } catch (Exception e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE, "main (initGS)", e, 0);
                throw e;
            }
        } else {
            Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE, "main (initGS), invalid number of arguments");
        }

    }

    /**
     * If gigaSpace is already set, for example by Spring injection, it returns the discovery
     * object without reconnecting. A blank container returns null. Any Throwable raised while
     * connecting is logged as fatal and rethrown wrapped in ApplicationException.
     */
    com.torrazo.xpi.server.common.SpaceDiscoveryObject initGS(final String container, final String groups, final String locators)
            throws ApplicationException {

        final String parameters = "Space:[%s],Group:[%s],Locators:[%s]";
        String methodParameters = String.format(parameters, container, groups, locators);
        String format = "initGS - %s.";

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(format, "started"));

        com.torrazo.xpi.server.common.SpaceDiscoveryObject spaceDiscoveryObject =
            new com.torrazo.xpi.server.common.SpaceDiscoveryObject(groups, locators);

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
                          String.format(format, spaceDiscoveryObject));


        if (gigaSpace != null) {
            String message = "Gigaspaces already initialized";
            Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(format, message));
            return spaceDiscoveryObject;
        }

        if (Utils.isEmptyOrBlank(container)) {
            String message = "Space Name is empty.method terminated";
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(format, message));

            return null;
        }

        UrlSpaceConfigurer configurer = spaceDiscoveryObject.getConfigurer(container);
        try {
            IJSpace theSpace = configurer.space();

            distributedJiniTxManagerConfigurer = new DistributedJiniTxManagerConfigurer();
            // The transaction manager is built before the GigaSpace so it can be attached to it.
            // Space operations then join the current Spring transaction.
            transactionManager =
                    distributedJiniTxManagerConfigurer.defaultTimeout(TRANSACTION_TIMEOUT).transactionManager();

            gigaSpace =
                    new GigaSpaceConfigurer(theSpace).transactionManager(transactionManager).gigaSpace();

            space = this;
            Logger.logMessage(LogLevel.LEVEL_INFO, module,
                              String.format(format, "connected to space successfully"));

            return spaceDiscoveryObject;
        } catch (Throwable e) {
            Logger.logMessage(LogLevel.LEVEL_FATAL, module,
                              String.format(format, "unexpected error"), e, -1);
            throw new ApplicationException(e);
        }
    }

    public GigaSpace getGigaSpace() {
        return gigaSpace;
    }

    /**
     * Drops both references so initGS will connect again. Errors from destroying the configurer
     * are logged, not rethrown.
     */
    void cleanGigaSpace() {
        gigaSpace = null;

        transactionManager = null;
        if (distributedJiniTxManagerConfigurer != null) {
            try {
                distributedJiniTxManagerConfigurer.destroy();
            } catch (Exception e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, "unexpected error while cleanGS", e, 0);
            }
        }
    }

    <T> T readExclusive(Class<T> objType) throws Exception {
        // Delegates with blank criteria, which matches any object of objType.
        return readExclusive(objType, "  ");
    }

    /**
     * Returns null at once when a dirty read finds no match. Otherwise it tries an exclusive read
     * and, on a null result, checks existence again. If the object is gone it returns null; if it
     * still exists it sleeps 5 ms and retries.
     */
    @Transactional
    <T> T readExclusive(Class<T> objType, String criteria) throws Exception {

        if (!isObjectExist(objType, criteria)) {
            Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                              "readExclusive, OBJECT_NOT_FOUND, ObjectType=[" + objType.getName() +
                              "]. criteria=(" + criteria + ")");
            return null;
        }

        boolean boolRetry = true;
        long retryCounter = 0;
        T message = null;
        SQLQuery<T> query = new SQLQuery<T>(objType, criteria);

        while (boolRetry) {
            retryCounter++;
            try {
                // EXCLUSIVE_READ_LOCK holds the entry for the enclosing transaction; timeout 0
                // returns null at once instead of waiting while another transaction holds it.
                message = gigaSpace.read(query, 0, ReadModifiers.EXCLUSIVE_READ_LOCK);

                if (message != null) {
                    boolRetry = false;
                }
            } catch (DataAccessException e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE,
                                  "readExclusive, " + "ObjectType=[" + objType.getName() +
                                  "] criteria=(" + criteria + ")", e, 0);
                throw e;
            } catch (Exception e) {
                Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE,
                                  "readExclusive general, " + "ObjectType=[" + objType.getName() +
                                  "] criteria=(" + criteria + ")", e, 0);
                throw e;
            }

            if (boolRetry) {
                // A dirty read also sees locked entries, so a failed exclusive read followed by a
                // found entry means the entry is locked and worth retrying.
                if (!isObjectExist(objType, criteria)) {
                    Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                                      "readExclusive, OBJECT_NOT_FOUND, ObjectType=[" + objType.getName() +
                                      "]. criteria=(" + criteria + ")");
                    return null;
                }
                try {
                    Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                                      "readExclusive waiting, " + "ObjectType=[" +
                                      objType.getName() + "] criteria=(" + criteria + ")");
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE,
                                      "readExclusive(Thread.sleep) " + "ObjectType=[" +
                                      objType.getName() + "] criteria=(" + criteria + ")", e, 0);
                    throw e;
                }
                // Limits trace output to retries 10, 20, 30 and so on.
                if (retryCounter % 10 == 0) {
                    Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                                      "readExclusive, " + "retry=" + retryCounter + " ObjectType=[" +
                                      objType.getName() + "] criteria=(" + criteria + ")");
                }
            }
        }
        Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                          "readExclusive SUCCESS " + "ObjectType=[" + objType.getName() +
                          "] criteria=(" + criteria + ")");
        return message;

    }

    private <T> boolean isObjectExist(Class<T> objType, String criteria) {
        SQLQuery<T> query = new SQLQuery<T>(objType, criteria);
        // DIRTY_READ sees entries even when other transactions have locked them or not yet
        // committed them.
        T message = gigaSpace.read(query, 0, ReadModifiers.DIRTY_READ);
        return (message != null);
    }


    void write(Object object) {
		// UPDATE_OR_WRITE updates an entry with the same id if one exists, else writes a new one.
		gigaSpace.write(object, 0, 0, WriteModifiers.UPDATE_OR_WRITE);
    }

    void writeOnly(Object object) {
		// WRITE_ONLY fails when an entry with the same id is already in the space.
		gigaSpace.write(object, 0, 0, WriteModifiers.WRITE_ONLY);
	}

    /**
     * The default definition uses Spring's REQUIRED propagation. The returned status must later be
     * passed to commitTransaction or rollbackTransaction.
     */
    TransactionStatus getNewTransaction() {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus status = transactionManager.getTransaction(def);
        return status;
    }

    TransactionStatus getNewTransaction(int timeout) {
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // Spring transaction timeouts are given in seconds.
        def.setTimeout(timeout);
        TransactionStatus status = transactionManager.getTransaction(def);
        return status;
    }

    void commitTransaction(TransactionStatus transactionStatus) throws Exception {
        Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                          "Transaction. COMMIT transaction. TransactionStatus:" +
                          transactionStatus);
        try {
            // Failures are logged and rethrown, so the caller decides whether to roll back.
            transactionManager.commit(transactionStatus);
        } catch (Exception e) {
            Logger.logMessage(LogLevel.LEVEL_ERROR, LogModules.SPACESERVICES_SPACE,
                              "Transaction. COMMIT transaction - unknown exception occurred. " +
                              "TransactionStatus=" + transactionStatus, e, 0);
            throw e;
        }
    }

    void rollbackTransaction(TransactionStatus transactionStatus) {
        Logger.logMessage(LogLevel.LEVEL_TRACE, LogModules.SPACESERVICES_SPACE,
                          "Transaction. ROLLBACK transaction. TransactionStatus:" +
                          transactionStatus);
        transactionManager.rollback(transactionStatus);
    }


    <T> T readDirty(Class<T> objType, String criteria) {
        T message = null;
        SQLQuery<T> query = new SQLQuery<T>(objType, criteria);
        // Returns the first match, or null, without waiting.
        message = gigaSpace.read(query, 0, ReadModifiers.DIRTY_READ);
        return message;
    }

    <T> T readDirty(Object objTpl) {

        T message = null;

        // Matches on the template's non-null fields; the cast to T is unchecked.
        message = (T) gigaSpace.read(objTpl, 0, ReadModifiers.DIRTY_READ);
        return message;
    }

    <T> T readCommited(SQLQuery<T> query) {
        // READ_COMMITTED returns the last committed state of an entry, even one locked by another
        // transaction, without waiting.
        return gigaSpace.read(query, 0, ReadModifiers.READ_COMMITTED);
    }

    <T> T[] readMultipleCommited(SQLQuery<T> query) {
        // Integer.MAX_VALUE as the count returns every match.
        return gigaSpace.readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
    }

    <T> T readCommited(Class<T> objType, String criteria) {
        return readCommited(new SQLQuery<T>(objType, criteria));
    }

    <T> T[] readMultipleCommited(Class<T> objType, String criteria) {
        return readMultipleCommited(new SQLQuery<T>(objType, criteria));
    }

    <T> T readCommited(Object objTpl) {
        T message = null;

        message = (T) gigaSpace.read(objTpl, 0, ReadModifiers.READ_COMMITTED);
        return message;
    }

    void clearSpaceAllObjects() {
        if (gigaSpace != null) {
            // A plain Object template matches entries of every type, so everything in the space is
            // removed; nothing happens before a connection exists.
            gigaSpace.clear(new Object());
        }
    }

    /**
     * OpenSpaces calls this once the space instance becomes primary; it only logs.
     */
    @PostPrimary
    public void init() {
        Logger.logMessage(LogLevel.LEVEL_INFO, module, this + " - initialized from Spring.");
    }

    public String getName() {
        // Needs gigaSpace to be set.
        return gigaSpace.getSpace().getName();
    }
}

/*
 * Manages license allocation for workers stored in a GigaSpaces Space. It decides whether a worker
 * gets a FIXED or a FLOATING license. It checks licenses out and in by comparing a feature's
 * installed count with the number of workers already holding it. It also merges incoming license
 * details into one LicenseFeature entry per feature, and writes recalculation commands to servers.
 * Every Space-touching method uses the shared space field, so setSpace must run first. Methods
 * that change several entries open a transaction with transactionTimeout, then write and commit,
 * or roll back on error.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.license.LicenseDetail;
import com.torrazo.xpi.server.data.license.LicenseFeature;
import com.torrazo.xpi.server.data.project.ProjectData;
import com.torrazo.xpi.server.data.server.ServerData;
import com.torrazo.xpi.server.data.server.WorkerData;
import com.torrazo.xpi.server.messages.serverCommands.CmdSrvRecalculateLicenseType;
import com.torrazo.xpi.server.messages.serverCommands.ServerCommand;

import java.util.ArrayList;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * LicenseServices provides transactionality service to Space.
 * utilize transaction which has transactionTimeout maximum timeout
 * Class is not thread safe.
 */
public class LicenseServices
{
    /**
     * The one timeout passed to getNewTransaction by initWorkerLicenseType, checkOutLicenseTrans
     * and initLicenseData.
     */
    private final int transactionTimeout = 30;

    /**
     * Must be non-null before setSpace is called, because setSpace forwards the Space through it;
     * the no-argument constructor leaves it null.
     */
    SpaceServices spaceServices;
    /**
     * Only kept and returned here; initWorkerLicenseType and the other worker methods use the
     * project key of the WorkerData they receive, not this field.
     */
    private String projectKey;

    /**
     * Null until setSpace runs; every read, write, count and transaction in this class goes
     * through it.
     */
    private Space space;

    void setSpace(Space space)
    {
        this.space = space;
        // Keeps the server services on the same Space as this object.
        spaceServices.getServerServices().setSpace(space);
    }

    LicenseServices()
    {
        // Starts with an empty project key and no SpaceServices, so setSpace cannot be used until
        // spaceServices is assigned.
        this("", null);
    }

    LicenseServices(String projectKey, SpaceServices spaceservices)
    {
        setProjectKey(projectKey);
        spaceServices=spaceservices;
    }

    void setProjectKey(String projectKey)
    {
        this.projectKey = projectKey;
    }

    String getProjectKey()
    {
        return projectKey;
    }

    /**
     * Log module tag passed to every Logger call in this class.
     */
    private static final LogModules module = LogModules.SPACESERVICES_LICENSE;

    /**
     * initializes worker's license type:FIXED or FLOATING
     *
     * @param workerData
     * @return true if license type updated and commited in Space.
     */
    boolean initWorkerLicenseType(WorkerData workerData)
    {
        String prefix = "initWorkerLicenseType - ";
        String projectKey = workerData.getProjectKey();
        Integer serverID = workerData.getServerId();
        Integer workerID = workerData.getWorkerId();

        // Parameters are formatted once; messageFormat then keeps a single %s slot that each log
        // call fills with its step text.
        String parameters = String.format(".Project:[%s],serverID:[%d],workerID:[%d]",
                projectKey, serverID, workerID);
        final String messageFormat = prefix + "%s" + parameters;

        // Selects the ProjectData whose uniqueId equals the worker's project key, with the key
        // concatenated inside quotes.
        String criteria = "uniqueId ='" + projectKey + "'";
        // Stays 0 when the project is missing or has no reserved threads; since a count is never
        // negative, 0 > count is false and the worker then becomes FLOATING.
        int numberOfFixedLicenseDefined = 0;
        int workersFixedPerProject;
        String message = "";

        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);
        
        // The project read, the optional checkout write and the worker write below all run before
        // this one commit, so the outcome is committed as a unit or rolled back as a unit.
        TransactionStatus status = space.getNewTransaction(transactionTimeout);
        try
        {
            // readExclusive is used for the project entry, unlike the committed count taken just
            // below.
            ProjectData projectData = space.readExclusive(ProjectData.class, criteria);
            if (projectData != null)
            {
                message = String.format(messageFormat, "ProjectData found");
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

                if(projectData.getReservedLicenseThreads() != null)
                {
                    numberOfFixedLicenseDefined = projectData.getReservedLicenseThreads();
                    message = String.format(messageFormat, "Fixed Licenses Defined:["+numberOfFixedLicenseDefined+"]");
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
                }
                else
                {
                    message = String.format(messageFormat, "ixed Licenses Defined: NULL!!!");
                    Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
                }
            }
            else
            {
                message = String.format(messageFormat, "ProjectData NOT found");
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
            }

            // Counts FIXED workers of this worker's feature in the same project on any server and
            // in any status; the null server and status arguments widen the match. If the count
            // fails it returns 999999999, which forces FLOATING.
            workersFixedPerProject = getWorkersCount(workerData.getLicenseFeature(),
                    WorkerData.LicenseType.FIXED, null, null, projectKey);
            
            message = String.format(messageFormat, "Workers Fixed Per Project:["+workersFixedPerProject+"]");
            Logger.logMessage(LogLevel.LEVEL_INFO, module, message);            

            // default - FLOATING type
            WorkerData.LicenseType licenseType = (numberOfFixedLicenseDefined > workersFixedPerProject) ?
                    WorkerData.LicenseType.FIXED : WorkerData.LicenseType.FLOATING;
            // Example: 3 reserved threads with 2 FIXED workers counted gives 3 > 2, so FIXED; with
            // 3 already counted, 3 > 3 is false, so FLOATING.
            workerData.setLicenseType(licenseType);
            // CHECKED_IN is set before checkout so checkOutLicense skips its early return for
            // FIXED plus CHECKED_OUT and performs the real count check.
            workerData.setLicenseStatus(WorkerData.LicenseStatus.CHECKED_IN);

            licenseType = workerData.getLicenseType();
            WorkerData.LicenseStatus licenseStatus = workerData.getLicenseStatus();
            message = String.format(messageFormat, "License updated.Type:[" + licenseType + "],Status:[" + licenseStatus+"]");
            Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
            
            // checkout license synchronously - FIXED
            if (licenseType == WorkerData.LicenseType.FIXED)
                checkOutLicense(workerData);

            // For FLOATING workers this is the only write. For FIXED workers it stores the object
            // again after checkOutLicense wrote it; the boolean result of that checkout is not
            // used, so a FIXED worker without a free license stays FIXED and CHECKED_IN.
            space.write(workerData);
            message = String.format(messageFormat,"worker's data updated in space");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

            space.commitTransaction(status);

            message = String.format(messageFormat,"transaction commited");
            Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);
        }
        catch (Exception e)
        {
            message = String.format(messageFormat,"unexpected error");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
            // Roll back first so the worker entry is not held by the failed transaction; this call
            // is not wrapped, so an error here propagates to the caller.
            space.rollbackTransaction(status);

            message = String.format(messageFormat,"after ROLLBACK TRANSACTION");
            Logger.logMessage(LogLevel.LEVEL_INFO, module, message);                
            
            // NOT_ALLOWED is written outside any transaction; afterwards checkOutLicense returns
            // false for this worker at once.
            workerData.setLicenseType(WorkerData.LicenseType.NOT_ALLOWED);
            space.write(workerData);

            message = String.format(messageFormat,"license type updated to NOT_ALLOWED in space");
            Logger.logMessage(LogLevel.LEVEL_INFO, module, message);                
            
            return false;
        }

        Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, "finished"));        
        return true;
    }

    /**
     * read the number of workers per given license feature, license type, server id , license tatus and project key.
     *
     * @param licenseFeature
     * @param licenseType
     * @param serverId
     * @param licenseStatus
     * @param projectKey
     * @return number of workers
     */
    public int getWorkersCount(String licenseFeature, WorkerData.LicenseType licenseType, Integer serverId,
            WorkerData.LicenseStatus licenseStatus, String projectKey)
    {
        String prefix = "getWorkersCount - ";
        String parameters = ".LicenseStatus:[%s],LicenseFeature:[%s],LicenseType:[%s],Server:[%d],ProjectName:[%s]";
        parameters = String.format(parameters, licenseStatus, licenseFeature, licenseType, serverId, projectKey);
        final String messageFormat = prefix+"%s"+parameters;
        String message = "";

        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);

        // With GigaSpaces template matching a null field matches any value, so initNulls clears
        // every field first and only the non-null arguments set below narrow the count.
        WorkerData workerTpl = new WorkerData();
        workerTpl.initNulls();
        workerTpl.setLicenseFeature(licenseFeature);
        workerTpl.setLicenseType(licenseType);
        workerTpl.setServerId(serverId);
        workerTpl.setLicenseStatus(licenseStatus);
        workerTpl.setProjectKey(projectKey);

        try
        {
            // READ_COMMITTED counts entries by their committed state, so changes still inside
            // other open transactions are not counted.
            int workers = space.getGigaSpace().count(workerTpl, CountModifiers.READ_COMMITTED);

            message = String.format(messageFormat, ""+workers);
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

            return workers;
        }
        catch (Exception e)
        {
            message = String.format(messageFormat, "unexpected error");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
            // The large sentinel makes callers treat the count as full: initWorkerLicenseType then
            // picks FLOATING, and checkOutLicense fails because an installed count will not exceed
            // it.
            return 999999999;
        }
    }

    /**
     * CheckOutLicense
     * @param workerData
     * @return true if succeeded.
     */
    public boolean checkOutLicenseTrans(WorkerData workerData)
    {
        String projectKey = workerData.getProjectKey();
        Integer serverID = workerData.getServerId();
        Integer workerID = workerData.getWorkerId();

        String messageFormat = "checkOutLicenseTrans - %s"+ String.format(". Project:[%s],Server:[%d],Worker:[%d]", projectKey, serverID, workerID);
        String message = "";
        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

        boolean res = false;
        // Gives checkOutLicense its own transaction when no caller has opened one. checkOutLicense
        // catches its own exceptions and returns false, so the commit runs even after a refused
        // checkout; this catch mostly sees commit errors.
        TransactionStatus status = space.getNewTransaction(transactionTimeout);
        try
        {
            res = checkOutLicense(workerData);

            space.commitTransaction(status);

            message = String.format(messageFormat, "transaction commited");
            Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
        }
        catch (Exception e)
        {
            message = String.format(messageFormat, "unexpected error");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
            // The rollback is wrapped so that a rollback failure is logged and the method still
            // returns instead of throwing.
            try {
                space.rollbackTransaction(status);
            }
            catch(Exception e1)
            {
                message = String.format(messageFormat, "unexpected error in ROLLBACK");
                Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e1, 0);
            }
        }

        return res;
    }
    /**
     * CheckOutLicense
     * works under transactionality
     * @param workerData
     * @return true if succeeded.
     */
    @Transactional
    public boolean checkOutLicense(WorkerData workerData) throws Exception
    {
        String projectKey = workerData.getProjectKey();
        Integer serverID = workerData.getServerId();
        Integer workerID = workerData.getWorkerId();
        WorkerData.LicenseType licenseType = workerData.getLicenseType();
        WorkerData.LicenseStatus licenseStatus = workerData.getLicenseStatus();

        String parameters = String.format(".Worker:[%d],LicenseStatus:[%s],LicenseType:[%s],Project:[%s],Server:[%d]",
                workerID, licenseStatus, licenseType, projectKey, serverID);
        String prefix = "checkOutLicense - ";
        final String messageFormat = prefix+"%s"+parameters;
        String message = "";

        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);

        // license type already set and its status is ok
        if ((licenseType != null) && (licenseStatus != null))
        {
            // A FIXED worker that is already CHECKED_OUT keeps its license without a recount.
            if ((licenseType == WorkerData.LicenseType.FIXED) && (licenseStatus == WorkerData.LicenseStatus.CHECKED_OUT)) {
                message = "success"; Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
                return true;
            }
            // Workers marked NOT_ALLOWED by a failed initWorkerLicenseType are refused without
            // touching the Space. Other combinations, including a FLOATING worker already
            // CHECKED_OUT, fall through to the count.
            if (licenseType == WorkerData.LicenseType.NOT_ALLOWED) {
                message = "failed"; Logger.logMessage(LogLevel.LEVEL_INFO, module, message);
                return false;
            }
        }

        boolean ret = false;
        try
        {
            // Returns 0 when the feature entry is missing, which makes the comparison below fail
            // for any count.
            int licenseDefinition = getLicenseCount(workerData);
            // Counts CHECKED_OUT workers of this feature across every project, server and license
            // type.
            int workersUsageLicenseFeature = getWorkersCount(workerData.getLicenseFeature(),
                    null, null, WorkerData.LicenseStatus.CHECKED_OUT,null);

            // Example: 5 installed and 4 checked out gives 5 > 4, so CHECKED_OUT; 5 installed and
            // 5 checked out gives CHECKED_IN.
            if (licenseDefinition > workersUsageLicenseFeature)
            {
                workerData.setLicenseStatus(WorkerData.LicenseStatus.CHECKED_OUT);
                ret = true;
            }
            else
            {
                workerData.setLicenseStatus(WorkerData.LicenseStatus.CHECKED_IN);
            }
            // Written whether the checkout succeeded or not, so a refused attempt stores
            // CHECKED_IN.
            space.write(workerData);
            prefix = ret ? "Successfull" : "Failed";
            message = prefix + ".WorkerData updated in space.New License Status:[" + workerData.getLicenseStatus()+"]";

            message = String.format(messageFormat, message);
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
            return ret;
        }
        catch (Exception e)
        {
            message = String.format(messageFormat, "Unexpected error,check out failed");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message, e, 0);
            // If the write fails after the status was set, the in-memory WorkerData keeps its new
            // status while false is returned.
            return false;
        }
    }

    /**
     * @return the number of currently installed Licenses, per License Object Key.
     */
    @Transactional
    private int getLicenseCount(WorkerData workerData) throws Exception
    {
        String projectKey = workerData.getProjectKey();
        Integer serverID = workerData.getServerId();
        Integer workerID = workerData.getWorkerId();
        String prefix = "getLicenseCount - ";
        String messageFormat= prefix+"%s"+String.format(". Project:[%s],Server:[%d],Worker:[%d]", projectKey, serverID, workerID);
        // Matches the LicenseFeature entry whose licenseFeature equals the worker's feature name.
        String criteria = "licenseFeature ='" + workerData.getLicenseFeature() + "'";
        LicenseFeature licenseObject = null;
        String message = "";

        message = String.format(messageFormat, "started");
        Logger.logMessage(LogLevel.LEVEL_TRACE, module, message);

        // On the initWorkerLicenseType path the type has just been set to FIXED, so that path
        // always uses readExclusive; FLOATING and other types use readDirty.
        if (workerData.getLicenseType() == WorkerData.LicenseType.FIXED)
        {
            licenseObject = space.readExclusive(LicenseFeature.class, criteria);
        }
        else
        {
            licenseObject = space.readDirty(LicenseFeature.class, criteria);
        }

        if (licenseObject == null)
        {
            message = String.format(messageFormat, "License object NOT found in space");
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, message);
            // 0 means no license, so checkOutLicense refuses the checkout.
            return 0;
        }

        message = String.format(messageFormat, "License Object found in space");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

        // This count is the running sum that initLicenseData keeps over all details of the
        // feature.
        int licenseDefinition = licenseObject.getLicenseCount();

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, ""+licenseDefinition));

        return licenseDefinition;
    }


    /**
     * check in the license of a given worker data
     *
     * @param workerData
     * @param forceLicenseRelease
     */
    public void checkInLicense(WorkerData workerData, boolean forceLicenseRelease) throws Exception
    {
        String projectKey = workerData.getProjectKey();
        Integer serverID = workerData.getServerId();
        Integer workerID = workerData.getWorkerId();
        String prefix = "checkInLicense - ";
        String messageFormat = prefix+"%s"+String.format(".Worker:[%d],Server:[%d],Project:[%s]", workerID, serverID, projectKey);
        String message = "";

        // FIXED workers keep their license across check-in unless forceLicenseRelease is true;
        // FLOATING workers are always released.
        if (workerData.getLicenseType() == WorkerData.LicenseType.FIXED && !forceLicenseRelease)
        {
            message = String.format(messageFormat, "License type:FIXED. Check-In License ignored");
            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
            return;
        }

        // Written without a transaction or a count check, so calling this for a worker already
        // CHECKED_IN only rewrites the same status.
        workerData.setLicenseStatus(WorkerData.LicenseStatus.CHECKED_IN);
        space.write(workerData);

        message = String.format(messageFormat, "successful");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
    }

    /**
     * @param licenseFeature
     * @return the license feature detail commited
     */
    public LicenseFeature getLicenseFeatureCommited(String licenseFeature)
    {
        // Feature name concatenated inside quotes; the result is whatever readCommited returns for
        // that criteria.
        String criteria = "licenseFeature = '" + licenseFeature + "'";
        return space.readCommited(LicenseFeature.class, criteria);
    }

    /**
     * @return the list of licenses commited
     */
    LicenseFeature[] getLicenseFeaturesCommited()
    {
        String messageFormat = "getLicenseFeaturesCommited - %s";
        LicenseFeature[] result = null;
        try
        {
            // Reads up to Integer.MAX_VALUE entries matching a fresh LicenseFeature template. On
            // error, result stays null and is returned as null.
            result = space.getGigaSpace().readMultiple(new LicenseFeature(), Integer.MAX_VALUE);

            Logger.logMessage(LogLevel.LEVEL_DEBUG, module, 
                    String.format(messageFormat, ""+(result==null ? null : result.length)));
        }
        catch (Exception e)
        {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, "", e, 0);
        }

        return result;
    }

    /**
     * updates Space with new LicenseResult
     */
    void initLicenseData(String licenseFeature, String serialNumber, Integer licenseCount,
                         String expDate, String vendorString, String checkSum)
    {
        String prefix = "initLicenseData - ";
        String parametes = ".Feature:[%s],Serial:[%s],Count:[%d],ExpDate:[%s],Vendor:[%s],CheckSum:[%s]";
        parametes = String.format(parametes, licenseFeature, serialNumber, licenseCount, expDate, vendorString, checkSum);
        final String messageFormat = prefix+"%s"+parametes;
        String message = "";

        // Makes sure an entry for the feature exists before the exclusive read, so the read below
        // finds an entry on the first install too; an existing entry is left as is.
        initLicenseFeatureDummy(licenseFeature);
        message = String.format(messageFormat, "dummy license created");
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
        
        String criteria = "licenseFeature = '" + licenseFeature + "'";
        // The read, detail merge and write form one transaction, so the feature's total count and
        // its details change together.
        TransactionStatus status = space.getNewTransaction(transactionTimeout);
        try
        {
            LicenseFeature license = space.readExclusive(LicenseFeature.class, criteria);
            // Looks up the existing detail with the same serial number; null means this serial is
            // new for the feature.
            LicenseDetail licenseDetail = getLicenseDetail(license, serialNumber);

            if (licenseDetail == null)
            {
                message = String.format(messageFormat, "no detail found");
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);
                
                // detail not found
                LicenseDetail detail = new LicenseDetail();
                // A new serial adds its count on top of the feature total instead of replacing it.
                detail.setSerialNumber(serialNumber);
                detail.setLicenseCount(licenseCount);
                detail.setExpDate(expDate);
                detail.setVendorString(vendorString);
                detail.setCheckSum(checkSum);
                license.addLicenseDetail(detail);

                message = String.format(messageFormat, "New detail added");
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, message);

                // Example: a feature total of 10 plus a new detail of 5 gives 15; from a fresh
                // placeholder entry, 0 plus 5 gives 5.
                license.setLicenseCount(license.getLicenseCount() + licenseCount);

                // Dates are compared as strings, so the earlier date only wins when all dates
                // share one fixed-width format; the feature keeps the earliest date of its
                // details.
                if (license.getExpDate().compareTo(expDate) > 0)
                    license.setExpDate(expDate);

                message = "License updated - Count:[" + license.getLicenseCount()+ "], ExpDate:["+license.getExpDate()+"]";
                Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, message));

                space.write(license);
                space.commitTransaction(status);

                message = "Transaction commited";
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));                
            }
            else
            {
                message = "detail found.Serial:[" + serialNumber+"]";
                Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));
                // detail found. check that new license is better
                if ((licenseCount >= licenseDetail.getLicenseCount()) &&
                    (expDate.compareTo(licenseDetail.getExpDate()) >= 0))
                {
                    // Reached only when the new count is not lower and the new date is not
                    // earlier. Example: existing detail 5 and new 5 with the same date still
                    // replaces vendor and checksum, while a new count of 4 rolls back.
                    int oldCount = licenseDetail.getLicenseCount();

                    licenseDetail.setLicenseCount(licenseCount);
                    licenseDetail.setExpDate(expDate);
                    licenseDetail.setVendorString(vendorString);
                    licenseDetail.setCheckSum(checkSum);

                    message = "detail updated";
                    Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, message));                
                    
                    // Only the change is applied to the total. Example: old detail 5, new 8,
                    // difference 3, so a feature total of 10 becomes 13.
                    int differenceLicenseCount = licenseCount - oldCount;
                    license.setLicenseCount(license.getLicenseCount() + differenceLicenseCount);
                    message = "License updated.Count:[" + license.getLicenseCount() + "]ExpDate:" + license.getExpDate()+"]";
                    Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, message));

                    // recalculate expiration date
                    recalculateLicenseExpDate(license);
                    
                    // The replaced date can be later than the old minimum, so the date is
                    // recomputed over all details before writing instead of compared once as in
                    // the new-detail branch.
                    space.write(license);
                    space.commitTransaction(status);

                    message = "Transaction commited";
                    Logger.logMessage(LogLevel.LEVEL_TRACE, module, String.format(messageFormat, message));
                }
                else
                {
                    // Rolls back so the feature entry, read exclusively above, is released with no
                    // change.
                    space.rollbackTransaction(status);
                    message = "New feater not better than current license.Current license left intact";
                    Logger.logMessage(LogLevel.LEVEL_INFO, module, String.format(messageFormat, message));
                }
            }
        }
        catch (Exception e)
        {
            Logger.logMessage(LogLevel.LEVEL_ERROR, module, String.format(messageFormat, "Unexpected exception"), e, 0);
            // Skips the rollback when the try already committed or rolled back, so a failure after
            // commit does not complete the transaction twice.
            if ((status != null) && !status.isCompleted())
            {
                try {
                    space.rollbackTransaction(status);
                } catch (Exception e1) {
                    Logger.logMessage(LogLevel.LEVEL_ERROR, module,
                            String.format(messageFormat, "failed to Rollback transaction"), e1, 0);
                }
            }
        }
    }

    /**
     * initialze empty license feature, for concurrency control
     *
     * @param licenseFeature
     */
    private void initLicenseFeatureDummy(String licenseFeature)
    {
        // Placeholder entry with no details, count 0 and a far-future date, so the first real
        // detail sets the count and wins the date comparison.
        LicenseFeature license = new LicenseFeature();
        license.setLicenseFeature(licenseFeature);
        ArrayList<LicenseDetail> licenseDetails = new ArrayList<LicenseDetail>();
        license.setLicenseDetails(licenseDetails);
        license.setLicenseCount(0);
        license.setExpDate("29991231");

        try {
            // WRITE_ONLY makes the write fail when the entry already exists; that failure is
            // ignored, so existing counts and details survive.
            space.getGigaSpace().write(license, WriteModifiers.WRITE_ONLY);
        }
        catch (Exception e) {
            // we do not handle this error
        }
    }

    /**
     * @param license     
     * @param serialNumber 
     * @return license detail instance of an existing license or null if no license found
     */
    private LicenseDetail getLicenseDetail(LicenseFeature license, String serialNumber)
    {
        // Linear scan that returns the first detail whose serial equals serialNumber; each stored
        // detail needs a non-null serial for equals to be called.
        ArrayList<LicenseDetail> details = license.getLicenseDetails();
        for (LicenseDetail licenseDetail : details)
        {
            if (licenseDetail.getSerialNumber().equals(serialNumber))
                return licenseDetail;
        }

        return null;
    }

    /**
     * go over all given license details and calculate the new expiration date which will be the
     * minimal expiration date for all given license details
     * and set the new expiration date in given LicenseFeature
     *
     * @param license
     */
    private void recalculateLicenseExpDate(LicenseFeature license)
    {
        ArrayList<LicenseDetail> details = license.getLicenseDetails();
        // Starts from the same far-future placeholder as initLicenseFeatureDummy, so a feature
        // without details keeps that placeholder date.
        String expDate = "29991231";
        for (LicenseDetail licenseDetail : details)
        {
            if (licenseDetail.getExpDate().compareTo(expDate) < 0)
            {
                expDate = licenseDetail.getExpDate();
            }
        }

        // Example: details with dates A and B, where A sorts before B, set the feature date to A.
        license.setExpDate(expDate);
    }

    //----------------------------------------------------------------------------
    // server license recalculation
    //----------------------------------------------------------------------------

    public void RecalculateLicenseType(String projectKey) throws ApplicationException, InstantiationException, IllegalAccessException
    {
        // Sends one RECALCULATE_LICENSE_TYPE command to each server of the given project; the
        // servers act on it, this method only writes the commands.
        final String messageFormat = "RecalculateLicenseType - %s. Project:"+projectKey;
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat, "started"));

        String commandType = "RECALCULATE_LICENSE_TYPE";
        // One command data instance is attached to every command written in the loop.
        CmdSrvRecalculateLicenseType commandData = new CmdSrvRecalculateLicenseType();
        // Servers are looked up through a separate SpaceServices bound to the requested project,
        // not through this object's projectKey.
        SpaceServices localSpaceServices = new SpaceServices(projectKey);

        ServerData[] serversPerProject = localSpaceServices.getServers();

        String length = (serversPerProject == null ? null : ""+serversPerProject.length);
        Logger.logMessage(LogLevel.LEVEL_INFO, module,
                String.format(messageFormat, "serversPerProject count:"+length));

        // The null check above only changes the log text; the loop itself needs a non-null array.
        for (ServerData serverData : serversPerProject)
        {
            int targetServerId = serverData.getServerId();

            Logger.logMessage(LogLevel.LEVEL_INFO, module,
                    String.format(messageFormat, "create new RecalculateLicenseType message for server:"+targetServerId));
            
            // Each server gets a new ServerCommand created by createNewMessage, which declares the
            // reflection exceptions this method rethrows.
            ServerCommand srvCommand = localSpaceServices.createNewMessage(ServerCommand.class);
            srvCommand.setTargetServerId(targetServerId);
            srvCommand.setCommandType(commandType);
            srvCommand.setCommandData(commandData);
            // Written through this object's space, not through localSpaceServices.
            space.write(srvCommand);
        }

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "finished"));
    }

    /**
     * Same broadcast as the per-project overload, but targets every server returned by
     * getAllServers.
     */
    public void RecalculateLicenseType() throws ApplicationException, InstantiationException, IllegalAccessException
    {
        final String messageFormat = "RecalculateLicenseType - %s. for all Projects";
        Logger.logMessage(LogLevel.LEVEL_DEBUG, module,String.format(messageFormat, "started"));

        String commandType = "RECALCULATE_LICENSE_TYPE";
        CmdSrvRecalculateLicenseType commandData = new CmdSrvRecalculateLicenseType();
        // The no-argument SpaceServices is used because getAllServers is not limited to one
        // project.
        SpaceServices localSpaceServices = new SpaceServices();

        ServerData[] allServers =  localSpaceServices.getAllServers();
        String length = (allServers == null ? null : ""+allServers.length);
        Logger.logMessage(LogLevel.LEVEL_INFO, module,
                String.format(messageFormat, "serversPerProject count:"+length));

        for (ServerData serverData : allServers)
        {
            int targetServerId = serverData.getServerId();

            Logger.logMessage(LogLevel.LEVEL_INFO, module,
                    String.format(messageFormat, "create new RecalculateLicenseType message for server:"+targetServerId));

            ServerCommand srvCommand = localSpaceServices.createNewMessage(ServerCommand.class);
            srvCommand.setTargetServerId(targetServerId);
            srvCommand.setCommandType(commandType);
            srvCommand.setCommandData(commandData);
            space.write(srvCommand);
        }

        Logger.logMessage(LogLevel.LEVEL_DEBUG, module, String.format(messageFormat, "finished"));
    }

    /**
     * Sums licenseCount over every committed feature entry; each of those is itself the sum of its
     * details. Example: features holding 10 and 5 give 15. The loop needs
     * getLicenseFeaturesCommited to return an array, not null.
     */
    int getTotalLicenseCount()
    {
        int total = 0;
        LicenseFeature[] licenseFtrs = getLicenseFeaturesCommited();
        for (LicenseFeature licenseFeature : licenseFtrs) {
            total += licenseFeature.getLicenseCount();
        }

        return total;
    }
}

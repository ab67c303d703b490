/*
 * Keeps named locks for a project as Lock entries in a GigaSpaces space. Lock builds an entry and
 * tryLock writes it with write-only semantics, so the write fails when the lock already exists.
 * tryLock then reads the existing entry and compares its worker and fsid to choose a return code.
 * The unlock and clear methods remove entries by name, fsid, trigger instance or project, and the
 * get methods only read. The space must be injected through setSpace before use; most methods log
 * and return an error code, null or nothing when it is missing.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.Utils;
import com.torrazo.xpi.server.data.Lock;
import com.torrazo.xpi.server.data.LockType;

import java.util.Calendar;
import java.util.Date;

import org.openspaces.core.EntryAlreadyInSpaceException;

public class LockServices
{
	/**
	 * Used by the calls that take no project argument; Lock and unLock trim it first. The no-arg
	 * constructor leaves it empty, which the asserts in Lock and the clear methods reject when
	 * assertions are enabled.
	 */
	private String		projectKey;
	SpaceServices		spaceServices;
	private static final LogModules module = LogModules.SPACESERVICES_LOCKING;
	
	/**
	 * Injected through setSpace; every method except setLockWorkerId checks it through
	 * isSpaceValid before touching the grid.
	 */
	private Space		space;

	void setSpace(Space space)
	{
		this.space = space;
	}
	
	private boolean isSpaceValid()
	{
		if (space == null)
		{
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "space object is NULL");
			return false;
		}
		return true;
	}
	
	public LockServices()
	{
		setProjectKey("");
	}
	
	public LockServices(String projectKey, SpaceServices spaceServices)
	{
		setProjectKey(projectKey);
		this.spaceServices =  spaceServices;
	}
	
	protected void setProjectKey(String projectKey)
	{
		this.projectKey = projectKey;
	}
	
	protected String getProjectKey()
	{
		return projectKey;
	}
	
	/**
	 * Results of Lock: 0 means this call created the lock. 10, 1 and 2 describe an existing lock
	 * held by the same worker, the same fsid or another fsid. 3 covers a missing space, a lock
	 * that vanished after the failed write, or any other write exception.
	 */
	public static final int LOCK_RET_OK = 0;
	public static final int LOCK_RET_OK_NON_PERSISTENCE_SAME_WORKER = 10;
	public static final int LOCK_RET_ALLREADY_LOCKED_BY_SAME_FSID = 1;
	public static final int LOCK_RET_ALLREADY_LOCKED_BY_ANOTHER_FSID = 2;
	public static final int LOCK_RET_ERROR = 3;
	/**
	 * Unlock codes differ from the lock codes: here 1 is success and 0 means nothing was taken,
	 * while unLock and clearLock return -1 when the space is missing.
	 */
	public static final int UNLOCK_RET_OK = 1;
	public static final int UNLOCK_RET_NOT_EXIST = 0;
		
	/**
	 * Stamps the lock with the current time and trims the project key and name, so a name with
	 * surrounding spaces maps to the same lock, then hands it to tryLock.
	 */
	protected int Lock(String name, long fsidCreated, int workerCreated,
			LockType lockType, boolean isPersistence)
	{
		assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		Date createDate = new Date();
		createDate =  Calendar.getInstance().getTime();
		Lock lock = new Lock(getProjectKey().trim(), name.trim(), fsidCreated, workerCreated, createDate,
				lockType);
		return tryLock(lock, isPersistence);
	}

	private int tryLock(Object lock, boolean isPersistence)
	{
		Lock lockObj = (Lock) lock;
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to lock " + lockObj.getName());
		if (!isSpaceValid())
		{
			return LOCK_RET_ERROR;
		}
		
		try
		{
			// WRITE_ONLY makes the write throw EntryAlreadyInSpaceException instead of updating
			// when a matching entry already exists, which turns a plain write into an acquire
			// attempt.
			space.getGigaSpace().write(lockObj, 0, 0, WriteModifiers.WRITE_ONLY);
			return LOCK_RET_OK;
		}
		catch (EntryAlreadyInSpaceException e)
		{	
			Logger.logMessage(LogLevel.LEVEL_TRACE, module, "You are trying to lock an object that is already locked: " + lockObj.getName());			

			// The existing entry is read back so its owner can be compared; if it was taken
			// between the failed write and this read, the result is null and the call reports 3
			// without retrying.
			Lock lockInSpace = getLockObject(lockObj.getProject(), lockObj.getName());
			if (lockInSpace == null)
			{
				Logger.logMessage(LogLevel.LEVEL_ERROR, module, "locking resource failed. project=" + lockObj.getProject()
										+ ", lockName=" + lockObj.getName() + ", the writeLock failed and the lock not exist in space objects", e, 0);
				return LOCK_RET_ERROR;
			}

			// Worked example with an existing lock held by worker 7 and fsid 100: a non-persistent
			// request from worker 7 gets 10; otherwise a request from fsid 100 gets 1 and one from
			// fsid 200 gets 2, whatever its worker.
			if (!isPersistence)
			{
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "lock object exist. none persistence lock. " + lockObj.getName());
				if (lockInSpace.getWorkerCreated() == lockObj.getWorkerCreated()) {
					Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "lock object exist. none persistence lock, same worker. " + lockObj.getName());
					return LOCK_RET_OK_NON_PERSISTENCE_SAME_WORKER;
				}
			}
			
			if (lockInSpace.getFsidCreated() == lockObj.getFsidCreated()) {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to lock " + lockObj.getName() + " " + "LOCK_RET_ALLREADY_LOCKED_BY_SAME_FSID");
				return LOCK_RET_ALLREADY_LOCKED_BY_SAME_FSID;
			}
			else {
				Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to lock " + lockObj.getName() + " " + "LOCK_RET_ALLREADY_LOCKED_BY_ANOTHER_FSID");
				return LOCK_RET_ALLREADY_LOCKED_BY_ANOTHER_FSID;
			}
		}
		catch (Exception e)
		{
			// Any other exception from the write is logged as a warning and reported as 3 instead
			// of reaching the caller.
			Logger.logMessage(LogLevel.LEVEL_WARN, module, "trying to lock " + lockObj.getName() + " --> exception " + e);
			return LOCK_RET_ERROR;
		}
	}

	public Lock getLockObject(String projectKey, String LockName)
	{
		if (!isSpaceValid())
		{
			return null;
		}
		
		// Matches project and name exactly as given, without trimming; tryLock passes values
		// already trimmed by Lock. A timeout of 0 returns null at once when nothing matches.
		String criteria = "project=?  AND name=?";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, projectKey);
		query.setParameter(2, LockName);
		Lock lockInSpace = (Lock) space.getGigaSpace().read(query, 0, ReadModifiers.READ_COMMITTED);
		return lockInSpace;
	}
	
    public Lock[] getLocks(String projectKey)
    {
    	// A blank project key is only logged here; the query still runs with it.
    	Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "getLocks with projectKey = [" + projectKey
    			+ "] started");
    	// precondition
    	if (Utils.isEmptyOrBlank(projectKey))
    	{
    		Logger.logMessage(LogLevel.LEVEL_ERROR, module, "getLocks - no projectKey provided");
    	}
 		
		if (!isSpaceValid())
		{
			return null;
		}

		assert projectKey != "" : "Unexpected projectKey. projectKey must be provided";
		String criteria = "project=?";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, projectKey);
		
		// Integer.MAX_VALUE as the limit returns every matching lock in one array.
		Lock[] locksInSpace = (Lock[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return locksInSpace;
    }
    
    public Lock[] getWorkersLocks()
    {
		if (!isSpaceValid())
		{
			return null;
		}

    	// Lists WORKER locks across all projects, not only the project key held by this instance.
    	String criteria = "lockType = 'WORKER'";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		
		Lock[] locksInSpace = (Lock[]) space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return locksInSpace;
    }

	/******************************************************
	 * UNLOCK
	 ******************************************************/
	protected int unLock(String name)
	{
		String criteria = "project=?  AND name=?";
		
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to unlock  " + name + " : " + projectKey);
		if (!isSpaceValid())
		{
			return -1;
		}

		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, getProjectKey().trim());
		query.setParameter(2, name.trim());
		// Non-blocking take of the lock for this project and trimmed name; 0 tells the caller no
		// such lock was held.
		Lock lock = (Lock) space.getGigaSpace().take(query, 0);

		if (lock == null)
		{
			Logger.logMessage(LogLevel.LEVEL_WARN, module, "trying to unlock a resource that does not exist " + name + " : " + projectKey);
			return UNLOCK_RET_NOT_EXIST;
		}
		return UNLOCK_RET_OK;
	}

	protected void clearFSIDLockObjects(long fsid)
	{
	 	assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "clearFSIDLockObjects project=" + getProjectKey().trim() + ", fsid=" + fsid);
		if (!isSpaceValid())
		{
			return;
		}

		// The fsid is concatenated into the criteria, so fsid 42 yields fsidCreated=42. Every
		// WORKER lock of this project created by that fsid is taken in one call, and the taken
		// locks are only logged.
		String criteria = "project=?  AND fsidCreated=" + fsid + " AND lockType='" + LockType.WORKER + "'";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, getProjectKey());

		// take all of them
		Lock[] locks = (Lock[]) space.getGigaSpace().takeMultiple(query, Integer.MAX_VALUE);
		for (Lock lockItem : locks)
		{
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
					"clearWorkerLockObjects project=" + getProjectKey() + ", fsid=" + fsid + " lock=" + lockItem.toString());
		}

	}
	
	protected void clearTriggerLockObjects(long triggerInstanceId)
	{
	 	assert getProjectKey() != "" : "Unexpected projectKey. projectKey must be provided";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "clearTriggerLockObjects project=" + getProjectKey().trim() + ", triggerInstanceId=" + triggerInstanceId);
		if (!isSpaceValid())
		{
			return;
		}

		// Same sweep as clearFSIDLockObjects but for TRIGGER locks, matching the trigger instance
		// id against workerCreated.
		String criteria = "project=?  AND workerCreated=" + triggerInstanceId + " AND lockType='" + LockType.TRIGGER + "'";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, getProjectKey());

		// take all of them
		Lock[] locks = (Lock[]) space.getGigaSpace().takeMultiple(query, Integer.MAX_VALUE);
		for (Lock lockItem : locks)
		{
			Logger.logMessage(LogLevel.LEVEL_DEBUG, module,
					"clearWorkerLockObjects project=" + getProjectKey() + ", triggerInstanceId=" + triggerInstanceId + " lock=" + lockItem.toString());
		}

	}
	
	protected void clearProjectWorkersLockObjects(String projectKey)
	{
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "clearProjectWorkersLockObjects with projectKey = [" + projectKey
				+ "] started");
		// precondition
		if (Utils.isEmptyOrBlank(projectKey)) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "clearProjectWorkersLockObjects - no projectKey provided");
		}
 
		if (!isSpaceValid())
		{
			return;
		} 

		// clear removes the matching WORKER locks without returning them, unlike the takeMultiple
		// sweeps above.
		String criteria = "project=? AND lockType='" + LockType.WORKER + "'";
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, projectKey);
		space.getGigaSpace().clear(query);
	}
	
	protected int clearLock(String projectKey, String name)
	{
		String criteria = "project=?  AND name=?";
		Logger.logMessage(LogLevel.LEVEL_DEBUG, module, "trying to clearLock  " + name + " : " + projectKey);
		if (!isSpaceValid())
		{
			return -1;
		}

		// Works like unLock but for a project passed in, trimming both arguments.
		SQLQuery<Lock> query = new SQLQuery(Lock.class, criteria);
		query.setParameter(1, projectKey.trim());
		query.setParameter(2, name.trim());
		Lock lock = (Lock) space.getGigaSpace().take(query, 0);
		return UNLOCK_RET_OK;

	}
	
	/**
	 * Reused by setLockWorkerId, which overwrites its one parameter on each call.
	 */
	String			criteria			= "workerCreated = ?";
	SQLQuery<Lock>	query				= new SQLQuery(Lock.class, criteria);

	/**
	 * Negates workerCreated on every lock whose workerCreated equals workerId, in any project, so
	 * worker 5 becomes -5. The space must already be set.
	 */
	void setLockWorkerId(int workerId) {
		query.setParameter(1, workerId);
		space.getGigaSpace().change(query, new ChangeSet().set("workerCreated", workerId * -1));
	}

}

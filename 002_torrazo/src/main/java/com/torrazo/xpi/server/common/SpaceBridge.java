/*
 * Holds one process-wide connection to a GigaSpaces space. initGS builds the space proxy from a
 * SpaceDiscoveryObject, and the read, write and take wrappers delegate to it, returning null or
 * doing nothing while gigaSpace is unset. addTransaction lazily creates a distributed Jini
 * transaction manager and returns a transactional GigaSpace over the same space.
 * createTransaction, commitTransaction and rollbackTRansaction use that manager, so addTransaction
 * must run before them. disconnect tears down only the transaction manager.
 */
package com.torrazo.xpi.server.common;

import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.IJSpace;
import com.j_spaces.core.client.SQLQuery;

import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;
import org.openspaces.core.transaction.manager.DistributedJiniTxManagerConfigurer;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class SpaceBridge
{
	/**
	 * Created on the first getSpaceBridge call and shared by every later caller.
	 */
	private static SpaceBridge spaceBridge;
	private boolean initialized;
	private GigaSpace gigaSpace;
	private DistributedJiniTxManagerConfigurer txManagerConfigurer;
	private PlatformTransactionManager transactionManager;
	private IJSpace space;

	public static SpaceBridge getSpaceBridge()
	{
		if(spaceBridge==null)
		{
			spaceBridge = new SpaceBridge();
		}
		return spaceBridge;
	}
	
	private SpaceBridge()
	{
		
	}
	/**
	 * The discovery object is returned even when initGS rejects it, so callers must check isValid
	 * or isInitialized.
	 */
	public SpaceDiscoveryObject initGS(String spaceName, String lookupGroup,
			String lookupLocators) throws Exception
	{
		SpaceDiscoveryObject discoveryObject = new SpaceDiscoveryObject(lookupGroup,lookupLocators);
		initGS(spaceName, discoveryObject);
		return discoveryObject;
	}
	
	/**
	 * Rejects invalid discovery modes and null or empty names before connecting.
	 * configurer.space() then creates the IJSpace proxy that gigaSpace and addTransaction wrap.
	 */
	public boolean initGS(String spaceName, SpaceDiscoveryObject spaceDiscoveryObject)
	{
		if(!spaceDiscoveryObject.isValid() || spaceName==null || spaceName.isEmpty())
		{
			return false;
		}
		UrlSpaceConfigurer configurer = spaceDiscoveryObject.getConfigurer(spaceName);
		space = configurer.space();
		gigaSpace = new GigaSpaceConfigurer(space).gigaSpace();
		initialized = true;
		return initialized;
	}
	
	/**
	 * Needs initGS first, since it wraps the current space. The manager and its default timeout
	 * are fixed by the first call: a first call with 30 and a later one with 60 both use 30
	 * seconds.
	 */
	public GigaSpace addTransaction(int timeoutSeconds) throws Exception
	{
		if(txManagerConfigurer==null && transactionManager==null)
		{
			txManagerConfigurer = new DistributedJiniTxManagerConfigurer();
			transactionManager = txManagerConfigurer.defaultTimeout(timeoutSeconds).transactionManager();
		}
		return new GigaSpaceConfigurer(space).transactionManager(transactionManager).gigaSpace();
		
	}
	

	public GigaSpace getGigaSpace()
	{
		return gigaSpace;
	}
	
	public boolean isInitialized()
	{
		return initialized;
	}
	
	/**
	 * Clearing both fields lets a later addTransaction build a fresh manager; space and gigaSpace
	 * stay in place.
	 */
	public void disconnect() throws Exception
	{
		if(txManagerConfigurer!=null)
		{
			txManagerConfigurer.destroy();
			txManagerConfigurer = null;
			transactionManager = null;
		}
	}
	
	/**
	 * Starts a transaction with Spring's default definition on the manager created by
	 * addTransaction.
	 */
	public TransactionStatus createTransaction()
	{
		return transactionManager.getTransaction(new DefaultTransactionDefinition());
	}
	
	public void commitTransaction(TransactionStatus transactionStatus)
	{
		transactionManager.commit(transactionStatus);
	}
	
	public void rollbackTRansaction(TransactionStatus transactionStatus)
	{
		transactionManager.rollback(transactionStatus);
	}
	public void write(Object template)
	{
		if(gigaSpace!=null)
		{
			gigaSpace.write(template);
		}
	}
	
	/**
	 * WRITE_ONLY makes the space reject an entry whose id already exists instead of updating it.
	 */
	public void writeOnly(Object template)
	{
		if(gigaSpace!=null)
		{
			gigaSpace.write(template,WriteModifiers.WRITE_ONLY);
		}
	}
	
	public Object read(Object template)
	{
		if(gigaSpace!=null)
		{
			return gigaSpace.read(template);
		}
		return null;
	}
	
	public Object read(SQLQuery<?> query)
	{
		if(gigaSpace!=null)
		{
			return gigaSpace.read(query);
		}
		return null;
	}
	
	public Object take(Object template)
	{
		if(gigaSpace!=null)
		{
			return gigaSpace.take(template);
		}
		return null;
	}
	
	public Object take(SQLQuery<?> query)
	{
		if(gigaSpace!=null)
		{
			return gigaSpace.take(query);
		}
		return null;
	}
	
	/**
	 * Waits up to timeoutInMilli for the entry with this id and routing, and returns null if none
	 * arrives in time.
	 */
	public Object takeById(Class<?> clazz, Object id, Object routing,Integer timeoutInMilli)
	{
		if(gigaSpace!=null)
		{
			return gigaSpace.takeById(clazz, id,routing,timeoutInMilli);
		}
		return null;
	}
	
	
}

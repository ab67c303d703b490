/*
 * Hands out sequential ids per object type from counter objects kept in the space. Types that
 * ProjectCounters supports are counted in the ProjectCounters object for this instance's project
 * key. All other types share one global CounterData, which initCounter creates if it is absent.
 * getNextId opens a transaction, and getNextId_ reads the counter exclusively, increments it and
 * writes it back, so all three steps commit or roll back together.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.j_spaces.core.client.SQLQuery;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.common.ApplicationException;
import com.torrazo.xpi.server.data.CounterData;
import com.torrazo.xpi.server.data.ProjectCounters;
import com.torrazo.xpi.server.data.SpaceObjectType;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

/**
 * Provide the services for counter data.
 * 
 */
final class CountersServices {
	
	// ___________________________ Members ________________________________
	
	
	private String projectKey;
	
	private LogModules module = LogModules.SPACESERVICES_COUNTER;
	
	
	// ------------ Injected members ------------
	private Space space;
	void setSpace(Space space) {
		this.space = space;
	}
	
	
	// ------------ Data members ------------
	SpaceServices spaceServices;
	
	
	// ___________________________ Constructors _______________________________
	
	
	CountersServices() {
		setProjectKey("");
	}

	CountersServices(String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}
	
	
	// ________________________________ Counters ___________________________________
	
	
	void setProjectKey(String projectKey) {
		this.projectKey = projectKey;
	}
	
	String getProjectKey() {
		return this.projectKey; 
	}
	
	void initCounter(){
		// The global counter is written only when none is found. WRITE_ONLY makes the write fail
		// rather than overwrite if an entry with the same identity is already stored.
		if(isCounterObjExist() == false){
			CounterData counter = new CounterData();
			space.getGigaSpace().write(counter, 0, 0, WriteModifiers.WRITE_ONLY);
			Logger.logMessage(LogLevel.LEVEL_DEBUG,module, "CounterData created");
		}
	}

	Long getNextId(SpaceObjectType objectType) throws ApplicationException 
	{
		Long nextId = 0l;	
		// The transaction spans all of getNextId_, so the counter update is committed or rolled
		// back as a unit.
		TransactionStatus transactionStatus = space.getNewTransaction();
		try{
			nextId = getNextId_(objectType);	
			space.commitTransaction(transactionStatus);
			
		}catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR, module, "Unhandle exception occurred while trying to getNextId",e, 0);
			if(transactionStatus.isCompleted() == false){
				try {
					// If the rollback itself fails, that failure is thrown in place of the
					// original error.
					space.rollbackTransaction(transactionStatus);
				} catch (Exception e1) {
					throw new ApplicationException("failed to rollbaock transaction",e1);
				}
			}
			
			
			// Every failure reaches the caller as an ApplicationException, and no id is returned.
			throw new ApplicationException("Unhandle exception occured while trying to getNextId", e);
		}
		
		return nextId;
	}
	
	@Transactional
	Long getNextId_(SpaceObjectType objectType) throws ApplicationException {

		
		CounterData counter = null;
		ProjectCounters projectCounter = null;
		Long newId = 0l;
		
		// Object types without per-project support take this global-counter branch.
		if(ProjectCounters.isCounterSupported(objectType) == false){
			try {
				counter = space.readExclusive(CounterData.class);
			} catch (Exception e) {
				throw new ApplicationException(e);
			}
			// With assertions disabled, the null check below still rejects a missing counter.
			assert(counter != null) : "CounterData object does not exists in space. make sure the coutnerData object is written to space"; 
			
			if(counter == null){
				throw new ApplicationException("CounterData object was not found. Fail to generate id for objectType=[" + objectType + "]");
			}
			// The counter object computes the new value, and writing it back inside the
			// transaction stores the increment.
			newId = counter.incrementObjectTypeId(objectType);
			space.write(counter);
		}else{
			assert(getProjectKey() != "") : "Unexpected projectKey. projectKey must be provided"; 
			// For key "P1" the criteria is projectKey='P1'.
			String criteria = "projectKey='" + getProjectKey()+"'";
			try {
				projectCounter = space.readExclusive(ProjectCounters.class, criteria);
			} catch (Exception e) {
				throw new ApplicationException(e);
			}
			// A missing ProjectCounters means the project has not been loaded, so no id is
			// generated.
			if(projectCounter == null){
				throw new ApplicationException("Cound not find ProjectCounters for project:" + getProjectKey() + ". Check if project was loaded already");
			}
			newId = projectCounter.incrementObjectTypeId(objectType);
			space.write(projectCounter);	
		}	
		return newId;
	}

	boolean isCounterObjExist(){
		// The criteria contains only whitespace, and with timeout 0 the read returns at once
		// instead of waiting.
		SQLQuery<CounterData> query = new SQLQuery<CounterData>(CounterData.class,"  ");
		CounterData message = space.getGigaSpace().read(query, 0, ReadModifiers.READ_COMMITTED);
		return message != null;
	}
	
	ProjectCounters getProjectCounter(){
		return getProjectCounter(getProjectKey());
	}
	
	private ProjectCounters getProjectCounter(String projectKey){
		// These checks run only when assertions are enabled.
		assert (projectKey != null && projectKey != "") : "Unexpected projectKey. projectKey must be provided"; 
		String criteria = "projectKey='"+projectKey+"'";
		SQLQuery<ProjectCounters> query = new SQLQuery<ProjectCounters>(ProjectCounters.class, criteria);
		ProjectCounters projectCounters = space.getGigaSpace().read(query, 0, ReadModifiers.READ_COMMITTED);
		return projectCounters;
	}
	
	ProjectCounters[] getAllProjectCounter(){
		return getAllProjectCounterCommited();
	}
	
	private ProjectCounters[] getAllProjectCounterCommited(){
		String criteria = "";
		SQLQuery<ProjectCounters> query = new SQLQuery<ProjectCounters>(ProjectCounters.class, criteria);
		// Empty criteria with Integer.MAX_VALUE returns committed ProjectCounters for every
		// project, not just this instance's key.
		ProjectCounters[] projectCounters = space.getGigaSpace().readMultiple(query, Integer.MAX_VALUE, ReadModifiers.READ_COMMITTED);
		return projectCounters;
	}
}

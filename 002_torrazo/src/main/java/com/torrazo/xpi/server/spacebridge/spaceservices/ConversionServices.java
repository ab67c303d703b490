/*
 * Loads key/value conversion tables from delimited text files and looks values up by table name.
 * Static tables go to the space as a header repository object plus one ConversionData per line.
 * Dynamic tables stay in conversionRepositoryArray, a list held by this instance.
 * reloadConversionTable runs delete, header and row load in that order inside one space
 * transaction, and convert checks the local list before querying the space.
 */
package com.torrazo.xpi.server.spacebridge.spaceservices;

import com.gigaspaces.client.WriteModifiers;
import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.LogModules;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.xpi.server.data.conversion.ConversionData;
import com.torrazo.xpi.server.data.conversion.ConversionRepository;
import com.torrazo.xpi.server.data.conversion.ConversionRepositoryLocalObj;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;

public class ConversionServices {

	private LogModules module = LogModules.SPACESERVICES_CONVERSION;
	// ------------ Injected members ------------
	private Space space;

	void setSpace(Space space) {
		this.space = space;
	}
	
	
	// ------------ Data members ------------
	SpaceServices spaceServices;
	private String projectKey;
	/**
	 * Holds dynamic tables only. Lookups scan it linearly by table name, and createConversionData
	 * appends rows to its last element.
	 */
	ArrayList<ConversionRepositoryLocalObj> conversionRepositoryArray = new ArrayList<ConversionRepositoryLocalObj>();
	
	// ___________________________ Constructors _______________________________
	
	
	ConversionServices() {
		setProjectKey("");
	}

	ConversionServices(String projectKey, SpaceServices spaceServices) {
		setProjectKey(projectKey);
		this.spaceServices = spaceServices;
	}
	
	public void setProjectKey(String projectKey){
		this.projectKey = projectKey;
	}
	
	public String getProjectKey(){
		return this.projectKey; 
	}

	// ---------------------------- Conversion related -------------------------------
	
	public void reloadConversionTable(ConversionRepository repository, String calculatedFileName){
		Logger.logMessage(LogLevel.LEVEL_INFO,module, "reloadConversionTable: " + repository);
		TransactionStatus transactionStatus;
		// The stamp is set before the transaction, so the header stored by addHeader carries the
		// reload time.
		repository.setLastUpdated(new Date());
		
		transactionStatus = space.getNewTransaction();
		try{
			// Order matters: old rows are cleared, then the header is added, then rows are loaded,
			// because dynamic rows go into the list element that addHeader added last.
			deleteConvertionData(repository);
			addHeader(repository);
			createConversionData(repository, calculatedFileName);
			space.commitTransaction(transactionStatus);
		} 
		catch (Exception e) {
			// The exception is logged and the transaction rolled back, but the exception is not
			// passed on to the caller.
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, " error on reloadConversionTable: " + e + ", " + repository);
			space.rollbackTransaction(transactionStatus);
		}
	}
	
	@Transactional
	private void addHeader(ConversionRepository repository){
		if (repository.getIsDynamic()) {
			ConversionRepositoryLocalObj conversionObj = new ConversionRepositoryLocalObj();
			conversionObj.setConversionRepository(repository);
			conversionRepositoryArray.add(conversionObj);
		}else{
			// UPDATE_OR_WRITE replaces a stored header with the same identity or writes a new one.
			space.getGigaSpace().write(repository, 0, 0, WriteModifiers.UPDATE_OR_WRITE);
		}	
	}
	
	private void deleteConvertionData(ConversionRepository repository){
		if (repository.getIsDynamic()) {
			ConversionRepositoryLocalObj foundedObj = null;
			
			for(ConversionRepositoryLocalObj conversionObj : conversionRepositoryArray){
				// Only the first local table with a matching name is removed.
				if (conversionObj.getConversionRepository().getTableName().equals(repository.getTableName())) {
					foundedObj = conversionObj;
					break;
				}
			}
			if (foundedObj != null) {
				conversionRepositoryArray.remove(foundedObj);
			}
		}else{
			ConversionData conversionData = new ConversionData();
			conversionData.setProjectKey(repository.getProjectKey());
			conversionData.setTableName(repository.getTableName());
			// In a GigaSpaces template, null fields match anything, so clear removes the rows that
			// match this project key and table name.
			conversionData.setUniqueName(null);
			space.getGigaSpace().clear(conversionData);
		}
	}
	
	private void createConversionData(ConversionRepository repository, String calculatedFileName){
		// A null file name falls back to the one stored on the repository.
		if (calculatedFileName == null) 
			calculatedFileName = repository.getFileName();
		
		File file = new File(calculatedFileName);
		BufferedReader reader = null;
		String delimiter = repository.getDelimiter();
		
		try {
			reader = new BufferedReader(new FileReader(file));
			String line = null;
			String[] lineArr = null;
			String key = null;
			String value = null;
			
			
			while ((line = reader.readLine()) != null) {
				// Pattern.quote treats the delimiter literally, so "|" or "." is not read as a
				// regex. Example: the line "USD|Dollar" with delimiter "|" gives key "USD" and
				// value "Dollar", while "EUR" alone gives value null.
				lineArr = line.split(java.util.regex.Pattern.quote(delimiter));
				if (lineArr != null) {
					if (lineArr.length >= 1) {
						key = lineArr[0];
						if (lineArr.length >= 2) {
							value = lineArr[1];
						}else{
							value = null;
						}
					}
					
					final ConversionData conversionData = new ConversionData();
					conversionData.setProjectKey(repository.getProjectKey());
					conversionData.setTableName(repository.getTableName());
					conversionData.setKeyOriginal(key);
					// keyUpper is the field that convert's case-insensitive lookup matches on.
					conversionData.setKeyUpper(key.toUpperCase());
					conversionData.setValue(value);
					if (repository.getIsDynamic()) {
						// Appends to the most recently added local table, which addHeader placed
						// there earlier in the same reload.
						conversionRepositoryArray.get(conversionRepositoryArray.size() - 1).addConverionData(conversionData);
					}else{
						space.write(conversionData);
					}
				}
			}
		} catch (FileNotFoundException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, " error on createConversionData: " + e + ", " + repository);
			// Each failure is wrapped in a RuntimeException, so the catch in reloadConversionTable
			// rolls back the whole reload.
			throw new RuntimeException(e);
		} catch (IOException e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, " error on createConversionData: " + e + ", " + repository);
			throw new RuntimeException(e);
		} catch (Exception e) {
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, " error on createConversionData: " + e + ", " + repository);
			throw new RuntimeException(e);
        } finally {
            try {
                if (reader != null) {
                    // The reader is closed in finally on every path, and a failed close is only
                    // logged.
                    reader.close();
                }
            } catch (IOException e) {
				Logger.logMessage(LogLevel.LEVEL_ERROR,module, " error on createConversionData: " + e + ", " + repository);
			}
        }
	}
	
	public void clearLocalObjects(){
		Logger.logMessage(LogLevel.LEVEL_DEBUG,module, "clearLoaclObjects: ");
		// Drops every dynamic table held locally. Static tables in the space are left as they are.
		conversionRepositoryArray.clear();
	}

	/**
	 * Convert source string to target based on loaded conversion table. 
	 * 
	 * @param tableName -  Name of the table to search for in converion table. 
	 * @param source - The source string which conversion search for
	 * @param defaultValue - default value to retrun if no converion found.
	 * @param isCaseSensitive - if real case sensitivity is required (otherwise the upper case key is used for lookup) 
	 * @return - Converted string or the default one if no converion found. (Note: null can return if null value defined in conversion table as the result)
	 */
	public String convert(String tableName, String source, String defaultValue, Boolean isCaseSensitive){
		// The default is kept when no match is found or when an exception occurs before an
		// assignment.
		String ret = defaultValue;
		
		try{
			ConversionRepositoryLocalObj foundedObj = null;
			
			for(ConversionRepositoryLocalObj conversionObj : conversionRepositoryArray){
				// A local dynamic table takes precedence over space rows with the same table name,
				// and a null value from it falls back to the default.
				if (conversionObj.getConversionRepository().getTableName().equals(tableName)) {
					foundedObj = conversionObj;
					break;
				}
			}
			if (foundedObj != null) {
				ret = foundedObj.getValue(source, isCaseSensitive);
				if (ret == null) 
					ret = defaultValue;
			}else{
				ConversionData conversionDataTpl = new ConversionData();
				conversionDataTpl.setProjectKey(projectKey);
				conversionDataTpl.setTableName(tableName);
				// A case-sensitive lookup matches keyOriginal exactly. Otherwise source is
				// upper-cased, so "abc" matches a row stored with keyUpper "ABC". A null source or
				// a null isCaseSensitive throws here and ends in the catch, returning the default.
				if (isCaseSensitive) {
					conversionDataTpl.setKeyOriginal(source);
				}else{
					//Indexing on Upper names.
					conversionDataTpl.setKeyUpper(source.toUpperCase());
					conversionDataTpl.setUniqueName(null);
				}
				ConversionData conversionData = (ConversionData)space.getGigaSpace().read(conversionDataTpl);
				
				if (conversionData != null) 
					ret = conversionData.getValue();
			}
		}catch (Exception e) {
			// Only logged. ret keeps the default unless a lookup assigned it before the failure.
			Logger.logMessage(LogLevel.LEVEL_ERROR,module, "erro on convert. tableName: " + tableName + ", source: " + source + e);
		}
		return ret;
	}
}

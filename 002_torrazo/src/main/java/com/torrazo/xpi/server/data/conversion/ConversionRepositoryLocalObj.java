/*
 * Caches a conversion table in memory as its repository description plus two maps filled by
 * addConverionData: original key to value, and upper-cased key to original key.
 */
package com.torrazo.xpi.server.data.conversion;

import java.util.HashMap;
import java.util.Map;

public class ConversionRepositoryLocalObj
{
	private ConversionRepository conversionRepository; 
	private Map<String, String> conversionDataList = new HashMap<String, String>();
	private Map<String, String> conversionDataListUPPER = new HashMap<String, String>();
	
	public void setConversionRepository(ConversionRepository conversionRepository)
	{
		this.conversionRepository = conversionRepository;
	}
		
	public ConversionRepository getConversionRepository()
	{
		return this.conversionRepository;
	}
			
	/**
	 * keyOriginal must be non-null. Keys differing only in case share one upper-cased entry, so
	 * the later add wins for case-insensitive lookups, while re-adding the same key replaces its
	 * value.
	 */
	public void addConverionData(ConversionData data)
	{
		this.conversionDataList.put(data.getKeyOriginal(), data.getValue()); 
		this.conversionDataListUPPER.put(data.getKeyOriginal().toUpperCase(), data.getKeyOriginal());
	}
	
	/**
	 * Case-insensitive lookup goes through the upper-cased map: after adding "Abc"→"1",
	 * getValue("ABC", false) maps "ABC" to "Abc" and returns "1". A missing key yields null;
	 * isCaseSensitive must be non-null.
	 */
	public String getValue(String keyOriginal, Boolean isCaseSensitive)
	{
		if (isCaseSensitive)
			return this.conversionDataList.get(keyOriginal);
		else
		{
			String keyOriginalTMP  = this.conversionDataListUPPER.get(keyOriginal.toUpperCase());
			if (keyOriginalTMP != null)
				return this.conversionDataList.get(keyOriginalTMP);
		}
			
		return null;
	}	
}

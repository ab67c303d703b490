package com.torrazo.ibolt.commons.lang;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class contains simple values as a thread locals.
 * There is one attributes map per thread,
 * where objects can be store and retrieve from anywhere.
 * 
 */
public class IBThreadAttributes
{
	private static final ThreadLocal sThreadLocal = new ThreadLocal();
	
	private IBThreadAttributes()
	{
	}

	/**
	 * Returns null both for a missing name and for a name stored with a null value.
	 */
	public static Object getAttribute(String name)
	{
		Object returnValue = null;
		
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap != null)
		{
			returnValue = attributesMap.get(name);
		}
		return returnValue;
	}

	/**
	 * Returns an iterator on the collection of all thread attributes names.
	 * @return an Iterator on the collection of all thread attributes names.
	 */
	public static Iterator getAttributesNames()
	{
		Iterator returnValue = null;
		
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap == null)
		{
			returnValue = Collections.EMPTY_LIST.iterator();
		}
		else
		{
			Collection c = attributesMap.keySet();
			Collection unmodifiableCollection = Collections.unmodifiableCollection(c);
			// Read-only view of the live key set; changing this thread's attributes while
			// iterating fails the HashMap iterator.
			returnValue = unmodifiableCollection.iterator();
		}
		return returnValue;
	}
	
	public static Map getAttributesMap()
	{	
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap == null)
		{
			return Collections.EMPTY_MAP;
		}
		// Read-only view that reflects later changes made on this thread.
		return Collections.unmodifiableMap(attributesMap);
	}
	
	// -------------------------------------------------------------------------------------------
	// Modification methods
	// -------------------------------------------------------------------------------------------
	
	public static void setAttribute(String name, Object value)
	{
		// The map is created lazily here; until the first set on a thread, the readers return
		// empty results.
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap == null)
		{
			attributesMap = new HashMap();
			sThreadLocal.set(attributesMap);
		}

		attributesMap.put(name, value);
	}

	public static void removeAttribute(String name)
	{
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap != null)
		{
			attributesMap.remove(name);
		}
	}
	
	/**
	 * Empties the map but leaves it bound to the thread.
	 */
	public static void clear()
	{
		Map attributesMap = getThreadAttributesMap();
		if (attributesMap != null)
		{
			attributesMap.clear();
		}
	}
	
	private static Map getThreadAttributesMap()
	{	
		return (Map) sThreadLocal.get();
	}	
	
}

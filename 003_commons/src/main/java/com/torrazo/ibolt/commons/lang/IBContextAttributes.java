/*
 * Keeps named attributes in one map per context, stored in a static map keyed by context id.
 * Overloads without a context pass null. getContextMap swaps an empty id for the current thread's
 * id and creates that context's map on first use. clear empties a map but never drops it.
 */
package com.torrazo.ibolt.commons.lang;

import com.torrazo.ibolt.commons.exception.IBExceptionConsts;
import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class IBContextAttributes {
	/**
	 * Plain HashMap guarded by the class lock taken in getContextMap; its values are synchronized
	 * maps.
	 */
	private static Map sContextAttrMaps = new HashMap();

	private IBContextAttributes() {
		// prevent instantiation
	}

	public static Object getAttribute(String name) {
		return getAttribute(null, name);
	}

	public static Object getAttribute(String context, String name) {
		return getContextMap(context).get(name);
	}

	public static Iterator getAttributesNames() {
		return getAttributesNames(null);
	}

	public static Iterator getAttributesNames(String context) {
		return Collections.unmodifiableCollection(getContextMap(context).keySet()).iterator();
	}

	public static Map getAttributesMap() {
		return getAttributesMap(null);
	}

	/**
	 * Returns a read-only view of the live map rather than a copy, so later changes show through.
	 */
	public static Map getAttributesMap(String context) {
		return Collections.unmodifiableMap(getContextMap(context));
	}

	public static void setAttribute(String name, Object value) {
		setAttribute(null, name, value);
	}

	public static void setAttribute(String context, String name, Object value) {
		getContextMap(context).put(name, value);
	}

	public static void removeAttribute(String name) {
		removeAttribute(null, name);
	}

	public static void removeAttribute(String context, String name) {
		getContextMap(context).remove(name);
	}

	public static void clear() {
		clear(null);
	}

	public static void clear(String context) {
		getContextMap(context).clear();
	}

	/**
	 * Returns a unique identifier for current context.
	 * <p>
	 * The default implementation returns the identifier of the context classloader obtained by calling {@link java.lang.Thread#getContextClassLoader()}
	 * 
	 * @throws IBRTException if no current context could be found.
	 */
	public static String getContextUid() {
		String contextUid;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			throw new IBRTException(IBExceptionConsts.NO_CONTEXT_CLASSLOADER);
		}
		// The id is the loader's hash code in decimal, so threads sharing one context loader share
		// one attribute map.
		contextUid = String.valueOf(loader.hashCode());
		return contextUid;
	}

	/**
	 * Synchronized so finding and creating a context's map is one step; otherwise two threads
	 * could each create one and lose attributes.
	 */
	private static synchronized Map getContextMap(String contextUid) {
		if (IBUtils.isEmpty(contextUid)) {
			contextUid = getContextUid();
		}
		Map contextMap = (Map) sContextAttrMaps.get(contextUid);
		if (contextMap == null) {
			contextMap = Collections.synchronizedMap(new HashMap());
			sContextAttrMaps.put(contextUid, contextMap);
		}
		return contextMap;
	}
}

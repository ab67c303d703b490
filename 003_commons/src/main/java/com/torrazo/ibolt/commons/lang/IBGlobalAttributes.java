/*
 * Keeps named attributes in one synchronized map shared by the whole process, with no per-context
 * split.
 */
package com.torrazo.ibolt.commons.lang;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
@see IBContextAttributes
 */
public class IBGlobalAttributes {
	private static final Map sAttrs = Collections.synchronizedMap(new HashMap());

	private IBGlobalAttributes() {
		// prevent instantiation
	}

	public static Object getAttribute(String name) {
		return sAttrs.get(name);
	}

	public static Iterator getAttributesNames() {
		// Copies the names while holding the map's lock, as iterating a synchronized map's views
		// needs it; callers get a snapshot that later changes leave alone.
		synchronized (sAttrs) {
			return Collections.unmodifiableCollection(new ArrayList(sAttrs.keySet())).iterator();
		}
	}

	public static Map getAttributesMap() {
		synchronized (sAttrs) {
			return Collections.unmodifiableMap(new HashMap(sAttrs));
		}
	}

	public static void setAttribute(String name, Object value) {
		sAttrs.put(name, value);
	}

	public static void removeAttribute(String name) {
		sAttrs.remove(name);
	}

	public static void clear() {
		sAttrs.clear();
	}
}

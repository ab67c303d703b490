/*
 * Pairs a cached compiled object with the last-modified time of its source file, so the schema and
 * stylesheet caches can detect a changed file and rebuild.
 */
package com.torrazo.ibolt.commons.xml.handlers;

/**
 * Package visible class
 *
 */
class IBCacheEntry {
    private long mLastModified;
    private Object mEntry;

    public IBCacheEntry(final Object pObject, final long pLastModified) {
        mEntry = pObject;
        mLastModified = pLastModified;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public Object getEntry() {
        return mEntry;
    }
}

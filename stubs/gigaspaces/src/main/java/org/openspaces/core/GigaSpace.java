/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core;

import com.gigaspaces.client.ChangeSet;
import com.gigaspaces.client.ClearModifiers;
import com.gigaspaces.client.CountModifiers;
import com.gigaspaces.client.ReadModifiers;
import com.gigaspaces.client.TakeModifiers;
import com.gigaspaces.client.WriteModifiers;
import com.gigaspaces.query.ISpaceQuery;
import com.j_spaces.core.IJSpace;

/**
 * Operations on a space. Entries are copied by property both ways; multi-result operations return an array of the
 * query's type, empty when nothing matches; single results are null when nothing matches. Operations join the
 * thread's transaction of the configured transaction manager. Timeouts are in milliseconds.
 */
public interface GigaSpace {
	IJSpace getSpace();

	<T> T[] readMultiple(ISpaceQuery<T> query, int maxEntries, ReadModifiers modifiers);

	<T> T[] readMultiple(ISpaceQuery<T> query, int maxEntries);

	<T> T[] readMultiple(ISpaceQuery<T> query);

	<T> T[] readMultiple(T template, int maxEntries);

	<T> void write(T entry);

	<T> void write(T entry, WriteModifiers modifiers);

	<T> void write(T entry, long lease, long timeout, WriteModifiers modifiers);

	<T> void writeMultiple(T[] entries);

	<T> void writeMultiple(T[] entries, WriteModifiers modifiers);

	<T> T read(ISpaceQuery<T> query, long timeout, ReadModifiers modifiers);

	<T> T read(T template);

	<T> T read(ISpaceQuery<T> query);

	<T> T read(T template, long timeout, ReadModifiers modifiers);

	<T> T read(ISpaceQuery<T> query, long timeout);

	<T> T readById(Class<T> type, Object id);

	<T> T take(ISpaceQuery<T> query);

	<T> T take(T template);

	<T> T take(ISpaceQuery<T> query, long timeout);

	<T> T takeById(Class<T> type, Object id);

	<T> T takeById(Class<T> type, Object id, Object routing, long timeout);

	<T> T[] takeMultiple(ISpaceQuery<T> query, int maxEntries);

	<T> T[] takeMultiple(ISpaceQuery<T> query, int maxEntries, TakeModifiers modifiers);

	<T> T[] takeMultiple(T template);

	/** Counts the entries matching a template, a query, or a Class (every entry of that type). */
	int count(Object template, CountModifiers modifiers);

	int count(Object template);

	/** Removes the entries matching a template or a query (new Object() matches everything). */
	void clear(Object template);

	int clear(Object template, ClearModifiers modifiers);

	<T> void change(ISpaceQuery<T> query, ChangeSet changes);

	<T> void change(T template, ChangeSet changes);
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.j_spaces.core.client;

import java.io.Serializable;
import java.util.Arrays;

import com.gigaspaces.query.ISpaceQuery;

/** A query on entries of a type by a WHERE clause with ? parameters (read when the operation runs). */
public class SQLQuery<T> implements ISpaceQuery<T>, Serializable {
	private static final long serialVersionUID = 1L;

	private final Class<T> type;
	private final String query;
	private Object[] parameters;

	public SQLQuery(Class<T> type, String query, Object... parameters) {
		this.type = type;
		this.query = query;
		this.parameters = parameters == null ? new Object[0] : parameters.clone();
	}

	/** Sets the parameter at a 1-based position. */
	public void setParameter(int index, Object value) {
		if (parameters.length < index) {
			parameters = Arrays.copyOf(parameters, index);
		}
		parameters[index - 1] = value;
	}

	public void setParameters(Object... parameters) {
		this.parameters = parameters == null ? new Object[0] : parameters.clone();
	}

	public String getQuery() {
		return query;
	}

	public String getTypeName() {
		return type.getName();
	}

	public Class<T> getType() {
		return type;
	}

	public Object[] getParameters() {
		return parameters.clone();
	}

	@Override
	public String toString() {
		return "SQLQuery[" + getTypeName() + ": " + query + (parameters.length > 0 ? " " + Arrays.toString(parameters) : "") + "]";
	}
}

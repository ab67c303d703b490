/* GigaSpaces XAP stand-in (stubs/): what an operation matches, in a form that crosses processes. */
package standin.gigaspaces;

import java.io.Serializable;
import java.util.List;

import com.j_spaces.core.client.SQLQuery;

/** Matches entries of a type by a template's non-null properties, a WHERE clause, or an id. */
public final class Query implements Serializable {
	private static final long serialVersionUID = 1L;

	final String type;
	private final Snapshot template;
	private final String where;
	private final Object[] params;
	private final boolean byId;
	private final Object id;

	private Query(String type, Snapshot template, String where, Object[] params, boolean byId, Object id) {
		this.type = type;
		this.template = template;
		this.where = where;
		this.params = params;
		this.byId = byId;
		this.id = Snapshot.toValue(id);
	}

	/** A query from an SQLQuery, a Class (every entry of the type) or a template object. */
	static Query of(Object o) {
		if (o instanceof SQLQuery) {
			SQLQuery<?> q = (SQLQuery<?>) o;
			Object[] params = q.getParameters();
			for (int i = 0; i < params.length; i++) {
				params[i] = Snapshot.toValue(params[i]);
			}
			return new Query(q.getTypeName(), null, q.getQuery(), params, false, null);
		}
		if (o instanceof Class) {
			return new Query(((Class<?>) o).getName(), null, null, null, false, null);
		}
		Snapshot t = Snapshot.of(o);
		return new Query(t.type(), t, null, null, false, null);
	}

	static Query byId(Class<?> type, Object id) {
		return new Query(type.getName(), null, null, null, true, id);
	}

	boolean matches(Snapshot s) {
		if (!s.isA(type) || (byId && !Snapshot.valueEquals(s.id(), id))) {
			return false;
		}
		if (template != null) {
			for (java.util.Map.Entry<String, Object> p : template.props.entrySet()) {
				if (p.getValue() != null && !Snapshot.valueEquals(p.getValue(), s.get(p.getKey()))) {
					return false;
				}
			}
		}
		return where == null || SqlCriteria.parse(where).matches(s, params);
	}

	List<Snapshot> order(List<Snapshot> entries) {
		return where == null ? entries : SqlCriteria.parse(where).order(entries);
	}

	@Override
	public String toString() {
		return type + (where != null ? " where " + where : "") + (template != null ? " like " + template.props : "")
				+ (byId ? " id " + id : "");
	}
}

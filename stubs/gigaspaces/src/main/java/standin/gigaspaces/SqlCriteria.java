/*
 * GigaSpaces XAP stand-in (stubs/): the SQLQuery WHERE dialect the project uses (comparisons, AND/OR, parentheses,
 * IN, LIKE, IS [NOT] NULL, ? parameters, nested and any-element paths, a trailing ORDER BY), written from the
 * project's call sites only.
 */
package standin.gigaspaces;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;

import standin.gigaspaces.Snapshot.EnumRef;

final class SqlCriteria {
	private static final Map<String, SqlCriteria> CACHE = new ConcurrentHashMap<>();
	private static final String NAME = "[A-Za-z_][A-Za-z0-9_]*(?:\\[\\*\\])?";
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(?<name>" + NAME + "(?:\\." + NAME + ")*)|'(?<str>(?:[^']|'')*)'"
			+ "|(?<num>-?(?:\\d+(?:\\.\\d*)?|\\.\\d+))|(?<op><>|!=|<=|>=|[=<>])|[?(),])");

	private interface Node {
		boolean test(Snapshot entry, Object[] params);
	}

	/** kind: i (name or keyword), s (string), n (number), ? (parameter), o (operator), ( ) , and e (end) */
	private record Token(char kind, String text, Object value) {
	}

	/** A literal (String, Long, Double, Boolean or null) or a 1-based parameter. */
	private record Operand(Object literal, int param) {
		Object value(Object[] params, String clause) {
			if (param == 0) {
				return literal;
			}
			if (params == null || params.length < param) {
				throw new IllegalArgumentException("parameter " + param + " is not set for SQLQuery criteria \"" + clause + "\"");
			}
			return Snapshot.toValue(params[param - 1]);
		}
	}

	/** A property path: names, each possibly with [*] (any element of a collection or array). */
	private record Path(String text, String[] names) {
		Path(String text) {
			this(text, text.split("\\."));
		}

		/** the value at the path (one), or the values of every element where the path has [*] */
		List<Object> values(Snapshot entry) {
			List<Object> out = new ArrayList<>(1);
			walk(entry, 0, out);
			return out;
		}

		private void walk(Object cur, int i, List<Object> out) {
			if (i == names.length) {
				out.add(cur);
				return;
			}
			boolean any = names[i].endsWith("[*]");
			String name = any ? names[i].substring(0, names[i].length() - 3) : names[i];
			Object v = cur instanceof Snapshot s ? s.get(name) : cur instanceof Date d && name.equals("time") ? (Object) d.getTime()
					: cur instanceof Map<?, ?> m ? m.get(name) : null;
			if (any && v != null && v.getClass().isArray()) {
				Object array = v;
				v = IntStream.range(0, Array.getLength(array)).mapToObj(k -> Array.get(array, k)).toList();
			}
			if (any && v instanceof Collection<?> c) {
				c.forEach(e -> walk(e, i + 1, out));
			} else if (!any || v != null) {
				walk(v, i + 1, out);
			}
		}
	}

	private final String clause;
	/** null when the clause has no WHERE part (every entry matches) */
	private final Node where;
	private final List<Comparator<Snapshot>> orderBy = new ArrayList<>();
	// the parser's state, used while constructing only
	private final List<Token> tokens = new ArrayList<>();
	private int pos;
	private int params;

	private SqlCriteria(String clause) {
		this.clause = clause;
		tokenize();
		where = token().kind() == 'e' || token().text().equalsIgnoreCase("ORDER") ? null : parseOr();
		if (accept("ORDER")) {
			expect("BY");
			do {
				Path p = parsePath();
				Comparator<Snapshot> c = (a, b) -> compareForOrder(p, a, b);
				orderBy.add(accept("DESC") ? c.reversed() : c);
				accept("ASC");
			} while (accept(","));
		}
		if (token().kind() != 'e') {
			throw error("unexpected '" + token().text() + "'");
		}
		tokens.clear();
	}

	/** Parses a WHERE clause in the dialect the project uses, with an optional trailing ORDER BY; cached by text. */
	static SqlCriteria parse(String criteria) {
		return CACHE.computeIfAbsent(criteria == null ? "" : criteria, SqlCriteria::new);
	}

	/** True when the entry satisfies the clause; params are the query's parameters in order (1-based ? markers). */
	boolean matches(Snapshot entry, Object[] params) {
		return where == null || where.test(entry, params);
	}

	/** Sorts by the ORDER BY columns (stable; null first ascending); returns the list unchanged without ORDER BY. */
	List<Snapshot> order(List<Snapshot> entries) {
		if (orderBy.isEmpty()) {
			return entries;
		}
		List<Snapshot> sorted = new ArrayList<>(entries);
		sorted.sort(orderBy.stream().reduce(Comparator::thenComparing).get());
		return sorted;
	}

	@Override
	public String toString() {
		return clause;
	}

	// ---- evaluation ----

	/** compares the first values at the path, null first */
	private static int compareForOrder(Path p, Snapshot a, Snapshot b) {
		List<Object> xs = p.values(a), ys = p.values(b);
		Object x = xs.isEmpty() ? null : xs.get(0), y = ys.isEmpty() ? null : ys.get(0);
		if (x == null || y == null) {
			return x == null ? (y == null ? 0 : -1) : 1;
		}
		Integer c = compare(x, y);
		return c != null ? c : x.toString().compareTo(y.toString());
	}

	/** Compares a property value with an operand value; null when the two cannot be compared. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Integer compare(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof EnumRef ea) {
			if (b instanceof EnumRef eb) {
				return ea.equals(eb) ? 0 : ea.compareTo(eb) != 0 ? ea.compareTo(eb) : ea.name().compareTo(eb.name()) < 0 ? -1 : 1;
			}
			return b instanceof String || b instanceof Number || b instanceof Character ? ea.name().compareTo(b.toString()) : null;
		}
		if (b instanceof EnumRef eb) {
			return a instanceof String || a instanceof Character ? a.toString().compareTo(eb.name()) : null;
		}
		if (a instanceof Number na) {
			Number nb = b instanceof Number n ? n : b instanceof String s ? parseNumber(s) : b instanceof Date d ? (Number) d.getTime() : null;
			return nb == null ? null : Snapshot.compareNumbers(na, nb);
		}
		if (a instanceof Date da) {
			return b instanceof Date db ? (Integer) da.compareTo(db)
					: b instanceof Number nb ? Long.compare(da.getTime(), nb.longValue()) : null;
		}
		if (a instanceof Boolean ba) {
			if (b instanceof String s && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))) {
				b = Boolean.valueOf(s);
			}
			return b instanceof Boolean bb ? Boolean.compare(ba, bb) : null;
		}
		if (a instanceof String sa) {
			if (b instanceof Number nb) {
				Number na = parseNumber(sa);
				return na != null ? Snapshot.compareNumbers(na, nb) : sa.compareTo(b.toString());
			}
			return b instanceof Boolean ? (Integer) sa.compareToIgnoreCase(b.toString())
					: b instanceof String || b instanceof Character ? sa.compareTo(b.toString()) : null;
		}
		if (a instanceof Character) {
			return b instanceof Character || b instanceof String ? a.toString().compareTo(b.toString()) : null;
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable ca) {
			return ca.compareTo(b);
		}
		return Snapshot.valueEquals(a, b) ? 0 : null;
	}

	private static Number parseNumber(String s) {
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			try {
				return Double.valueOf(s.trim());
			} catch (NumberFormatException e2) {
				return null;
			}
		}
	}

	private static boolean holds(String op, Integer c) {
		return c != null && switch (op) {
		case "=" -> c == 0;
		case "<>", "!=" -> c != 0;
		case "<" -> c < 0;
		case ">" -> c > 0;
		case "<=" -> c <= 0;
		default -> c >= 0;
		};
	}

	private static Node isNull(Path p, boolean not) {
		return (e, ps) -> {
			List<Object> vs = p.values(e);
			return (vs.isEmpty() || vs.contains(null)) != not;
		};
	}

	private static Pattern likePattern(String like) {
		StringBuilder re = new StringBuilder();
		for (char ch : like.toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	// ---- parsing: or := and (OR and)*; and := primary (AND primary)*; primary := ( or ) | predicate ----

	private Node parseOr() {
		List<Node> parts = new ArrayList<>(List.of(parseAnd()));
		while (accept("OR")) {
			parts.add(parseAnd());
		}
		return parts.size() == 1 ? parts.get(0) : (e, ps) -> parts.stream().anyMatch(n -> n.test(e, ps));
	}

	private Node parseAnd() {
		List<Node> parts = new ArrayList<>(List.of(parsePrimary()));
		while (accept("AND")) {
			parts.add(parsePrimary());
		}
		return parts.size() == 1 ? parts.get(0) : (e, ps) -> parts.stream().allMatch(n -> n.test(e, ps));
	}

	/**
	 * Criteria with NOT LIKE or NOT IN are not parsed by this stub and throw here, while XAP's
	 * SQLQuery accepts both.
	 */
	private Node parsePrimary() {
		if (accept("(")) {
			Node n = parseOr();
			expect(")");
			return n;
		}
		Path p = parsePath();
		String c = clause;
		if (accept("IS")) {
			boolean not = accept("NOT");
			expect("NULL");
			return isNull(p, not);
		}
		if (accept("IN")) {
			expect("(");
			List<Operand> list = new ArrayList<>(List.of(parseOperand()));
			while (accept(",")) {
				list.add(parseOperand());
			}
			expect(")");
			return (e, ps) -> list.stream().map(o -> o.value(ps, c)).anyMatch(v -> p.values(e).stream().anyMatch(x -> holds("=", compare(x, v))));
		}
		if (accept("LIKE")) {
			Operand o = parseOperand();
			Pattern fixed = o.param() == 0 && o.literal() != null ? likePattern(o.literal().toString()) : null;
			return (e, ps) -> {
				Object like = o.value(ps, c);
				Pattern re = fixed != null ? fixed : like != null ? likePattern(like.toString()) : null;
				return re != null && p.values(e).stream().anyMatch(x -> (x instanceof String || x instanceof EnumRef || x instanceof Character)
						&& re.matcher(x.toString()).matches());
			};
		}
		if (token().kind() != 'o') {
			throw error("a comparison expected after " + p.text());
		}
		String op = tokens.get(pos++).text();
		Operand o = parseOperand();
		Node whenNull = op.equals("=") ? isNull(p, false) : op.equals("<>") || op.equals("!=") ? isNull(p, true) : (e, ps) -> false;
		return (e, ps) -> {
			Object v = o.value(ps, c);
			return v == null ? whenNull.test(e, ps) : p.values(e).stream().anyMatch(x -> holds(op, compare(x, v)));
		};
	}

	private Path parsePath() {
		if (token().kind() != 'i') {
			throw error("a property name expected");
		}
		return new Path(tokens.get(pos++).text());
	}

	private Operand parseOperand() {
		Token t = token();
		pos++;
		if (t.kind() == '?') {
			return new Operand(null, ++params);
		}
		if (t.kind() == 's' || t.kind() == 'n') {
			return new Operand(t.value(), 0);
		}
		if (t.kind() == 'i' && t.text().matches("(?i)true|false|null")) {
			return new Operand(t.text().equalsIgnoreCase("null") ? null : Boolean.valueOf(t.text()), 0);
		}
		pos--;
		throw error("a value or ? expected");
	}

	private Token token() {
		return tokens.get(pos);
	}

	/** skips the next token when it is this keyword (any case) or punctuation */
	private boolean accept(String text) {
		boolean yes = token().kind() != 's' && token().text().equalsIgnoreCase(text);
		pos += yes ? 1 : 0;
		return yes;
	}

	private void expect(String text) {
		if (!accept(text)) {
			throw error("'" + text + "' expected");
		}
	}

	private IllegalArgumentException error(String what) {
		return error(what, token().kind() == 'e' ? null : token().text());
	}

	private IllegalArgumentException error(String what, String at) {
		return new IllegalArgumentException("invalid SQLQuery criteria \"" + clause + "\": " + what + (at == null ? " at the end" : " at '" + at + "'"));
	}

	private void tokenize() {
		Matcher m = TOKEN.matcher(clause);
		for (int i = 0; i < clause.length(); i = m.end()) {
			if (!m.region(i, clause.length()).lookingAt()) {
				if (!clause.substring(i).isBlank()) {
					throw error("unexpected character", clause.substring(i).trim().substring(0, 1));
				}
				break;
			}
			String text = m.group().trim();
			if (m.group("name") != null) {
				tokens.add(new Token('i', text, null));
			} else if (m.group("str") != null) {
				tokens.add(new Token('s', text, m.group("str").replace("''", "'")));
			} else if (m.group("num") != null) {
				tokens.add(new Token('n', text, parseNumber(text)));
			} else {
				tokens.add(new Token(m.group("op") != null ? 'o' : text.charAt(0), text, null));
			}
		}
		tokens.add(new Token('e', "", null));
	}
}

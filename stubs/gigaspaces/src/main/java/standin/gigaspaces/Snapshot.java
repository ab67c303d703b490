/*
 * GigaSpaces XAP stand-in (stubs/): an entry as the stand-in space keeps it, a copy by property (getter+setter
 * pairs) that needs none of the application's classes, so the same form is stored, matched and sent between processes.
 */
package standin.gigaspaces;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import com.gigaspaces.annotation.pojo.SpaceId;

public final class Snapshot implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final Map<Class<?>, Map<String, Method[]>> PROPERTIES = new ConcurrentHashMap<>();

	/** the class name first, then its superclasses and interfaces */
	final List<String> types;
	final LinkedHashMap<String, Object> props;
	/** the @SpaceId property, or null */
	final String idProperty;
	final boolean autoGenerateId;

	private Snapshot(List<String> types, LinkedHashMap<String, Object> props, String idProperty, boolean autoGenerateId) {
		this.types = types;
		this.props = props;
		this.idProperty = idProperty;
		this.autoGenerateId = autoGenerateId;
	}

	public String type() {
		return types.get(0);
	}

	public boolean isA(String typeName) {
		return types.contains(typeName);
	}

	public Object id() {
		return idProperty == null ? null : props.get(idProperty);
	}

	public Object get(String property) {
		return props.get(property);
	}

	Snapshot copy() {
		return new Snapshot(types, new LinkedHashMap<>(props), idProperty, autoGenerateId);
	}

	/** A copy of the object's properties. */
	public static Snapshot of(Object pojo) {
		Class<?> c = pojo.getClass();
		List<String> types = new ArrayList<>();
		for (Class<?> t = c; t != null; t = t.getSuperclass()) {
			types.add(t.getName());
			addInterfaces(t, types);
		}
		LinkedHashMap<String, Object> props = new LinkedHashMap<>();
		String idProperty = null;
		boolean auto = false;
		for (Map.Entry<String, Method[]> p : properties(c).entrySet()) {
			Method getter = p.getValue()[0];
			try {
				props.put(p.getKey(), toValue(getter.invoke(pojo)));
			} catch (Exception e) {
				throw new IllegalStateException("cannot read " + c.getName() + "." + p.getKey(), e);
			}
			SpaceId id = getter.getAnnotation(SpaceId.class);
			if (id != null) {
				idProperty = p.getKey();
				auto = id.autoGenerate();
			}
		}
		return new Snapshot(types, props, idProperty, auto);
	}

	private static void addInterfaces(Class<?> c, List<String> types) {
		for (Class<?> i : c.getInterfaces()) {
			if (!types.contains(i.getName())) {
				types.add(i.getName());
				addInterfaces(i, types);
			}
		}
	}

	/** A new object of the entry's class with its properties, its class loaded by the given loader. */
	public Object materialize(ClassLoader loader) {
		try {
			Class<?> c = Class.forName(type(), true, loader);
			Object o = c.getDeclaredConstructor().newInstance();
			Map<String, Method[]> pm = properties(c);
			for (Map.Entry<String, Object> p : props.entrySet()) {
				Method[] gs = pm.get(p.getKey());
				if (gs != null) {
					gs[1].invoke(o, fromValue(p.getValue(), loader));
				}
			}
			if (idProperty != null && pm.containsKey(idProperty)) {
				// last, in case another setter derived the id from properties not set yet
				pm.get(idProperty)[1].invoke(o, fromValue(props.get(idProperty), loader));
			}
			return o;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create " + type(), e);
		}
	}

	/** getter and setter of each property (a getter with a setter of its type), by property name */
	static Map<String, Method[]> properties(Class<?> c) {
		// Getters marked @SpaceExclude are still kept as properties here, so they are stored and
		// matched, unlike XAP, which leaves them out of the entry.
		return PROPERTIES.computeIfAbsent(c, k -> {
			Map<String, Method[]> result = new LinkedHashMap<>();
			for (Method g : k.getMethods()) {
				String n = g.getName();
				int prefix = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
				if (prefix == 0 || n.length() == prefix || g.getParameterCount() != 0 || g.getReturnType() == void.class
						|| Modifier.isStatic(g.getModifiers()) || n.equals("getClass")) {
					continue;
				}
				try {
					Method s = k.getMethod("set" + n.substring(prefix), g.getReturnType());
					String name = Character.toLowerCase(n.charAt(prefix)) + n.substring(prefix + 1);
					result.put(name, new Method[] { g, s });
				} catch (NoSuchMethodException e) {
					// a getter without a setter is no property
				}
			}
			return result;
		});
	}

	/** An enum value as its type and name. */
	public static final class EnumRef implements Serializable, Comparable<EnumRef> {
		private static final long serialVersionUID = 1L;
		final String type;
		final String name;
		final int ordinal;

		EnumRef(Enum<?> e) {
			type = e.getDeclaringClass().getName();
			name = e.name();
			ordinal = e.ordinal();
		}

		public String name() {
			return name;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof EnumRef && ((EnumRef) o).type.equals(type) && ((EnumRef) o).name.equals(name);
		}

		@Override
		public int hashCode() {
			return name.hashCode();
		}

		@Override
		public int compareTo(EnumRef o) {
			return Integer.compare(ordinal, o.ordinal);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/**
	 * The stored form of a value: copies of dates, arrays and collections, enums as EnumRef, beans as Snapshot, other
	 * serializable objects serialized.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object toValue(Object v) {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character
				|| v instanceof EnumRef || v instanceof Snapshot) {
			return v;
		}
		if (v instanceof Enum) {
			return new EnumRef((Enum<?>) v);
		}
		if (v instanceof Date) {
			return ((Date) v).clone();
		}
		if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object copy = Array.newInstance(v.getClass().getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(copy, i, v.getClass().getComponentType().isPrimitive() ? Array.get(v, i) : toValue(Array.get(v, i)));
			}
			return copy;
		}
		if (v instanceof Collection) {
			Collection copy = (Collection) newInstance(v.getClass(), ArrayList.class);
			for (Object e : (Collection) v) {
				copy.add(toValue(e));
			}
			return copy;
		}
		if (v instanceof Map) {
			Map copy = (Map) newInstance(v.getClass(), LinkedHashMap.class);
			for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
				copy.put(toValue(e.getKey()), toValue(e.getValue()));
			}
			return copy;
		}
		if (!v.getClass().getName().startsWith("java.") && hasDefaultConstructor(v.getClass())) {
			return of(v);
		}
		return v instanceof Serializable && !v.getClass().getName().startsWith("java.") ? new Serialized(v) : v;
	}

	/** A value kept as its serialized form, read back with the reader's class loader. */
	static final class Serialized implements Serializable {
		private static final long serialVersionUID = 1L;
		final byte[] bytes;

		Serialized(Object v) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ObjectOutputStream o = new ObjectOutputStream(out)) {
				o.writeObject(v);
			} catch (IOException e) {
				throw new IllegalStateException("cannot copy " + v.getClass().getName(), e);
			}
			bytes = out.toByteArray();
		}

		Object read(ClassLoader loader) throws ReflectiveOperationException {
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					try {
						return Class.forName(desc.getName(), false, loader);
					} catch (ClassNotFoundException e) {
						return super.resolveClass(desc);
					}
				}
			}) {
				return in.readObject();
			} catch (IOException e) {
				throw new IllegalStateException("cannot read a copied value", e);
			}
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Serialized && java.util.Arrays.equals(bytes, ((Serialized) o).bytes);
		}

		@Override
		public int hashCode() {
			return java.util.Arrays.hashCode(bytes);
		}
	}

	/** The value back in the application's types. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static Object fromValue(Object v, ClassLoader loader) throws ReflectiveOperationException {
		if (v instanceof Snapshot) {
			return ((Snapshot) v).materialize(loader);
		}
		if (v instanceof Serialized) {
			return ((Serialized) v).read(loader);
		}
		if (v instanceof EnumRef) {
			return Enum.valueOf((Class) Class.forName(((EnumRef) v).type, true, loader), ((EnumRef) v).name);
		}
		if (v instanceof Date) {
			return ((Date) v).clone();
		}
		if (v != null && v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object copy = Array.newInstance(v.getClass().getComponentType(), n);
			for (int i = 0; i < n; i++) {
				Array.set(copy, i, v.getClass().getComponentType().isPrimitive() ? Array.get(v, i) : fromValue(Array.get(v, i), loader));
			}
			return copy;
		}
		if (v instanceof Collection) {
			Collection copy = (Collection) newInstance(v.getClass(), ArrayList.class);
			for (Object e : (Collection) v) {
				copy.add(fromValue(e, loader));
			}
			return copy;
		}
		if (v instanceof Map) {
			Map copy = (Map) newInstance(v.getClass(), LinkedHashMap.class);
			for (Map.Entry e : ((Map<?, ?>) v).entrySet()) {
				copy.put(fromValue(e.getKey(), loader), fromValue(e.getValue(), loader));
			}
			return copy;
		}
		return v;
	}

	private static boolean hasDefaultConstructor(Class<?> c) {
		try {
			c.getDeclaredConstructor();
			return true;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private static Object newInstance(Class<?> c, Class<?> fallback) {
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			try {
				return fallback.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e2) {
				throw new IllegalStateException(e2);
			}
		}
	}

	/** Equality of stored values: numbers by value, the rest by equals (nested entries by their properties). */
	public static boolean valueEquals(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return compareNumbers((Number) a, (Number) b) == 0;
		}
		if (a instanceof Snapshot && b instanceof Snapshot) {
			return ((Snapshot) a).type().equals(((Snapshot) b).type()) && ((Snapshot) a).props.equals(((Snapshot) b).props);
		}
		if (a instanceof byte[] && b instanceof byte[]) {
			return java.util.Arrays.equals((byte[]) a, (byte[]) b);
		}
		return Objects.equals(a, b);
	}

	public static int compareNumbers(Number a, Number b) {
		boolean integral = !(a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
				|| a instanceof java.math.BigDecimal || b instanceof java.math.BigDecimal);
		return integral ? Long.compare(a.longValue(), b.longValue()) : Double.compare(a.doubleValue(), b.doubleValue());
	}

	@Override
	public String toString() {
		return type() + props;
	}
}

package com.torrazo.xpi.server.pu;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.springframework.context.ApplicationContext;

/**
 * Runs once, now, the Runnable that a scheduler bean of the running PU would run on its fixed schedule (CalculateAlerts
 * every 30 s, HistoryCleanner every 10 minutes): the bean pu.xml built, with its injected space, in the PU's class loader.
 */
public final class PuTasks {
	private PuTasks() {
	}

	public static void run(PuSupport pu, String beanName, String taskClass) throws Exception {
		// Private fields are read by name, so renaming PuSupport.pu or the container's context
		// field breaks this.
		Object container = field(pu, "pu");
		Object bean = ((ApplicationContext) field(container, "context")).getBean(beanName);
		ClassLoader loader = bean.getClass().getClassLoader();
		// The task is an inner class of the bean and is built with the bean as its outer instance.
		// It is loaded from the unit's class loader so it matches the bean's own classes.
		Constructor<?> c = loader.loadClass(bean.getClass().getName() + "$" + taskClass).getDeclaredConstructor(bean.getClass());
		c.setAccessible(true);
		Thread t = Thread.currentThread();
		ClassLoader previous = t.getContextClassLoader();
		// The context class loader is the unit's while the task runs. It is put back even if the
		// task throws.
		t.setContextClassLoader(loader);
		try {
			((Runnable) c.newInstance(bean)).run();
		} finally {
			t.setContextClassLoader(previous);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}

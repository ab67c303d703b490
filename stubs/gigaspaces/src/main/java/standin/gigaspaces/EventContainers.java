/*
 * GigaSpaces XAP stand-in (stubs/): what the grid container adds to a processing unit's Spring context: injection of
 * @GigaSpaceContext and @ClusterInfoContext fields, the @PostPrimary calls once the context has started (the single
 * instance is always primary), and the polling and notify event containers of @EventDriven beans.
 */
package standin.gigaspaces;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.cluster.ClusterInfo;
import org.openspaces.core.cluster.ClusterInfoContext;
import org.openspaces.core.context.GigaSpaceContext;
import org.openspaces.core.space.mode.PostPrimary;
import org.openspaces.events.DynamicEventTemplate;
import org.openspaces.events.EventDriven;
import org.openspaces.events.EventTemplate;
import org.openspaces.events.TransactionalEvent;
import org.openspaces.events.adapter.SpaceDataEvent;
import org.openspaces.events.notify.Notify;
import org.openspaces.events.notify.NotifyType;
import org.openspaces.events.polling.Polling;
import org.openspaces.events.polling.ReceiveHandler;
import org.openspaces.events.polling.receive.ReceiveOperationHandler;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class EventContainers implements BeanPostProcessor, ApplicationListener<ApplicationEvent> {
	private static final Log LOG = LogFactory.getLog(EventContainers.class);

	private final ConfigurableApplicationContext context;
	private final List<Runnable> stoppers = new ArrayList<>();

	public EventContainers(ConfigurableApplicationContext context) {
		this.context = context;
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		for (Class<?> c = bean.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				GigaSpaceContext gs = f.getAnnotation(GigaSpaceContext.class);
				// A @ClusterInfoContext field gets a fresh ClusterInfo, whose getInstanceId is
				// fixed at 1 in these stubs, rather than the instance data a real grid container
				// injects.
				if (gs != null || f.isAnnotationPresent(ClusterInfoContext.class)) {
					set(f, bean, gs == null ? new ClusterInfo()
							: gs.name().isEmpty() ? context.getBean(GigaSpace.class) : context.getBean(gs.name(), GigaSpace.class));
				}
			}
		}
		return bean;
	}

	private static void set(Field f, Object bean, Object value) {
		try {
			f.setAccessible(true);
			f.set(bean, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void onApplicationEvent(ApplicationEvent event) {
		if (event.getSource() != context) {
			return;
		}
		if (event instanceof ContextRefreshedEvent) {
			Set<Object> beans = Collections.newSetFromMap(new IdentityHashMap<>());
			for (String name : context.getBeanDefinitionNames()) {
				if (context.getBeanFactory().getBeanDefinition(name).isSingleton()) {
					beans.add(context.getBean(name));
				}
			}
			List<Object> ordered = new ArrayList<>();
			for (String name : context.getBeanDefinitionNames()) {
				Object bean = context.getBeanFactory().getBeanDefinition(name).isSingleton() ? context.getBean(name) : null;
				if (bean != null && beans.remove(bean)) {
					ordered.add(bean);
				}
			}
			for (Object bean : ordered) {
				for (Method m : methods(bean.getClass(), PostPrimary.class)) {
					invoke(m, bean);
				}
			}
			for (Object bean : ordered) {
				if (bean.getClass().isAnnotationPresent(EventDriven.class)) {
					start(bean);
				}
			}
		} else if (event instanceof ContextClosedEvent) {
			stoppers.forEach(Runnable::run);
			stoppers.clear();
		}
	}

	/** The methods of the class and its superclasses that carry the annotation. */
	private static List<Method> methods(Class<?> type, Class<? extends Annotation> annotation) {
		List<Method> result = new ArrayList<>();
		List<String> seen = new ArrayList<>();
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.isAnnotationPresent(annotation) && !seen.contains(m.getName())) {
					m.setAccessible(true);
					result.add(m);
					seen.add(m.getName());
				}
			}
		}
		return result;
	}

	private static Method method(Class<?> type, Class<? extends Annotation> annotation) {
		List<Method> found = methods(type, annotation);
		return found.isEmpty() ? null : found.get(0);
	}

	private static Object invoke(Method m, Object bean, Object... args) {
		try {
			return m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private void start(Object bean) {
		Method listener = method(bean.getClass(), SpaceDataEvent.class);
		Method dynamic = method(bean.getClass(), DynamicEventTemplate.class);
		Method fixed = method(bean.getClass(), EventTemplate.class);
		Object template = fixed == null ? null : invoke(fixed, bean);
		Polling polling = bean.getClass().getAnnotation(Polling.class);
		if (polling != null) {
			StandinGigaSpace gs = context.getBean(polling.gigaSpace(), StandinGigaSpace.class);
			Method receive = method(bean.getClass(), ReceiveHandler.class);
			ReceiveOperationHandler handler = receive == null ? null : (ReceiveOperationHandler) invoke(receive, bean);
			TransactionalEvent tx = bean.getClass().getAnnotation(TransactionalEvent.class);
			List<Thread> threads = new ArrayList<>();
			AtomicBoolean running = new AtomicBoolean(true);
			for (int i = 0; i < polling.concurrentConsumers(); i++) {
				Thread t = new Thread(() -> {
					while (running.get()) {
						poll(bean, gs, tx, dynamic == null ? template : invoke(dynamic, bean), handler, polling.receiveTimeout(), listener);
					}
				}, "polling-" + bean.getClass().getSimpleName() + "-" + i);
				t.setContextClassLoader(bean.getClass().getClassLoader());
				t.setDaemon(true);
				threads.add(t);
				t.start();
			}
			stoppers.add(() -> {
				running.set(false);
				threads.forEach(Thread::interrupt);
				for (Thread t : threads) {
					try {
						t.join(5000);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			});
		}
		Notify notify = bean.getClass().getAnnotation(Notify.class);
		if (notify != null) {
			StandinGigaSpace gs = context.getBean(notify.gigaSpace(), StandinGigaSpace.class);
			NotifyType type = bean.getClass().getAnnotation(NotifyType.class);
			SpaceEngine engine = ((SpaceProxy) gs.getSpace()).localEngine();
			ClassLoader loader = bean.getClass().getClassLoader();
			Object handle = engine.addListener(Query.of(template), type != null && type.write(), type != null && type.update(), s -> {
				Thread.currentThread().setContextClassLoader(loader);
				try {
					Object result = invoke(listener, bean, s.materialize(loader));
					if (result != null) {
						gs.write(result);
					}
				} catch (RuntimeException e) {
					LOG.error("notify listener " + bean.getClass().getName() + " failed", e);
				}
			});
			stoppers.add(() -> engine.removeListener(handle));
		}
	}

	/** One polling cycle: in a transaction when asked, receive an entry, hand it to the listener, write back its result. */
	private static void poll(Object bean, StandinGigaSpace gs, TransactionalEvent tx, Object template,
			ReceiveOperationHandler handler, long receiveTimeout, Method listener) {
		PlatformTransactionManager manager = gs.transactionManager();
		TransactionStatus status = null;
		try {
			if (tx != null) {
				DefaultTransactionDefinition definition = new DefaultTransactionDefinition();
				// by default the cycle's transaction outlives its receive by the space's default timeout
				definition.setTimeout(tx.timeout() > 0 ? tx.timeout() : (int) ((receiveTimeout + SpaceEngine.DEFAULT_TX_TIMEOUT_MS) / 1000));
				definition.setIsolationLevel(tx.isolation().value());
				status = manager.getTransaction(definition);
			}
			Object data = handler != null ? handler.receive(template, gs, receiveTimeout) : gs.takeMatching(template, receiveTimeout);
			if (data != null) {
				Object result = invoke(listener, bean, data);
				if (result != null) {
					gs.write(result);
				}
			}
			if (status != null) {
				manager.commit(status);
			}
		} catch (RuntimeException | Error e) {
			if (status != null && !status.isCompleted()) {
				manager.rollback(status);
			}
			LOG.error("polling listener " + bean.getClass().getName() + " failed, its transaction is rolled back", e);
			pause(receiveTimeout);
		}
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(Math.min(ms, 1000));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

/*
 * GigaSpaces XAP stand-in (stubs/): the processing-unit container. It unpacks a PU jar, loads its classes and lib/
 * jars in a class loader of their own (the container's Spring, logging and GigaSpaces classes are shared), runs its
 * META-INF/spring/pu.xml as a Spring context with the deployment's context properties, and stops it.
 */
package standin.gigaspaces;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.io.FileSystemResource;

public class ProcessingUnitContainer {
	/** Packages the container provides to every processing unit. */
	private static final String[] SHARED = { "java.", "javax.annotation.", "org.springframework.", "org.openspaces.",
			"com.gigaspaces.", "com.j_spaces.", "standin.", "org.apache.commons.logging.", "org.apache.log4j." };

	private final String name;
	private final List<String> spaces = new ArrayList<>();
	private final Path workDir;
	private final GenericXmlApplicationContext context = new GenericXmlApplicationContext();

	/** The processing unit's name: the jar's name up to its first dot. */
	public static String puName(File jar) {
		String n = jar.getName();
		return n.indexOf('.') > 0 ? n.substring(0, n.indexOf('.')) : n;
	}

	private ProcessingUnitContainer(File jar) throws IOException {
		name = puName(jar);
		workDir = Files.createTempDirectory("pu-" + name + "-");
		try (ZipFile zip = new ZipFile(jar)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				Path target = workDir.resolve(entry.getName()).normalize();
				if (!target.startsWith(workDir) || entry.isDirectory()) {
					continue;
				}
				Files.createDirectories(target.getParent());
				try (InputStream in = zip.getInputStream(entry)) {
					Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Loads the jar's pu.xml with the context properties (placeholders ${key} or ${key:default}) and starts it. */
	public static ProcessingUnitContainer start(File jar, Map<String, String> contextProperties) throws IOException {
		ProcessingUnitContainer pu = new ProcessingUnitContainer(jar);
		List<URL> urls = new ArrayList<>();
		urls.add(pu.workDir.toUri().toURL());
		File[] libs = pu.workDir.resolve("lib").toFile().listFiles((d, n) -> n.endsWith(".jar"));
		for (File lib : libs == null ? new File[0] : libs) {
			urls.add(lib.toURI().toURL());
		}
		ClassLoader loader = new PuClassLoader(urls.toArray(new URL[0]), ProcessingUnitContainer.class.getClassLoader());
		Thread current = Thread.currentThread();
		ClassLoader previous = current.getContextClassLoader();
		current.setContextClassLoader(loader);
		try {
			pu.context.setClassLoader(loader);
			pu.context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("context-properties",
					new HashMap<String, Object>(contextProperties == null ? Map.of() : contextProperties)));
			PropertySourcesPlaceholderConfigurer placeholders = new PropertySourcesPlaceholderConfigurer();
			placeholders.setEnvironment(pu.context.getEnvironment());
			pu.context.addBeanFactoryPostProcessor(placeholders);
			pu.context.load(new FileSystemResource(pu.workDir.resolve("META-INF/spring/pu.xml").toFile()));
			EventContainers containers = new EventContainers(pu.context);
			pu.context.getBeanFactory().addBeanPostProcessor(containers);
			pu.context.addApplicationListener(containers);
			pu.context.refresh();
			pu.context.getBeansOfType(SpaceProxy.class).values().forEach(s -> pu.spaces.add(s.getName()));
		} catch (RuntimeException e) {
			pu.stop();
			throw e;
		} finally {
			current.setContextClassLoader(previous);
		}
		return pu;
	}

	public String getName() {
		return name;
	}

	/** The names of the spaces the processing unit declares. */
	public List<String> spaces() {
		return spaces;
	}

	/** Stops the event containers, destroys the beans (@PreDestroy), drops the PU's spaces and its unpacked jar. */
	public void stop() {
		if (context.isActive()) {
			context.close();
		}
		spaces.forEach(Spaces::remove);
		try (Stream<Path> files = Files.walk(workDir)) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} catch (IOException e) {
			// a temporary folder left behind
		}
	}

	/** Loads the processing unit's own classes first; the shared packages come from the container. */
	private static final class PuClassLoader extends URLClassLoader {
		PuClassLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		@Override
		protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(className)) {
				for (String shared : SHARED) {
					if (className.startsWith(shared)) {
						return super.loadClass(className, resolve);
					}
				}
				Class<?> c = findLoadedClass(className);
				if (c == null) {
					try {
						c = findClass(className);
					} catch (ClassNotFoundException e) {
						return super.loadClass(className, resolve);
					}
				}
				if (resolve) {
					resolveClass(c);
				}
				return c;
			}
		}
	}
}

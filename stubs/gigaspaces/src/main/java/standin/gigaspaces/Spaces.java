/* GigaSpaces XAP stand-in (stubs/): the spaces of this process and the lookup of spaces by URL. */
package standin.gigaspaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.dao.DataAccessResourceFailureException;

public final class Spaces {
	private static final Map<String, SpaceEngine> LOCAL = new ConcurrentHashMap<>();

	private Spaces() {
	}

	/** "/./NAME" creates or joins the space NAME in this process; a "jini:" URL ending in /NAME finds it. */
	public static SpaceProxy find(String url, String groups, String locators) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		if (url.startsWith("/./")) {
			return new SpaceProxy(name, LOCAL.computeIfAbsent(name, SpaceEngine::new));
		}
		SpaceEngine local = LOCAL.get(name);
		if (local != null) {
			return new SpaceProxy(name, local);
		}
		throw new DataAccessResourceFailureException("space " + name + " not found (groups " + groups + ", locators " + locators + ")");
	}

	/** Drops a space of this process (its processing unit stopped). */
	public static void remove(String name) {
		LOCAL.remove(name);
	}
}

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
		GridService grid = Grid.find(groups, locators);
		try {
			SpaceStore remote = grid == null ? null : grid.space(name);
			if (remote != null) {
				return new SpaceProxy(name, remote);
			}
		} catch (java.rmi.RemoteException e) {
			throw new DataAccessResourceFailureException("space " + name + " unreachable", e);
		}
		throw new DataAccessResourceFailureException("space " + name + " not found (groups " + groups + ", locators " + locators + ")");
	}

	static SpaceEngine local(String name) {
		return LOCAL.get(name);
	}

	/** Drops a space of this process (its processing unit stopped). */
	public static void remove(String name) {
		LOCAL.remove(name);
	}
}

/* GigaSpaces XAP stand-in (stubs/): a space proxy (IJSpace) over a store in this process or another one. */
package standin.gigaspaces;

import com.j_spaces.core.IJSpace;

public class SpaceProxy implements IJSpace {
	private final String name;
	final SpaceStore store;

	public SpaceProxy(String name, SpaceStore store) {
		this.name = name;
		this.store = store;
	}

	@Override
	public String getName() {
		return name;
	}

	/** The store, when it lives in this process (for event containers), else null. */
	public SpaceEngine localEngine() {
		return store instanceof SpaceEngine ? (SpaceEngine) store : null;
	}
}

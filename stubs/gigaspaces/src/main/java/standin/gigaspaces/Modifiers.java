/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package standin.gigaspaces;

import java.io.Serializable;

/** The modifiers as flags. */
public class Modifiers implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final int NONE = 0;
	public static final int READ_COMMITTED = 1;
	public static final int DIRTY_READ = 2;
	public static final int EXCLUSIVE_READ_LOCK = 4;
	public static final int WRITE_ONLY = 8;
	public static final int PARTIAL_UPDATE = 16;

	final int code;

	protected Modifiers(int code) {
		this.code = code;
	}

	static int of(Modifiers m) {
		return m == null ? NONE : m.code;
	}
}

/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.gsa;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What an agent starts: a process type and its arguments. */
public class GridServiceOptions implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final List<String> arguments = new ArrayList<>();
	private boolean script;
	private boolean override;

	public GridServiceOptions(String type) {
		this.type = type;
	}

	public GridServiceOptions useScript() {
		script = true;
		return this;
	}

	public GridServiceOptions overrideArguments() {
		override = true;
		return this;
	}

	public GridServiceOptions argument(String argument) {
		arguments.add(argument);
		return this;
	}

	public String getType() {
		return type;
	}

	public List<String> getArguments() {
		return arguments;
	}
}

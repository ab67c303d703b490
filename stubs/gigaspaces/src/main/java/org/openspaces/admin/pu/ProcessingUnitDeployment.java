/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.admin.pu;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** A processing unit jar to deploy, with its SLA and context properties. */
public class ProcessingUnitDeployment implements Serializable {
	private static final long serialVersionUID = 1L;

	private final File archive;
	private String sla;
	private final Map<String, String> contextProperties = new LinkedHashMap<>();

	public ProcessingUnitDeployment(File archive) {
		this.archive = archive;
	}

	public ProcessingUnitDeployment slaLocation(String sla) {
		this.sla = sla;
		return this;
	}

	public ProcessingUnitDeployment setContextProperty(String key, String value) {
		if (value != null) {
			contextProperties.put(key, value);
		}
		return this;
	}

	public File getArchive() {
		return archive;
	}

	public String getSla() {
		return sla;
	}

	public Map<String, String> getContextProperties() {
		return contextProperties;
	}
}

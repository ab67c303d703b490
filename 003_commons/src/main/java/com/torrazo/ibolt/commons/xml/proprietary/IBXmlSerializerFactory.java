/*
 * Returns a fresh serializer per call, the JDK-bundled one while sStandard is true, otherwise the
 * org.apache.xml one; sStandard is read once at class load.
 */
package com.torrazo.ibolt.commons.xml.proprietary;

import com.torrazo.ibolt.commons.util.IBUtils;

public class IBXmlSerializerFactory {
	private static boolean sStandard = IBUtils.toBoolean(System.getProperty("com.torrazo.ibolt.commons.xml.prop.standard"), true);

	public static IBXmlSerializer getXMLSerializer() {
		if (sStandard) {
			return new IBStandardXmlSerializer();
		} else {
			return new IBNativeXmlSerializer();
		}
	}
}

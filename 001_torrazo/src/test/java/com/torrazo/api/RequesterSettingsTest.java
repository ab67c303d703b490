/*
 * Unit tests of where Mgrequest takes its space name, lookup group and locators: first from the
 * file named by the conf property, otherwise from the SPACE, GROUP and LOCATORS system properties.
 * execute reports incomplete or malformed settings as Mgexception codes before it connects. No
 * grid runs, and the four properties are saved, cleared and restored around every test, so each
 * test starts with none of them set.
 */
package com.torrazo.api;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.torrazo.xpi.server.messages.ExternalRequestType;

class RequesterSettingsTest {
	private static final String CONF = "com.torrazo.requester.conf";
	private static final String SPACE = "com.torrazo.xpi.SpaceName";
	private static final String GROUP = "com.torrazo.xpi.LookupGroupName";
	private static final String LOCATORS = "com.torrazo.xpi.LookupLocators";
	/**
	 * Values the four properties had before the test, with null for unset ones.
	 */
	private final Map<String, String> saved = new HashMap<>();

	@TempDir
	Path dir;

	@BeforeEach
	void saveProperties() {
		for (String key : new String[] { CONF, SPACE, GROUP, LOCATORS }) {
			saved.put(key, System.getProperty(key));
			System.clearProperty(key);
		}
	}

	@AfterEach
	void restoreProperties() {
		saved.forEach((key, value) -> {
			// Null values are cleared instead of set, since System.setProperty rejects a null
			// value.
			if (value == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, value);
			}
		});
	}

	private Path ini(String name, String text) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, text);
		return file;
	}

	/**
	 * A web-service request, used only to see which settings it resolved.
	 */
	private Mgrequest request() {
		return new Mgrequest("SettingsApp", "Flow1", ExternalRequestType.WEB_SERVICE);
	}

	private void sysProps(String space, String group, String locators) {
		System.setProperty(SPACE, space);
		System.setProperty(GROUP, group);
		System.setProperty(LOCATORS, locators);
	}

	@Test
	void settingsComeFromTheIniNamedByTheConfPropertyBeforeSystemProperties() throws Exception {
		// Spaces around keys and values, and the double quotes around the path, are expected to be
		// stripped.
		Path file = ini("mgreq.ini", "SpaceName = INI_SPACE \nLookupGroupName= grp1\nLookupLocators=h1:4174,h2:4174 \n");
		System.setProperty(CONF, "\"" + file + "\"");
		sysProps("SYS_SPACE", "sysgrp", "sys:4174");
		Mgrequest req = new Mgrequest("SettingsApp", "Flow1", Mgrequest.NORMAL, Mgrequest.RQ_REQ_FLAG_WAIT, "", "", null, 0, 0);
		assertEquals("INI_SPACE", req.get_spaceName());
		assertEquals("grp1", req.get_lookupGroupName());
		assertEquals("h1:4174,h2:4174", req.get_lookuplocaor());
		// locators alone are enough: no LookupGroupName key at all
		System.setProperty(CONF, ini("locatorsOnly.ini", "SpaceName=LOC_SPACE\nLookupLocators=h3:4174\n").toString());
		req = request();
		assertEquals("LOC_SPACE", req.get_spaceName());
		assertEquals("h3:4174", req.get_lookuplocaor());
	}

	@Test
	void systemPropertiesAreUsedWhenTheIniIsMissingOrRejected() throws Exception {
		sysProps("SYS_SPACE", "sysgrp", "sys:4174");
		// An absent file, a locator list with an empty entry and a blank SpaceName each reject the
		// whole file, so all three values come from the system properties rather than a mix.
		Path[] files = { dir.resolve("absent.ini"),
				ini("badLocators.ini", "SpaceName=INI_SPACE\nLookupGroupName=\nLookupLocators=h1:4174,,h2\n"),
				ini("noSpace.ini", "SpaceName= \nLookupGroupName=grp1\nLookupLocators=h1:4174\n") };
		for (Path file : files) {
			System.setProperty(CONF, file.toString());
			Mgrequest req = request();
			assertEquals("SYS_SPACE", req.get_spaceName(), file.toString());
			assertEquals("sysgrp", req.get_lookupGroupName(), file.toString());
			assertEquals("sys:4174", req.get_lookuplocaor(), file.toString());
		}
	}

	@Test
	void executeReportsSettingsErrorsBeforeConnecting() throws Exception {
		System.setProperty(CONF, dir.resolve("absent.ini").toString());
		System.setProperty(GROUP, "grp1");
		// Construction succeeds without a space name; the error, code -1, only appears when
		// execute runs.
		Mgexception noSpace = assertThrows(Mgexception.class, () -> request().execute());
		assertEquals(-1, noSpace.get_code());
		assertEquals("failed.Gigaspaces SpaceName parameter missing", noSpace.getMessage());

		System.setProperty(SPACE, "SYS_SPACE");
		// An empty entry between two commas makes the locator list malformed, code -2.
		System.setProperty(LOCATORS, "h1:4174,,h2");
		Mgexception badLocators = assertThrows(Mgexception.class, () -> request().execute());
		assertEquals(-2, badLocators.get_code());
		assertEquals("failed.Gigaspaces LookupLocators:[h1:4174,,h2] in wrong format", badLocators.getMessage());
		System.clearProperty(GROUP);
		System.clearProperty(LOCATORS);
		// With neither a group nor locators there is no way to find the space, whatever the space
		// name.
		Mgexception noDiscovery = assertThrows(Mgexception.class, () -> request().execute());
		assertEquals("failed.GigaSpaces LookupGroup AND LookupLocators missing", noDiscovery.getMessage());

		// A missing project or program name is rejected by the constructor itself, each with its
		// own code.
		Mgexception noApp = assertThrows(Mgexception.class, () -> new Mgrequest(null, "Flow1", Mgrequest.NORMAL, 0, "", "", null, 0, 0));
		assertEquals(Mgrequest.RQGNRC_ERR_APPNAME_REQUIRED, noApp.get_code());
		Mgexception noProgram = assertThrows(Mgexception.class, () -> new Mgrequest("SettingsApp", null, Mgrequest.NORMAL, 0, "", "", null, 0, 0));
		assertEquals(Mgrequest.RQGNRC_ERR_PRGNAME_REQUIRED, noProgram.get_code());
		// An argument that is not serializable is refused when it is added.
		assertThrows(IllegalArgumentException.class, () -> request().addArgument(new Object()), "not serializable");
	}
}

/*
 * Checks the logging front end on top of log4j. It covers module and by-name loggers with their
 * configured levels, `LogContext` fields turned into MDC values in the console layout, error ids,
 * throwables and the caller's path, level and module lookup by string, and reloading from
 * properties and XML files. `initLogger(1)` runs once before all tests. Each test attaches a
 * capture appender to the root logger, and `detach` removes it and clears the path and fsid.
 */
package com.torrazo.ibolt.commons.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoggingTest {
	/**
	 * A module whose description is used as the logger name.
	 */
	enum Mods implements ILogModules {
		SERVER;

		public String description() {
			return "magicxpi.server";
		}
	}

	private final List<LoggingEvent> events = new ArrayList<>();
	private final Thread owner = Thread.currentThread();
	private final AppenderSkeleton capture = new AppenderSkeleton() {
		protected void append(LoggingEvent e) {
			if (Thread.currentThread() == owner) {
				// Copies the MDC into the event at log time, so values checked later are not lost
				// when the context is cleared.
				e.getMDCCopy();
				events.add(e);
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	@BeforeAll
	static void init() {
		Logger.initLogger(1);
	}

	@BeforeEach
	void attach() {
		LogManager.getRootLogger().addAppender(capture);
	}

	@AfterEach
	void detach() {
		LogManager.getRootLogger().removeAppender(capture);
		LogContext.clearPath();
		LogContext.clearFsid();
	}

	private String summary(int i) {
		LoggingEvent e = events.get(i);
		return e.getLevel() + " " + e.getLoggerName() + " " + e.getRenderedMessage();
	}

	@Test
	void logMessageGoesToModuleLoggerWithShippedLevels() {
		// DEBUG is below the module's level and INFO below the unlisted name's, so only two of the
		// four messages are logged.
		Logger.logMessage(LogLevel.LEVEL_INFO, Mods.SERVER, "server up");
		Logger.logMessage(LogLevel.LEVEL_DEBUG, Mods.SERVER, "hidden");
		Logger.logMessage(LogLevel.LEVEL_INFO, "w1.unlisted", "hidden");
		Logger.logMessage(LogLevel.LEVEL_WARN, "w1.unlisted", "shown");
		assertEquals(2, events.size());
		assertEquals("INFO magicxpi.server server up", summary(0));
		assertEquals("WARN w1.unlisted shown", summary(1));
		assertFalse(Logger.isDebugEnabled(Mods.SERVER));
	}

	@Test
	void logContextFieldsBecomeMdcValuesInTheShippedLayout() {
		// Path names are trimmed and ids are shown as BP1:F2:S3. The extra argument "sub/1"
		// becomes the sub path.
		LogContext.setPath(" bp1 ", "flow1", "step1");
		LogContext.setPath(1, 2, 3);
		LogContext.setFsid("bp1", "77");
		Logger.logMessage(LogLevel.LEVEL_WARN, Mods.SERVER, "with context", "sub/1");
		LogContext.clearPath();
		LogContext.clearFsid();
		Logger.logMessage(LogLevel.LEVEL_WARN, Mods.SERVER, "without context");

		// The process id MDC value is expected to equal the `pid` system property.
		String pid = System.getProperty("pid");
		assertEquals(pid, events.get(0).getMDC("ProcId"));
		String line = LogManager.getRootLogger().getAppender("console").getLayout().format(events.get(0));
		assertTrue(line.contains("[magicxpi.server] pid=" + pid
				+ " thread= path=bp1:flow1:step1|BP1:F2:S3|sub/1 fsid=bp1:77 at= - with context"), line);
		// Once cleared, none of the context keys appear on later events.
		for (String key : new String[] { "PathName", "PathId", "Fsid", "SubPath" }) {
			assertNull(events.get(1).getMDC(key), key);
		}
	}

	@Test
	void errorCarriesIdThrowableAndCallerPath() {
		// The last argument is the error id, appended as "[Err=42]". The ERROR event also carries
		// the throwable and a JavaPath starting with this test's class and method, while the WARN
		// event has no JavaPath.
		Logger.logMessage(LogLevel.LEVEL_ERROR, Mods.SERVER, "failed", new IllegalStateException("disk"), 42);
		Logger.logMessage(LogLevel.LEVEL_WARN, Mods.SERVER, "odd", 7);
		LoggingEvent error = events.get(0);
		assertEquals("ERROR magicxpi.server failed [Err=42]", summary(0));
		assertEquals("disk", error.getThrowableInformation().getThrowable().getMessage());
		assertTrue(String.valueOf(error.getMDC("JavaPath")).startsWith("LoggingTest.errorCarriesIdThrowableAndCallerPath:"));
		assertEquals(Thread.currentThread().getName(), error.getMDC("ThreadId"));
		assertEquals("WARN magicxpi.server odd [Err=7]", summary(1));
		assertNull(events.get(1).getMDC("JavaPath"));
		// the string-module overload has one call less on the way in
		Logger.logMessage(LogLevel.LEVEL_ERROR, "w1.unlisted", "by name", new IllegalStateException("x"), 42);
		// The by-name overload must also report this test method as the caller.
		assertTrue(String.valueOf(events.get(2).getMDC("JavaPath")).startsWith("LoggingTest.errorCarriesIdThrowableAndCallerPath:"), String.valueOf(events.get(2).getMDC("JavaPath")));
	}

	@Test
	void levelsByStringAndInvalidLevelOrModule() {
		// "warning" maps to WARN; an unknown or null name gives null.
		assertEquals(LogLevel.LEVEL_WARN, LogLevel.getLogLevel("warning"));
		assertNull(LogLevel.getLogLevel("verbose"));
		assertNull(LogLevel.getLogLevel(null));

		// With the module class set, "SERVER" is looked up by enum name; it is reset in `finally`
		// so other tests see the default.
		Logger.setLogModuleClass(Mods.class.getName());
		try {
			Logger.logMessage("W", "SERVER", " by name ");
			Logger.logMessage("Q", "SERVER", "bad level");
			Logger.logMessage("I", " ", "no module");
			Logger.logMessage("W", "w1.unlisted", "logged once");
			Logger.logMessage("E", "SERVER", 0, "thrown", null, new IllegalStateException("disk"), 0);
		} finally {
			Logger.setLogModuleClass(null);
		}
		assertFalse(Logger.isDebugEnabled((ILogModules) null));
		assertEquals(6, events.size());
		assertEquals("WARN magicxpi.server by name", summary(0));
		// An unknown level is logged at ERROR with an INVALID_LOG_LEVEL prefix. A blank module
		// goes to "general" with INVALID_LOG_MODULE.
		assertEquals("ERROR magicxpi.server INVALID_LOG_LEVEL : Level(Q); bad level", summary(1));
		assertEquals("INFO general INVALID_LOG_MODULE : Module(); no module", summary(2));
		assertEquals("WARN w1.unlisted logged once", summary(3));
		assertEquals("disk", events.get(4).getThrowableInformation().getThrowable().getMessage());
		// The null module passed to `isDebugEnabled` produces this sixth event.
		assertEquals("WARN general INVALID_LOGMODULE null", summary(5));
	}

	@Test
	void initLoggerReadsXmlAndPropertiesFiles(@TempDir Path dir) throws Exception {
		Path props = Files.writeString(dir.resolve("w1.properties"), "log4j.logger.w1.fromprops=DEBUG\n");
		Path xml = Files.writeString(dir.resolve("w1.xml"), """
				<!DOCTYPE log4j:configuration SYSTEM "log4j.dtd">
				<log4j:configuration xmlns:log4j="http://jakarta.apache.org/log4j/">
					<logger name="w1.fromxml"><level value="trace"/></logger>
				</log4j:configuration>
				""");
		// Neither logger has these levels before the files are loaded. Loading the properties and
		// then the XML file applies both, each to its own logger.
		assertFalse(Logger.isDebugEnabled("w1.fromprops"));
		assertFalse(Logger.isTraceEnabled("w1.fromxml"));
		Logger.initLogger(props.toString(), 3600);
		Logger.initLogger(xml.toString(), 3600);
		assertTrue(Logger.isDebugEnabled("w1.fromprops"));
		assertFalse(Logger.isTraceEnabled("w1.fromprops"));
		assertTrue(Logger.isTraceEnabled("w1.fromxml"));
	}
}

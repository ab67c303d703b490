package com.torrazo.ibolt.commons.logging;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URL;

/**
 * Looks for log4j.xml in this order: the classpath, then java/classes under the working directory,
 * then java/classes under the com.torrazo.ibolt.home property. The first hit wins, and the method
 * either returns a path or throws.
 */
public class LoggerConfigurationLocator
{
	public static String locateConfigFile(PrintStream logs) throws Exception
	{
		// progress is reported to the given stream, since the logger itself
		// may not be configured yet
		String format = "locateConfigFile - %s.\n";
		logs.printf(format, "started");

		ClassLoader classLoader = LoggerConfigurationLocator.class.getClassLoader();
		// Throws ClassNotFoundException when Logger is not on the classpath, so no config lookup
		// happens in that case.
		classLoader.loadClass("com.torrazo.ibolt.commons.logging.Logger");
		logs.printf(format, "Magic logger jar found in classpath");
		// check if log4j is in the classpath
		URL log4jConfig = classLoader.getResource("log4j.xml");
		if (log4jConfig != null)
		{
			// log4j found
			logs.printf(format, "Log4j configuration found in classpath");
			// A file: URL goes through URI so that escapes such as %20 become real path
			// characters. For other protocols, e.g. jar:, the raw file part of the URL is
			// returned.
			return "file".equals(log4jConfig.getProtocol()) ? new File(log4jConfig.toURI()).getPath() : log4jConfig.getFile();
		}
		logs.printf(format, "Log4j configuration not found in classpath");
		// not found in classpath - try a fixed path relative to the current directory
		File currentDir = new File("");
		String log4jPath = "java" + File.separator + "classes" + File.separator + "log4j.xml";
		String log4jFullpath = currentDir.getAbsolutePath() + File.separator + log4jPath;
		logs.printf(format, "Try to locate using " + log4jFullpath);
		if (new File(log4jFullpath).exists())
		{
			logs.printf(format, "Log4j conifuration found in " + log4jFullpath);
			return log4jFullpath;
		}
		logs.printf(format, "Log4j configuration not found in " + log4jFullpath);
		// not found - let's check command line with property
		// "com.torrazo.ibolt.home"
		logs.printf(format, "Try to locate using \"com.torrazo.ibolt.home\" property");
		String iboltHome = System.getProperty("com.torrazo.ibolt.home");
		if (iboltHome == null || iboltHome.isEmpty())
		{
			// no luck in locate config dir
			logs.printf(format, "No \"com.torrazo.ibolt.home\" defined.Please add to java call "
					+ "(java -Dcom.torrazo.ibolt.home=[MAGIC_ROOT_DIR])");
			// A missing or empty home property ends the search with an exception, never with a
			// null result.
			throw new NullPointerException("ibolt home property missing");
		}
		String log4jConfigFile = iboltHome + File.separator + "java" + File.separator + "classes";
		log4jConfigFile += File.separator;
		log4jConfigFile += "log4j.xml";
		if (!new File(log4jConfigFile).exists())
		{
			logs.printf(format, "Log4j configuration file missing.Looking in " + log4jConfigFile);
			throw new FileNotFoundException("Logger configuration(log4j.xml) missing");
		}
		return log4jConfigFile;
	}
}

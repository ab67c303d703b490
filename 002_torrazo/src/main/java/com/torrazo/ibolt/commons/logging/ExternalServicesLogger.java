/*
 * Writes each message to a given PrintStream and, when printToLogger is set, also to the shared
 * Logger under the current module. It can also pad messages into fixed-width boxed lines. The
 * overloads that take a format string build the message and pass it to the String overloads, and
 * the wrapped variants run it through wrapMessage before log. The lineSize given at construction
 * sets the width used by the instance wrap and run helpers.
 */
package com.torrazo.ibolt.commons.logging;

import java.io.PrintStream;

public class ExternalServicesLogger
{
	private PrintStream stream;
	private boolean printToLogger;
	private ILogModules module;
	private Integer lineSize;

	public ExternalServicesLogger(PrintStream stream, ILogModules module, boolean printToLogger, Integer lineSize)
	{
		super();
		this.stream = stream;
		this.printToLogger = printToLogger;
		this.module = module;
		this.lineSize = lineSize;
	}

	public void log(LogLevel level, String format, Object...params)
	{
		log(level, String.format(format, params));
	}

	public void log(LogLevel level, String message)
	{
		stream.println(message);
		if (printToLogger)
		{
			Logger.logMessage(level, module, message);
		}
	}

	public void logWrapped(LogLevel level, String format, Object...params)
	{
		logWrapped(level, String.format(format, params));
	}

	public void logWrapped(LogLevel level, String message)
	{
		log(level, wrapMessage(message));
	}

	/**
	 * The stack trace goes only to the stream, whatever printToLogger is set to, while Logger gets
	 * a fixed message text with the throwable attached.
	 */
	public void logError(Throwable t)
	{
		t.printStackTrace(stream);
		Logger.logMessage(LogLevel.LEVEL_ERROR,
				module,
				"unecpected error while loading space configuration properties"
				,t,0);
	}

	/**
	 * Prefixes "* ", pads with spaces up to lineSize - 1 characters, then adds the closing "*", so
	 * the line is lineSize long. For example, "hi" with lineSize 10 gives "* hi", five spaces and
	 * "*". A message that is already that long gets no padding, and the line grows past lineSize.
	 */
	public static String wrapMessage(String message, Integer lineSize)
	{
		StringBuilder result = new StringBuilder("* ");
		result.append(message);
		int len = result.length();
		for (int i = len; i < lineSize - 1; i++)
		{
			result.append(' ');
		}
		result.append("*");
		return result.toString();
	}

	public String wrapMessage(String message)
	{
		return wrapMessage(message, lineSize);
	}

	public static String createRun(Character ch, Integer lineSize)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lineSize; i++)
		{
			sb.append(ch);
		}
		return sb.toString();
	}

	public String createRun(Character ch)
	{
		return createRun(ch, lineSize);
	}

	public void setPrintToLogger(boolean printToLogger)
	{
		this.printToLogger = printToLogger;
	}

	/**
	 * Each array entry becomes its own boxed line, whereas logWrapped boxes a single message.
	 */
	public void logMessages(LogLevel level, String[] messages)
	{
		for (String message : messages)
		{
			log(level, wrapMessage(message));
		}
	}

	public void setModule(ILogModules module)
	{
		this.module = module;

	}

	public ILogModules getModule()
	{
		return module;
	}

}

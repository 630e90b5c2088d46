package com.ibm.tivoli.logging.jflt;

/**
 * Stand-in for the logging toolkit's logger. The source is an object or a class name.
 */
public interface IExtendedLogger
{
	// logs the text of key in the logger's message bundle, with params filled in
	public void message(LogLevel level, Object source, String method, String key, String... params);

	public void log(LogLevel level, Object source, String method, String text);

	public void exception(LogLevel level, Object source, String method, Throwable thrown);
}

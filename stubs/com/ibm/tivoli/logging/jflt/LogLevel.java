package com.ibm.tivoli.logging.jflt;

import java.util.logging.Level;

/**
 * Stand-in for the logging toolkit's levels: each one names the java.util.logging level it is
 * logged at.
 */
public class LogLevel
{
	public static final LogLevel INFO = new LogLevel(Level.INFO);
	public static final LogLevel WARN = new LogLevel(Level.WARNING);
	public static final LogLevel ERROR = new LogLevel(Level.SEVERE);

	public final Level level;

	private LogLevel(Level level)
	{
		this.level = level;
	}
}

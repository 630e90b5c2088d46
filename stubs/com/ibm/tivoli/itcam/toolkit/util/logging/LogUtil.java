/*
 * Gives each component a java.util.logging logger; message looks its key up in the named bundle
 * and fills params in with MessageFormat.
 */
package com.ibm.tivoli.itcam.toolkit.util.logging;

import com.ibm.tivoli.logging.jflt.IExtendedLogger;
import com.ibm.tivoli.logging.jflt.LogLevel;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Stand-in for the toolkit's logger factory. It hands on to java.util.logging, with one logger
 * named after each component.
 */
public class LogUtil
{
	public static IExtendedLogger getMessageLogger(String component, String bundleName)
	{
		return new ComponentLogger(component, bundleName);
	}

	public static IExtendedLogger getTraceLogger(String component)
	{
		return new ComponentLogger(component, null);
	}

	static class ComponentLogger implements IExtendedLogger
	{
		private final Logger logger;
		private final String bundleName;

		ComponentLogger(String component, String bundleName)
		{
			this.logger = Logger.getLogger(component);
			this.bundleName = bundleName;
		}

		// a missing key throws MissingResourceException to the caller
		public void message(LogLevel level, Object source, String method, String key, String... params)
		{
			String text = ResourceBundle.getBundle(bundleName).getString(key);
			log(level, source, method, MessageFormat.format(text, (Object[]) params));
		}

		public void log(LogLevel level, Object source, String method, String text)
		{
			logger.logp(level.level, sourceName(source), method, text);
		}

		public void exception(LogLevel level, Object source, String method, Throwable thrown)
		{
			logger.logp(level.level, sourceName(source), method, thrown.toString(), thrown);
		}

		private static String sourceName(Object source)
		{
			return source instanceof String ? (String) source : source.getClass().getName();
		}
	}
}

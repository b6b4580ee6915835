/*
 * Prefixes each message with the logger's name and reports it as an error to the Eclipse log of
 * this class's bundle.
 */
package com.obnonor.studio.log;

import org.eclipse.core.runtime.ILog;

/**
 * A named logger writing to the designer plug-in's Eclipse log.
 */
public class Logger {

	private static final ILog LOG = ILog.of(Logger.class);

	private final String name;

	Logger(String name) {
		this.name = name;
	}

	public void error(String message) {
		LOG.error(name + ": " + message);
	}

	public void exception(String message, Throwable t) {
		LOG.error(name + ": " + message, t);
	}

	public void exception(Throwable t) {
		// String.valueOf turns a null message into the text "null".
		exception(String.valueOf(t.getMessage()), t);
	}
}

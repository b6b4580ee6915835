package com.obnonor.studio.log;

/**
 * Hands out named loggers.
 */
public class LogFactory {

	public static Logger getLog(String name) {
		// Every call returns a new Logger; loggers hold nothing but the name.
		return new Logger(name);
	}
}

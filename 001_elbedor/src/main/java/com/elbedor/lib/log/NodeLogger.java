package com.elbedor.lib.log;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Logger of the product: a thin wrapper around a log4j logger.
 */
public class NodeLogger {

	/**
	 * Wrapped logger
	 */
	protected Logger logger;

	protected NodeLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Get the node logger for the given class
	 * @param clazz class
	 * @return node logger
	 */
	public static NodeLogger getNodeLogger(Class<?> clazz) {
		return new NodeLogger(Logger.getLogger(clazz));
	}

	/**
	 * Get the node logger of the given name
	 * @param name logger name
	 * @return node logger
	 */
	public static NodeLogger getNodeLogger(String name) {
		return new NodeLogger(Logger.getLogger(name));
	}

	/**
	 * Get the log4j logger for the given class
	 * @param clazz class
	 * @return log4j logger
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz);
	}

	/**
	 * Get the log4j logger of the given name
	 * @param name logger name
	 * @return log4j logger
	 */
	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public boolean isDebugEnabled() {
		return logger.isDebugEnabled();
	}

	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	public boolean isEnabledFor(Level level) {
		return logger.isEnabledFor(level);
	}

	public Level getLevel() {
		return logger.getLevel();
	}

	public void setLevel(Level level) {
		logger.setLevel(level);
	}

	public void debug(Object message) {
		logger.debug(message);
	}

	public void debug(Object message, Throwable t) {
		logger.debug(message, t);
	}

	public void info(Object message) {
		logger.info(message);
	}

	public void info(Object message, Throwable t) {
		logger.info(message, t);
	}

	public void warn(Object message) {
		logger.warn(message);
	}

	public void warn(Object message, Throwable t) {
		logger.warn(message, t);
	}

	public void error(Object message) {
		logger.error(message);
	}

	public void error(Object message, Throwable t) {
		logger.error(message, t);
	}

	public void fatal(Object message) {
		logger.fatal(message);
	}

	public void fatal(Object message, Throwable t) {
		logger.fatal(message, t);
	}

	/**
	 * Log the message at info level, even when the logger is set to a higher level
	 * @param message message
	 */
	public void forceInfo(Object message) {
		logger.callAppenders(new LoggingEvent(NodeLogger.class.getName(), logger, Level.INFO, message, null));
	}
}

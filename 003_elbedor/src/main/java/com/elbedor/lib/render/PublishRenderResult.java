package com.elbedor.lib.render;

import com.elbedor.lib.base.DefaultNodeMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.log4j.Level;

/**
 * Render result of the publish process: messages at or above a level are also appended to a log file
 */
public class PublishRenderResult extends RenderResult {

	/**
	 * Log file
	 */
	private final File logFile;

	/**
	 * Lowest level of the messages written to the log file
	 */
	private final Level level;

	/**
	 * Create an instance
	 * @param logFile log file
	 * @param level lowest level of the messages written to the log file
	 */
	public PublishRenderResult(File logFile, Level level) {
		this.logFile = logFile;
		this.level = level;
	}

	@Override
	public void addMessage(DefaultNodeMessage message) {
		super.addMessage(message);
		if (message.getLevel() != null && message.getLevel().isGreaterOrEqual(level)) {
			try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
				out.println(new Date() + " " + message.getLevel() + " " + message.getKey() + ": " + message.getMessage());
				if (message.getCause() != null) {
					message.getCause().printStackTrace(out);
				}
			} catch (IOException e) {
				throw new IllegalStateException("Cannot write to the publish log " + logFile, e);
			}
		}
	}
}

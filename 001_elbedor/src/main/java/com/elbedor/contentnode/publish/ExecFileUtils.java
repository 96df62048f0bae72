package com.elbedor.contentnode.publish;

import com.elbedor.lib.log.NodeLogger;

import java.io.File;
import java.io.IOException;

/**
 * FileUtils running the system commands ln and cp.
 */
public class ExecFileUtils implements FileUtils {

	/**
	 * Logger
	 */
	private static NodeLogger logger = NodeLogger.getNodeLogger(ExecFileUtils.class);

	public boolean supportsSymlinks() {
		return true;
	}

	public boolean createSymlink(File src, File dest) throws IOException {
		return exec("ln", "-s", src.getPath(), dest.getPath());
	}

	public boolean createLink(File src, File dest) throws IOException {
		return exec("ln", src.getPath(), dest.getPath());
	}

	public boolean createCopy(File src, File dest) throws IOException {
		return exec("cp", "-p", src.getPath(), dest.getPath());
	}

	/**
	 * Delete a directory with everything in it (rm -rf)
	 * @param directory directory
	 * @return true if deleted
	 * @throws IOException
	 */
	public boolean deleteDirectory(File directory) throws IOException {
		return exec("rm", "-rf", directory.getPath()) && !directory.exists();
	}

	/**
	 * Run a command
	 * @param command command and arguments
	 * @return true if it exited with 0
	 * @throws IOException
	 */
	protected boolean exec(String... command) throws IOException {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();

		try {
			String output = new String(process.getInputStream().readAllBytes());
			int exit = process.waitFor();

			if (exit != 0) {
				logger.error(String.join(" ", command) + " failed: " + output);
			}
			return exit == 0;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while running " + command[0], e);
		}
	}
}

/*
 * Runs a blocking database setup script on its own thread, capturing its output in memory so
 * callers can read it or parse it into connection properties.
 */
package com.elbedor.contentnode.testutils;

import com.elbedor.testutils.sandbox.GCNSandboxHelper;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Properties;

class PreparationThread extends Thread implements Runnable {

	OutputStream out = new ByteArrayOutputStream();

	public PreparationThread() {
	}

	@Override
	public void run() {
		try {
			// Blocks until the script ends; a failure is only printed.
			GCNSandboxHelper.invokeBlockingGCNDatabaseSetupScript(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getCurrentOutput() {
		return out.toString();
	}

	public Properties getProperties() {
		try {
			Properties connectionProperties = GCNSandboxHelper.parseForProperties(getCurrentOutput());
			return connectionProperties;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Null signals a parse failure, so callers must check.
		return null;
	}

}

package com.elbedor.testutils.sandbox;

import com.elbedor.sandboxmanager.api.model.SandboxException;

import java.util.Properties;

/**
 * A test sandbox that is reserved when it is made and is set up with a named data set
 */
public class Sandbox extends GCNSandbox {

	/**
	 * Create an instance and reserve the sandbox
	 * @throws SandboxException if no sandbox can be reserved
	 */
	public Sandbox() throws SandboxException {
		reserve();
	}

	/**
	 * Set up the sandbox with the data set, with database and filesystem (without snapshot)
	 * @param ident identifier of the data set
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setup(String ident) throws SandboxException {
		return setup(ident, true, false);
	}

	/**
	 * Set up the sandbox with the data set
	 * @param ident identifier of the data set
	 * @param withFilesystem true to set up the filesystem of the data set too
	 * @param withSnapshot true to take a snapshot after the setup
	 * @return database settings (url, username, password)
	 * @throws SandboxException
	 */
	public Properties setup(String ident, boolean withFilesystem, boolean withSnapshot) throws SandboxException {
		Properties settings = setup(withFilesystem ? "dataset" : "dataset-db", ident);
		if (withSnapshot) {
			createGCNSnapshot(true, false, withFilesystem);
		}
		return settings;
	}
}

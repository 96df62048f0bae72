/*
 * Copies the node's local PHP base directory to a sandbox host over SCP as root, placing it at
 * /Node/.node on the remote side.
 */
package com.elbedor.contentnode.tests.utils;

import com.elbedor.testutils.infrastructure.TestEnvironment;
import com.elbedor.testutils.ssh.ScpTransfer;
import com.jcraft.jsch.JSchException;

import java.io.File;

import org.apache.log4j.Logger;

public class SandboxHelper {

	private static final Logger logger = Logger.getLogger(SandboxHelper.class);

	public static void transferLocalGCNChangelog(String sandboxHostname) throws JSchException {

		File gcnPHP = TestEnvironment.getNodePHPBaseDir();

		ScpTransfer scp = new ScpTransfer("root", sandboxHostname);
		scp.setPassword("PASSWORD_PLACEHOLDER");
		scp.disableStrictHostKeyChecking();
		logger.debug("Transfering changelog from {" + gcnPHP + "} to sandbox {" + sandboxHostname + "}");
		// The configuration on the ScpTransfer, including the login password, is set before this
		// call, because the copy runs here.
		scp.transfer(gcnPHP, "/Node/.node");

	}

}

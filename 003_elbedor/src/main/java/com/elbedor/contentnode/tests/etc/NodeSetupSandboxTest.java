/*
 * Reads the version key through NodeSetup, in a test derived from AbstractSandboxEditTest, and
 * checks that it has a text value and an int value of 0.
 */
package com.elbedor.contentnode.tests.etc;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.etc.NodeSetup;
import com.elbedor.contentnode.etc.NodeSetupValuePair;
import com.elbedor.contentnode.tests.edit.AbstractSandboxEditTest;

import java.sql.SQLException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for the nodesetup table in the sandbox.
 */
public class NodeSetupSandboxTest extends AbstractSandboxEditTest {
	@Test
	public void testGetNodeSetupValue() throws SQLException, NodeException {
		NodeSetupValuePair valuePair = NodeSetup.getKeyValue(NodeSetup.NODESETUP_KEY.version);
		// Only the presence of the text is checked, not its content, so any version string passes.
		Assert.assertNotNull(valuePair.getTextValue());
		Assert.assertEquals("The version nodesetup int value should always be 0.", 0, valuePair.getIntValue());
	}
}

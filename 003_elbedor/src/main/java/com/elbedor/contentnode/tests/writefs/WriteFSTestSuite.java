/*
 * suite() is the JUnit entry point for the write-filesystem tests; it creates a TestSuite and
 * returns it with no tests added.
 */
package com.elbedor.contentnode.tests.writefs;

import com.elbedor.api.lib.exception.NodeException;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestSuite;

public class WriteFSTestSuite {

    public static Test suite() throws IOException, NodeException {

        TestSuite suite = new TestSuite();

        return suite;

    }

}

/*
 * Turns each entry of the FileContentCompareTest.filelist resource into one JUnit test that
 * compares a published file with its reference copy. The suite constructor reads the list. Each
 * FileContentComparatorTest resolves its relative path under the reference and publish directories
 * of the default WriteFSTestContext. It then asserts that the two files match, compared either as
 * binary or as text.
 */
package com.elbedor.contentnode.tests.writefs;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.testutils.GenericTestUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import junit.framework.Protectable;
import junit.framework.Test;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class AbstractFileContentCompareTest extends TestSuite implements Test {
    
    public AbstractFileContentCompareTest()
            throws IOException, NodeException {
        // Each line is trimmed, and blank lines and lines starting with "#" are skipped; the
        // finally block closes the reader even when creating a test throws.
        BufferedReader reader = new BufferedReader(new InputStreamReader(AbstractFileContentCompareTest.class.getResourceAsStream("FileContentCompareTest.filelist")));
        String line = null;

        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.startsWith("#") && !"".equals(line)) {
                    addTest(new FileContentComparatorTest(line));
                }
            }
        } finally {
            reader.close();
        }
    }

    public static class FileContentComparatorTest implements Test {

        private boolean isBinary = false;

        private String file;

        private WriteFSTestContext context;

        public FileContentComparatorTest(String file)
                throws NodeException {
            // A "binary=" prefix selects binary comparison and is stripped, so "binary=img/a.png"
            // gives the path "img/a.png" with isBinary set to true.
            if (file.startsWith("binary=")) {
                isBinary = true;
                file = file.substring("binary=".length());
            }
            this.file = file;
            this.context = WriteFSTestContext.getDefault();
        }

        public int countTestCases() {
            return 1;
        }

        public void run(TestResult result) {
            result.startTest(this);
            // runProtected records any assertion failure or exception against this test instead of
            // rethrowing it, so the remaining files are still compared.
            result.runProtected(this, new Protectable() {
                public void protect() throws Throwable {
                    File refFile = new File(context.getPubReferenceDirectory(), file);
                    File pubFile = new File(context.getWriteFSPubDirectory(), file);
                    GenericTestUtils.assertEqualsFile("Files did not match - {" + pubFile.getCanonicalPath() + "} - ", refFile, pubFile, isBinary);
                }
            });
            result.endTest(this);
        }

        /**
         * The relative file path serves as the test name in reports.
         */
        public String getName() {
            return toString();
        }
        
        public String toString() {
            return file;
        }

    }

}

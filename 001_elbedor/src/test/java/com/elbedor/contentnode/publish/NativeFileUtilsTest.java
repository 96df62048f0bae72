/*
 * Checks NativeFileUtils' symlink, hard link and copy methods on a temporary directory; the class
 * is skipped unless a gtx_fileutils library file is found in one of the java.library.path
 * directories, and ContentNodeFixture.setUp is only called after that check.
 */
package com.elbedor.contentnode.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.contentnode.object.ContentNodeFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NativeFileUtils links files through the native library (the stand-in stubs/native/gtx_fileutils.c,
 * found on java.library.path) and copies them with cp. Skipped when the library is not built.
 */
public class NativeFileUtilsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		boolean found = false;

		// System.mapLibraryName gives the platform file name, for example libgtx_fileutils.so on
		// Linux, and each directory of the path is checked for it.
		for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
			found |= new File(dir, System.mapLibraryName("gtx_fileutils")).isFile();
		}
		// A failed assumption in @BeforeClass marks every test of the class as skipped rather than
		// failed.
		Assume.assumeTrue("the native library gtx_fileutils is not on java.library.path", found);
		ContentNodeFixture.setUp();
	}

	@Test
	public void testLinksAndCopy() throws Exception {
		File dir = Files.createTempDirectory("nativefileutils").toFile();
		File src = new File(dir, "page.html");

		Files.write(src.toPath(), "content".getBytes(StandardCharsets.UTF_8));
		NativeFileUtils utils = new NativeFileUtils();

		assertTrue(utils.createSymlink(src, new File(dir, "symlink.html")));
		assertTrue(Files.isSymbolicLink(new File(dir, "symlink.html").toPath()));
		assertTrue(utils.createLink(src, new File(dir, "hardlink.html")));
		// The hard link raises the source's link count from 1 to 2; the symlink does not count
		// toward it.
		assertEquals(2, Files.getAttribute(src.toPath(), "unix:nlink"));
		assertTrue(utils.createCopy(src, new File(dir, "copy.html")));
		assertEquals("content", new String(Files.readAllBytes(new File(dir, "copy.html").toPath()), StandardCharsets.UTF_8));
		// copy.html exists after the copy above, so creating a link at that name is expected to
		// return false.
		assertFalse("an existing destination is an error", utils.createLink(src, new File(dir, "copy.html")));
	}
}

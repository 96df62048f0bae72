/*
 * Runs ResourceBundleToLegacyConverter.convert on the target/test directory, then checks that the
 * four dictionary files 1.utf8.dic.php through 4.utf8.dic.php exist there.
 */
package com.elbedor.contentnode.tests.i18n;

import com.elbedor.contentnode.i18n.ResourceBundleToLegacyConverter;

import java.io.File;
import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test for {@link ResourceBundleToLegacyConverter}
 */
public class ResourceBundleToLegacyConverterTest {
	/**
	 * Convert the sources to target/test and assert, that conversion worked as expected
	 * @throws IOException
	 */
	@Test
	public void testConverter() throws IOException {
		String basePath = "target/test";

		ResourceBundleToLegacyConverter.convert(new File(basePath));
		String phpFileName = "1.utf8.dic.php";
		// Only the existence of each generated file is asserted, not its contents.
		Assert.assertTrue(new File(basePath, phpFileName).exists());
		phpFileName = "2.utf8.dic.php";
		Assert.assertTrue(new File(basePath, phpFileName).exists());
		phpFileName = "3.utf8.dic.php";
		Assert.assertTrue(new File(basePath, phpFileName).exists());
		phpFileName = "4.utf8.dic.php";
		Assert.assertTrue(new File(basePath, phpFileName).exists());
	}
}

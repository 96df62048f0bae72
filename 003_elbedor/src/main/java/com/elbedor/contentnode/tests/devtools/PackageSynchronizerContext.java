package com.elbedor.contentnode.tests.devtools;

import com.elbedor.contentnode.devtools.Synchronizer;
import com.elbedor.contentnode.runtime.NodeConfigRuntimeConfiguration;
import com.elbedor.lib.etc.NodePreferences;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * Test rule, that lets the devtools packages of a test be in a temporary packages directory (setting contentnode.packages),
 * which is removed after the test
 */
public class PackageSynchronizerContext extends ExternalResource {

	/**
	 * Name of the setting of the packages directory
	 */
	public final static String PACKAGES_SETTING = "contentnode.packages";

	/**
	 * Temporary packages directory
	 */
	protected File packagesRoot;

	/**
	 * Former value of the setting
	 */
	protected String formerSetting;

	@Override
	protected void before() throws Throwable {
		packagesRoot = Files.createTempDirectory("packages").toFile();
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();

		formerSetting = prefs.getProperty(PACKAGES_SETTING);
		prefs.setProperty(PACKAGES_SETTING, packagesRoot.getAbsolutePath());
		Synchronizer.clearCache();
	}

	@Override
	protected void after() {
		Synchronizer.stop();
		NodePreferences prefs = NodeConfigRuntimeConfiguration.getPreferences();

		if (formerSetting != null) {
			prefs.setProperty(PACKAGES_SETTING, formerSetting);
		} else {
			prefs.unsetProperty(PACKAGES_SETTING);
		}
		Synchronizer.clearCache();
		try (Stream<Path> paths = Files.walk(packagesRoot.toPath())) {
			for (Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(path);
			}
		} catch (IOException e) {
			throw new RuntimeException("Could not remove " + packagesRoot, e);
		}
	}

	/**
	 * Get the packages directory of the test
	 * @return packages directory
	 */
	public File getPackagesRoot() {
		return packagesRoot;
	}
}

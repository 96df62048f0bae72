package com.elbedor.contentnode.tests.update;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.testutils.DBTestContext;
import com.elbedor.contentnode.update.AutoUpdate;
import com.elbedor.contentnode.update.CMSVersion;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;
import java.util.stream.Collectors;

import org.assertj.core.api.Assertions;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Tests for choosing update versions from a local package directory or from the updatesite,
 * depending on configuration.
 */
public class AutoUpdateTest {

	/**
	 * One context is shared by all tests in this class, so each test sets every selfupdate key it
	 * depends on rather than relying on an earlier test.
	 */
	@ClassRule
	public static DBTestContext testContext = new DBTestContext();

	/**
	 * Test that, if configured, the autoupdate package is used instead of the
	 * updatesite
	 * 
	 * @throws IOException
	 * @throws NodeException
	 * @throws URISyntaxException
	 */
	@Test
	public void testUpdateFromLocal() throws IOException, NodeException, URISyntaxException {
		// Points the local update source at this test class's own resource directory. That
		// directory must hold contentnode-autoupdate-5.35.5.zip as its highest version.
		testContext.updateConfig(new File(AutoUpdateTest.class.getResource("autoupdate_config.yml").toURI()),
				config -> {
					try {
						config.set("global.config.selfupdate.updateFromLocal",
								new File(AutoUpdateTest.class.getResource(".").toURI()).getAbsolutePath());
					} catch (URISyntaxException e) {
						// The config lambda cannot throw the checked URISyntaxException, so it is
						// wrapped in NodeException.
						throw new NodeException(e);
					}
				});

		Assertions.assertThat(AutoUpdate.getLatestLocalUpdateVersion()).as("Latest Update Version").isPresent()
				.hasValue(new CMSVersion("5.35.5"));
		Assertions.assertThat(AutoUpdate.getLatestLocalUpdateFilename()).as("Latest Update File").isPresent()
				.hasValue("contentnode-autoupdate-5.35.5.zip");
	}

	/**
	 * Test that, if configured, the hotfix only filter works.
	 * 
	 * @throws NodeException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	@Test
	public void testOnlyLatestHotfix() throws NodeException, IOException, URISyntaxException {
		testContext.updateConfig(new File(AutoUpdateTest.class.getResource("autoupdate_config.yml").toURI()),
				config -> {
					// An empty local path makes versions come from the updatesite instead of a
					// local package.
					config.set("global.config.selfupdate.updateFromLocal", "");
					config.set("global.config.selfupdate.latestHotfixOnly", true);
				});

		List<CMSVersion> versions = AutoUpdate.getVersionsFromUpdatesite(10);
		// An empty result skips every assertion, so the test also passes when the updatesite
		// returns nothing.
		if (!versions.isEmpty()) {
			// assert some older version, that (at this point of time) does not
			// exist as hotfix
			Assertions.assertThat(versions.stream().min(CMSVersion::compareTo)).as("Minimum Version").isPresent()
					.hasValueSatisfying(v -> Assertions.assertThat(v.isGreater(new CMSVersion("5.12.0"))).isTrue());
			// assert unique mayor minor versions
			Assertions.assertThat(versions.stream().map(CMSVersion::getMajorMinor).collect(Collectors.toList()))
					.as("Major.Minor Versions").doesNotHaveDuplicates();
		}
	}

	/**
	 * Test that, if configured, all hotfixes are returned
	 * 
	 * @throws NodeException
	 * @throws IOException
	 * @throws URISyntaxException
	 */
	@Test
	public void testAllHotfixes() throws NodeException, IOException, URISyntaxException {
		testContext.updateConfig(new File(AutoUpdateTest.class.getResource("autoupdate_config.yml").toURI()),
				config -> {
					config.set("global.config.selfupdate.updateFromLocal", "");
					config.set("global.config.selfupdate.latestHotfixOnly", false);
				});

		List<CMSVersion> versions = AutoUpdate.getVersionsFromUpdatesite(10);
		if (!versions.isEmpty()) {
			// assert some older version, that (at this point of time) does not
			// exist as hotfix
			Assertions.assertThat(versions.stream().min(CMSVersion::compareTo)).as("Minimum Version").isPresent()
					.hasValueSatisfying(v -> Assertions.assertThat(v.isGreater(new CMSVersion("5.12.0"))).isTrue());
			// assert that some major minor versions occur more than once
			List<String> allMajorMinor = versions.stream().map(CMSVersion::getMajorMinor).collect(Collectors.toList());
			List<String> distinctMajorMinor = versions.stream().map(CMSVersion::getMajorMinor).distinct()
					.collect(Collectors.toList());
			// More entries than distinct major.minor values proves that at least one major.minor
			// occurs with several hotfixes.
			Assertions.assertThat(allMajorMinor.size()).as("Number of all major minor Versions")
					.isGreaterThan(distinctMajorMinor.size());
		}
	}
}

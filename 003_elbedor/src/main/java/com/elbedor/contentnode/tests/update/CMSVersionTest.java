/*
 * Unit tests for CMSVersion check three things: the constructor and parse turn text or file names
 * into the expected version string, input without a clean version falls back to 0.0.0 or null, and
 * compareTo orders versions numerically with a -SNAPSHOT below its release.
 */
package com.elbedor.contentnode.tests.update;

import com.elbedor.contentnode.update.CMSVersion;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.assertj.core.api.Assertions;
import org.junit.Test;

public class CMSVersionTest {

	/**
	 * Test parsing of version strings
	 */
	@Test
	public void testParse() {
		// Each pair maps raw input to the expected toString result; text around the digits, or no
		// digits at all, yields 0.0.0 rather than an exception.
		List<Pair<String, String>> testedVersions = Arrays.asList(
				Pair.of("5.35.2", "5.35.2"),
				Pair.of("5.13.25-SNAPSHOT", "5.13.25-SNAPSHOT"),
				Pair.of("bla5.35.2blubb", "0.0.0"),
				Pair.of("DEBUG", "0.0.0")
				);

		for (Pair<String, String> tested : testedVersions) {
			CMSVersion version = new CMSVersion(tested.getKey());
			Assertions.assertThat(version.toString()).as("Parsed version of " + tested.getKey()).isEqualTo(tested.getValue());
		}
	}

	/**
	 * Test parsing of updatefile names
	 */
	@Test
	public void testParseUpdatefile() {
		List<Pair<File, String>> testedVersions = Arrays.asList(
				Pair.of(new File("5.35.2"), "5.35.2"),
				Pair.of(new File("5.13.25-SNAPSHOT"), "5.13.25-SNAPSHOT"),
				Pair.of(new File("contentnode-autoupdate-5.35.5.zip"), "5.35.5"),
				Pair.of(new File("DEBUG"), null)
				);

		for (Pair<File, String> tested : testedVersions) {
			CMSVersion version = CMSVersion.parse(tested.getKey());
			// A null expectation means parse should find no version, so it is checked before
			// toString is ever called.
			if (tested.getValue() == null) {
				Assertions.assertThat(version).as("Parsed version of " + tested.getKey()).isNull();
			} else {
				Assertions.assertThat(version.toString()).as("Parsed version of " + tested.getKey()).isEqualTo(tested.getValue());
			}
		}
	}

	/**
	 * Test sorting of versions
	 */
	@Test
	public void testSorting() {
		List<CMSVersion> versions = Arrays.asList(
				new CMSVersion("4.18.102"),
				new CMSVersion("4.18.52"),
				new CMSVersion("3.19.1"),
				new CMSVersion("5.1.0"),
				new CMSVersion("5.1.0-SNAPSHOT"));
		versions.sort(CMSVersion::compareTo);
		// 4.18.52 must precede 4.18.102, which proves the patch part is compared as a number and
		// not as text.
		Assertions.assertThat(versions).as("Sorted versions").containsExactly(
				new CMSVersion("3.19.1"),
				new CMSVersion("4.18.52"),
				new CMSVersion("4.18.102"),
				new CMSVersion("5.1.0-SNAPSHOT"),
				new CMSVersion("5.1.0"));
	}

	/**
	 * Test that a version is regarded as greater than the snapshot of the same version
	 */
	@Test
	public void testSnapshotIsSmaller() {
		Assertions.assertThat(new CMSVersion("5.1.0")).isGreaterThan(new CMSVersion("5.1.0-SNAPSHOT"));
	}
}

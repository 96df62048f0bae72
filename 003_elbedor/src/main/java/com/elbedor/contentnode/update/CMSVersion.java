package com.elbedor.contentnode.update;

import java.io.File;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Version of the content server: major.minor.patch, optionally a snapshot (which is smaller than its release)
 */
public class CMSVersion implements Comparable<CMSVersion> {

	/**
	 * Pattern of a version
	 */
	protected final static Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)(-SNAPSHOT)?");

	/**
	 * Major version
	 */
	protected int major;

	/**
	 * Minor version
	 */
	protected int minor;

	/**
	 * Patch version
	 */
	protected int patch;

	/**
	 * True for snapshots
	 */
	protected boolean snapshot;

	/**
	 * Create a version from a string; a string that is not exactly a version gives 0.0.0
	 * @param version version string
	 */
	public CMSVersion(String version) {
		Matcher m = VERSION.matcher(version != null ? version : "");
		if (m.matches()) {
			set(m);
		}
	}

	/**
	 * Get the version in the name of an update file (e.g. contentnode-autoupdate-5.35.5.zip)
	 * @param file file
	 * @return version or null if the name holds none
	 */
	public static CMSVersion parse(File file) {
		Matcher m = VERSION.matcher(file.getName());
		if (!m.find()) {
			return null;
		}
		CMSVersion version = new CMSVersion(null);
		version.set(m);
		return version;
	}

	/**
	 * Set the parts from a match
	 * @param m match
	 */
	protected void set(Matcher m) {
		major = Integer.parseInt(m.group(1));
		minor = Integer.parseInt(m.group(2));
		patch = Integer.parseInt(m.group(3));
		snapshot = m.group(4) != null;
	}

	/**
	 * Get major and minor version ("5.35")
	 * @return major.minor
	 */
	public String getMajorMinor() {
		return major + "." + minor;
	}

	/**
	 * Check whether this version is greater than the other
	 * @param other other version
	 * @return true if greater
	 */
	public boolean isGreater(CMSVersion other) {
		return compareTo(other) > 0;
	}

	@Override
	public int compareTo(CMSVersion other) {
		int result = Integer.compare(major, other.major);
		if (result == 0) {
			result = Integer.compare(minor, other.minor);
		}
		if (result == 0) {
			result = Integer.compare(patch, other.patch);
		}
		if (result == 0) {
			result = Boolean.compare(!snapshot, !other.snapshot);
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CMSVersion && compareTo((CMSVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch, snapshot);
	}

	@Override
	public String toString() {
		return major + "." + minor + "." + patch + (snapshot ? "-SNAPSHOT" : "");
	}
}

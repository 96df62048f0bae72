package com.elbedor.contentnode.object;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.contentnode.etc.ContentNodeDate;

/**
 * Data transfer object for page versions
 */
public class PageVersion implements Resolvable {

	/**
	 * TYPE ID of version
	 */
	public final static int TYPE_PAGE_VERSION = 10209;

	/**
	 * number of version
	 */
	private String versionNumber;

	/**
	 * editor of version
	 */
	private SystemUser editor;

	/**
	 * date of version
	 */
	private ContentNodeDate date;

	/**
	 * flag whether the version is a major or minor version
	 */
	private boolean major;

	/**
	 * Create a version object
	 * @param versionNumber version number
	 * @param editor user that editet the page
	 * @param date date of the edit action
	 */
	public PageVersion(String versionNumber, SystemUser editor, ContentNodeDate date) {
		// The major flag is not a constructor argument, so every new version counts as minor
		// (false) until setMajor is called.
		this.versionNumber = versionNumber;
		this.editor = editor;
		this.date = date;
	}

	/**
	 * Get the version number
	 * @return version number
	 */
	public String getNumber() {
		return versionNumber;
	}

	/**
	 * Get the editor of the version
	 * @return editor of the version
	 */
	public SystemUser getEditor() {
		return editor;
	}

	/**
	 * Get the date of the version
	 * @return date of the version
	 */
	public ContentNodeDate getDate() {
		return date;
	}

	/**
	 * @see Resolvable#canResolve()
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * @see Resolvable#get(String)
	 */
	public Object get(String key) {
		// The keys match the getter names, so a key and its getter must be renamed together.
		if ("number".equals(key)) {
			return getNumber();
		} else if ("editor".equals(key)) {
			return getEditor();
		} else if ("date".equals(key)) {
			return getDate();
		} else if ("major".equals(key)) {
			// The flag is boxed because get returns Object.
			return new Boolean(isMajor());
		} else {
			// Any other key, including null, resolves to null rather than failing.
			return null;
		}
	}

	/**
	 * @see Resolvable#getProperty(String)
	 */
	public Object getProperty(String key) {
		// Delegates so both lookup methods accept the same keys and give the same results.
		return get(key);
	}

	/**
	 * @param versionNumber the versionNumber to set
	 */
	public void setNumber(String versionNumber) {
		this.versionNumber = versionNumber;
	}

	/**
	 * Set the major flag of the version
	 * @param major flag
	 */
	public void setMajor(boolean major) {
		this.major = major;
	}

	/**
	 * Flag whether the version is a major or minor version
	 * @return true for major versions, false for minor versions
	 */
	public boolean isMajor() {
		return major;
	}

	@Override
	public String toString() {
		return "PageVersion {number:" +
			getNumber() +
			",date:" +
			getDate() +
			",editor:" +
			getEditor() +
			",major:" +
			isMajor() +
			"}";
	}
}

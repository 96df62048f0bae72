package com.elbedor.contentnode.object;

import com.elbedor.contentnode.etc.ContentNodeDate;

import java.util.Objects;

/**
 * A version of a versioned object (row of the table nodeversion): its number (major versions are
 * numbered "n.0"), its date, whether it is the current version and whether it is the published one.
 */
public class NodeObjectVersion {

	/**
	 * Version number
	 */
	private String number;

	/**
	 * Date of the version (unix timestamp)
	 */
	private int date;

	/**
	 * True for the current (last) version
	 */
	private boolean current;

	/**
	 * True for the published version
	 */
	private boolean published;

	/**
	 * Get the version number
	 * @return number
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Set the version number
	 * @param number number
	 * @return this version
	 */
	public NodeObjectVersion setNumber(String number) {
		this.number = number;
		return this;
	}

	/**
	 * Get the date
	 * @return date
	 */
	public ContentNodeDate getDate() {
		return new ContentNodeDate(date);
	}

	/**
	 * Set the date
	 * @param date unix timestamp
	 * @return this version
	 */
	public NodeObjectVersion setDate(int date) {
		this.date = date;
		return this;
	}

	/**
	 * Check whether this is the current version
	 * @return true if current
	 */
	public boolean isCurrent() {
		return current;
	}

	/**
	 * Set whether this is the current version
	 * @param current true if current
	 * @return this version
	 */
	public NodeObjectVersion setCurrent(boolean current) {
		this.current = current;
		return this;
	}

	/**
	 * Check whether this is the published version
	 * @return true if published
	 */
	public boolean isPublished() {
		return published;
	}

	/**
	 * Set whether this is the published version
	 * @param published true if published
	 * @return this version
	 */
	public NodeObjectVersion setPublished(boolean published) {
		this.published = published;
		return this;
	}

	/**
	 * Check whether this is a major version (numbered "n.0")
	 * @return true for major versions
	 */
	public boolean isMajor() {
		return number != null && number.endsWith(".0");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NodeObjectVersion)) {
			return false;
		}
		NodeObjectVersion other = (NodeObjectVersion) obj;

		return Objects.equals(number, other.number) && date == other.date && current == other.current && published == other.published;
	}

	@Override
	public int hashCode() {
		return Objects.hash(number, date, current, published);
	}

	@Override
	public String toString() {
		return number + " (" + date + (current ? ", current" : "") + (published ? ", published" : "") + ")";
	}
}

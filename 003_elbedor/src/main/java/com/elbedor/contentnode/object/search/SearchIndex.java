package com.elbedor.contentnode.object.search;

import com.elbedor.api.lib.exception.NodeException;

import java.util.Objects;

/**
 * A search index: the indexed objects of one type (and one language, for types indexed per language)
 */
public class SearchIndex {

	/**
	 * Type of the indexed objects
	 */
	private final IndexType type;

	/**
	 * Language code (null for objects without language or types not indexed per language)
	 */
	private final String language;

	/**
	 * Create an instance
	 * @param type type of the indexed objects
	 * @param language language code (may be null)
	 */
	public SearchIndex(IndexType type, String language) {
		this.type = type;
		this.language = language;
	}

	/**
	 * Get the type of the indexed objects
	 * @return type
	 */
	public IndexType getType() {
		return type;
	}

	/**
	 * Get the language code
	 * @return language code or null
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * Get the name of the index
	 * @return name
	 */
	public String getName() {
		return type.name() + (language != null ? "_" + language : "");
	}

	/**
	 * Get the number of objects, that belong into the index
	 * @return object count
	 * @throws NodeException
	 */
	public int getObjectCount() throws NodeException {
		return type.count().apply(language);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SearchIndex && ((SearchIndex) obj).type == type && Objects.equals(((SearchIndex) obj).language, language);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, language);
	}

	@Override
	public String toString() {
		return getName();
	}
}

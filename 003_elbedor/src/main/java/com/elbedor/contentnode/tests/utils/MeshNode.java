package com.elbedor.contentnode.tests.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node read from a mesh server (its JSON): schema, fields and the languages it is available in
 */
public class MeshNode {

	/**
	 * JSON of the node
	 */
	protected JsonNode json;

	/**
	 * Create an instance
	 * @param json JSON of the node
	 */
	public MeshNode(JsonNode json) {
		this.json = json;
	}

	/**
	 * Get the schema of the node
	 * @return schema
	 */
	public Schema getSchema() {
		return new Schema(json.path("schema").path("name").asText(null));
	}

	/**
	 * Get the fields of the node
	 * @return fields
	 */
	public Fields getFields() {
		return new Fields(json.path("fields"));
	}

	/**
	 * Get the languages the node is available in
	 * @return publish state by language code
	 */
	public Map<String, Language> getAvailableLanguages() {
		Map<String, Language> languages = new LinkedHashMap<>();

		for (Iterator<Map.Entry<String, JsonNode>> i = json.path("availableLanguages").fields(); i.hasNext();) {
			Map.Entry<String, JsonNode> entry = i.next();

			languages.put(entry.getKey(), new Language(entry.getValue().path("published").asBoolean()));
		}
		return languages;
	}

	/**
	 * Schema of a node
	 */
	public static class Schema {
		protected String name;

		protected Schema(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}

	/**
	 * Fields of a node
	 */
	public static class Fields {
		protected JsonNode fields;

		protected Fields(JsonNode fields) {
			this.fields = fields;
		}

		/**
		 * Get a string field
		 * @param name field name
		 * @return field, null if the node does not have it
		 */
		public StringField getStringField(String name) {
			return fields.has(name) ? new StringField(fields.get(name).asText(null)) : null;
		}

		/**
		 * Get a boolean field
		 * @param name field name
		 * @return field, null if the node does not have it
		 */
		public BooleanField getBooleanField(String name) {
			return fields.has(name) ? new BooleanField(fields.get(name).asBoolean()) : null;
		}
	}

	/**
	 * A string field
	 */
	public static class StringField {
		protected String value;

		protected StringField(String value) {
			this.value = value;
		}

		public String getString() {
			return value;
		}
	}

	/**
	 * A boolean field
	 */
	public static class BooleanField {
		protected boolean value;

		protected BooleanField(boolean value) {
			this.value = value;
		}

		public Boolean getValue() {
			return value;
		}
	}

	/**
	 * Publish state of a language of a node
	 */
	public static class Language {
		protected boolean published;

		protected Language(boolean published) {
			this.published = published;
		}

		public boolean isPublished() {
			return published;
		}
	}
}

package com.elbedor.contentnode.object;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.db.DBUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Translations of a text by language id
 */
public class I18nMap extends HashMap<Integer, String> {

	private static final long serialVersionUID = 1L;

	/**
	 * Put the translation for the language with the code
	 * @param languageCode language code
	 * @param value translation
	 * @return this map
	 * @throws NodeException if no language has the code
	 */
	public I18nMap put(String languageCode, String value) throws NodeException {
		int languageId = DBUtils.select("SELECT id FROM contentgroup WHERE code = ?", st -> st.setString(1, languageCode), DBUtils.firstInt("id"));

		if (languageId == 0) {
			throw new NodeException("No language has the code {" + languageCode + "}");
		}
		put(languageId, value);
		return this;
	}

	/**
	 * Put the translations of the given value into the target: a map (or its JSON text) of language ids or codes to texts
	 * @param value value (a map, a JSON text, or null)
	 * @param target target map
	 * @return target map
	 * @throws NodeException
	 */
	public static I18nMap transform(Object value, I18nMap target) throws NodeException {
		if (value instanceof String && !((String) value).isEmpty()) {
			try {
				value = new ObjectMapper().readValue((String) value, Map.class);
			} catch (IOException e) {
				throw new NodeException("The translations {" + value + "} are no JSON object", e);
			}
		}
		if (value instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				String key = String.valueOf(entry.getKey());
				String text = entry.getValue() != null ? entry.getValue().toString() : null;

				if (key.matches("\\d+")) {
					target.put(Integer.valueOf(key), text);
				} else {
					target.put(key, text);
				}
			}
		}
		return target;
	}
}

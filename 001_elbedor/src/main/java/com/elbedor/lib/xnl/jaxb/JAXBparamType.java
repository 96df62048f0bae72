package com.elbedor.lib.xnl.jaxb;

/**
 * A parameter of an XNL function: its key, an optional default value and an optional
 * replacement setting (type "cdata" with value "1" restores CDATA sections in the default).
 */
public class JAXBparamType {

	protected String key;

	protected String defaultValue;

	protected ReplaceType replace;

	/**
	 * Create a parameter
	 * @param key key
	 * @param defaultValue default value, may be null
	 * @param replace replacement setting, may be null
	 */
	public JAXBparamType(String key, String defaultValue, ReplaceType replace) {
		this.key = key;
		this.defaultValue = defaultValue;
		this.replace = replace;
	}

	public String getKey() {
		return key;
	}

	public String getDefault() {
		return defaultValue;
	}

	public boolean isSetDefault() {
		return defaultValue != null;
	}

	public ReplaceType getReplace() {
		return replace;
	}

	public boolean isSetReplace() {
		return replace != null;
	}

	/**
	 * Replacement setting of a parameter
	 */
	public static class ReplaceType {

		protected String type;

		protected String value;

		/**
		 * Create the setting
		 * @param type type (e.g. cdata)
		 * @param value value
		 */
		public ReplaceType(String type, String value) {
			this.type = type;
			this.value = value;
		}

		public String getType() {
			return type;
		}

		public String getValue() {
			return value;
		}
	}
}

package com.elbedor.contentnode.validation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Validators of user input by name (patterns a whole input must match). The patterns are
 * compiled on first use, or all at once by {@link #preload()}.
 */
public class ValidatorFactory {

	/**
	 * Validator patterns by name
	 */
	private final static Map<String, String> PATTERNS = new LinkedHashMap<String, String>();

	static {
		PATTERNS.put("integer", "-?[0-9]+");
		PATTERNS.put("filename", "[^/\\\\:*?\"<>|\\x00-\\x1f]+");
		PATTERNS.put("email", "[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
		PATTERNS.put("globalid", "[A-Za-z0-9]+\\.[A-Za-z0-9\\-]+");
	}

	/**
	 * Compiled validators
	 */
	private static Map<String, Pattern> validators = new ConcurrentHashMap<String, Pattern>();

	/**
	 * Compile all validators
	 */
	public static void preload() {
		for (String name : PATTERNS.keySet()) {
			getValidator(name);
		}
	}

	/**
	 * Get a validator
	 * @param name validator name
	 * @return pattern or null for an unknown name
	 */
	public static Pattern getValidator(String name) {
		return PATTERNS.containsKey(name) ? validators.computeIfAbsent(name, k -> Pattern.compile(PATTERNS.get(k))) : null;
	}
}

/*
 * Loads message texts from ResourceBundles under a core and a custom base package, and uses them
 * to build task names and descriptions. getTranslations builds a map with two entries, keyed by
 * CORE_NAMESPACE and CUSTOM_NAMESPACE, through buildTranslations, getResourceBundlesByLocale and
 * fillNamespace, and caches it per locale. translate looks a key up in that map and fills in {n}
 * placeholders. The key-based setName and setDescription translate the key into both "de" and "en"
 * and store the pair on the task as a JSON object string. When that JSON exceeds the field limit,
 * they shorten one chosen parameter.
 */
package com.elbedor.contentnode.activiti.i18n;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.activiti.engine.delegate.DelegateTask;
import org.activiti.engine.impl.util.json.JSONException;
import org.activiti.engine.impl.util.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TranslationManagerImpl implements TranslationManager {
	public final static String DEFAULT_CORE_RESOURCE_BUNDLE = "Messages-Core";

	private static final String BASE_PACKAGE_CORE = "com.elbedor.contentnode.activiti.i18n.core";
	private static final String BASE_PACKAGE_CUSTOM = "com.elbedor.contentnode.activiti.i18n.custom";

	/**
	 * Only locales in this set are cached by getTranslations; any other locale is rebuilt from the
	 * bundles on every call.
	 */
	private static final Set<Locale> AVAILABLE_LOCALES = new HashSet<>(Arrays.asList(Locale.getAvailableLocales()));

	private final static Logger logger = LoggerFactory.getLogger(TranslationManagerImpl.class);
	private List<String> coreBundleNames;
	private List<String> customBundleNames;
	/**
	 * Per-locale cache shared by all callers; a ConcurrentHashMap so concurrent getTranslations
	 * calls can read and insert without extra locking.
	 */
	private Map<Locale, Map<String, Map<String, String>>> translationsByLocale = new ConcurrentHashMap<Locale, Map<String, Map<String, String>>>();

	/**
	 * A null or empty core list falls back to the single default bundle name. A null custom list
	 * becomes empty, so the custom namespace is then an empty map. Both lists are stored by
	 * reference as passed.
	 */
	public TranslationManagerImpl(List<String> coreBundles, List<String> customBundles) {
		if (coreBundles == null || coreBundles.isEmpty()) {
			coreBundles = Arrays.asList(DEFAULT_CORE_RESOURCE_BUNDLE);
		}
		coreBundleNames = coreBundles;

		if (customBundles == null) {
			customBundles = new ArrayList<>();
		}
		customBundleNames = customBundles;
	}

	@Override
	public Map<String, Map<String, String>> getTranslations(Locale locale) {
		Map<String, Map<String, String>> translation = translationsByLocale.get(locale);
		if (translation != null) {
			return translation;
		}
		translation = buildTranslations(locale);
		// Two threads may both build a map for the same locale. putIfAbsent keeps the first one
		// stored and the other caller returns that instance, so all callers share one cached map
		// per locale.
		if (AVAILABLE_LOCALES.contains(locale)) {
			Map<String, Map<String, String>> existing = translationsByLocale.putIfAbsent(locale, translation);
			if (existing != null) {
				return existing;
			}
		}
		return translation;
	}

	@Override
	public String translate(String key, Locale locale, String... parameters) {
		String translation = null;
		Map<String, Map<String, String>> translations = getTranslations(locale);
		// Custom entries win over core entries for the same key. If neither namespace has the key,
		// the key itself becomes the text, e.g. "unknown.key" is returned with its parameters
		// still applied.
		translation = translations.get(CUSTOM_NAMESPACE).get(key);
		if (translation == null) {
			translation = translations.get(CORE_NAMESPACE).get(key);
		}
		// If no translation has been found, return the key instead
		if (translation == null) {
			translation = key;
		}

		// Now translation has been filled in, this is the string that needs the parameter injected
		if (translation != null) {
			int i = 0;
			for (String param : parameters) {
				// Placeholder {i} is replaced by the i-th parameter, resolved for the locale's
				// language by getParameter. quoteReplacement makes $ and \ in the value literal
				// rather than group references. A placeholder with no matching parameter stays in
				// the text.
				translation = translation.replaceAll("\\{" + i + "\\}", Matcher.quoteReplacement(getParameter(locale.getLanguage(), param)));
				i++;
			}
		}
		return translation;
	}

	/**
	 * Parameters may be passed as json objects having the language key as a property, e.g.:
	 * {
	 *     "en": "The English parameter",
	 *     "de": "Der deutsche parameter"
	 * }
	 * If the passed parameter is a json object, parse it. Otherwise return the parameter
	 * 
	 * @param key
	 * @param param
	 * @return
	 */
	private String getParameter(String key, String param) {
		// A parameter such as {"en":"Report","de":"Bericht"} yields "Bericht" for language "de";
		// plain text fails to parse as JSON and is returned unchanged.
		try {
			JSONObject o = new JSONObject(param);
			return o.getString(key);
		} catch (JSONException e) {
			return param;
		}
	}

	private Map<String, Map<String, String>> buildTranslations(Locale locale) {

		// Both namespace maps are created even when no bundle is found, so translate can call get
		// on either without a null check.
		List<ResourceBundle> coreBundles = getResourceBundlesByLocale(BASE_PACKAGE_CORE, locale, coreBundleNames);
		List<ResourceBundle> customBundles = getResourceBundlesByLocale(BASE_PACKAGE_CUSTOM, locale, customBundleNames);

		Map<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();
		translations.put(CORE_NAMESPACE, new HashMap<String, String>());
		translations.put(CUSTOM_NAMESPACE, new HashMap<String, String>());

		// fill namespaces
		fillNamespace(CORE_NAMESPACE, coreBundles, translations);
		fillNamespace(CUSTOM_NAMESPACE, customBundles, translations);

		return translations;
	}

	private void fillNamespace(String namespace, List<ResourceBundle> bundles, Map<String, Map<String, String>> translations) {
		for (ResourceBundle bundle : bundles) {
			Enumeration<String> keys = bundle.getKeys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				// Within one namespace, a key present in several bundles keeps the value from the
				// bundle listed last.
				translations.get(namespace).put(key, bundle.getString(key));
			}
		}
	}

	private List<ResourceBundle> getResourceBundlesByLocale(String basePackage, Locale locale, List<String> bundleNames) {
		List<ResourceBundle> result = new ArrayList<>();
		for (String bundleName : bundleNames) {
			if (bundleName != null && !bundleName.trim().isEmpty()) {
				try {
					// The full name is the base package plus the configured name, e.g. the default
					// core bundle resolves to
					// com.elbedor.contentnode.activiti.i18n.core.Messages-Core, found with
					// ResourceBundle's usual locale fallback.
					ResourceBundle bundle = ResourceBundle.getBundle(basePackage + "." + bundleName, locale);
					result.add(bundle);
				} catch (MissingResourceException e) {
					// A missing bundle is logged and skipped instead of failing the whole build,
					// so only its keys are absent.
					logger.info("Could not find resource bundle with name: {}", bundleName);
					logger.debug("ResourceBundle lookup failed with the following exception", e);
				}
			}
		}
		return result;
	}

	/**
	 * Builds a valid json string as JSONObject. If the json string length exceeds the given limit, the parameter at ellipsisIndex is ellipsized.
	 * 
	 * @param key
	 * @param limit
	 * @param ellipsisIndex
	 * @param parameters
	 * @return
	 */
	private String getJsonWithLimit(String key, int limit, int ellipsisIndex, String... parameters) {
		// Get all available translations
		Map<String, String> translations = Stream.of("de", "en")
				.collect(Collectors.toMap(locale -> locale, locale -> translate(key, new Locale(locale), parameters)));
		// The result has the shape {"de":"…","en":"…"}, and its full length is what gets compared
		// with the task field limit.
		String json = new JSONObject(translations).toString();
		if (json.length() > limit && ellipsisIndex >= 0 && ellipsisIndex < parameters.length) {
			// If the placeholder appears once in each language text, cutting n characters shrinks
			// the JSON by about 2n, and the +3 covers the appended dots. Example: JSON of 300
			// characters with limit 255 gives an excess of 45, ceil(22.5) = 23, plus 3 = 26
			// characters cut.
			int diff = (int) Math.ceil((float) (json.length() - limit) / 2) + 3;
			// A parameter no longer than the cut is left whole, and the JSON is returned as built.
			if (parameters[ellipsisIndex].length() > diff) {
				// The shortened value is written back into the caller's parameters array before
				// both texts are rebuilt.
				parameters[ellipsisIndex] = parameters[ellipsisIndex].substring(0, parameters[ellipsisIndex].length() - diff) + "...";
				// Passing -1 as the index stops any further shortening, so at most one cut is made
				// per call.
				return getJsonWithLimit(key, limit, -1, parameters);
			}
		}
		return json;
	}

	@Override
	public void setName(DelegateTask task, String name) {
		task.setName(name);
	}

	@Override
	public void setName(DelegateTask task, Map<String, String> name) {
		// The map is serialized as a JSON object, the same language-keyed shape that the key-based
		// overload produces.
		task.setName(new JSONObject(name).toString());
	}

	@Override
	public void setName(DelegateTask task, String key, int ellipsisIndex, String... parameters) {
		task.setName(getJsonWithLimit(key, TASK_NAME_MAXLENGTH, ellipsisIndex, parameters));
	}

	@Override
	public void setDescription(DelegateTask task, String description) {
		task.setDescription(description);
	}

	@Override
	public void setDescription(DelegateTask task, Map<String, String> description) {
		task.setDescription(new JSONObject(description).toString());
	}

	@Override
	public void setDescription(DelegateTask task, String key, int ellipsisIndex, String... parameters) {
		task.setDescription(getJsonWithLimit(key, TASK_DESCRIPTION_MAXLENGTH, ellipsisIndex, parameters));
	}

}

package com.elbedor.contentnode.activiti.i18n;

import java.util.Locale;
import java.util.Map;

import org.activiti.engine.delegate.DelegateTask;

/**
 * Resolves message keys into translated text. Sets task names and descriptions, either as plain
 * text or as a JSON object that maps language to text.
 */
public interface TranslationManager {

	/**
	 * Namespace that translate() searches second. A custom entry with the same key takes
	 * precedence.
	 */
	public final static String CORE_NAMESPACE = "CORE";

	public final static String CUSTOM_NAMESPACE = "CUSTOM";

	/**
	 * Upper bound for the JSON string built for a task name from a key. A longer result gets one
	 * parameter shortened.
	 */
	public final static int TASK_NAME_MAXLENGTH = 255;

	/**
	 * Same bound as for task names, applied to task descriptions.
	 */
	public final static int TASK_DESCRIPTION_MAXLENGTH = 4000;

	/**
	 * Gets the translations for the given locale.
	 * 
	 * @param locale
	 * @return
	 */
	Map<String, Map<String, String>> getTranslations(Locale locale);

	/**
	 * Translates the given key using the supplied parameters.
	 * 
	 * @param key Key to translate
	 * @param locale Locale in which the key should be translated
	 * @param parameters Parameters to replace. Parameter usage in message: {0},{1},{2},...
	 * @return Translated message
	 */
	String translate(String key, Locale locale, String... parameters);

	/**
	 * Sets the name of the supplied {@link DelegateTask}
	 * 
	 * @param task
	 * @param taskName
	 */
	void setName(DelegateTask task, String taskName);

	/**
	 * Sets the name of the supplied {@link DelegateTask}
	 * 
	 * @param task Task to update
	 * @param taskNames Map of language (key) and name (value)
	 */
	void setName(DelegateTask task, Map<String, String> taskNames);

	/**
	 * Sets the name of the supplied {@link DelegateTask}
	 * 
	 * @param task Task to update
	 * @param key Key of the name
	 * @param ellipsisIndex Index of the parameter to ellipsize or -1
	 * @param parameters Parameter keys to build the name
	 */
	void setName(DelegateTask task, String key, int ellipsisIndex, String... parameters);

	/**
	 * Sets the description of the supplied {@link DelegateTask}
	 * 
	 * @param task
	 * @param taskDescription
	 */
	void setDescription(DelegateTask task, String taskDescription);

	/**
	 * Sets the description of the supplied {@link DelegateTask}
	 * 
	 * @param task Task to update
	 * @param taskDescription Map of language (key) and description (value)
	 */
	void setDescription(DelegateTask task, Map<String, String> taskDescription);

	/**
	 * Sets the description of the supplied {@link DelegateTask}
	 * 
	 * @param task Task to update
	 * @param key Key of the description
	 * @param ellipsisIndex Index of the parameter to ellipsize or -1
	 * @param parameters Parameter keys to build the description
	 */
	void setDescription(DelegateTask task, String key, int ellipsisIndex, String... parameters);

}

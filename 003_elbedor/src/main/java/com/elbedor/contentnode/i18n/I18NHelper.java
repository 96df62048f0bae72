package com.elbedor.contentnode.i18n;

import com.elbedor.api.lib.exception.NodeException;
import com.elbedor.contentnode.object.File;
import com.elbedor.contentnode.object.Folder;
import com.elbedor.contentnode.object.NodeObject;
import com.elbedor.contentnode.object.Page;
import com.elbedor.lib.i18n.CNI18nString;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Helper for translated texts with parameters: the placeholders {0}, {1}, ... of the translation
 * are replaced by the given parameters.
 */
public final class I18NHelper {

	/**
	 * Get the translation of the key with the parameters filled in
	 * @param key key
	 * @param params parameters
	 * @return translated text
	 */
	public static String get(String key, String... params) {
		CNI18nString text = new CNI18nString(key);
		for (String param : params) {
			text.addParameter(param);
		}
		return text.toString();
	}

	/**
	 * Get the path of the object for messages: the names of the folders from the root folder down and the name of the
	 * object, separated by slashes
	 * @param object object
	 * @return path
	 * @throws NodeException
	 */
	public static String getPath(NodeObject object) throws NodeException {
		Deque<String> names = new ArrayDeque<>();
		Folder folder = object instanceof Folder ? ((Folder) object).getMother()
				: object instanceof Page ? ((Page) object).getFolder() : object instanceof File ? ((File) object).getFolder() : null;

		names.push(String.valueOf(getName(object)));
		while (folder != null) {
			names.push(folder.getName());
			folder = folder.getMother();
		}
		return "/" + String.join("/", names);
	}

	/**
	 * Get the name of the object, as its getName() answers it (for messages naming the object)
	 * @param object object
	 * @return name, null if the object has no name
	 */
	public static String getName(NodeObject object) {
		try {
			Object name = object.getClass().getMethod("getName").invoke(object);
			return name != null ? name.toString() : null;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}

package com.elbedor.contentnode.etc;

/**
 * Sets the UI language of the thread (by its code) until it is closed; closing restores the
 * language that was set before.
 */
public class LangTrx implements AutoCloseable {

	/**
	 * Language id that was set before
	 */
	protected int previousLanguageId;

	/**
	 * Set the UI language with the code ("de" has id 1, "en" id 2)
	 * @param code language code
	 */
	public LangTrx(String code) {
		previousLanguageId = ContentNodeHelper.getLanguageId();
		ContentNodeHelper.setLanguageId("de".equals(code) ? 1 : 2);
	}

	@Override
	public void close() {
		ContentNodeHelper.setLanguageId(previousLanguageId);
	}
}

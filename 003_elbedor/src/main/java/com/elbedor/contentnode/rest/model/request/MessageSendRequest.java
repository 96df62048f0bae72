package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * REST request of msg/send: a message in several languages to users and groups.
 */
public class MessageSendRequest implements Serializable {
	private static final long serialVersionUID = -7307361153391542385L;

	private List<Integer> toUserId;

	private List<Integer> toGroupId;

	private Map<String, String> translations;

	/**
	 * Get the ids of the receiving users
	 * @return user ids
	 */
	public List<Integer> getToUserId() {
		return toUserId;
	}

	/**
	 * Set the ids of the receiving users
	 * @param toUserId user ids
	 */
	public void setToUserId(List<Integer> toUserId) {
		this.toUserId = toUserId;
	}

	/**
	 * Get the ids of the receiving groups
	 * @return group ids
	 */
	public List<Integer> getToGroupId() {
		return toGroupId;
	}

	/**
	 * Set the ids of the receiving groups
	 * @param toGroupId group ids
	 */
	public void setToGroupId(List<Integer> toGroupId) {
		this.toGroupId = toGroupId;
	}

	/**
	 * Get the message texts per language code
	 * @return translations
	 */
	public Map<String, String> getTranslations() {
		return translations;
	}

	/**
	 * Set the message texts per language code
	 * @param translations translations
	 */
	public void setTranslations(Map<String, String> translations) {
		this.translations = translations;
	}
}

package com.elbedor.contentnode.rest.model.request;

import java.io.Serializable;

/**
 * Request to create a content tag in a page
 */
public class ContentTagCreateRequest implements Serializable {
	private static final long serialVersionUID = 1250223927L;

	private String magicValue;

	private Integer constructId;

	private String keyword;

	/**
	 * Get the magic value (value of the first editable part)
	 * @return magic value (value of the first editable part)
	 */
	public String getMagicValue() {
		return magicValue;
	}

	/**
	 * Set the magic value (value of the first editable part)
	 * @param magicValue magic value (value of the first editable part)
	 */
	public void setMagicValue(String magicValue) {
		this.magicValue = magicValue;
	}

	/**
	 * Get the id of the construct
	 * @return id of the construct
	 */
	public Integer getConstructId() {
		return constructId;
	}

	/**
	 * Set the id of the construct
	 * @param constructId id of the construct
	 */
	public void setConstructId(Integer constructId) {
		this.constructId = constructId;
	}

	/**
	 * Get the keyword of the construct
	 * @return keyword of the construct
	 */
	public String getKeyword() {
		return keyword;
	}

	/**
	 * Set the keyword of the construct
	 * @param keyword keyword of the construct
	 */
	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}

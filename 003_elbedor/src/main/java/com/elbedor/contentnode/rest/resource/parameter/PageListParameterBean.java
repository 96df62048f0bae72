package com.elbedor.contentnode.rest.resource.parameter;

import java.util.List;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.QueryParam;

/**
 * Parameter bean for lists of pages
 */
public class PageListParameterBean implements Cloneable {
	/**
	 * Id of the node (channel) in which the pages are listed
	 */
	@QueryParam("nodeId")
	public Integer nodeId;

	/**
	 * Code of the language of the listed pages
	 */
	@QueryParam("language")
	public String language;

	/**
	 * True to list a page in another language when it has no variant in the given language
	 */
	@QueryParam("langfallback")
	@DefaultValue("true")
	public boolean langFallback = true;

	/**
	 * True to add the language variants to the pages
	 */
	@QueryParam("langvars")
	@DefaultValue("false")
	public boolean languageVariants = false;

	/**
	 * True for only inherited, false for only local pages, null for all
	 */
	@QueryParam("inherited")
	public Boolean inherited;

	/**
	 * Ids of the markup languages (of the templates) of the listed pages
	 */
	@QueryParam("includeMlId")
	public List<Integer> includeMlIds;

	/**
	 * Ids of the markup languages (of the templates) of pages that are not listed
	 */
	@QueryParam("excludeMlId")
	public List<Integer> excludeMlIds;

	/**
	 * Set the node id
	 * @param nodeId node id
	 * @return fluent API
	 */
	public PageListParameterBean setNodeId(Integer nodeId) {
		this.nodeId = nodeId;
		return this;
	}

	/**
	 * Set the language code
	 * @param language language code
	 * @return fluent API
	 */
	public PageListParameterBean setLanguage(String language) {
		this.language = language;
		return this;
	}

	/**
	 * Set the language fallback flag
	 * @param langFallback true for the fallback
	 * @return fluent API
	 */
	public PageListParameterBean setLangFallback(boolean langFallback) {
		this.langFallback = langFallback;
		return this;
	}

	/**
	 * Set the language variants flag
	 * @param languageVariants true to add the language variants
	 * @return fluent API
	 */
	public PageListParameterBean setLanguageVariants(boolean languageVariants) {
		this.languageVariants = languageVariants;
		return this;
	}

	/**
	 * Set the inherited filter
	 * @param inherited true for only inherited, false for only local pages, null for all
	 * @return fluent API
	 */
	public PageListParameterBean setInherited(Boolean inherited) {
		this.inherited = inherited;
		return this;
	}

	/**
	 * Set the ids of the markup languages of the listed pages
	 * @param includeMlIds markup language ids
	 * @return fluent API
	 */
	public PageListParameterBean setIncludeMlIds(List<Integer> includeMlIds) {
		this.includeMlIds = includeMlIds;
		return this;
	}

	/**
	 * Set the ids of the markup languages of pages that are not listed
	 * @param excludeMlIds markup language ids
	 * @return fluent API
	 */
	public PageListParameterBean setExcludeMlIds(List<Integer> excludeMlIds) {
		this.excludeMlIds = excludeMlIds;
		return this;
	}

	@Override
	public PageListParameterBean clone() {
		try {
			return (PageListParameterBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}

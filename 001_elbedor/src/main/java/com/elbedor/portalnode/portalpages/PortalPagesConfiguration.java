package com.elbedor.portalnode.portalpages;

import java.util.List;
import java.util.Vector;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The pages section of the portal configuration (static pages) and, as base class of
 * {@link PortalPagesUserSetting}, the page settings of a user:
 * <code>&lt;pages-section&gt;&lt;parameters&gt;..&lt;/parameters&gt;&lt;pages&gt;&lt;page&gt;..&lt;/page&gt;&lt;/pages&gt;&lt;/pages-section&gt;</code>.
 */
@XmlRootElement(name = "pages-section")
@XmlAccessorType(XmlAccessType.NONE)
public class PortalPagesConfiguration {

	@XmlElement(name = "parameters")
	protected JAXBparametersType parameters;

	@XmlElement(name = "pages", type = PortalPages.class)
	protected JAXBpagesType pages;

	/**
	 * Link the positions and portlets of the pages to their page and position
	 */
	public void init() {
		if (pages == null) {
			return;
		}
		JAXBpageType[] pageArray = pages.getPage();
		for (int i = 0; i < pageArray.length; i++) {
			PortalPage page = (PortalPage) pageArray[i];
			if (!page.isSetPositions()) {
				continue;
			}
			JAXBpositionType[] positions = page.getPositions().getPosition();
			for (int p = 0; p < positions.length; p++) {
				PortletPosition position = (PortletPosition) positions[p];
				position.page = page;
				if (position.isSetPortlets()) {
					JAXBportletType[] portlets = position.getPortlets().getPortlet();
					for (int q = 0; q < portlets.length; q++) {
						((PortletInPosition) portlets[q]).initialize(position, page);
					}
				}
			}
		}
	}

	/**
	 * @return true when pages are set
	 */
	public boolean isSetPages() {
		return pages != null;
	}

	/**
	 * @return the pages
	 */
	public JAXBpagesType getPages() {
		return pages;
	}

	/**
	 * @param pages the pages
	 */
	public void setPages(JAXBpagesType pages) {
		this.pages = pages;
	}

	/**
	 * @return the parameters
	 */
	public JAXBparametersType getParameters() {
		return parameters;
	}

	/**
	 * @param parameters the parameters
	 */
	public void setParameters(JAXBparametersType parameters) {
		this.parameters = parameters;
	}

	/**
	 * @param id parameter id
	 * @return value or null
	 */
	public String getParameter(String id) {
		if (parameters != null) {
			for (JAXBpropertyType parameter : parameters.getParameter()) {
				if (id.equals(parameter.getId())) {
					return parameter.getValue() != null ? parameter.getValue().trim() : null;
				}
			}
		}
		return null;
	}

	/**
	 * @param id page id
	 * @return the page (also when its rule does not match) or null
	 */
	public PortalPage getPortalPage(String id) {
		return getPortalPage(id, true);
	}

	/**
	 * @param id page id
	 * @param includeHidden true to also find pages whose rule does not match
	 * @return the page or null
	 */
	public PortalPage getPortalPage(String id, boolean includeHidden) {
		if (pages == null || id == null) {
			return null;
		}
		JAXBpageType[] pageArray = pages.getPage();
		for (int i = 0; i < pageArray.length; i++) {
			if (id.equals(pageArray[i].getId())) {
				PortalPage page = (PortalPage) pageArray[i];
				return includeHidden || page.verify() ? page : null;
			}
		}
		return null;
	}

	/**
	 * @return the first page whose rule matches, or null
	 */
	public PortalPage getFirstPortalPage() {
		JAXBpageType[] verified = getPageVerified();
		return verified.length > 0 ? (PortalPage) verified[0] : null;
	}

	/**
	 * @return the pages whose rule matches
	 */
	public JAXBpageType[] getPageVerified() {
		List<JAXBpageType> verified = new Vector<JAXBpageType>();
		if (pages != null) {
			JAXBpageType[] pageArray = pages.getPage();
			for (int i = 0; i < pageArray.length; i++) {
				if (((PortalPage) pageArray[i]).verify()) {
					verified.add(pageArray[i]);
				}
			}
		}
		return verified.toArray(new JAXBpageType[verified.size()]);
	}
}

package com.elbedor.portalnode.portalpages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The page settings of a user as stored (marshalled) in a portal property.
 */
@XmlRootElement(name = "pages-setting")
@XmlAccessorType(XmlAccessType.NONE)
public class PagesSection extends PortalPagesConfiguration {
}

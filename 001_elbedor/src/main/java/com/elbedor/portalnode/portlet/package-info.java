/**
 * Portlet applications of the portal; PortletAppConfiguration and PortletConfiguration are bound to portlet.xml.
 */
@XmlSchema(namespace = "http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.elbedor.portalnode.portlet;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

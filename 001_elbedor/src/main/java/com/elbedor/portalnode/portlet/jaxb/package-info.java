/**
 * JAXB binding of portlet.xml (portlet-app 2.0).
 */
@XmlSchema(namespace = "http://java.sun.com/xml/ns/portlet/portlet-app_2_0.xsd", elementFormDefault = XmlNsForm.QUALIFIED)
package com.elbedor.portalnode.portlet.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;

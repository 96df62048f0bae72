/**
 * Bindings of the view XML (JAXB 1.0 style implementation classes); fields are bound.
 */
@XmlAccessorType(XmlAccessType.FIELD)
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

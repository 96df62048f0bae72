/**
 * Views, component generators and action invokers: subclasses of the view bindings in
 * {@link com.elbedor.portalnode.genericmodules.object.jaxb.impl}. Their own members are not bound.
 */
@XmlAccessorType(XmlAccessType.NONE)
package com.elbedor.portalnode.genericmodules.object.generator;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

package com.elbedor.lib.xnl.result.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A dependency of an XNL result on an object: &lt;dependency id="..." type="..." event="..." ignore="..."/&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBdependencyType {

	@XmlAttribute
	protected String id;

	@XmlAttribute
	protected Integer type = 0;

	@XmlAttribute
	protected Integer event = 0;

	@XmlAttribute
	protected Integer ignore = 0;

	public String getId() {
		return id;
	}

	public Integer getType() {
		return type;
	}

	public Integer getEvent() {
		return event;
	}

	public Integer getIgnore() {
		return ignore;
	}
}

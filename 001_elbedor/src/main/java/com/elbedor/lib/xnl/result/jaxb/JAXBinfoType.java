/*
 * JAXB binding for one message of an XNL result. Under field access, type and key map to XML
 * attributes, while the unannotated text and detail fields map to child elements of the same name.
 */
package com.elbedor.lib.xnl.result.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A message of an XNL result: &lt;info type="error|warn|..." key="..."&gt;&lt;text/&gt;&lt;detail/&gt;&lt;/info&gt;
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class JAXBinfoType {

	@XmlAttribute
	protected String type;

	@XmlAttribute
	protected String key;

	protected String text;

	protected String detail;

	public String getType() {
		return type;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public String getDetail() {
		return detail;
	}
}

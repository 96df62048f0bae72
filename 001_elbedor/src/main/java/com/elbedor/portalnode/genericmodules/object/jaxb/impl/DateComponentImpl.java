/*
 * Adds date settings to the shared form-component binding: a date format pattern, a formatter id,
 * a format description, and earliest and latest dates. All values stay Strings here and are
 * neither parsed nor checked. Each has a getter, a setter and a non-null isSet check.
 */
package com.elbedor.portalnode.genericmodules.object.jaxb.impl;

import javax.xml.bind.annotation.*;

/**
 * Binding of the element datecomponent.
 */
public class DateComponentImpl extends AbstractFormComponentImpl {

	/**
	 * dateformat and dateformatterid are separate attributes, and this class does not choose
	 * between them when both are set.
	 */
	@XmlAttribute(name = "dateformat")
	protected String dateformat;

	@XmlAttribute(name = "dateformatterid")
	protected String dateformatterid;

	@XmlAttribute(name = "formatdescription")
	protected String formatDescription;

	/**
	 * mindate and maxdate are kept as raw text, so their format is decided by whoever reads them,
	 * not by this class.
	 */
	@XmlAttribute(name = "mindate")
	protected String mindate;

	@XmlAttribute(name = "maxdate")
	protected String maxdate;

	public String getDateformat() {
		return dateformat;
	}

	public void setDateformat(String dateformat) {
		this.dateformat = dateformat;
	}

	public boolean isSetDateformat() {
		return dateformat != null;
	}

	public String getDateformatterid() {
		return dateformatterid;
	}

	public void setDateformatterid(String dateformatterid) {
		this.dateformatterid = dateformatterid;
	}

	public boolean isSetDateformatterid() {
		return dateformatterid != null;
	}

	public String getFormatDescription() {
		return formatDescription;
	}

	public void setFormatDescription(String formatDescription) {
		this.formatDescription = formatDescription;
	}

	public boolean isSetFormatDescription() {
		return formatDescription != null;
	}

	public String getMindate() {
		return mindate;
	}

	public void setMindate(String mindate) {
		this.mindate = mindate;
	}

	public boolean isSetMindate() {
		return mindate != null;
	}

	public String getMaxdate() {
		return maxdate;
	}

	public void setMaxdate(String maxdate) {
		this.maxdate = maxdate;
	}

	public boolean isSetMaxdate() {
		return maxdate != null;
	}
}

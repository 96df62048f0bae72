package com.elbedor.portalnode.genericmodules.plugins.form.component;

import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A date input: the value is a {@link Date}, entered in the date format (default the short date
 * format of the locale) and checked against the minimum and maximum date.
 */
public class DateComponent extends AbstractValueComponent {

	private Locale locale;

	private String dateFormat;

	private String dateFormatterId;

	private I18nString formatDescription;

	private Date minDate;

	private Date maxDate;

	/**
	 * Create an instance
	 * @param id id
	 * @param label label
	 * @param locale locale of the date format
	 */
	public DateComponent(String id, String label, Locale locale) {
		super(id);
		if (label != null) {
			initLabel(label);
		}
		this.locale = locale != null ? locale : Locale.getDefault();
	}

	public void initDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public void initDateFormatterId(String dateFormatterId) {
		this.dateFormatterId = dateFormatterId;
	}

	public void initFormatDescription(I18nString formatDescription) {
		this.formatDescription = formatDescription;
	}

	public void initMinDate(Date minDate) {
		this.minDate = minDate;
	}

	public void initMaxDate(Date maxDate) {
		this.maxDate = maxDate;
	}

	/**
	 * @return the format of the entered dates
	 */
	protected DateFormat getDateFormat() {
		DateFormat format = dateFormat != null ? new SimpleDateFormat(dateFormat, locale) : DateFormat.getDateInstance(DateFormat.SHORT, locale);

		format.setLenient(false);
		return format;
	}

	/**
	 * The entered text is parsed; text that is no date is kept so the error can be shown
	 * @see com.elbedor.portalnode.genericmodules.plugins.form.component.AbstractValueComponent#toValue(java.util.List)
	 */
	protected Object toValue(List posted) {
		String text = posted.isEmpty() || posted.get(0) == null ? "" : posted.get(0).toString().trim();

		if (text.length() == 0) {
			return null;
		}
		try {
			return getDateFormat().parse(text);
		} catch (ParseException e) {
			return text;
		}
	}

	protected void onCheckComponentErrors() {
		super.onCheckComponentErrors();
		Object value = getResultValue();

		if (value instanceof String) {
			setError("v", "Invalid date.");
		} else if (value instanceof Date) {
			if (minDate != null && ((Date) value).before(minDate)) {
				setError("v", "The date is too early.");
			}
			if (maxDate != null && ((Date) value).after(maxDate)) {
				setError("v", "The date is too late.");
			}
		}
	}

	public FormRenderData render(Prefixer prefix, RenderStyle style) {
		FormRenderData data = super.render(prefix, style);
		Object value = getResultValue();

		data.put("value", value instanceof Date ? getDateFormat().format((Date) value) : value);
		data.put("formatdescription", formatDescription);
		data.put("dateformatterid", dateFormatterId);
		return data;
	}
}

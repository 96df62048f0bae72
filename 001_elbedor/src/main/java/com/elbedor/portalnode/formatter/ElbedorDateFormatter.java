package com.elbedor.portalnode.formatter;

import com.elbedor.api.lib.i18n.Language;
import com.elbedor.api.portalnode.imp.AbstractElbedorImp;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Imp formatting dates in the language of the module's portal. Named formats are the imp
 * parameters (name: SimpleDateFormat pattern) and the styles SHORT, MEDIUM, LONG, FULL and
 * STANDARD (= MEDIUM); any other name is used as pattern itself (an invalid pattern gives MEDIUM).
 */
public class ElbedorDateFormatter extends AbstractElbedorImp implements ElbedorContextImpInterface {

	private ElbedorPortletContext context;

	/**
	 * @see com.elbedor.portalnode.formatter.ElbedorContextImpInterface#setElbedorPortletContext(com.elbedor.api.portalnode.portlet.ElbedorPortletContext)
	 */
	public void setElbedorPortletContext(ElbedorPortletContext context) {
		this.context = context;
	}

	/**
	 * Format the current date
	 * @param format name of the format
	 * @return formatted date
	 */
	public String formatDate(String format) {
		return formatDate(new Date(), format);
	}

	/**
	 * Format a date
	 * @param date date
	 * @param format name of the format
	 * @return formatted date
	 */
	public String formatDate(Date date, String format) {
		Language language = context != null ? context.getLanguage() : null;
		Locale locale = language != null && language.getLocale() != null ? language.getLocale() : Locale.getDefault();
		Object pattern = parameters != null ? parameters.get(format) : null;
		DateFormat dateFormat;

		if (pattern != null) {
			dateFormat = new SimpleDateFormat(pattern.toString(), locale);
		} else if ("SHORT".equals(format)) {
			dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		} else if ("MEDIUM".equals(format) || "STANDARD".equals(format)) {
			dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
		} else if ("LONG".equals(format)) {
			dateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
		} else if ("FULL".equals(format)) {
			dateFormat = DateFormat.getDateInstance(DateFormat.FULL, locale);
		} else {
			try {
				dateFormat = new SimpleDateFormat(format, locale);
			} catch (IllegalArgumentException e) {
				// neither a configured name nor a valid pattern
				dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
			}
		}
		return dateFormat.format(date);
	}
}

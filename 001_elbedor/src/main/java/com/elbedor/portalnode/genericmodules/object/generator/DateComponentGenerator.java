/*
 * Builds a date form field from configuration and moves its value between the form, stored content
 * objects, resolvables and maps. generateFormComponent must run first: it stores the view and
 * creates the DateComponent that every fill and processing method later reads. Stored values are
 * whole seconds since the epoch, written as decimal strings. Reading multiplies them by 1000 into
 * a Date, and fillToObject divides the milliseconds by 1000 to store them again. preProcessing can
 * block a save when the uniqueness setting is on and another object of the same type already holds
 * the same value.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceNotAvailableException;
import com.elbedor.api.lib.datasource.DatasourceRecordSet;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentAttribute;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DateComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DateComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DateComponentGenerator extends DateComponentImpl implements GeneratorInterface {

	private static NodeLogger logger = NodeLogger.getNodeLogger(DateComponentGenerator.class);

	/**
	 * View captured by generateFormComponent and used later for attribute lookup, error logging,
	 * the datasource and i18n.
	 */
	private View view;

	/**
	 * Uniqueness setting read by preProcessing; while it is null the uniqueness check is skipped.
	 */
	private FormBoolSettings unique;

	/**
	 * Created by generateFormComponent; the fill and processing methods dereference it, so they
	 * must not be called before that method.
	 */
	private DateComponent dateComponent;

	static final int TEXT_LENGTH = 20;

	public FormComponent generateFormComponent(View view, String prefix) throws IllegalComponentIdException {
		this.view = view;

		// The field's locale is taken from the portlet context's language.
		dateComponent = new DateComponent(getFormComponentName(prefix), getLabel(), view.getModule().getElbedorPortletContext().getLanguage().getLocale());

		if (isSetComponentClass()) {
			dateComponent.initClassName(getComponentClass());
		}
		// Visible, enabled and optional are applied only when the configured value is a PBoolean.
		// Each must be initialised with the view first, so its expressions are evaluated by this
		// view's evaluator.
		if (isSetVisible()) {
			Object visible = getVisible();

			if (visible instanceof PBoolean) {
				((PBoolean)visible).init(view);
				dateComponent.initVisible((PBoolean)visible);
			}
		}
		if (isSetEnabled()) {
			Object enabled = getEnabled();

			if (enabled instanceof PBoolean) {
				((PBoolean)enabled).init(view);
				dateComponent.initEnabled((PBoolean)enabled);
			}
		}
		if (isSetOptional()) {
			Object optional = getOptional();

			if (optional instanceof PBoolean) {
				((PBoolean)optional).init(view);
				dateComponent.initOptional((PBoolean)optional);
			}
		}
		dateComponent.initHelp(getHelp());
		// Min and max dates are always parsed with this fixed year-month-day pattern, regardless
		// of any configured display format or formatter id.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

		if (isSetDateformatterid()) {
			dateComponent.initDateFormatterId(getDateformatterid());
		}

		if (isSetDateformat()) {
			dateComponent.initDateFormat(getDateformat());
		}

		if (isSetFormatDescription()) {
			dateComponent.initFormatDescription(view.getFormPlugin().i18n(getFormatDescription()));
		}

		if (isSetMaxdate()) {
			try {
				// A bound that fails to parse is only logged; the component is then left without
				// that limit.
				dateComponent.initMaxDate(df.parse(getMaxdate()));
			} catch (ParseException e) {
				logger.warn("Error parsing maxdate.", e);
			}
		}

		if (isSetMindate()) {
			try {
				dateComponent.initMinDate(df.parse(getMindate()));
			} catch (ParseException e) {
				logger.warn("Error parsing mindate.", e);
			}
		}

		if (isSetProperties()) {
			ComponentPropertiesType.PropertyType[] parameters = getProperties().getPropertyList();

			for (int i = 0; i < parameters.length; i++) {
				dateComponent.initComponentProperty(parameters[i].getId(), parameters[i].getValue());
			}
		}
		view.setFirstComponent(dateComponent);
		return dateComponent;
	}

	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	public String getPropertyId() {
		return getId();
	}

	/**
	 * Only the attribute's first value is read, and resetIterator ensures getNextValue returns it.
	 * Example: "1700000000" becomes 1700000000000 ms. A non-numeric value logs and clears the
	 * field, and an empty value clears it. If the attribute is not found, the field and its errors
	 * are left untouched.
	 */
	public void fillFromObject(ElbedorContentObject object) {
		if (object == null) {
			dateComponent.clear();
			dateComponent.clearErrors();
		} else {
			try {
				ElbedorContentAttribute attribute = view.getAttributeByName(getPropertyId(), object);

				if (attribute != null) {
					attribute.resetIterator();
					String dateValue = attribute.getNextValue();

					if (dateValue != null && dateValue.length() > 0) {
						try {
							Date date = new Date(Long.parseLong(dateValue) * 1000);
							dateComponent.setDefaultValue(date);
						} catch (NumberFormatException ex) {
							NodeLogger.getLogger(getClass()).error("error while setting date into component '" + getId() + "'", ex);
							dateComponent.clear();
						}
					} else {
						dateComponent.clear();
					}
					dateComponent.clearErrors();
				}
			} catch (Exception e) {
				view.getFormPlugin().logError("cannot fill object attribute into form", e);
			}
		}
	}

	/**
	 * A Date is used directly, while a non-empty String or a Number is taken as seconds. Other
	 * types, and empty strings, clear the field. With a null property id nothing happens, even for
	 * a null object.
	 */
	public void fillFromResolvable(Resolvable object) {
		String propertyId = getPropertyId();

		if (propertyId != null) {
			if (object == null) {
				dateComponent.clear();
				dateComponent.clearErrors();
			} else {
				Object dateValue = object.get(getPropertyId());

				if (dateValue instanceof Date) {
					dateComponent.setDefaultValue((Date)dateValue);
				} else if (dateValue instanceof String && ((String)dateValue).length() > 0) {
					try {
						Date date = new Date(Long.parseLong((String)dateValue) * 1000);
						dateComponent.setDefaultValue(date);
					} catch (NumberFormatException ex) {
						NodeLogger.getLogger(getClass()).error("error while setting date into component '" + getId() + "'", ex);
						dateComponent.clear();
					}
				} else if (dateValue instanceof Number) {
					try {
						// longValue drops any fraction, so 1.9 seconds becomes 1 and then 1000 ms.
						Date date = new Date(((Number)dateValue).longValue() * 1000);
						dateComponent.setDefaultValue(date);
					} catch (NumberFormatException ex) {
						NodeLogger.getLogger(getClass()).error("error while setting date into component '" + getId() + "'", ex);
						dateComponent.clear();
					}
				} else {
					dateComponent.clear();
				}
				dateComponent.clearErrors();
			}
		}
	}

	/**
	 * A Date result is stored as seconds using integer division, so 1500 ms becomes "1". Any other
	 * result stores null. The attribute name is added to writtenAttributes only if absent, so this
	 * method adds no duplicates.
	 */
	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
		if (object == null) {
			return;
		}

		try {
			ElbedorContentAttribute attribute = view.getAttributeByName(getPropertyId(), object);

			if (attribute != null) {
				Object dateObject = dateComponent.getResultValue();

				if (dateObject instanceof Date) {
					object.setAttribute(attribute.getAttributeName(), Long.toString(((Date)dateObject).getTime() / 1000));
				} else {
					object.setAttribute(attribute.getAttributeName(), null);
				}
				if (!writtenAttributes.contains(attribute.getAttributeName())) {
					writtenAttributes.add(attribute.getAttributeName());
				}
			}
		} catch (Exception e) {
			view.getFormPlugin().logError("cannot set object attribute from form", e);
		}
	}

	public void fillToMap(Map map) {
		if (getPropertyId() != null) {
			// Stores the raw result value, such as a Date, rather than the seconds string used by
			// fillToObject.
			map.put(getPropertyId(), dateComponent.getResultValue());
		}
	}

	public boolean preProcessing(com.elbedor.lib.content.ElbedorContentObject object, int action) {
		// The check runs only for action 0 or 1, with a uniqueness setting and property id
		// present, and when the setting evaluates true for this field. In every other case the
		// save proceeds.
		if ((action == 1 || action == 0) && unique != null && getPropertyId() != null && (unique.getBoolValue(dateComponent))) {
			try {
				ElbedorContentAttribute attr = object.getAttribute(getPropertyId());

				attr.resetIterator();
				// Only the first attribute value takes part in the comparison.
				String value = attr.getNextValue();

				Datasource ds = view.getModule().getElbedorPortletContext().getDatasource(view.getDatasource());
				RuleTree ruletree = view.getModule().getElbedorPortletContext().createPortalRuleTree();
				StringBuffer rule = new StringBuffer();

				// The rule matches objects of the same type with an equal attribute value but a
				// different id; the value is compared as a quoted string.
				rule.append(" object.obj_type == ");
				rule.append(object.getObjectType());
				rule.append(" AND object.");
				rule.append(getPropertyId());
				rule.append(" == \"");
				rule.append(value);
				rule.append("\"");
				rule.append(" AND object.obj_id != ");
				rule.append(object.getObjectId());
				ruletree.parse(rule.toString());
				ds.setRuleTree(ruletree);
				DatasourceRecordSet dsRecordSet = null;
				int count=ds.getCount2();

				// Only a zero count passes. A nonzero count, or any of the caught exceptions,
				// falls through to the error below.
				if (count == 0) {
					return true;
				}
			} catch (ParserException e) {
				Logger.getLogger(getClass()).warn("Parser error while checking unique TextComponent.", e);
			} catch (CMSUnavailableException e) {
				Logger.getLogger(getClass()).warn("Database error while checking unique TextComponent.", e);
			} catch (DatasourceNotAvailableException e) {
				Logger.getLogger(getClass()).warn("Database error while checking unique TextComponent.", e);
			} catch (NodeIllegalArgumentException e) {
				Logger.getLogger(getClass()).warn("Illegal Argument error while checking unique TextComponent.", e);
			}
			// The field gets the translated error and focus, and returning false signals that the
			// save must not proceed.
			dateComponent.setError(view.getModule().i18n("Field is not unique.").toString());
			dateComponent.focus();
			return false;
		} else {
			return true;
		}
	}

	public void postProcessing(com.elbedor.lib.content.ElbedorContentObject object, int action) {}

	public void setVersionTimestamp(int versionTimestamp) {}
}

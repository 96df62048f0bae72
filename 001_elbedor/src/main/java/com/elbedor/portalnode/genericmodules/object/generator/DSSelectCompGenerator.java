package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.Expression;
import com.elbedor.api.lib.expressionparser.ExpressionParser;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.lib.base.CMSUnavailableException;
import com.elbedor.lib.base.NodeIllegalArgumentException;
import com.elbedor.lib.content.ElbedorContentAttribute;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.VersionedObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceSelectComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceSelectComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Generator class for datasource select fields
 */
public class DSSelectCompGenerator extends DatasourceSelectComponentImpl implements
		GeneratorInterface {

	/**
	 * the correspondending view
	 */
	private View view;

	/**
	 * the generated DatasourceSelectComponent
	 */
	private DatasourceSelectComponent datasourceSelectComponent;

	/**
	 * generate the datasource select component and register it to the view
	 * @param view
	 * @param idPrefix
	 */
	public FormComponent generateFormComponent(View view, String idPrefix)
			throws IllegalComponentIdException {
		// Must run before any fill or setVersionTimestamp call, since those methods use view and
		// datasourceSelectComponent without a null check.
		this.view = view;
		this.datasourceSelectComponent = new DatasourceSelectComponent(getFormComponentName(idPrefix));

		// init multivalue
		if (isSetMultivalue()) {
			this.datasourceSelectComponent.initMultiValue(isMultivalue());
		} else {
			this.datasourceSelectComponent.initMultiValue(false);
		}

		// init component class
		if (isSetComponentClass()) {
			this.datasourceSelectComponent.initClassName(getComponentClass());
		}

		// prepare visible attribute
		if (isSetVisible()) {
			// Only PBoolean values are used, and each is bound to the view before it is handed
			// over; any other value type leaves the component default.
			Object visible = getVisible();
			if (visible instanceof PBoolean) {
				((PBoolean) visible).init(view);
				this.datasourceSelectComponent.initVisible((PBoolean) visible);
			}
		}
		
		// prepare enabled attribute
		if (isSetEnabled()) {
			Object enabled = getEnabled();
			if (enabled instanceof PBoolean) {
				((PBoolean) enabled).init(view);
				this.datasourceSelectComponent.initEnabled((PBoolean) enabled);
			}
		}
		
		// prepare optional attribute
		if (isSetOptional()) {
			Object optional = getOptional();
			if (optional instanceof PBoolean) {
				((PBoolean) optional).init(view);
				this.datasourceSelectComponent.initOptional((PBoolean) optional);
			}
		}

		// set sort by attribute or use name attribute as default sort by attribute
		if (isSetSortBy()) {
			this.datasourceSelectComponent.initSortBy(getSortBy());
		} else {
			this.datasourceSelectComponent.initSortBy(getNameAttribute());
		}

		// set sort order
		if (isSetSortOrder()) {
			if ("desc".equalsIgnoreCase(getSortOrder())) {
				this.datasourceSelectComponent.initSortOrder(2);
			} else {
				this.datasourceSelectComponent.initSortOrder(1);
			}
		} else {
			this.datasourceSelectComponent.initSortOrder(1);
		}

		// set help
		this.datasourceSelectComponent.initHelp(getHelp());

		// set datasource id
		this.datasourceSelectComponent.initDatasource(isSetDatasource() ? getDatasource() : view.getModule()
				.getElbedorPortletContext().getStringModuleParameter("datasource"));

		// set attribute names
		if (isSetNameAttribute()) {
			this.datasourceSelectComponent.initNameAttribute(getNameAttribute());
		}
		if (isSetValueAttribute()) {
			this.datasourceSelectComponent.initValueAttribute(getValueAttribute());
		}

		// set label
		this.datasourceSelectComponent.initLabel(getLabel());

		// parse expression
		try {
			// A rule that fails to parse is only logged, so the component gets no expression, but
			// the evaluator below is still set.
			Expression expr = ExpressionParser.getInstance().parse(getRule());

			this.datasourceSelectComponent.initExpression(expr);
		} catch (ParserException e) {
			NodeLogger.getNodeLogger(DSSelectCompGenerator.class).error("Error while parsing expression {" + getRule() + "}", e);
		}
		this.datasourceSelectComponent.initExpressionEvaluator(view.getViewExpressionEvaluator());

		// prepare properties
		if (isSetProperties()) {
			ComponentPropertiesType.PropertyType[] params = getProperties().getPropertyList();

			for (int i = 0; i < params.length; i++) {
				// Properties are passed in the order they are listed in the configuration.
				this.datasourceSelectComponent.initComponentProperty(params[i].getId(), params[i].getValue());
			}
		}

		view.setFirstComponent(this.datasourceSelectComponent);
		return this.datasourceSelectComponent;
	}

	/**
	 * create the form component name of the field
	 * @param prefix
	 * @return the form component name
	 */
	public String getFormComponentName(String prefix) {
		return GeneratorHelper.getFormComponentName(prefix, this);
	}

	/**
	 * get the name for the assigned object property
	 * @return name for the assigned object property
	 */
	public String getPropertyId() {
		return getId();
	}

	/**
	 * preprocessing for filling an object with the value from the form component
	 * @param object
	 * @param action action id for processing
	 * @return always true
	 */
	public boolean preProcessing(ElbedorContentObject object, int action) {
		return true;
	}

	/**
	 * postprocessing for filling an object with the value from the form component
	 * @param object
	 * @param action action id for processing
	 */
	public void postProcessing(ElbedorContentObject object, int action) {
	}

	/**
	 * Method to fill values from the given object to the form component
	 * @param object object to fill from
	 */
	public void fillFromObject(ElbedorContentObject object) {
		// With no object the selection and errors are cleared and the timestamp is set to -1, the
		// same value used for resolvables that are not versioned.
		if (object == null) {
			datasourceSelectComponent.clear();
			datasourceSelectComponent.clearErrors();
			datasourceSelectComponent.setVersionTimestamp(-1);
		} else {
			// The timestamp is taken before the attribute lookup, so it changes even when the
			// attribute is missing or the lookup fails.
			datasourceSelectComponent.setVersionTimestamp(object.getVersionTimestamp());

			try {
				ElbedorContentAttribute attr = view.getAttributeByName(getPropertyId(), object);

				// A missing attribute leaves the previous value and errors in place.
				if (attr != null) {
					// Called before every read below, so each fill starts from the same position
					// in the attribute.
					attr.resetIterator();
					if (attr.isMultivalue()) {
						List values = new Vector();

						// attribute type 2 holds object references
						if (attr.getAttributeType() == 2) {
							for (Iterator iter = attr.objectIterator(); iter.hasNext();) {
								values.add(iter.next());
							}
						} else {
							for (Iterator iter = attr.valueIterator(); iter.hasNext();) {
								values.add(iter.next());
							}
						}
						datasourceSelectComponent.setDefaultValue(values);
					} else {
						// Single-value attributes take only one entry: the referenced object for
						// type 2, the plain value otherwise.
						if (attr.getAttributeType() == 2) {
							datasourceSelectComponent.setDefaultValue(attr.getNextContentObject());
						} else {
							datasourceSelectComponent.setDefaultValue(attr.getNextValue());
						}
					}
					datasourceSelectComponent.clearErrors();
				}
			} catch (CMSUnavailableException e) {
				// On failure the form keeps its previous value, and only the timestamp set above
				// has changed.
				view.getFormPlugin().logError("cannot fill object attribute into form", e);
			}
		}
	}
	
	/**
	 * Method to fill values from the given resolvable to the form component
	 * @param object object to fill from
	 */
	public void fillFromResolvable(Resolvable object) {
		String propertyId = getPropertyId();
		// Without a property id nothing is touched, not even the errors.
		if (propertyId != null) {
			if (object == null) {
				datasourceSelectComponent.clear();
				datasourceSelectComponent.setVersionTimestamp(-1);
			} else {
				datasourceSelectComponent.setDefaultValue(object.get(getPropertyId()));
				
				if (object instanceof VersionedObject) {
					datasourceSelectComponent.setVersionTimestamp(((VersionedObject) object).getVersionTimestamp());
				} else {
					datasourceSelectComponent.setVersionTimestamp(-1);
				}
			}
			datasourceSelectComponent.clearErrors();
		}
	}

	/**
	 * Method to fill the value of the form component into the given object
	 * @param object object to fill into
	 * @param writtenAttributes list of written attribute names
	 */
	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
		// A null object is skipped without adding anything to writtenAttributes.
		if (object == null) {
			return;
		}

		try {
			ElbedorContentAttribute attr = view.getAttributeByName(getPropertyId(), object);

			if (attr != null) {
				// Selected resolvables are stored as the value of this attribute, contentid unless
				// valueAttribute is configured; selections that are not resolvable are stored
				// unchanged.
				String valueAttr = "contentid";

				if (isSetValueAttribute()) {
					valueAttr = getValueAttribute();
				}
				if (attr.isMultivalue()) {
					Object selectedObject = datasourceSelectComponent.getResultValue();

					if (selectedObject instanceof Collection) {
						Collection values = (Collection) selectedObject;
						// The array has one slot per selected entry, so i stays in range while the
						// collection is unchanged.
						Object[] setValues = new Object[values.size()];
						Object singleSelectedObject;
						int i = 0;

						for (Iterator iter = values.iterator(); iter.hasNext();) {
							singleSelectedObject = iter.next();

							if (singleSelectedObject instanceof Resolvable) {
								setValues[i++] = ((Resolvable) singleSelectedObject).get(valueAttr);
							} else {
								setValues[i++] = singleSelectedObject;
							}
						}
						object.setAttribute(attr.getAttributeName(), setValues);
					} else if (selectedObject instanceof Resolvable) {
						object.setAttribute(attr
								.getAttributeName(), ((Resolvable) selectedObject).get(valueAttr));
					} else {
						object.setAttribute(attr.getAttributeName(), selectedObject);
					}
				} else {
					Object value = datasourceSelectComponent.getResultValue();

					if (value instanceof Resolvable) {
						object.setAttribute(attr.getAttributeName(), ((Resolvable) value).get(valueAttr));
					} else if (value == null) {
						object.setAttribute(attr.getAttributeName(), (Object) null);
					} else {
						object.setAttribute(attr.getAttributeName(), value);
					}
				}
				// Each attribute name is recorded only once even if several components write it;
				// writtenAttributes must be non-null whenever the attribute exists.
				if (!writtenAttributes.contains(attr.getAttributeName())) {
					writtenAttributes.add(attr.getAttributeName());
				}
			}
		} catch (NodeIllegalArgumentException e) {
			view.getFormPlugin().logError("cannot set object attribute from form", e);
		} catch (CMSUnavailableException e) {
			view.getFormPlugin().logError("cannot set object attribute from form", e);
		}
	}
	
	/**
	 * Method to fill the form component to the given map
	 * @param map map to fill into
	 */
	public void fillToMap(Map map) {
		// Without a property id no entry is made; the value stored is the raw result, not
		// converted through valueAttribute.
		if (getPropertyId() != null) {
			map.put(getPropertyId(), datasourceSelectComponent.getResultValue());
		}
	}
	
	public void setVersionTimestamp(int versionTimestamp) {
		datasourceSelectComponent.setVersionTimestamp(versionTimestamp);
	}
}

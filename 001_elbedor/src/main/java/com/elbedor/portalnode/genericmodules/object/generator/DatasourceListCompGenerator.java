/*
 * Builds a datasource list form component from its configured settings and moves data between that
 * component and content objects, resolvables or maps. generateFormComponent must run first,
 * because every fill method, getContext and both inner listeners use the view and component it
 * stores. It also fills in a default datasource, binds column links and boolean flags to the view,
 * and registers listeners for link selection and advanced search. The value exchanged is the
 * component's "items" property: fillFromResolvable turns a collection or single resolvable into a
 * datasource, while fillToObject and fillToMap read the items back out.
 */
package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.ResolvableDatasource;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.actions.PluggableActionContextProvider;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.Column;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.Link;
import com.elbedor.portalnode.genericmodules.object.jaxb.LinkList;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceListComponentImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Generator class for datasource list components
 */
public class DatasourceListCompGenerator extends DatasourceListComponentImpl implements GeneratorInterface,
		PluggableActionContextProvider {
	/**
	 * the view, where the field is contained
	 */
	private View view;

	/**
	 * the form component that is generated
	 */
	private DatasourceListComponent datasourceListComponent;
	
	public FormComponent generateFormComponent(View view, String idPrefix)
			throws IllegalComponentIdException {
		this.view = view;
		this.datasourceListComponent = new DatasourceListComponent(getFormComponentName(idPrefix));
		// The component calls back into getContext on this generator whenever it needs an action
		// context for pluggable actions.
		this.datasourceListComponent.setPluggableActionContextProvider(this);

		if (isSetComponentClass()) {
			this.datasourceListComponent.initClassName(getComponentClass());
		}

		// The settings object is changed in place, so the module's default datasource is part of
		// the settings handed to initSettings below.
		if (!getSettings().isSetDatasource()) {
			getSettings().setDatasource(view.getModule().getElbedorPortletContext().getStringModuleParameter("datasource"));
		}

		// Links, link lists and visible flags of every column are bound to the view before
		// initSettings; only instances of the generator classes and PBoolean receive init, other
		// values are left untouched.
		for (Iterator iter = getSettings().getColumns().getColumn().iterator(); iter.hasNext();) {
			Column column = (Column) iter.next();

			if (column.isSetLink()) {
				Link link = column.getLink();

				if (link instanceof LinkGenerator) {
					((LinkGenerator) link).init(view);
				}
			}
			if (column.isSetLinks()) {
				LinkList links = column.getLinks();

				if ((Object) links instanceof LinkListGenerator) {
					((LinkListGenerator) (Object) links).init(view);
				}
			}

			if (column.isSetVisible()) {
				Object visible = column.getVisible();

				// The column flag is only initialised here and stays inside the column settings
				// that initSettings passes on.
				if (visible instanceof PBoolean) {
					((PBoolean) visible).init(view);
				}
			}
		}

		this.datasourceListComponent.setExpressionEvaluator(view.getViewExpressionEvaluator());
		this.datasourceListComponent.initSettings(getSettings());
		this.datasourceListComponent.initHelp(getSettings().getHelp());
		if (getSettings().isSetLabel()) {
			this.datasourceListComponent.initLabel(getSettings().getLabel());
		}
		// Each listener is registered under the event name the component raises for it; the two
		// inner classes below handle link clicks and advanced search.
		this.datasourceListComponent.addListener("onLinkSelect", new DatasourceListCompGeneratorLinkActionListener());
		this.datasourceListComponent.addListener("onAdvancedSearch", new DatasourceListCompGeneratorASearchActionListener());

		// Each flag reaches the component only when it is a PBoolean, after init binds it to the
		// view; a value of any other type is ignored.
		if (getSettings().isSetVisible()) {
			Object visible = getSettings().getVisible();

			if (visible instanceof PBoolean) {
				((PBoolean) visible).init(view);
				this.datasourceListComponent.initVisible((PBoolean) visible);
			}
		}
		if (getSettings().isSetEnabled()) {
			Object enabled = getSettings().getEnabled();

			if (enabled instanceof PBoolean) {
				((PBoolean) enabled).init(view);
				this.datasourceListComponent.initEnabled((PBoolean) enabled);
			}
		}
		if (getSettings().isSetOptional()) {
			Object optional = getSettings().getOptional();

			if (optional instanceof PBoolean) {
				((PBoolean) optional).init(view);
				this.datasourceListComponent.initOptional((PBoolean) optional);
			}
		}
		if (getSettings().isSetStickyselection()) {
			Object stickySelection = getSettings().getStickyselection();
			
			if (stickySelection instanceof PBoolean) {
				((PBoolean) stickySelection).init(view);
				this.datasourceListComponent.initStickySelection((PBoolean) stickySelection);
			}
		}

		// prepare properties
		if (getSettings().isSetProperties()) {
			ComponentPropertiesType.PropertyType[] params = getSettings().getProperties().getPropertyList();

			for (int i = 0; i < params.length; i++) {
				this.datasourceListComponent.initComponentProperty(params[i].getId(), params[i].getValue());
			}
		}

		// The same instance kept in the field is registered with the view and returned, so later
		// fill calls act on what the view shows.
		view.setFirstComponent(this.datasourceListComponent);

		return this.datasourceListComponent;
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
	 * Method to fill the form component from the given object
	 * @param object object to fill from
	 */
	public void fillFromObject(ElbedorContentObject object) {
		// A content object is read through the resolvable path, so its attribute type is not
		// inspected and no version timestamp is set.
		fillFromResolvable(object);
	}
	
	/**
	 * Method to fill the from component from the given object
	 * @param object object to fill from
	 */
	public void fillFromResolvable(Resolvable object) {
		String propertyId = getPropertyId();
		
		if (propertyId != null) {
			if (object != null) {
				Object value = object.get(propertyId);
				
				// A collection becomes the list's datasource, e.g. three resolvables give three
				// rows; a single resolvable is wrapped in a one-element collection; anything else,
				// including null, clears the items property.
				if (value instanceof Collection) {
	    			Datasource ds = new ResolvableDatasource((Collection) value);

	    			datasourceListComponent.setDatasource(ds);
	    		} else if (value instanceof Resolvable) {
	    			Collection col = new Vector();
	    			col.add(value);
	    			Datasource ds = new ResolvableDatasource(col);

	    			datasourceListComponent.setDatasource(ds);
	    		} else {
					// An InsufficientPrivilegesException from setProperty is ignored, so filling
					// carries on without an error.
					try {
						datasourceListComponent.setProperty("items", null);
					} catch (InsufficientPrivilegesException e) {
					}
	    		}
			} else {
				try {
					datasourceListComponent.setProperty("items", null);
				} catch (InsufficientPrivilegesException e) {
				}
				// With no object, the items property is reset first and then clear is called on
				// the component.
				datasourceListComponent.clear();
			}
		}
	}

	/**
	 * Method to fill the items of the form component into the given object
	 * @param object object to fill into
	 * @param writtenAttributes list of written attribute names
	 */
	public void fillToObject(ElbedorContentObject object, List writtenAttributes) {
		if (getPropertyId() != null) {
			// Any exception while reading items or setting the attribute is logged and not passed
			// to the caller; writtenAttributes is never updated here.
			try {
				Object values = datasourceListComponent.get("items");

				if (values instanceof Collection) {
					Collection valuesCol = (Collection) values;
					
					// The items are copied into an array, e.g. two listed objects give an Object
					// array of length 2 set on the attribute named by the property id; a
					// non-collection value sets null.
					object.setAttribute(getPropertyId(), valuesCol.toArray(new Object[valuesCol.size()]));
				} else {
					object.setAttribute(getPropertyId(), null);
				}
			} catch (Exception ex) {
				Logger logger = NodeLogger.getLogger(this.getClass());

				logger.error("Error while filling data from component {" + getId() + "} into object", ex);
			}
		}
	}
	
	/**
	 * Method to fill the form component to the given map
	 * @param map map to fill into
	 */
	public void fillToMap(Map map) {
		if (getPropertyId() != null) {
			// Unlike fillToObject, the raw items value goes into the map, whether a collection or
			// not.
			map.put(getPropertyId(), datasourceListComponent.get("items"));
		}
	}

	public PortalPluggableActionContext getContext() {
		// A new context is built on each call, wrapping this list component together with the
		// view's module, event broker and the module's portlet request.
		PortalPluggableActionContext actionContext = new GenericPluggableActionContext(view.getModule(), view, datasourceListComponent,
				view.getEventBroker(), view.getModule().getPortletRequest());

		return actionContext;
	}

	public void setVersionTimestamp(int versionTimestamp) {
		datasourceListComponent.setVersiontimestamp(versionTimestamp);
	}

	class DatasourceListCompGeneratorLinkActionListener implements ActionListener {
		public void onEvent(ActionEvent event) {
			Object clickedObject = event.getParameter("object");
			Object linkObject = event.getParameter("linkobject");
			Object actionContainerObject = event.getParameter("actioncontainer");

			// Both the clicked object and the link must be present and of the right type before
			// any view switch or action is triggered.
			if ((clickedObject != null) && (linkObject != null) && (clickedObject instanceof Resolvable) && (linkObject instanceof Link)) {
				Link link = (Link) linkObject;
				Resolvable resObj = (Resolvable) clickedObject;
				// Without a view id, getViewByName receives null; only when it finds a view is
				// that view made active and the link's sets applied using the clicked object.
				String viewId = link.isSetViewId() ? link.getViewId() : null;
				View targetView = view.getViews().getViewByName(viewId);

				if (targetView != null) {
					view.getViews().setActiveView(viewId);
					targetView.doSet(link.getSets(), resObj);
				}

				if (link.isSetAction() && link.getAction().length() > 0) {
					String action = link.getAction();
					// The action becomes an event name by upper-casing its first letter and
					// prefixing "on", e.g. "delete" gives "onDelete"; the length check above keeps
					// substring from failing on an empty action.
					String eventName = "on" + action.substring(0, 1).toUpperCase() + action.substring(1);

					ActionEvent e = new DefaultActionEvent(eventName);
					e.setParameter("object", resObj);

					try {
						// The event goes to the topic of this module's view, built from the module
						// id and the view id.
						view.getModule().getElbedorPortletContext().getEventBroker().distributeEvent(e,
								"portal.modules." + view.getModule().getModuleId() + ".views." + view.getId());
					} catch (NoEventsAllowedException ex) {
						NodeLogger.getLogger(getClass()).error(
								"error on action " + action + " in objectlistcomponent " + getId(), ex);
					}
				}
			}
			// Independent of the link branch, an ActionSequenceInvoker container runs its sequence
			// with a fresh context and the current portlet action request and response; the
			// clicked object is added as "object" when it is resolvable.
			if ((actionContainerObject != null) && (actionContainerObject instanceof ActionSequenceInvoker)) {
				PortalPluggableActionContext actionContext = new GenericPluggableActionContext(view.getModule(), view,
						datasourceListComponent, view.getEventBroker(), view.getModule().getPortletRequest());

				if ((clickedObject != null) && (clickedObject instanceof Resolvable)) {
					actionContext.addAdditionalActionData("object", (Resolvable) clickedObject);
				}

				((ActionSequenceInvoker) actionContainerObject).invokeSequence(actionContext,
						PortletRequestContext.getActionRequest(), PortletRequestContext.getActionResponse());
			}
		}
	}

	class DatasourceListCompGeneratorASearchActionListener implements ActionListener {
		/**
		 * Advanced search switches views like a link click, but applies the link's sets without
		 * any clicked object.
		 */
		public void onEvent(ActionEvent event) {
			Object linkObject = event.getParameter("linkobject");

			if (linkObject != null && linkObject instanceof Link) {
				Link link = (Link) linkObject;
				String viewId = link.isSetViewId() ? link.getViewId() : null;
				View targetView = view.getViews().getViewByName(viewId);

				if (targetView != null) {
					view.getViews().setActiveView(viewId);
					targetView.doSet(link.getSets());
				}
			}
		}
	}
}

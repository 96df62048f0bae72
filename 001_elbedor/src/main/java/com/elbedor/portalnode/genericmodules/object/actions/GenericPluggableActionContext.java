/*
 * Gathers everything a pluggable action in a portlet needs while it runs: the portlet, an optional
 * view, the form component, the event broker and the request. Responses of earlier actions are
 * kept per action id and exposed through one resolver, and hand-added data through another. Both
 * resolvers are registered with the view, portal, form and module under fixed names in a base
 * object map, which backs a property setter and is repeated in each rule tree. View ids are turned
 * into targets by the inner AddressedView, which splits 'view.nestedForm' at the first dot, so the
 * fill, clear, switch and hide methods can act on a whole view or on one nested form in it.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.event.NoEventsAllowedException;
import com.elbedor.api.portalnode.plugin.ViewPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.templateengine.TemplateProcessor;
import com.elbedor.lib.base.MapResolver;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.portalnode.genericmodules.object.actions.context.JavaxContextResolvable;
import com.elbedor.portalnode.genericmodules.object.generator.NestedFormComponentGenerator;
import com.elbedor.portalnode.genericmodules.object.generator.View;
import com.elbedor.portalnode.genericmodules.object.generator.Views;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.rule.PortalRuleTree;
import com.elbedor.portalnode.portlet.ContextChangeableWrapper;
import com.elbedor.portalnode.portlet.ContextResolvableWrapper;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.portlet.PortletRequest;

/**
 * Portlet pluggable action context implementation.
 */
public class GenericPluggableActionContext implements PortalPluggableActionContext {

	/**
	 * A resolver which resolves parameters from the responses of one action,
	 * the most recently added response first.
	 */
	protected class ActionResponseResolver implements Resolvable {

		/**
		 * List of action responses
		 */
		protected List actionResponseList = new Vector();

		/**
		 * Create a new resolver for the responses of an action.
		 * @param actionResponse first action response from which to load the data
		 */
		public ActionResponseResolver(PluggableActionResponse actionResponse) {
			// The first response starts the list; later ones are inserted ahead of it by
			// addActionResponse.
			this.actionResponseList.add(actionResponse);
		}

		/**
		 * Add an additional action response
		 * @param actionResponse action response data
		 */
		public void addActionResponse(PluggableActionResponse actionResponse) {
			// Inserting at index 0 makes the newest response win in get: if two responses of the
			// same action both set 'id', the one added second is found first.
			actionResponseList.add(0, actionResponse);
		}

		/**
		 * @see com.elbedor.api.lib.resolving.Resolvable#getProperty(java.lang.String)
		 */
		public Object getProperty(String key) {
			return get(key);
		}

		/**
		 * @see com.elbedor.api.lib.resolving.Resolvable#get(java.lang.String)
		 */
		public Object get(String key) {
			// Searches from newest to oldest and returns the first non-null value, so a null in a
			// newer response falls through to an older one; with no match the result is null.
			for (Iterator iterator = actionResponseList.iterator(); iterator.hasNext();) {
				PluggableActionResponse response = (PluggableActionResponse) iterator.next();
				Object value = response.getParameter(key);

				if (value != null) {
					return value;
				}
			}
			return null;
		}

		/**
		 * @see com.elbedor.api.lib.resolving.Resolvable#canResolve()
		 */
		public boolean canResolve() {
			return true;
		}

	}
    
    /**
     * The portlet
     */
    private ElbedorPortlet module;
    
    /**
     * The view
     */
    private View view;
    
    /**
     * The form component
     */
    private FormComponent component;
    
    /**
     * Event broker
     */
    private EventBroker eventBroker;
    
    /**
     * The action response map 
     */
    private Map actionResponseMap;
    
    /**
     * Resolvable for the action response map
     */
    private Resolvable actionResolvable;
    
    /**
     * Map of hand written additional action data
     */
    private Map additionalDataMap;
    
    /**
     * Resolvable for the additional data map
     */
    private Resolvable dataResolvable;
	
	/**
	 * Property setter over the base object map; clearView resolves dotted view paths through it.
	 */
	private PropertySetter contextSetter;

    /**
     * Portlet request
     */
    private PortletRequest portletRequest;

	/**
	 * Named root objects for context expressions, filled once in the constructor and handed out
	 * only as a read-only map by getBaseObjects.
	 */
	private Map contextBaseObjects;
    
    /**
     * Create an instance of the action context
     * @param module portlet instance to provide the context for
     * @param view view (may be null)
     * @param component form component
     * @param eventBroker event broker (needed to trigger events)
     * @param request portlet request
     */
    public GenericPluggableActionContext(ElbedorPortlet module, View view, FormComponent component, EventBroker eventBroker, PortletRequest request) {
        this.module = module;
        this.view = view;
        this.component = component;
        this.eventBroker = eventBroker;
        this.portletRequest = request;
        // The response and data maps and their resolvers are created before the base objects
        // below, which register those resolvers under 'actions' and 'data'.
        this.actionResponseMap = new HashMap();
        this.actionResolvable = new MapResolver(this.actionResponseMap);
        this.additionalDataMap = new HashMap();
        this.dataResolvable = new MapResolver(this.additionalDataMap);
		this.contextBaseObjects = new HashMap();
		contextBaseObjects.put("view", view);
		contextBaseObjects.put("portal", new PropertyResolver(Portal.getCurrentPortal()));
		contextBaseObjects.put("actions", getActionResolver());
		contextBaseObjects.put("data", getAdditionalDataResolver());
		// Without a view, 'form' and 'views' are stored as null values.
		contextBaseObjects.put("form", view != null ? view.getFormPlugin() : null);
		contextBaseObjects.put("views", view != null ? view.getViews() : null);
		contextBaseObjects.put("module", module);
		contextBaseObjects.put("javax", new JavaxContextResolvable(view));
		// Built last so that its resolver covers all eight entries.
		contextSetter = new PropertySetter(new MapResolver(contextBaseObjects));
    }

    /**
     * Get the form component
     * @return form component
     */
    public FormComponent getComponent() {
        return component;
    }
    
    /**
     * Retrieve the portlet instance
     * @return the portlet instance
     */
    public ElbedorPortlet getModule() {
        return module;
    }
    
    /**
     * Get the view
     * @return the view
     */
    public View getView() {
        return view;
    }
    
    /**
     * Trigger an event with the given data
     * @param event event to trigger
     */
    public void triggerEvent(ActionEvent event) throws NoEventsAllowedException {
        // The event goes to the broker with null as the second argument; a
        // NoEventsAllowedException from distributeEvent passes on to the caller.
        eventBroker.distributeEvent(event, null);
    }
    
    /**
     * Add an action response for the action ID
     * @param actionId action id
     * @param actionResponse action response
     */
    public void addActionResponse(String actionId, PluggableActionResponse actionResponse) {
        // Responses are grouped per action id: the first one creates an ActionResponseResolver,
        // and later ones for the same id are pushed to its front, so 'actions' resolves an id to
        // the newest values it produced.
        if (!actionResponseMap.containsKey(actionId)) {
            actionResponseMap.put(actionId, new ActionResponseResolver(actionResponse));
        } else {
            ((ActionResponseResolver) actionResponseMap.get(actionId)).addActionResponse(actionResponse);
        }
    }
    
    
    /**
     * Get the action resolver (contains all responses processed by
     *         the actions so far)
     * @see com.elbedor.api.portalnode.action.PluggableActionContext#getActionResolver()
     */
    public Resolvable getActionResolver() {
        return actionResolvable;
    }
    
    /**
     * @see com.elbedor.api.portalnode.action.PluggableActionContext#addAdditionalActionData(java.lang.String, java.lang.Object)
     */
    public void addAdditionalActionData(String key, Object object) {
        // A null value removes the key instead of storing null, so a later lookup of that key
        // finds nothing.
        if (object == null) {
            additionalDataMap.remove(key);
        } else {
            additionalDataMap.put(key, object);
        }
    }
    
    /**
     * @see com.elbedor.api.portalnode.action.PluggableActionContext#getAdditionalDataResolver()
     */
    public Resolvable getAdditionalDataResolver() {
        return dataResolvable;
    }
	
	public RuleTree getRuleTree() {
		// Builds a fresh rule tree on each call with the same names as the base object map, except
		// that the portal goes to the PortalRuleTree constructor rather than being added as a
		// 'portal' resolver.
		RuleTree ruleTree = new PortalRuleTree(Portal.getCurrentPortal());

		ruleTree.addResolver("views", view != null ? view.getViews() : null);
		ruleTree.addResolver("view", view);
		ruleTree.addResolver("actions", getActionResolver());
		ruleTree.addResolver("data", getAdditionalDataResolver());
		ruleTree.addResolver("form", view != null ? view.getFormPlugin() : null);
		ruleTree.addResolver("module", getModule());
		ruleTree.addResolver("javax", new JavaxContextResolvable(view));
		
		return ruleTree;
	}
	
	/**
	 * Get the portlet request object.
	 * @return the portlet request object.
	 */
	public PortletRequest getPortletRequest() {
		return portletRequest;
	}
	
	public PropertySetter getContextPropertySetter() {
		return contextSetter;
	}
	
	public Map getBaseObjects() {
		// Callers get a read-only wrapper and cannot add or replace root names.
		return Collections.unmodifiableMap(contextBaseObjects);
	}
	
	public void fillObjectFromForm(Resolvable object, List writtenAttributes) {
		// Only content objects are filled; any other Resolvable, or a missing view, is ignored
		// without notice.
		if (object instanceof ElbedorContentObject && view != null) {
			view.fillObjectFromForm((ElbedorContentObject) object, writtenAttributes);
		}
	}
	
	public boolean fillObjectFromForm(String viewId, Resolvable object, List writtenAttributes) {
		if (object instanceof ElbedorContentObject && view != null) {
			// The target is looked up by id among view.getViews(), and false means the id is
			// unknown. A non-content object or a missing view still returns true without filling
			// anything.
			View targetView = view.getViews().getViewById(viewId);

			if (targetView == null) {
				return false;
			}
			targetView.fillObjectFromForm((ElbedorContentObject) object, writtenAttributes);
		}
		return true;
	}
	
	public void fillMapFromForm(Map componentData) {
		if (view != null) {
			view.fillMapFromForm(componentData);
		}
	}
	
	public boolean fillMapFromForm(String viewId, Map componentData) {
		// The id may address a view ('edit') or a nested form in it ('edit.address'). If the
		// nested form is not found, as in 'edit.missing', the whole view 'edit' is filled instead.
		AddressedView addressedView = new AddressedView(viewId);

		if (!addressedView.isSetView()) {
			return false;
		}
		if (addressedView.isSetNestedForm()) {
			addressedView.getNestedForm().fillMapFromForm(componentData);
		} else {
			addressedView.getAddressedView().fillMapFromForm(componentData);
		}
		return true;
	}

	public void fillFormFromResolvable(Resolvable object) {
		if (view != null) {
			view.fillFormFromResolvable(object);
		}
	}
	
	public boolean fillFormFromResolvable(String viewId, Resolvable object) {
		// Uses the same addressing as fillMapFromForm: a nested form when one is found, otherwise
		// the whole view, and false for an unknown view.
		AddressedView addressedView = new AddressedView(viewId);

		if (!addressedView.isSetView()) {
			return false;
		}
		if (addressedView.isSetNestedForm()) {
			addressedView.getNestedForm().fillFormFromResolvable(object);
		} else {
			addressedView.getAddressedView().fillFormFromResolvable(object);
		}
		return true;
	}
	
	/**
	 * Handles several id shapes in order: null gives false; paths containing '.views.' are
	 * resolved through the property setter and may recurse; '*' clears each view's form; '*.*'
	 * also clears each view's nested forms; 'name.*' clears all nested forms of one view; anything
	 * else is a single view or nested form.
	 */
	public boolean clearView(String viewId) {
	
		if (viewId == null) {
			return false;
		}
		
		// For 'view.views.edit.address', part 0 is 'view' and part 1 is 'edit.address'. Part 1 is
		// split at its first dot into view label 'edit' (part 2) and nested form 'address' (part
		// 3), and the path resolved is 'view.views.edit'. A '*' in the view position resolves the
		// prefix alone, which is the object holding the views.
		if (viewId.matches(".*\\.views\\..*")) {
		
			String[] viewIdParts = new String[4]; 
			String parsingViewId = null;

			try {
				viewIdParts[0] = viewId.substring(0, viewId.indexOf(".views."));
				// 7 is the length of '.views.'.
				viewIdParts[1] = viewId.substring(viewId.indexOf(".views.") + 7);
				if (viewIdParts[1].indexOf('.') >= 0) {
					String[] parts = viewIdParts[1].split("\\.", 2);
					viewIdParts[2] = parts[0];
					viewIdParts[3] = parts[1];
					if ("*".equals(viewIdParts[2])) {
						parsingViewId = viewIdParts[0];
					} else {
						parsingViewId = viewIdParts[0] + ".views." + viewIdParts[2];
					}
				} else if (viewIdParts[1].length() != 0) {
					if ("*".equals(viewIdParts[1])) {
						parsingViewId = viewIdParts[0];
					} else {
						viewIdParts[2] = viewIdParts[1];
						viewIdParts[3] = null;
						parsingViewId = viewIdParts[0] + ".views." + viewIdParts[2];
					}
				}

				Object resolvedObj = getContextPropertySetter().resolve(parsingViewId);

				if (resolvedObj instanceof View) {
					// A plain View is wrapped with the current portlet so that views and view
					// plugins are handled through the same ContextChangeableWrapper calls; any
					// other result ends with true and clears nothing.
					resolvedObj = new ContextChangeableWrapper((View) resolvedObj, PortletRequestContext.getPortlet());
				}

				if (!(resolvedObj instanceof ContextChangeableWrapper)) {
					return true;
				}
				ContextChangeableWrapper resolvedWrappedObject = (ContextChangeableWrapper)resolvedObj;

				// A view plugin stands for a set of views. Its 'views' property is unwrapped to
				// the view map, and each view is cleared by a recursive call with its label in
				// place of '*', keeping the nested form part. Results of these calls are not
				// checked, but a non-View entry returns false.
				if (ViewPlugin.class.isAssignableFrom(resolvedWrappedObject.getWrappedClass())) {
					Object returnedObject = PropertyResolver.resolve(resolvedWrappedObject, "views");

					if (ContextResolvableWrapper.class.isAssignableFrom(returnedObject.getClass())) {
						ContextResolvableWrapper resolvedWrappedObject2 = (ContextResolvableWrapper) returnedObject;
					
						if (resolvedWrappedObject2 != null && Views.class.isAssignableFrom(resolvedWrappedObject2.getWrappedClass())) {
							Map viewMap = (Map) resolvedWrappedObject2.invokeMethod("getViewMap", null, null);
				
							for(Iterator it = viewMap.entrySet().iterator(); it.hasNext(); ) {
								Map.Entry entry = (Map.Entry)it.next();

								if (!(entry.getValue() instanceof View)) {
									return false;
								}

								View currentView = (View)entry.getValue();

								// A '*' as the nested form clears the view itself and then,
								// through the '.*' form, all of its nested forms.
								if (viewIdParts[3] != null && "*".equals(viewIdParts[3])) {
									clearView(parsingViewId + ".views." + currentView.getLabel());
									clearView(parsingViewId + ".views." + currentView.getLabel() + ".*");
								} else if (viewIdParts[3] != null) {
									clearView(parsingViewId + ".views." + currentView.getLabel() + "." + viewIdParts[3]);
								} else {
									clearView(parsingViewId + ".views." + currentView.getLabel());
								}
							}
						} else {
							return true;
						}
					} else {
						return true;
					}
				} else if(View.class.isAssignableFrom(resolvedWrappedObject.getWrappedClass())) {
					if (viewIdParts[3] != null && "*".equals(viewIdParts[3])) {
						boolean status = true;
						Map nestedForms = (Map) resolvedWrappedObject.invokeMethod("getNestedForms", null, null);
							
						for (Iterator it = nestedForms.entrySet().iterator(); it.hasNext(); ) {
							Map.Entry entry = (Map.Entry)it.next();
							if(clearView(parsingViewId + "." + entry.getKey())) {
								
							} else {
								status = false;
							}
						}
						return status;
					} else if (viewIdParts[3] != null && !"*".equals(viewIdParts[3])) {
						Class[] classes = new Class[] {String.class};
						String[] params = new String[] {viewIdParts[3]};
			
						resolvedWrappedObject.invokeMethod("clearNestedForm", classes, params);
					} else if(viewIdParts[3] != null) {
					} else {
						resolvedWrappedObject.invokeMethod("clearForm", null, null);
					}
				} else {
					return true;
				}
			} catch(Exception e){
				return false;
			}
		} else if ("*".equals(viewId)) {
			// '*' clears the main form of each view but not its nested forms. A non-View entry
			// stops with false, after earlier views are already cleared.
			Map viewMap = view.getViews().getViewMap();
			
			for(Iterator it = viewMap.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
					
				if (!(entry.getValue() instanceof View)) {
					return false;
				}
					
				View currentView = (View)entry.getValue();
				currentView.clearForm();
			}
		} else if("*.*".equals(viewId)) { 
			// '*.*' also recurses with 'label.*' to clear each view's nested forms, and reports
			// false if any of those calls fails.
			boolean status = true;
			Map viewMap = view.getViews().getViewMap();
				
			for(Iterator it = viewMap.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry)it.next();
					
				if (!(entry.getValue() instanceof View)) {
					return false;
				}
					
				View currentView = (View)entry.getValue();
				currentView.clearForm();

				if (!clearView(currentView.getLabel() + ".*")) {
					status = false; 
				}
			}
			return status;
		} else if (viewId.matches(".*\\.\\*$")) {
			// Drops the trailing '.*', so 'edit.*' addresses view 'edit'. The result is false when
			// the remaining id resolves to a nested form or to no view.
			String currentViewId = viewId.substring(0, viewId.length() - 2);
			AddressedView addressedViewWC = new AddressedView(currentViewId);
				
			if (addressedViewWC.isSetView() && !addressedViewWC.isSetNestedForm()) {
				Map nestedForms = addressedViewWC.getAddressedView().getNestedForms();
				for(Iterator it = nestedForms.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry entry = (Map.Entry)it.next();
					// Each entry of getNestedForms is cast to NestedFormComponentGenerator and
					// cleared.
					NestedFormComponentGenerator currentForm = (NestedFormComponentGenerator)entry.getValue();
					currentForm.clearForm();
				}
			} else {
				return false;
			}
		} else {
			// Plain ids use AddressedView: a nested form when one is found, otherwise the whole
			// view, and false for an unknown view.
			AddressedView addressedView = new AddressedView(viewId);

			if (!addressedView.isSetView()) {
				return false;
			}
			if (addressedView.isSetNestedForm()) {
				addressedView.getNestedForm().clearForm();
			} else {
				addressedView.getAddressedView().clearForm();
			}
		}
		return true;
	}
	
	public boolean switchToView(String viewId) {
		// Activates the addressed view by its id, and for a nested form also sets its component's
		// 'open' property to 'true'. The view is switched before the form is opened, so a
		// privilege error returns false while the view stays active.
		AddressedView addressedView = new AddressedView(viewId);

		if (!addressedView.isSetView()) {
			return false;
		}
		view.getViews().setActiveView(addressedView.getAddressedView().getId());
		if (addressedView.isSetNestedForm()) {
			try {
				addressedView.getNestedForm().getComponent().setProperty("open", "true");
			} catch (InsufficientPrivilegesException e) {
				NodeLogger.getLogger(getClass()).error("Error while showing nestedform {" + viewId + "}", e);
				return false;
			}
		}
		return true;
	}
	
	public boolean hideView(String viewId) {
		AddressedView addressedView = new AddressedView(viewId);

		// Only nested forms can be hidden; an id naming just a view returns false and changes
		// nothing.
		if (!addressedView.isSetNestedForm()) {
			return false;
		}
		try {
			addressedView.getNestedForm().getComponent().setProperty("open", "false");
		} catch (InsufficientPrivilegesException e) {
			NodeLogger.getLogger(getClass()).error("Error while hiding nestedform {" + viewId + "}", e);
			return false;
		}
		return true;
	}
	
	/**
	 * Clears the context's own view, whereas clearView(String) addresses views of view.getViews()
	 * by id.
	 */
	public void clearView() {
		if (view != null) {
			view.clearForm();
		}
	}

	public TemplateProcessor getTemplateProcessor() {
		// With a view, the processor comes from its form plugin; otherwise it comes from the
		// portlet context. returnTemplateProcessor chooses its target by the same test, so a
		// processor taken here should be handed back through it on this context.
		return view != null ? view.getFormPlugin().getTemplateProcessor(null, null) : module.getElbedorPortletContext().getTemplateProcessor(module, module.getPortletConfig());
	}

	public void returnTemplateProcessor(TemplateProcessor templateProcessor) {
		if (view != null) {
			view.getFormPlugin().returnTemplateProcessor(templateProcessor);
		} else {
			module.getElbedorPortletContext().returnTemplateProcessor(templateProcessor);
		}
	}

	/**
	 * Processing class to get a view.
	 */
	protected class AddressedView {

		/**
		 * View which is directly addressed.
		 */
		protected View addressedView;

		/**
		 * Nested form inside the View which is directly addressed (or null if not set).
		 */
		protected NestedFormComponentGenerator nestedForm;

		/**
		 * Splits at the first dot only, so 'edit.a.b' looks for nested form 'a.b' in view 'edit'.
		 * A null or unknown view leaves both fields null. A known view with an unknown nested form
		 * sets only the view, and callers then act on the whole view.
		 */
		public AddressedView(String viewId) {
			if (viewId != null) {

				// view with nested form
				if (viewId.indexOf('.') >= 0) {
				
					// view id and nested form name are separated by the first dot
					String[] parts = viewId.split("\\.", 2);

					addressedView = view.getViews().getViewById(parts[0]);
					if (addressedView != null) {
						nestedForm = addressedView.getNestedForm(parts[1]);
					}
				} else {
					addressedView = view.getViews().getViewById(viewId);
				}
			}
		}

		/**
		 * Get the view which is directly addressed.
		 * @return directly addressed view.
		 */
		public View getAddressedView() {
			return addressedView;
		}

		/**
		 * Get the nested form which is directly addressed.
		 * @return nested form which is directly addressed (or null if not set)
		 */
		public NestedFormComponentGenerator getNestedForm() {
			return nestedForm;
		}

		/**
		 * Check whether a nested form is set.
		 * @return true if a nested form was recognized, otherwise false.
		 */
		public boolean isSetNestedForm() {
			return nestedForm != null;
		}

		/**
		 * Check whether a view is set.
		 * @return true if a view was recognized, otherwise false.
		 */
		public boolean isSetView() {
			return addressedView != null;
		}

	}

}

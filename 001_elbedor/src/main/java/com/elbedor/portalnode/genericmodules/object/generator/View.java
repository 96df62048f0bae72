package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.InsufficientPrivilegesException;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.expressionparser.ExpressionEvaluator;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.rule.Rule;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.event.EventBroker;
import com.elbedor.api.portalnode.plugin.ElbedorPlugin;
import com.elbedor.api.portalnode.plugin.ViewPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.lib.base.ChangeableMap;
import com.elbedor.lib.content.DatatypeHelper;
import com.elbedor.lib.content.ElbedorContentAttribute;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.content.ResolvableElbedorContentObject;
import com.elbedor.lib.genericexceptions.NotYetImplementedException;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.genericmodules.object.actions.GenericPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.actions.context.JavaxContextResolvable;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType.PropertyType;
import com.elbedor.portalnode.genericmodules.object.jaxb.Link.SetsType;
import com.elbedor.portalnode.genericmodules.object.jaxb.Link.SetsType.SetType;
import com.elbedor.portalnode.genericmodules.object.jaxb.View.DefaultbuttonsType.ButtonType;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesCallableactions;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesOnload;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesOnview;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesViewaddrule;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesVieweditrule;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesViewfollower;
import com.elbedor.portalnode.genericmodules.object.jaxb.ViewNodesViewreference;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ViewImpl;
import com.elbedor.portalnode.genericmodules.plugins.FormPlugin2;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;
import com.elbedor.portalnode.genericmodules.plugins.form.component.DatasourceListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface;
import com.elbedor.portalnode.genericmodules.plugins.form.component.TabComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.VersioningComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.CombinedBoolSettings;
import com.elbedor.portalnode.genericmodules.plugins.form.settings.FormBoolSettings;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Vector;

import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.log4j.Logger;

/**
 * This class represents the view
 * 
 */
public class View extends ViewImpl implements Changeable {

	private FormPlugin2 formPlugin;

	private String formName;

	private ElbedorPlugin plugin;

	private String portletId;

	private String sessionEditedObjectName;

	private String sessionSelectedName;

	private String sessionEditModeName;

	private String sessionLastEditModeName;

	private String sessionRendererName;

	private Map attributeComponents;

	private List prefillAttributes;

	private String datasource;

	private Views views;

	private List objectAttributes;

	protected FormComponent firstComponent;

	private int uniqueIdCounter = 0;

	private Rule editRule = null;

	private Rule addRule = null;

	private String followerViewId = null;

	/**
	 * Mode values are kept in the portlet session under the view's editMode key, with view mode as
	 * the default.
	 */
	public static final Integer MODE_VIEW = new Integer(1);

	public static final Integer MODE_EDIT = new Integer(2);

	private Map buttonListenersMap = new HashMap();

	protected VersioningComponent versioningComponent;

	protected Resolvable componentResolver;

	/**
	 * Filled only while generateFormComponent runs, and null afterwards.
	 */
	private Map buttonsWithErrorcheck;

	/**
	 * contains all of the nested forms
	 */
	protected Map nestedForms = new HashMap();

	/**
	 * Onview actions run on every render, onload actions only once per session.
	 */
	protected ActionSequenceInvoker onViewActions = null;

	protected ActionSequenceInvoker onLoadActions = null;

	protected CallableActionsInvoker callableActions = null;

	private String sessionOnLoadActionsDoneName;

	protected ExpressionEvaluator viewEvaluator = new ViewExpressionEvaluator();

	protected JavaxContextResolvable javaxContextResolvable = new JavaxContextResolvable(this);

	/**
	 * Get the ExpressionEvaluator implementation for the view
	 * @return an implementation of ExpressionEvaluator
	 */
	public ExpressionEvaluator getViewExpressionEvaluator() {
		return viewEvaluator;
	}

	/**
	 * Generate all the components according to the xml
	 * 
	 * @param module
	 * @param views
	 * @throws IllegalComponentIdException
	 */
	public void generateFormComponent(ElbedorPortlet module, ElbedorPlugin plugin, Views views) throws IllegalComponentIdException {

		// init session property names
		initSessionPropertyNames();
		this.buttonsWithErrorcheck = new HashMap();
		this.views = views;
		this.attributeComponents = new HashMap();
		this.prefillAttributes = new Vector();
		this.plugin = plugin;
		this.portletId = module.getModuleId();

		// Without a configured label, the form name (the view id) is used.
		if (!isSetLabel()) {
			setLabel(getFormName());
		}
		this.datasource = module.getElbedorPortletContext().getStringModuleParameter("datasource");

		try {
			ElbedorPlugin fPlugin = module.getElbedorPortletContext().createPlugin("FormPlugin2", "formplugin2", module.getPortletConfig());

			if (!(fPlugin instanceof FormPlugin2)) {
				throw new PortletException("could not create formplugin2");
			}

			this.formPlugin = (FormPlugin2) fPlugin;
			
			// by default double click protection is enabled
			this.formPlugin.setDoubleClickProtection(ObjectTransformer.getBoolean(module.getElbedorPortletContext().getPortalParameter("portal.viewplugin.doubleclickprotection"), true));
			
			// overwrite if set in xml file
			if (this.isSetDoubleclickprotection())
				this.formPlugin.setDoubleClickProtection(this.isDoubleclickprotection());
			else if (plugin instanceof ViewPlugin) {
				Boolean coeviewDCProtection = ((ViewPlugin) plugin).getDoubleClickProtection();
				if (coeviewDCProtection != null) {
					this.formPlugin.setDoubleClickProtection(coeviewDCProtection);
				}
			}

			// Registered under the form name. unregister and rendering look the plugin up by the
			// same name.
			module.registerPlugin(getFormName(), this.formPlugin);
			if (this.isSetViewClass()) {
				this.formPlugin.getRootComponent().setClassName(this.getViewClass());
				this.formPlugin.setClassName(this.getViewClass());
			}
			this.componentResolver = new Resolvable() {
				public boolean canResolve() {
					return true;
				}

				public Object getProperty(String key) {
					// Resolves component ids of this form to their components, or null when
					// unknown.
					FormComponent formComponent = formPlugin.getComponentById(key);

					if (formComponent != null) {
						return formComponent;
					} else {
						return null;
					}
				}

				public Object get(String key) {
					return getProperty(key);
				}
			};

			List settings = getSettings();

			Iterator iter = settings.iterator();

			while (iter.hasNext()) {
				Object element = iter.next();

				// check whether the element is a reference to another view
				if (element instanceof ViewNodesViewreference) {
					String referenceViewId = ((ViewNodesViewreference) element).getValue();

					referenceViewId = referenceViewId.trim();
					boolean disableViewRefs = ObjectTransformer.getBoolean(module.getElbedorPortletContext().getPortalParameter("portal.viewplugin.disableviewreferences"), false);

					if (!disableViewRefs) {
						formPlugin.logdebug("cloning view");

						// The reference is handled in the settings loop, before the children loop
						// below, so the components of the referenced view are the ones generated
						// here.
						View clonedView = views.getViewClone(referenceViewId);

						if (clonedView != null) {
							// replace the current children with the children of the cloned referenced view
							this.getChildren().clear();
							this.getChildren().addAll(clonedView.getChildren());
						} else {
							NodeLogger.getLogger(this.getClass()).warn("error while creating view '" + this.getFormName() + "': cannot find reference view '" + referenceViewId + "'");
						}
					} else { 
						NodeLogger.getLogger(this.getClass()).error("Error while initializing view {" + 
								getFormName() + 
								"}: view is configured to reference view {" + referenceViewId + 
								"} but view references are disabled by setting portal parameter {" + 
								"portal.viewplugin.disableviewreferences" + "} to true");
					}
				}
				// check whether we have an edit rule
				else if (element instanceof ViewNodesVieweditrule) {
					String ruleString = ((ViewNodesVieweditrule) element).getValue().trim();

					if ((ruleString != null) && (ruleString.length() > 0)) {
						com.elbedor.api.lib.rule.RuleTree ruleTree = module.getElbedorPortletContext().createPortalRuleTree();

						// The rule can reach this view's properties (mode, editedobject, data and
						// so on) through the name "view".
						ruleTree.addResolver("view", this);

						try {
							ruleTree.parse(ruleString);
							this.editRule = new Rule(ruleTree);
						} catch (ParserException e) {
							NodeLogger.getLogger(this.getClass()).error("error while parsing vieweditrule for view '" + this.getFormName() + "'", e);
						}
					}
				}
				// check whether we have an add rule
				else if (element instanceof ViewNodesViewaddrule) {
					String ruleString = ((ViewNodesViewaddrule) element).getValue().trim();

					if ((ruleString != null) && (ruleString.length() > 0)) {
						com.elbedor.api.lib.rule.RuleTree ruleTree = module.getElbedorPortletContext().createPortalRuleTree();

						ruleTree.addResolver("view", this);

						try {
							ruleTree.parse(ruleString);
							this.addRule = new Rule(ruleTree);
						} catch (ParserException e) {
							NodeLogger.getLogger(this.getClass()).error("error while parsing viewaddrule for view '" + this.getFormName() + "'", e);
						}
					}
				}
				// check whether we have a follower view
				else if (element instanceof ViewNodesViewfollower) {
					this.followerViewId = ((ViewNodesViewfollower) element).getValue();

					this.followerViewId = this.followerViewId.trim();
				}
				// check for onview actions
				else if (element instanceof ViewNodesOnview) {
					ViewNodesOnview onViewElement = (ViewNodesOnview) element;

					if (onViewElement.isSetActionContainer()) {
						Actions actions = onViewElement.getActionContainer();

						// Containers that are not an ActionSequenceInvoker are ignored. If several
						// onview elements are given, the last usable one wins.
						if (actions instanceof ActionSequenceInvoker) {
							this.onViewActions = (ActionSequenceInvoker) actions;
						}
					}
				}
				// check for onload actions
				else if (element instanceof ViewNodesOnload) {
					ViewNodesOnload onLoadElement = (ViewNodesOnload) element;

					if (onLoadElement.isSetActionContainer()) {
						Actions actions = onLoadElement.getActionContainer();

						if (actions instanceof ActionSequenceInvoker) {
							this.onLoadActions = (ActionSequenceInvoker) actions;
						}
					}
				}
				// check whether we have some component properties
				else if (element instanceof ComponentPropertiesType) {
					PropertyType[] parameters = ((ComponentPropertiesType) element).getPropertyList();

					for (int i = 0; i < parameters.length; i++) {
						this.formPlugin.initViewProperty(parameters[i].getId(), parameters[i].getValue());
					}
				}
				// callable actions
				else if (element instanceof ViewNodesCallableactions) {
					ViewNodesCallableactions actions = (ViewNodesCallableactions) element;

					// Callable actions are only wired up when the element itself is a
					// CallableActionsInvoker. The view is set before the invoker is handed to the
					// form plugin.
					if (actions instanceof CallableActionsInvoker) {
						this.callableActions = (CallableActionsInvoker) actions;
						this.callableActions.setView(this);
						this.formPlugin.setCallableActionsInvoker(this.callableActions);
					}
				}
			}

			List children = this.getChildren();

			if (children.size() != 0) {
				Iterator iter1 = children.iterator();

				while (iter1.hasNext()) {
					Object element = iter1.next();

					if (element instanceof GeneratorInterface) {
						GeneratorInterface generator = (GeneratorInterface) element;

						// generate the element
						FormComponent component = generator.generateFormComponent(this, null);
						String componentName = generator.getFormComponentName(null);

						// Dots in component names become underscores, so "address.city" is stored
						// as "address_city". Unnamed components get counter ids "1", "2", and so
						// on.
						this.formPlugin.setComponent((componentName != null) ? componentName.replaceAll("\\.", "_") : getUniqueId(), component);
						assignComponentToProperty(generator, component);
					}
				}
			}

			// Error components are resolved only after all components exist, because buttons may
			// name components generated later in the loop.
			Iterator i = this.buttonsWithErrorcheck.entrySet().iterator();

			while (i.hasNext()) {
				Entry entry = (Entry) i.next();

				if ((entry.getKey() instanceof DefaultButton) && (entry.getValue() instanceof String)) {
					DefaultButton button = (DefaultButton) entry.getKey();
					String componentId = (String) entry.getValue();

					// An empty id, which is also what a null id was stored as, makes errors
					// anywhere in the form block the button.
					if (componentId.length() > 0) {
						FormComponent errorComponent = formPlugin.getComponentById(componentId);

						if (errorComponent != null) {
							button.setErrorComponent(errorComponent);
						} else {
							NodeLogger.getLogger(this.getClass()).warn("cannot set errorcomponent '" + componentId + "' for button '" + button.getId() + "'");
						}
					} else {
						button.setErrorComponent(formPlugin.getRootComponent());
					}
				}
			}

			// From here on addButtonErrorcheck ignores further registrations. If generation failed
			// with an exception, the map stays in place.
			this.buttonsWithErrorcheck = null;
		} catch (PortletException e) {
			NodeLogger.getLogger(this.getClass()).error("an error occurred while creating the view {" + this.getFormName() + "} of module {" + (getModule() == null ? "null" : getModule().getModuleId()) + "}", e);
		} catch (RuntimeException e) {
			ElbedorPortlet portlet = getModule();

			NodeLogger.getLogger(this.getClass()).error("an error occurred while creating the view {" + this.getFormName() + "} of module {" + (portlet == null ? "null" : portlet.getModuleId()) + "}", e);
		}
	}

	protected void generateDefaultButton(String buttonId, boolean isErrorChecking) {
		String defaultLabel = null;
		FormBoolSettings defaultVisible = null;
		FormBoolSettings defaultEnabled = null;

		if ("ok".equals(buttonId)) {
			defaultLabel = "OK";
			defaultVisible = new FormBoolSettings() {
				public boolean getBoolValue(FormElement formElement) {
					return getMode() == View.MODE_EDIT && allowEdit();
				}
			};
		} else if ("edit".equals(buttonId)) {
			defaultLabel = "Edit";
			defaultVisible = new FormBoolSettings() {
				public boolean getBoolValue(FormElement formElement) {
					return getMode() == View.MODE_VIEW && allowEdit();
				}
			};
		} else if ("delete".equals(buttonId)) {
			defaultLabel = "Delete";
			defaultVisible = new FormBoolSettings() {
				public boolean getBoolValue(FormElement formElement) {
					ElbedorContentObject editedObject = getEditedObject();

					// Delete is shown only for an existing object in its current version, in edit
					// mode, with edit allowed.
					return editedObject != null && editedObject.isCurrentVersion() && getMode() == View.MODE_EDIT && allowEdit();
				}
			};
		} else if ("cancel".equals(buttonId)) {
			defaultLabel = "Cancel";
		} else if ("search".equals(buttonId)) {
			defaultLabel = "Search";
		} else {
			// Ids other than ok, edit, delete, cancel and search produce no button.
			return; // no default button
		}

		// Configured label, visibility and enabled state override or combine with the defaults.
		// Buttons with no configuration use the defaults alone.
		ButtonType buttonConfig = getDefaultButtonConfig(buttonId);
		DefaultButton defaultButton = new DefaultButton(buttonId, (buttonConfig != null && buttonConfig.isSetLabel()) ? buttonConfig.getLabel() : defaultLabel);

		if (buttonConfig != null && buttonConfig.isSetVisible()) {
			Object visible = buttonConfig.getVisible();

			// A configured value that is not a PBoolean is ignored, and the button then keeps its
			// own default visibility.
			if (visible instanceof PBoolean) {
				((PBoolean) visible).init(this);

				if (defaultVisible != null) {
					// Configured visibility is combined with the built-in visibility rather than
					// replacing it.
					defaultButton.setVisible(new CombinedBoolSettings((PBoolean) visible, 1, defaultVisible));
				} else {
					defaultButton.setVisible((PBoolean) visible);
				}
			}
		} else if (defaultVisible != null) {
			defaultButton.setVisible(defaultVisible);
		}

		if (buttonConfig != null && buttonConfig.isSetEnabled()) {
			Object enabled = buttonConfig.getEnabled();

			if (enabled instanceof PBoolean) {
				((PBoolean) enabled).init(this);

				if (defaultEnabled != null) {
					defaultButton.setEnabled(new CombinedBoolSettings((PBoolean) enabled, 1, defaultEnabled));
				} else {
					defaultButton.setEnabled((PBoolean) enabled);
				}
			}
		} else if (defaultEnabled != null) {
			defaultButton.setEnabled(defaultEnabled);
		}

		// Error checking here always covers the whole form through the root component.
		if (isErrorChecking) {
			defaultButton.setErrorComponent(formPlugin.getRootComponent());
		}

		formPlugin.setButton(buttonId, defaultButton);
	}

	protected ButtonType getDefaultButtonConfig(String id) {
		if (id == null) {
			return null;
		}

		if (isSetDefaultButtonContainer()) {
			List defaultButtons = getDefaultButtonContainer().getButtons();

			for (Iterator i = defaultButtons.iterator(); i.hasNext();) {
				ButtonType button = (ButtonType) i.next();

				if (id.equals(button.getId())) {
					return button;
				}
			}
		}

		return null;
	}

	/**
	 * Get the name of the form
	 * 
	 * @return form name
	 */
	public String getFormName() {
		// FIXME why is this not generated in generateFormComponent?
		if (this.formName == null) {
			// Cached on first call. It stays null while the view has no id and is checked again on
			// the next call.
			if (this.isSetId()) {
				this.formName = this.getId();
			}
		}
		return this.formName;
	}

	/**
	 * Get the link for the view
	 * 
	 * @return link
	 */
	public String getLink() {
		// Returns the empty string when no action URL is available.
		PortletURL viewLink = this.views.getActionURL();

		if (viewLink != null) {
			// The view parameter carries the form name, which is the view id.
			viewLink.setParameter("view", this.getFormName());
			return viewLink.toString();
		} else {
			return "";
		}
	}

	/**
	 * Reset the form components
	 */
	public void reset() {
		this.formPlugin.getRootComponent().reset();
	}

	/**
	 * Test whether this view is selected
	 * 
	 * @return true if this view is the selected one, false if not
	 */
	public boolean isSelected() {
		// Reads false while nothing is stored.
		return ObjectTransformer.getBoolean(PortletRequestContext.getCustomizableBooleanSettings(sessionSelectedName, null), false);
	}

	/**
	 * Mark this view as selected
	 * 
	 * @param selected true if this view shall be marked as selected, false if not
	 */
	public void setSelected(boolean selected) {
		PortletRequestContext.setCustomizableProperty(sessionSelectedName, Boolean.FALSE, selected);
	}

	public void fillFormFromObject(ElbedorContentObject object) {
		try {
			Datasource ds = PortletRequestContext.getPortlet().getDatasource(getDatasource());

			// Loads the prefill attributes in one call at the object's version timestamp. Failures
			// are logged and the children are still filled.
			ElbedorContentFactory.prefillContentObjects(ds, Collections.singletonList(object), (String[]) prefillAttributes.toArray(new String[prefillAttributes.size()]), object.getVersionTimestamp());
		} catch (Exception ex) {
			NodeLogger.getLogger(this.getClass()).warn("error while prefilling edited object", ex);
		}

		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillFromObject(object);
			}
		}
	}

	/**
	 * Clear all attribute components for this form and its children
	 */
	public void clearAttributeComponents() {
		// Also refills the form from no object before the attribute components are cleared.
		this.setEditedObject(null);

		// next: set the values for the components handling also object info
		Iterator iter = this.attributeComponents.keySet().iterator();

		while (iter.hasNext()) {
			ElbedorContentAttribute attribute = (ElbedorContentAttribute) iter.next();
			Object componentObj = this.attributeComponents.get(attribute);

			if (componentObj instanceof ResultComponentInterface && componentObj instanceof FormComponent) {
				((ResultComponentInterface) componentObj).clear();
				((FormComponent) componentObj).clearErrors();
			}
		}
	}

	/**
	 * Clear a nested form
	 * @param id id of the nested form
	 */
	public void clearNestedForm(String id) {
		getNestedForm(id).clearForm();
	}

	/**
	 * Clear the whole form
	 */
	public void clearForm() {
		this.setEditedObject(null);
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillFromObject(null);
			}
		}
	}

	/**
	 * Fill a map out of the form components
	 * 
	 * @param map The map into which the data from the form is filled
	 */
	public void fillMapFromForm(Map map) {
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillToMap(map);
			}
		}
	}

	/**
	 * Fill the form with data from the resolver
	 * @param resolvable The resolver which provides the data
	 */
	public void fillFormFromResolvable(Resolvable resolvable) {
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillFromResolvable(resolvable);
			}
		}
	}

	/**
	 * Fill the form from the specified map
	 * @param map map containing strings for every component
	 */
	public void fillFormFromMap(Map map) {
		// A null map leaves the form unchanged. Null keys and keys without a result component are
		// skipped.
		if (map == null) {
			return;
		}

		Logger logger = NodeLogger.getLogger(this.getClass());

		if (logger.isDebugEnabled()) {
			logger.debug("filling data from map into form '" + formPlugin.getId() + "'");
		}

		for (Iterator i = map.entrySet().iterator(); i.hasNext();) {
			Entry entry = (Entry) i.next();
			Object keyObject = entry.getKey();

			if ((keyObject != null)) {
				FormComponent component = formPlugin.getComponentById(keyObject.toString());

				if ((component != null) && (component instanceof ResultComponentInterface)) {
					((ResultComponentInterface) component).setDefaultValue(entry.getValue());
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("no component found for key '" + keyObject + "', not filling data into form.");
					}
				}
			}
		}
	}

	/**
	 * Transfer changes made in the form into the given object. If an object shall be written into the datasource,
	 * use the preprocessing and postprocessing methods before and after this call.
	 * 
	 * @param object
	 */
	public void fillObjectFromForm(ElbedorContentObject object, List writtenAttributes) {
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).fillToObject(object, writtenAttributes);
			}
		}
	}

	/**
	 * Get the component that is connected to the given attribute
	 * 
	 * @param attributeName The name of the attribute
	 * @return The component or null if the attribute does not belong to one of the components of the form
	 */
	protected FormComponent getComponentForAttribute(String attributeName) {
		// Linear search by attribute name. The first match wins.
		Iterator iter = this.attributeComponents.keySet().iterator();

		while (iter.hasNext()) {
			ElbedorContentAttribute attribute = (ElbedorContentAttribute) iter.next();

			if (attributeName.equals(attribute.getAttributeName())) {
				return (FormComponent) this.attributeComponents.get(attribute);
			}
		}

		return null;
	}

	/**
	 * Get the form plugin for this view
	 * 
	 * @return form plugin
	 */
	public FormPlugin2 getFormPlugin() {
		return this.formPlugin;
	}

	/**
	 * Get the portlet that contains this view
	 * 
	 * @return portlet
	 */
	public ElbedorPortlet getModule() {
		// The portlet is looked up from the current portal on each call, by the stored module id.
		return Portal.getCurrentPortal().getPortlet(this.portletId);
	}

	/**
	 * Get the member views
	 * 
	 * @return views
	 */
	public Views getViews() {
		return this.views;
	}

	/**
	 * Get the currently edited object
	 * 
	 * @return edited object
	 */
	public ElbedorContentObject getEditedObject() {
		return PortletRequestContext.getCustomizableContentObject(this.sessionEditedObjectName, null);
	}

	/**
	 * Set the currently edited object
	 * 
	 * @param editedObject edited object
	 */
	public void setEditedObject(ElbedorContentObject editedObject) {
		// Stores the object in the session and immediately refills the form from it.
		PortletRequestContext.setCustomizableProperty(this.sessionEditedObjectName, null, editedObject);
		this.fillFormFromObject(editedObject);
	}

	/**
	 * Get the content attribute with the given name out of the given list of attribute definition
	 * 
	 * @param attributeName The name of the attribute
	 * @param attributeDefinitions The list of attribute definitions
	 * @return attribute instance
	 */
	public ElbedorContentAttribute getAttributeByName(String attributeName, List attributeDefinitions) {

		// Null arguments yield null rather than an exception.
		if (attributeDefinitions == null || attributeName == null) {
			return null;
		}
		Iterator iter = attributeDefinitions.iterator();

		while (iter.hasNext()) {
			ElbedorContentAttribute attribute = (ElbedorContentAttribute) iter.next();

			if (attributeName.equals(attribute.getAttributeName())) {
				return attribute;
			}
		}

		return null;
	}

	/**
	 * Get the content attribute with the given name out of the list of attribute definitions of the view
	 * 
	 * @param attributeName
	 * @return attribute instance or null
	 */
	public ElbedorContentAttribute getAttributeByName(String attributeName) {
		return getAttributeByName(attributeName, this.objectAttributes);
	}

	/**
	 * Get the content attribute with the given name from the given object
	 * 
	 * @param attributeName The name of the attribute
	 * @param object The object
	 * @return attribute instance
	 */
	public ElbedorContentAttribute getAttributeByName(String attributeName, ElbedorContentObject object) {
		ElbedorContentAttribute attributeDef = null;

		if (object == null) {
			return null;
		}
		List attributeDefs = object.getAttributeDefinitions();

		attributeDef = getAttributeByName(attributeName, attributeDefs);
		if (attributeDef != null) {
			try {
				return object.getAttribute(attributeDef.getAttributeName());
			} catch (Exception ex) {
				// Errors while reading the attribute are logged and give null.
				NodeLogger.getLogger(this.getClass()).error("error while fetching attribute " + attributeName + " for object " + object.toString(), ex);
				return null;
			}
		}
		return null;
	}

	/**
	 * Put the component in the hashtable for this class
	 * 
	 * @param generator
	 * @param component
	 */
	protected void assignComponentToProperty(GeneratorInterface generator, FormComponent component) {
		String propertyId = generator.getPropertyId();

		if (propertyId != null) {
			// Only properties that match an attribute of the view's object attributes are linked
			// to their component.
			ElbedorContentAttribute attribute = getAttributeByName(propertyId);

			if (attribute != null) {
				this.attributeComponents.put(attribute, component);
				// Attributes that are default columns are left out of prefilling.
				if (!DatatypeHelper.getDefaultColumnTypes().containsKey(propertyId)) {
					this.prefillAttributes.add(propertyId);
				}
			}
		}
	}

	/**
	 * Do the actions specified in the link
	 * 
	 * @param sets
	 * @param object
	 */
	protected void doSet(SetsType sets, ElbedorContentObject object) {

		// check for strange cases
		if (sets == null) {
			return;
		}

		List setList = sets.getSet();

		Iterator iter = setList.iterator();

		while (iter.hasNext()) {
			SetType element = (SetType) iter.next();
			FormComponent component = null;

			// Sets without a component id apply to the first component of the view. Unknown ids
			// are skipped.
			if (element.isSetComponent()) {
				component = this.formPlugin.getComponentById(element.getComponent());
			} else {
				component = this.firstComponent;
			}

			if (component == null) {
				continue;
			}

			// see whether we have to do anything
			// check filter rule
			if (element.isSetFilterLabel() && (component instanceof DatasourceListComponent)) {
				((DatasourceListComponent) component).setFilterLabel(element.getFilterLabel());
			}

			if (element.isSetFilterRule() && (component instanceof DatasourceListComponent)) {
				DatasourceListComponent objectListComponent = (DatasourceListComponent) component;

				objectListComponent.setFilterRule(element.getFilterRule());
				if (object != null) {
					ResolvableElbedorContentObject resolvable = new ResolvableElbedorContentObject(object);
					objectListComponent.setFilterObject(resolvable);
				}

			}

			// check whether we want to activate a tab
			if (element.isSetActiveTab() && (component instanceof TabComponent)) {
				((TabComponent) component).setActiveTab(element.getActiveTab());
			}
		}
	}

	/**
	 * Do the actions specified in the link, using the given resolver for the filterobject
	 * @param sets sets container
	 * @param object resolver for the filterobject
	 */
	protected void doSet(SetsType sets, Resolvable object) {

		// check for strange cases
		if (sets == null) {
			return;
		}

		List setList = sets.getSet();

		Iterator iter = setList.iterator();

		while (iter.hasNext()) {
			SetType element = (SetType) iter.next();
			FormComponent component = null;

			if (element.isSetComponent()) {
				component = this.formPlugin.getComponentById(element.getComponent());
			} else {
				component = this.firstComponent;
			}

			if (component == null) {
				continue;
			}

			// see whether we have to do anything
			// check filter rule
			if (element.isSetFilterLabel() && (component instanceof DatasourceListComponent)) {
				((DatasourceListComponent) component).setFilterLabel(element.getFilterLabel());
			}

			if (element.isSetFilterRule() && (component instanceof DatasourceListComponent)) {
				DatasourceListComponent datasourceListComponent = (DatasourceListComponent) component;

				datasourceListComponent.setFilterRule(element.getFilterRule());
				if (object != null) {
					// Without a resolver the filter object is reset to null, so a filter object
					// from an earlier call does not remain.
					datasourceListComponent.setFilterObject(object);
				} else {
					datasourceListComponent.setFilterObject(null);
				}
			}

			// check whether we want to activate a tab
			if (element.isSetActiveTab() && (component instanceof TabComponent)) {
				((TabComponent) component).setActiveTab(element.getActiveTab());
			}
		}
	}

	protected void setFirstComponent(FormComponent component) {
		// Only the first component passed in is kept as first component.
		if (this.firstComponent == null) {
			this.firstComponent = component;
		}
		if (component instanceof VersioningComponent) {
			// Only one versioning component is used. Later ones are logged and ignored.
			if (this.versioningComponent != null) {
				NodeLogger.getLogger(this.getClass()).warn("found more than one versioning components in form " + this.getFormName());
			} else {
				this.versioningComponent = (VersioningComponent) component;
			}
		}
	}

	protected void addNestedForm(NestedFormComponentGenerator nestedForm) {
		// Nested forms without an id are not registered. A later form with the same id replaces
		// the earlier one.
		if (nestedForm.isSetId()) {
			this.nestedForms.put(nestedForm.getId(), nestedForm);
		}
	}

	/**
	 * Generate a unique id for a component
	 * 
	 * @return unique id
	 */
	protected synchronized String getUniqueId() {
		// Pre-increment makes ids start at "1". The method is synchronized so concurrent callers
		// never get the same id.
		return Integer.toString(++this.uniqueIdCounter);
	}

	/**
	 * Preprocessing for writing changes back into the object of the edited row
	 * 
	 * @param object
	 */
	protected boolean preProcessing(ElbedorContentObject object, int action) {
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				// Stops at the first child that vetoes. Later children are not preprocessed.
				if (!((GeneratorInterface) element).preProcessing(object, action)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Postprocessing for writing changes back into the object of the edited row
	 * 
	 * @param object
	 */
	protected void postProcessing(ElbedorContentObject object, int action) {
		List children = this.getChildren();
		Iterator iter = children.iterator();

		while (iter.hasNext()) {
			Object element = iter.next();

			if (element instanceof GeneratorInterface) {
				((GeneratorInterface) element).postProcessing(object, action);
			}
		}
	}

	/**
	 * Get the datasource of this view
	 * 
	 * @return the datasource
	 */
	public String getDatasource() {
		return datasource;
	}

	/**
	 * Set the new mode of this view
	 * 
	 * @param newMode new mode
	 */
	public void setMode(Integer newMode) {
		// Any value other than the two mode constants leaves the mode and the last mode untouched.
		if ((newMode != MODE_VIEW) && (newMode != MODE_EDIT)) {
			return;
		}

		// The current mode is recorded as the last mode before switching, even when an edit
		// request is then turned down, so setLastMode returns to the mode held before this call.
		PortletRequestContext.setCustomizableProperty(this.sessionLastEditModeName, MODE_VIEW, this.getMode());

		if (newMode == MODE_VIEW) {
			PortletRequestContext.setCustomizableProperty(this.sessionEditModeName, MODE_VIEW, newMode);
			this.formPlugin.getRootComponent().setReadonly(true);
		} else if (newMode == MODE_EDIT) {
			// A request for edit mode while editing is not allowed falls back to view mode with a
			// read-only root component.
			if (!allowEdit()) {
				PortletRequestContext.setCustomizableProperty(this.sessionEditModeName, MODE_VIEW, MODE_VIEW);
				this.formPlugin.getRootComponent().setReadonly(true);
			} else {
				PortletRequestContext.setCustomizableProperty(this.sessionEditModeName, MODE_VIEW, newMode);
				this.formPlugin.getRootComponent().setReadonly(false);
			}
		}
	}

	/**
	 * Set the last mode of this view
	 */
	public void setLastMode() {
		this.setMode(PortletRequestContext.getCustomizableInteger(this.sessionLastEditModeName, MODE_VIEW));
	}

	/**
	 * Get the current mode of this view
	 * 
	 * @return current mode
	 */
	public Integer getMode() {
		return PortletRequestContext.getCustomizableInteger(this.sessionEditModeName, MODE_VIEW);
	}

	/**
	 * Check whether the currently edited object may be edited or not
	 * 
	 * @return true if edit is allowed, false if not
	 */
	public boolean allowEdit() {
		// Edit permission depends on the edited object. Without one, the add rule decides. With
		// one, a non-current version needs a versioning component that accepts its version date at
		// the current time, and then the edit rule decides. A missing rule means no restriction.
		ElbedorContentObject editedObject = this.getEditedObject();

		if (editedObject == null) {
			if (this.addRule == null) {
				return true;
			} else {
				return this.addRule.match();
			}
		} else {
			// Without a versioning component, older versions are never editable.
			if (!editedObject.isCurrentVersion()) {
				if (this.versioningComponent == null) {
					return false;
				} else if (!this.versioningComponent.isVersionEditable(editedObject.getVersionDate(), new Date())) {
					return false;
				}
			}
			if (this.editRule == null) {
				return true;
			} else {
				return this.editRule.match(new ResolvableElbedorContentObject(editedObject));
			}
		}
	}

	public boolean canResolve() {
		return true;
	}

	/**
	 * Resolve the given expression
	 * 
	 * @param key string to resolve
	 * @return value for the expression
	 */
	public Object getProperty(String key) {
		if ("view".equals(key)) {
			return this;
		} else if ("id".equals(key)) {
			return this.getId();
		} else if ("label".equals(key)) {
			return this.getLabel();
		} else if ("viewclass".equals(key)) {
			return this.getViewClass();
		} else if ("components".equals(key)) {
			return this.componentResolver;
		} else if ("editedobject".equals(key)) {
			return this.getEditedObject();
		} else if ("mode".equals(key)) {
			Integer editViewMode = this.getMode();

			// The mode is reported as "view" or "edit", or as null for any other stored value.
			if (editViewMode == MODE_VIEW) {
				return "view";
			} else if (editViewMode == MODE_EDIT) {
				return "edit";
			} else {
				return null;
			}
		} else if ("data".equals(key)) {
			// A new map is filled on each call, so changes to it do not reach the form.
			Map componentData = new HashMap();

			fillMapFromForm(componentData);
			return componentData;
		} else if ("properties".equals(key)) {
			// A changeable wrapper around the form plugin's properties.
			return new ChangeableMap(this.formPlugin.getProperties());
		} else {
			return null;
		}
	}

	/**
	 * Same lookup as getProperty.
	 */
	public Object get(String key) {
		return getProperty(key);
	}

	/**
	 * Set the property to the given value
	 * 
	 * @param name name of the property
	 * @param value value to set
	 */
	public boolean setProperty(String name, Object value) throws InsufficientPrivilegesException {
		if ("editedobject".equals(name)) {
			boolean objectChanged = false;
			ElbedorContentObject newObject = null;
			ElbedorContentObject editedObject = this.getEditedObject();

			// Accepts null, a content object, a resolvable wrapper, or any other value whose
			// string form is used as content id. The form is refilled only when the object
			// actually changes.
			if (value == null) {
				objectChanged = editedObject != null;
			} else if (value instanceof ElbedorContentObject) {
				objectChanged = !value.equals(editedObject);
				newObject = (ElbedorContentObject) value;
			} else if (value instanceof ResolvableElbedorContentObject) {
				newObject = ((ResolvableElbedorContentObject) value).getContentobject();
				objectChanged = !newObject.equals(editedObject);
			} else {
				String newContentId = value.toString();

				try {
					newObject = ElbedorContentFactory.createContentObject(newContentId, PortletRequestContext.getPortlet().getDatasource(this.datasource));

					// A content id that yields no object clears the edited object if one is set.
					if (newObject == null) {
						objectChanged = editedObject != null;
					} else {
						objectChanged = !newObject.equals(editedObject);
					}
				} catch (Exception ex) {
					NodeLogger.getLogger(this.getClass()).error("error while setting property editedobject of view " + this.getId(), ex);
				}
			}

			if (objectChanged) {
				this.setEditedObject(newObject);
			}
		} else if ("mode".equals(name)) {
			if (value != null) {
				// Mode names are matched case-insensitively. Unknown names or null are ignored,
				// but the call still reports the property as handled.
				if ("view".equalsIgnoreCase(value.toString())) {
					this.setMode(MODE_VIEW);
				} else if ("edit".equalsIgnoreCase(value.toString())) {
					this.setMode(MODE_EDIT);
				}
			}
		} else if ("data".equals(name)) {
			// A map fills the matching components, and null or the empty string clears the form.
			// Any other value is ignored.
			if (value instanceof Map) {
				fillFormFromMap((Map) value);
			} else if ((value == null) || "".equals(value)) {
				this.clearForm();
			}
		} else {
			// Only editedobject, mode and data are writable.
			return false;
		}

		return true;
	}

	/**
	 * Get a list of all property names as HashMap of strings
	 * 
	 * @return list
	 */
	public java.util.HashMap getPropertyNames() {
		return null;
	}

	/**
	 * Notify registered listeners for the button with the given id
	 * @param id button id
	 * @param event action event
	 */
	protected void triggerButtonEvent(String id, ActionEvent event) {
		// Listeners are notified in registration order.
		if (buttonListenersMap != null) {
			if (buttonListenersMap.containsKey(id)) {
				Object listObject = buttonListenersMap.get(id);

				if (listObject instanceof Collection) {
					Collection list = (Collection) listObject;
					Iterator iter = list.iterator();

					while (iter.hasNext()) {
						ActionListener element = (ActionListener) iter.next();

						element.onEvent(event);
					}
				} else {
					NodeLogger.getLogger(this.getClass()).error("buttonActionListener list is supposed to be a collection, but is of type " + listObject.getClass().getName() + "instead");
				}
			}
		}
	}

	/**
	 * Add a button action listener. 
	 * @param id id of the button for which the listener should be notified
	 * @param listener action listener
	 */
	public void addButtonListener(String id, ActionListener listener) {
		if (buttonListenersMap == null) {
			buttonListenersMap = new HashMap();
		}

		Collection buttonListeners = null;

		if (buttonListenersMap.containsKey(id)) {
			buttonListeners = (Collection) buttonListenersMap.get(id);
		} else {
			buttonListeners = new Vector();
			buttonListenersMap.put(id, buttonListeners);
		}

		// Registering the same listener twice for one button has no effect.
		if (!buttonListeners.contains(listener)) {
			buttonListeners.add(listener);
		}
	}

	/**
	 * Remove a button action listener. 
	 * @param id id of the button
	 * @param listener action listener
	 */
	public void removedButtonListener(String id, ActionListener listener) {
		if (buttonListenersMap != null) {
			if (buttonListenersMap.containsKey(id)) {
				Collection buttonListeners = (Collection) buttonListenersMap.get(id);

				buttonListeners.remove(listener);
			}
		}

	}

	/**
	 * Get the edit form of this {@link View}.
	 * @return the edit form for this view.
	 * @todo not (yet) implemented
	 */
	public FormPlugin2 getEditForm() {
		// todo: implement this.
		throw new NotYetImplementedException();
	}

	/**
	 * Get the first component of this view. This is the first component that has been configured for the view.
	 * @return the first component.
	 */
	public FormComponent getFirstComponent() {
		return this.firstComponent;
	}

	/**
	 * Get the list of attributes that are used in the view
	 * @return list of attributes of the view
	 */
	public List getPrefillAttributes() {
		return this.prefillAttributes;
	}

	/**
	 * Get the EventBroker on the portal level
	 * @return event broker instance
	 */
	public EventBroker getEventBroker() {
		// The plugin's event broker is preferred, and the current portlet's broker is used only
		// without a plugin.
		return this.plugin != null ? this.plugin.getEventBroker() : PortletRequestContext.getPortlet().getElbedorPortletContext().getEventBroker();
	}

	/**
	 * Register a button to check for errors.
	 * @param button button to register for error checking.
	 * @param componentId id of the component below which errors will prevent the button's action from being executed. Use <code>null</code> or an empty string if errors in any component should prevent the button's action from being executed.
	 */
	public void addButtonErrorcheck(DefaultButton button, String componentId) {
		if (this.buttonsWithErrorcheck != null && button != null) {
			this.buttonsWithErrorcheck.put(button, componentId != null ? componentId : "");
		}
	}

	/**
	 * Unregister the view
	 */
	public void unregister() {
		ElbedorPortlet module = PortletRequestContext.getPortlet();

		if (module != null) {
			module.unregisterPlugin(this.getFormName());
		}
		// After this the view no longer holds a form plugin.
		this.formPlugin = null;
	}

	/**
	 * Execute all set actions.
	 * @param sets sets container
	 */
	public void doSet(SetsType sets) {
		// Applies the sets without a filter object, once through each variant.
		doSet(sets, (Resolvable) null);
		doSet(sets, (ElbedorContentObject) null);
	}

	/**
	 * Prepare the view for rendering
	 * @param request render request
	 * @param response render response
	 */
	public void prepareRender(RenderRequest request, RenderResponse response) {
		// The renderer is stored per view in the portlet session, so toString can render on demand
		// later in the request.
		PortletRequestContext.setCustomizableProperty(this.sessionRendererName, null, new ViewOnDemandRenderer(request, response));
	}

	/**
	 * Reset the rendering (necessary to rerender a View)
	 */
	public void resetRendering() {
		// Removing the renderer makes toString fall back to the default string until prepareRender
		// runs again.
		PortletRequestContext.setCustomizableProperty(this.sessionRendererName, null, null);
	}

	public String toString() {
		ViewOnDemandRenderer renderer = (ViewOnDemandRenderer) PortletRequestContext.getCustomizableObject(this.sessionRendererName, null, ViewOnDemandRenderer.class);

		// Prints the rendered view once a renderer is prepared, otherwise the default object
		// string.
		return renderer != null ? renderer.toString() : super.toString();
	}

	/**
	 * Get a hashmap, containg all nested forms of this view
	 * @return hashmap containing all nested forms
	 */
	public Map getNestedForms() {
		return this.nestedForms;
	}

	/**
	 * Get the nested form with the given id
	 * @param id id of the form to get
	 * @return nested form object or <code>null</code> when no nested form could be found
	 */
	public NestedFormComponentGenerator getNestedForm(String id) {
		return (NestedFormComponentGenerator) this.nestedForms.get(id);
	}

	/**
	 * Class to make sure rendering output is only generated when needed
	 */
	protected class ViewOnDemandRenderer {

		/**
		 * Render request
		 */
		protected RenderRequest request;

		/**
		 * Render response
		 */
		protected RenderResponse response;

		/**
		 * Flag to avoid infinite recursion
		 */
		protected boolean rendering = false;

		/**
		 * Logger instance
		 */
		protected Logger logger = NodeLogger.getLogger(this.getClass());

		private String result = null;

		/**
		 * Create an instance of the render object
		 * @param request render request
		 * @param response render response
		 */
		public ViewOnDemandRenderer(RenderRequest request, RenderResponse response) {
			this.request = request;
			this.response = response;
		}

		/**
		 * Renders at most once per renderer instance. The result is cached, and a failure caches
		 * the empty string, so later calls do not retry until prepareRender installs a new
		 * renderer.
		 */
		public String toString() {
			// A call made while this renderer is still rendering, for example when the view's
			// output refers to the view itself, gets the plain object string instead of recursing.
			if (this.rendering) {
				return super.toString();
			}
			if (this.result != null) {
				return this.result;
			}
			try {
				this.rendering = true;
				String profilerInstanceKey = null;

				if (RuntimeProfiler.isEnabled()) {
					// The key combines portlet name and view id, for example portlet "p1" and view
					// "detail" give "p1/detail". Without a form plugin the key starts with "/".
					profilerInstanceKey = (formPlugin != null ? formPlugin.getPortletName() : "") + "/" + View.this.getId();
				}
				// Onload actions run once, while the session flag is unset. They run before the
				// onview actions, and both run before the form is rendered, so their changes show
				// up in this output.
				if (onLoadActions != null && !isOnLoadActionsDone()) {
					RuntimeProfiler.beginMark("ViewPlugin/View.onLoad", profilerInstanceKey);

					try {
						onLoadActions.invokeSequence(new GenericPluggableActionContext(getModule(), View.this, null, getEventBroker(), this.request), null, null);
					} finally {
						RuntimeProfiler.endMark("ViewPlugin/View.onLoad", profilerInstanceKey);
					}

					// The flag is set only after the sequence returns normally, so an onload
					// sequence that throws runs again on the next render.
					setOnLoadActionsDone();
				}

				if (onViewActions != null) {
					RuntimeProfiler.beginMark("ViewPlugin/View.onView", profilerInstanceKey);

					try {
						onViewActions.invokeSequence(new GenericPluggableActionContext(getModule(), View.this, null, getEventBroker(), this.request), null, null);
					} finally {
						RuntimeProfiler.endMark("ViewPlugin/View.onView", profilerInstanceKey);
					}
				}

				this.result = PortletRequestContext.getPortlet().renderPlugin(getFormName(), this.request, this.response);
				if (this.result == null) {
					logger.error("Error while rendering view " + getId() + ": form generated no output (check for eventually existing prior exceptions)");
				}
				return this.result;
			} catch (Exception e) {
				logger.error("Error while rendering view {" + getFormName() + "} in portlet {" + PortletRequestContext.getPortlet().getModuleId() + "}", e);
			} finally {
				this.rendering = false;
			}

			// Reached only after an exception. The empty string is cached so the failing render is
			// not repeated.
			this.result = "";
			return "";
		}
	}

	/**
	 * Get the object for being able to lazy render this view
	 * @return object for lazy rendering
	 */
	public Object getRenderObject() {
		return PortletRequestContext.getCustomizableObject(this.sessionRendererName, null, ViewOnDemandRenderer.class);
	}

	/**
	 * Initialize names of anything that is safed in the portlet session
	 */
	protected void initSessionPropertyNames() {
		this.sessionEditedObjectName = getSessionPropertyName("editedObject");
		this.sessionSelectedName = getSessionPropertyName("selected");
		this.sessionEditModeName = getSessionPropertyName("editMode");
		this.sessionLastEditModeName = getSessionPropertyName("lastEditMode");
		this.sessionRendererName = getSessionPropertyName("renderer");
		this.sessionOnLoadActionsDoneName = getSessionPropertyName("onLoadActionsDone");
	}

	/**
	 * Test whether the onload actions have already been executed
	 * @return true if the onload actions have already been done, false if not
	 */
	protected boolean isOnLoadActionsDone() {
		// Unset means the onload actions have not run yet.
		return PortletRequestContext.getCustomizableBooleanSettings(this.sessionOnLoadActionsDoneName, Boolean.FALSE);
	}

	/**
	 * Set the flag that the onload actions of this view have already been done
	 */
	protected void setOnLoadActionsDone() {
		PortletRequestContext.setCustomizableProperty(this.sessionOnLoadActionsDoneName, Boolean.FALSE, Boolean.TRUE);
	}

	/**
	 * Get the name of the portlet session property with the given name
	 * @param propertyName name of the session property
	 * @return name of the portlet session property
	 */
	protected String getSessionPropertyName(String propertyName) {
		// For a view with id "detail" the mode key is "view.detail.editMode".
		return "view." + getFormName() + "." + propertyName;
	}

	protected class ViewExpressionEvaluator extends ExpressionEvaluator {

		public Object getProperty(String key) {
			return get(key);
		}

		/* (non-Javadoc)
		 * @see com.elbedor.api.lib.expressionparser.ExpressionEvaluator#get(java.lang.String)
		 */
		public Object get(String key) {
			// Fixed names resolve to this view's objects. Every other name goes to the request's
			// expression evaluator.
			if ("view".equals(key)) {
				return View.this;
			} else if ("views".equals(key)) {
				return View.this.getViews();
			} else if ("form".equals(key)) {
				return View.this.getFormPlugin();
			} else if ("module".equals(key)) {
				return View.this.getModule();
			} else if ("javax".equals(key)) {
				return javaxContextResolvable;
			} else {
				return PortletRequestContext.getExpressionEvaluator().get(key);
			}
		}
	}
}

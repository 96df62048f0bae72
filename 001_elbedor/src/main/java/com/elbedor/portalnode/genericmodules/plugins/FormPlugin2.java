package com.elbedor.portalnode.genericmodules.plugins;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.i18n.I18nString;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.portalnode.event.ActionEvent;
import com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.base.ChangeableMap;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.log.RuntimeProfiler;
import com.elbedor.portalnode.formatter.ElbedorNumberFormatter;
import com.elbedor.portalnode.genericmodules.object.generator.CallableActionsInvoker;
import com.elbedor.portalnode.genericmodules.plugins.form.Form;
import com.elbedor.portalnode.genericmodules.plugins.form.FormActionListener;
import com.elbedor.portalnode.genericmodules.plugins.form.FormElement;
import com.elbedor.portalnode.genericmodules.plugins.form.IllegalComponentIdException;
import com.elbedor.portalnode.genericmodules.plugins.form.RenderStyle;
import com.elbedor.portalnode.genericmodules.plugins.form.SubmitListener;
import com.elbedor.portalnode.genericmodules.plugins.form.button.Button;
import com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton;
import com.elbedor.portalnode.genericmodules.plugins.form.component.CollectionComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FileUploadComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.FormComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ListComponent;
import com.elbedor.portalnode.genericmodules.plugins.form.component.ResultComponentInterface;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.FormPrefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.Prefixer;
import com.elbedor.portalnode.genericmodules.plugins.form.prefixer.ResponseNamespacePrefixMapper;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormRenderData;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessor;
import com.elbedor.portalnode.genericmodules.plugins.form.render.FormTemplateProcessorImpl;
import com.elbedor.portalnode.portal.ElbedorRenderResponse;
import com.elbedor.portalnode.portal.event.ActionListener;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;
import javax.portlet.ResourceRequest;
import javax.portlet.ResourceResponse;

import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;

/**
 * Plugin for web forms.<br> This class represents a HTML form that contains one
 * or more form components. It keeps references to its components and a
 * namespace resolvable to access them by their id.
 */
public class FormPlugin2 extends AbstractElbedorPlugin implements Form {

	public static final String EVENT_ON_BEFORE_LOAD = "onBeforeLoad";

	public static final String EVENT_ON_BEFORE_LOAD_FINISHED = "onBeforeLoadFinished";

	public static final String EVENT_ON_LOAD_FINISHED = "onLoadFinished";

	public static final String EVENT_ON_AFTER_PROCESS_ACTION = "onAfterProcessAction";

	/**
	 * The default enctype for POST
	 */
	public static final String ENCTYPE_DEFAULT = "application/x-www-form-urlencoded";

	/**
	 * The enctype used for multipart POST
	 */
	public static final String ENCTYPE_MULTIPART = "multipart/form-data";

	/**
	 * The empty (automatic) enctype
	 */
	public static final String ENCTYPE_AUTO = "";

	/**
	 * The prefix for form elements
	 */
	public static final String FORM_PREFIX = "formplugin2";

	/**
	 * The prefix for components
	 */
	public static final String COMPONENT_PREFIX = "c";
 
	/**
	 * The prefix for buttons
	 */
	public static final String BUTTON_PREFIX = "b";

        /**
         * name of the parameter containing the render key (that is generated at renderTime, and sent back with
         * requests triggering actions)
         */
        public static final String RENDERKEY = "key";

        /**
         * parameter for the resulting render response containing the renderkey that will be sent along with
         * the action request.
         */
        public static final String RENDERKEY_PARAMETER = "com.elbedor.portalnode.actionurl.key";

	/**
	 * get the root component
	 * 
	 * @return the root component (implements CollectionComponent)
	 */
	public CollectionComponent getRootComponent() {
		return rootComponent;
	}

	/**
	 * get the components with errors
	 * 
	 * @return always null
	 */
	public Collection getErrorComponents() {
		return null;
	}

	/**
	 * get the form infos of the root component
	 * 
	 * @return the form infos
	 */
	public Collection getFormInfos() {
		return rootComponent.getFormInfos();
	}

	/**
	 * Get the component objects. DO NOT MISUSE THIS! This should only be used to
	 * manipulate components!
	 * 
	 * @param name
	 *            the component name
	 * @return the Component Object
	 */
	public FormComponent getComponent(String name) {
		return rootComponent.getComponent(name);
	}

	/**
	 * resolve a component via a given resolve-path
	 * @param resolvePath resolve path (e.g. component1.component2.component3)
	 * @return the corresponding component, if there is one, null else
	 * @see CollectionComponent#resolveComponent(String)
	 */
	public FormComponent resolveComponent(String resolvePath) {
		return rootComponent.resolveComponent(resolvePath);
	}

	/**
	 * Get a component by its id
	 * 
	 * @param id
	 *            the component id
	 * @return the Component Object or null if not found
	 */
	public FormComponent getComponentById(String id) {
		return (FormComponent) componentIds.get(id);
	}

	/**
	 * set a component
	 * 
	 * @param name
	 *            the name of the component
	 * @param component
	 *            the component object
	 * @return the old value for this component
	 * @throws IllegalComponentIdException
	 *             if the component id is invalid
	 */
	public FormComponent setComponent(String name, FormComponent component) throws IllegalComponentIdException {
		return rootComponent.setComponent(name, component);
	}

	/**
	 * remove a component
	 * 
	 * @param name
	 *            the name of the component
	 * @return the old value of this component or null, when no component exists
	 *         with this name
	 */
	public FormComponent removeComponent(String name) {
		return rootComponent.removeComponent(name);
	}

	/**
	 * add a new button to the button list
	 * 
	 * @param name
	 *            the name of the button
	 * @param button
	 *            the button object
	 * @return the old Button Info for this component, or null if there was none
	 */
	public Button setButton(String name, Button button) {
		// If the button rejects this form, the exception is only printed and the button is still
		// stored.
		try {
			button.setForm(this);
		} catch (IllegalComponentIdException e) {
			e.printStackTrace();
		}
		return (Button) buttons.put(name, button);
	}

	/**
	 * Convenience method to add a DefaultButton that has a check and an errorComponent configured
	 * @param name name of the button
	 * @param button the button
	 * @return old entry, or null
	 * @see Form#setCheckButton(java.lang.String, com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton)
	 */
	public Button setCheckButton(String name, DefaultButton button) {
		button.setErrorComponent(rootComponent);
		return setButton(name, button);
	}

	/**
	 * Convenience method to add a DefaultButton that resets the form
	 * @param name name of the button
	 * @param button the button
	 * @return old entry, or null
	 * @see Form#setResetButton(java.lang.String, com.elbedor.portalnode.genericmodules.plugins.form.button.DefaultButton)
	 */
	public Button setResetButton(String name, DefaultButton button) {
		button.setResetComponent(rootComponent);
		return setButton(name, button);
	}

	/**
	 * get the one button info
	 * 
	 * @param name
	 *            the name of the button
	 * @return the button object or null if no button with that name found
	 */
	public Button getButton(String name) {
		return (Button) buttons.get(name);
	}

	/**
	 * return all buttons
	 * @return the collection of buttons associated with the form
	 * @see Form#getButtons()
	 */
	public Collection getButtons() {
		return buttons.values();
	}

	/**
	 * Add a submit listener to the button with the given name
	 * @param buttonName name of the button
	 * @param listener submit listener
	 * @see Form#addSubmitListener(String, SubmitListener)
	 */
	public void addSubmitListener(String buttonName, final SubmitListener listener) {
		Button bInfo = (Button) buttons.get(buttonName);
		// The button must be set before listeners are added to it.
		if (bInfo == null) {
			throw new IllegalArgumentException("Invalid Button name (" + buttonName + ")");
		}
		bInfo.addListener("onSubmit", new ActionListener() {
			public void onEvent(ActionEvent event) {
				listener.onSubmit(FormPlugin2.this);
			}
		});
	}

	/**
	 * get the template processor used to process the form template.
         * This may be overridden by implementations to use different template processors.
	 * @return FormTemplateProcessor implementation
	 */
        public FormTemplateProcessor getFormTemplateProcessor(RenderRequest renderRequest, RenderResponse renderResponse) {
          return new FormTemplateProcessorImpl(this, renderRequest, renderResponse);
        }

	/**
	 * Register a FormElement, so that it is possible to access it via the Form API
	 * for example. This will be called automatically when elements are added to
	 * the form
	 * 
	 * @param element
	 *            the element
	 * @throws IllegalComponentIdException
	 *             if another component with the same id is already registered
	 */
	public void registerElement(FormElement element) throws IllegalComponentIdException {
		String id = element.getId();

		// components and buttons must be registered, but be sure to do it the right way
		if (element instanceof FormComponent) {
                        // test if the element is an upload component
                        if (isUploadComponent((FormComponent) element)) {
                          // This is set before the id check, so an upload component without an id
                          // still switches the automatic enctype to multipart. Nothing in this
                          // class clears it again.
                          needsMultipart = true;
                        }
                        
			// components must have an id
			if (id == null || "".equals(id)) {
				return;
			}

			// test if the form already contains a component with that id
			if (componentIds.containsKey(id) && (componentIds.get(id) != element)) {
				throw new IllegalComponentIdException("Duplicate component id: " + id);
			}

			componentIds.put(id, element);
		} else if (element instanceof Button) {
			// a button reached through two component paths is registered once: a second submit check would reset it
			if (!formButtons.contains(element)) {
				formButtons.add(element);
			}
		}
	}

	/**
	 * Unregister a once registered element
	 * @param element an element previously registered to this form or a component collection on this form
	 */
	public void unregisterElement(FormElement element) {
		String id = element.getId();

		// components and buttons must be unregistered
		if (element instanceof FormComponent) {
			// components must have an id
			if (id == null || "".equals(id)) {
				return;
			}

			// test if the form contains a component with that id
			if (!componentIds.containsKey(id)) {
				return;
			}

			componentIds.remove(id);
		} else if (element instanceof Button) {
			formButtons.remove(element);
		}
	}

        /**
	 * get the genticsportlet context of this plugin
	 * @return portletcontext
	 */
	public ElbedorPortletContext getElbedorPortletContext() {
		return getModule().getElbedorPortletContext();
	}

	/**
	 * the component namespace can currently resolve every componentId 
	 * @return true, if someone wants to resolve something in the form namespace
	 */
	public boolean canResolve() {
		return true;
	}

	/**
	 * Get the Property
	 * scheme for the property resolve:
	 *   if the property is "components" the componentResolver is returned
	 *   if the property is "properties" the Map containing the properties is returned
	 *   if the property is the id of a component, the result value of the component is returned
	 *   if the property is "callableactions" the callable actions resolvable is returned
	 * otherwise, the superclass property is returned
	 */
	@Override
	public Object getProperty(String key) {

		Object prop = null;

		// "components" and "properties" take precedence over a component with the same id. A
		// component id takes precedence over "callableactions".
		if ("components".equals(key)) {
			return componentResolver;
		} else if ("properties".equals(key)) {
			// Each call wraps the session properties map in a new ChangeableMap.
			return new ChangeableMap(getProperties());
		} else if (componentIds.containsKey(key)) {
			FormComponent component = (FormComponent) componentIds.get(key);

			// A component that does not implement ResultComponentInterface resolves to null.
			// Lookup does not fall back to the superclass property.
			if (component instanceof ResultComponentInterface) {
				prop = ((ResultComponentInterface) component).getResultValue();
			}
		} else if ("callableactions".equals(key)) {
			return getCallableactionsResolvable();
		} else {
			prop = super.getProperty(key);
		}

		return prop;
	}

	/**
	 * map a component field to the given name used on the page.
	 * 
	 * @param componentPath
	 *            the component path
	 * @param fieldname
	 *            the field name
	 * @param postName
	 *            the name used on the page
	 * @return the mapped name
	 */
	public String mapComponentField(String componentPath, String fieldname, String postName) {
		// For componentPath "address" and fieldname "zip", the key mapped to postName is
		// "c.address.zip".
		return prefixer.getMapper().map(COMPONENT_PREFIX + DOT_STRING + componentPath + DOT_STRING + fieldname, postName);
	}
        
	private static final String DOT_STRING = ".";
        
        protected CallableActionsInvoker callableActionsInvoker;
        
        public void setCallableActionsInvoker(CallableActionsInvoker cai) {
          callableActionsInvoker = cai;
        }
        
        /**
         * Lookups return null while no invoker is set.
         */
        public Resolvable getCallableactionsResolvable() {
          return new Resolvable() {

            public boolean canResolve() {
              return true;
            }

            public Object get(String key) {
              if (callableActionsInvoker != null) {
                return callableActionsInvoker.getAction(key);
              } else {
                return null;
              }
            }
            
            
            public Object getProperty(String key) {
            	
            	return get(key);
            }

          };
        }

	private FormPrefixer createFormPrefixer(String name) {
		// generate a new FormPrefixer with an empty prefix at its root
		// with a ResponseNamespacePrefixMapper for events/actions
		return new FormPrefixer("", new ResponseNamespacePrefixMapper(name));
	}

	/**
         * Get the encoding type of the form.<br> If no EncType has been specifically
         * set, then this method returns either
         * FormPlugin2.ENCTYPE_MULTIPART ("multipart/form-data"), if a
         * FormComponent exists that needs a &lt;input type="file"&gt;, or
         * FormPlugin2.ENCTYPE_DEFAULT
         * ("application/x-www-form-urlencoded").<br>
         * For determination of whether multipart encoding is needed, the
         * FormComponent is asked whether it is a FileUploadComponent or not.
         * Everything else goes, too : - FormPlugin2.ENCTYPE_DEFAULT may be
         * defined explicitly. - FormPlugin2.ENCTYPE_AUTO may be defined
         * explicitly. - Anything else may be defined explicitly, which will then
         * be returned.
         * @return the enc type
	 */
	public String getEncType() {
		// null, "" and ENCTYPE_AUTO (which is "") all select automatic detection. Any other value,
		// including ENCTYPE_DEFAULT, is returned as set.
		if (encType != null && !"".equals(encType) && !ENCTYPE_AUTO.equals(encType)) {
			// some custom enctype has been set explicitly => take that
			// this also means that ENCTYPE_DEFAULT or some other type can be
			// permanently set
			return encType;
		} else {
			return (needsMultipart ? FormPlugin2.ENCTYPE_MULTIPART : FormPlugin2.ENCTYPE_DEFAULT);
		}
	}

        /**
         * Set the encoding type for the form.
         * @param encTypeValue new encType-value, or null if automatic
         * determination should be used again.
         */
        public void setEncType(String encTypeValue) {
          encType = encTypeValue;
        }

	/**
	 * get the current prefixer
	 * @return Prefixer for the form
	 */
	public Prefixer getPrefixer() {
		return prefixer;
	}

	/**
	 * handle the action phase
	 * @param actionRequest current action request
	 * @param actionResponse current action response
	 * @throws PortletException
	 * @throws IOException
	 */
  @Override
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
          super.processAction(actionRequest, actionResponse);
          // This stays true only on the protected path; the unprotected branch below clears it.
          boolean resetRenderKey = true;
          
          RenderKey rk = getRenderKey();
          
          if (doubleClickProtection) {
            // this double click protection works between two successive action requests.
            // if the renderKey, that was last sent with an action URL (and the parameter is preserved through the 
            // request cycle) doesn't match an incoming request, we ignore the incoming request.
            
            if (logger.isDebugEnabled()) {
              logger.debug("Checking renderkey for validity: last renderkey is {" + rk.renderKey + "}, sent renderkey is {" + actionRequest.getParameter(RENDERKEY) + "}");
            }
            
            // The key sent with the action must equal the key stored at the last render. If no
            // render has stored a key yet, renderKey is null and every request fails this test.
            final boolean validRenderKeyFound = rk.renderKey != null && rk.renderKey.equals(actionRequest.getParameter(RENDERKEY));
                      
            // A request with no key is read as "" and rejected like a wrong key. Only the literal
            // "none", in any case, skips the check for that single request. A rejected request
            // returns before any value is loaded, so the stored key stays valid.
            if (!validRenderKeyFound && !"none".equalsIgnoreCase(ObjectTransformer.getString(actionRequest.getParameter(RENDERKEY), ""))) {
              logger.warn("Found invalid renderkey (was {" + actionRequest.getParameter(RENDERKEY) + "}, but expected {" + rk.renderKey + "}), ignoring this action request.");
              return;
            }
            
            if (logger.isDebugEnabled()) {
              // we have found either a valid renderkey, or the renderkey is set to none
              if ("none".equalsIgnoreCase(ObjectTransformer.getString(actionRequest.getParameter(RENDERKEY), ""))) {
                logger.debug("Sent renderkey was set to {none}: check is disabled for this request (action will be performed now).");
              } else {
                logger.debug("Found valid renderkey, action will be performed now.");
              }
            }
          } else {
            resetRenderKey = false;
            if (logger.isDebugEnabled()) {
              // doubleClickProtection has been explicitly disabled for this form plugin
              logger.debug("Double-click protection is disabled, action will be performed now.");
            }
          }
 
          // Focus from the previous cycle is dropped before the new values are loaded.
          getRootComponent().clearFocus();
          
        	// notify all plugins on this page that a form-request is beeing processed
        	this.triggerPluginEvent(new DefaultActionEvent(EVENT_ON_BEFORE_LOAD));
        	
          // Component parameters are looked up under the "c" prefix and each button's under "b"
          // plus its name. This matches the prefixers used for them in render.
          Prefixer prefix = prefixer.getPrefixer(COMPONENT_PREFIX);
          // read out all parameters and put them in the object model
          loadParameterValues(prefix, rootComponent, actionRequest);
          Prefixer bPrefix = prefixer.getPrefixer(BUTTON_PREFIX);
          Iterator it = buttons.entrySet().iterator();

          while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String name = (String) entry.getKey();
            Button button = (Button) entry.getValue();
            loadParameterValues(bPrefix.getPrefixer(name), button, actionRequest);
          }

          // find buttons that have submitted
          Vector btnSubmitted = new Vector(1);
          // Buttons decide whether they were submitted right after all values are loaded and
          // before onLoadFinished. Their submit handling itself runs later in processFormActions,
          // after the load events.
          Iterator iter = formButtons.iterator();

          while (iter.hasNext()) {
            Button button = (Button) iter.next();

            if (button.onSubmitCheck()) {
              btnSubmitted.add(button);
            }
          }

          // let all components know that the loading has been finished.
          
          RuntimeProfiler.beginMark("FormPlugin2.processAction/onLoadFinished");
        	// notify all listeners that the loading is about to be finished
        	this.triggerPluginEvent(new DefaultActionEvent(EVENT_ON_BEFORE_LOAD_FINISHED));
          // Components finish loading between the onBeforeLoadFinished and onLoadFinished plugin
          // events. Plugins relying on those events depend on this order.
          rootComponent.onLoadFinished(actionRequest);
          RuntimeProfiler.endMark("FormPlugin2.processAction/onLoadFinished");
          
        	// notify all plugins on this page that the loading has been finished
        	this.triggerPluginEvent(new DefaultActionEvent(EVENT_ON_LOAD_FINISHED));
          
          // loop through the button/form actions
          RuntimeProfiler.beginMark("FormPlugin2.processAction/processFormActions");
          // The component action named by "ac" runs first, then each submitted button's submit, in
          // registration order.
          processFormActions(actionRequest, btnSubmitted);
          RuntimeProfiler.endMark("FormPlugin2.processAction/processFormActions");
          
        	// notify all plugins on this page that a form-request has been processed
        	this.triggerPluginEvent(new DefaultActionEvent(EVENT_ON_AFTER_PROCESS_ACTION));
        	
          // reset the focus field
          PortletRequestContext.setCustomizableProperty(sessionDoFocusName, Boolean.FALSE, Boolean.TRUE);
          
          // Marking the key invalid makes the next render issue a fresh one. Resubmitting an
          // action URL from the previous page then fails the check above. When protection is off,
          // the key is never invalidated here.
          if (resetRenderKey) {
            resetRenderKey();
          }
	}

	/**
	 * check if a given component is an upload component
	 * @param component component to check
	 * @return true if the component is an upload component
	 */
	private boolean isUploadComponent(FormComponent component) {
          return component instanceof FileUploadComponent;
	}

	/**
	 * loads all submitted parameters for the given component into the selected component
	 * @param prefixer prefixer to prefix parameter names
	 * @param comp component to load
	 * @param actionRequest current action request
	 */
	private void loadParameterValues(Prefixer prefixer, FormElement comp, ActionRequest actionRequest) {
          try {
            RuntimeProfiler.beginMark("FormPlugin2.processAction/loadParameterValues");
            List fields = comp.getFieldNames();
            String contenttype = actionRequest.getContentType();

            // No content type is treated as urlencoded.
            if (contenttype == null) {
              logwarn("no content type given in request, supposing default " + ENCTYPE_DEFAULT);
              contenttype = ENCTYPE_DEFAULT;
            } else if (contenttype.indexOf(";") >= 0) {
              // Parameters after ';' are dropped, e.g. "multipart/form-data; boundary=x" becomes
              // "multipart/form-data".
              contenttype = contenttype.substring(0, contenttype.indexOf(";"));
            }

            // A mismatch is only logged. Loading goes by the type actually sent.
            if (!contenttype.equalsIgnoreCase(getEncType())) {
              logwarn("content type " + contenttype + " does not match expected content type " + getEncType());
            }

            // These comparisons are case-sensitive, unlike the check above. Any other type only
            // logs an error and loads nothing.
            if (ENCTYPE_DEFAULT.equals(contenttype)) {

              for (int i = 0; i < fields.size(); ++i) {
                String fieldName = (String) fields.get(i);
                String[] value = actionRequest.getParameterValues(prefixer.getParameterName(fieldName));

                // only if there exists a value of that parameter in the request, we set it
                if (value != null) {
                  // Only fields with a parameter in the request are set, so absent fields keep
                  // their earlier values. A parameter present with no values still sets an empty
                  // list.
                  Vector listValue = new Vector();

                  for (int j = 0; j < value.length; ++j) {
                    listValue.add(value[j]);
                  }
                  comp.setFieldValues(fieldName, listValue);
                }
              }
            } else if (ENCTYPE_MULTIPART.equals(contenttype)) {
              for (int i = 0; i < fields.size(); ++i) {
                String fieldName = (String) fields.get(i);
                // get the value to put into the component
                String[] value = actionRequest.getParameterValues(prefixer.getParameterName(fieldName));
                // The field name is resolved from the form's root, not from comp. If nothing
                // resolves, the result is null, which is not an upload component, so the field is
                // read as a normal value.
                FormComponent formComponent = resolveComponent(fieldName);

                // check if that formelement is a fileUploadComponent and handle accordingly
                if (isUploadComponent(formComponent)) {
                  FileUploadComponent fileUploadComponent = (FileUploadComponent) formComponent;

                  // Upload fields never receive request string values. They only get file
                  // information.
                  value = null;

                  try {
                    // get the file information from the request
                    FileInformation fi = getFileUploadProvider().getFileInformation(prefixer.getParameterName(fieldName));

                    // An empty or missing file leaves the component's earlier file information in
                    // place.
                    if (fi != null && fi.getFileSize() > 0) {
                      // if something transfers the fileinformation object from the request to the component,
                      // than this has to be done here, before the onLoadFinished method of the component
                      // is called
                      fileUploadComponent.setFileInformation(fi);
                      fileUploadComponent.setFileUploadCorrupted(false);
                    }
                    
                    // Errors are cleared only when reading the upload succeeds. After an exception
                    // the new upload error replaces them, and FileNotFoundException leaves the
                    // component unchanged.
                    fileUploadComponent.clearErrors();
                  } catch (FileUploadBase.SizeLimitExceededException e) {
                    // The message shows the provider's maximum size formatted by the portal's
                    // number formatter.
                    ElbedorNumberFormatter gnf = (ElbedorNumberFormatter) getElbedorPortletContext().getImp(ElbedorNumberFormatter.class);
                    I18nString error = i18n("size limit of $allowedsize exceeded");

                    error.setParameter("allowedsize", gnf.filesize(Long.toString(getFileUploadProvider().getMaxFilesize())));
                    fileUploadComponent.setFileUploadError(error);
                  } catch (FileUploadException se) {
                    logger.error("file upload error", se);
                    fileUploadComponent.setFileUploadError(i18n("general file upload error"));
                  } catch (FileNotFoundException e) {}
                } else { // a normal component
                  // try to read out the value from the apache fileUpload object
                  String[] valueFromBody = getFileUploadProvider().getParameterValues(prefixer.getParameterName(fieldName));

                  // In a multipart body, values read by the upload provider take precedence over
                  // the request's own parameter values.
                  if (valueFromBody != null) {
                    value = valueFromBody;
                  }

                  // put value into the component
                  if (value != null) {
                    Vector listValue = new Vector();

                    for (int j = 0; j < value.length; ++j) {
                      listValue.add(value[j]);
                    }

                    comp.setFieldValues(fieldName, listValue);
                  }
                }
              }
            } else {
              logger.error("unsupported content type " + contenttype + " in processAction of form " + getFormName());
            }
          } finally {
            RuntimeProfiler.endMark("FormPlugin2.processAction/loadParameterValues");
          }
	}

	/**
	 * process the actions requested
	 * @param actionRequest the req
	 * @param submittedButtons buttons that have been submitted
	 */
	private void processFormActions(ActionRequest actionRequest, Collection submittedButtons) {
          // find out the component and action name
          String actionComponent = actionRequest.getParameter("ac");
          // "ac" carries the encoded path of the component whose action was triggered, and "an"
          // carries the action name.
          if (actionComponent != null && actionComponent.length() > 0) {
            Prefixer prefixer = this.prefixer.getPrefixer(COMPONENT_PREFIX);
            String component = prefixer.decode(actionComponent);
            FormElement comp = rootComponent.resolveComponent(component);

            // Disabled components and components that are not FormActionListeners ignore the
            // action without error.
            if (comp != null && (comp instanceof FormActionListener && comp.isEnabled())) {
              FormActionListener actionListener = (FormActionListener) comp;
              HashMap eventParams = new HashMap();
              prefixer = prefixer.getPrefixer(component);
              Enumeration parameterNames = actionRequest.getParameterNames();

              while (parameterNames.hasMoreElements()) {
                String parameterName = (String) parameterNames.nextElement();
                // Only parameters that decode under this component's prefix become event
                // parameters, keyed by their decoded name. Parameters that decode to null are left
                // out.
                String dParameterName = prefixer.decode(parameterName);

                if (dParameterName != null) {
                  eventParams.put(dParameterName, actionRequest.getParameter(parameterName));
                }
              }

              actionListener.onFormAction(this, new DefaultActionEvent(actionRequest.getParameter("an"), eventParams), actionRequest, PortletRequestContext.getActionResponse());
            }
          }

          Iterator it = submittedButtons.iterator();

          while (it.hasNext()) {
            Button button = (Button) it.next();
            button.onProcessSubmit(actionRequest);
          }
	}

	/**
	 * get if the processing was finished successfully
	 * @return if the processing was finished successfully
	 */
	public boolean isFinished() {
		return rootComponent.isFinished();
	}

	/**
	 * get if the processing finished with errors
	 *
	 * @return if the processing finished with errors
	 */

	public boolean isError() {
		return rootComponent.isError();
	}

	/**
	 * reset all components
	 */
	public void reset() {
		rootComponent.reset();
	}

	/**
	 * initialize all session property names.
	 */
  @Override
	protected void initSessionPropertyNames() {
          super.initSessionPropertyNames();
          sessionDoFocusName = getSessionPropertyName("doFocus");
          // The render key and view properties are kept in customizable properties under names
          // derived through getSessionPropertyName.
          sessionRenderKeyName = getSessionPropertyName("renderKey");
          sessionPropertiesName = getSessionPropertyName("properties");
	}

	@Override
	public void setId(String ID) {
          super.setId(ID);
          try {
            ListComponent oldRoot = rootComponent;
            // The root is rebuilt under the new id, and the existing components move into it. The
            // prefixer is then recreated with the id so parameter names carry it. If moving fails,
            // the root is already replaced but the prefixer keeps the old id.
            rootComponent = new ListComponent(ID);
            rootComponent.setForm(this);

            Set names = oldRoot.getComponentNames();
            Iterator it = names.iterator();

            while (it.hasNext()) {
              String name = (String) it.next();
              rootComponent.setComponent(name, oldRoot.getComponent(name));
            }

            prefixer = createFormPrefixer(ID);
          } catch (IllegalComponentIdException e) {
            logFatal("invalid id for rootcomponent", e);
          }
	}

	public String getFormName() {
          return getId();
	}
	
	private Collection formButtons;       // holds all form buttons in a collection for fast iteration

	private FormPrefixer prefixer;

	protected Resolvable componentResolver;
        
        /**
         * flag, whether the form has fileupload components or not
         */
        private boolean needsMultipart;

        /**
         * type of encoding of the form (post typically)
         */
        private String encType;

        /**
         * current root component (allways a ListComponent)
         */
        private ListComponent rootComponent;

        /**
         * Mapping between button names and buttons
         */
        private HashMap buttons;

        /**
         * Mapping between component ids and field objects
         */
        private HashMap componentIds;

        /**
         * classname for generated form
         */
        protected String className;
        
        /**
         * name of field in the session that holds a flag, whether the renderer
         * should focus the first field in the next render phase
         */
        private String sessionDoFocusName;

        /**
         * session property name for the render key (which is used to guard against
         * double-click actions).
         */
        private String sessionRenderKeyName;

        /**
         * property that decides whether double click protection is enabled or not
         */
        protected boolean doubleClickProtection = true;
        
        /**
         * holds the name of the session property storing the customized properties
         */
        private String sessionPropertiesName;
        
        /**
         * holds the properties of the form
         */
        private Map properties;
        
        
	/**
	 * create a FormPlugin2. Don't prematurely set an id here!
	 */
	public FormPlugin2() {
		super();
		this.rootComponent = new ListComponent();
		// A LinkedHashMap keeps buttons in insertion order, and they are loaded and rendered in
		// that order.
		this.buttons = new LinkedHashMap();
		this.componentIds = new HashMap();
		// set standard values
		this.formButtons = new ArrayList(3);

		// create the init FormPrefixer
		this.needsMultipart = false;
		this.prefixer = createFormPrefixer("");

		// create the component resolver, which resolves components by their id
		this.componentResolver = new Resolvable() {
	
			public boolean canResolve() {
				return true;
			}

			public Object get(String key) {
				return componentIds.get(key);
			}
		
			public Object getProperty(String key) {
				return get(key);
			}
		};
	}
        
	/**
	 * restore old renderkey
	 * @param renderResponse current render response
	 */
	protected void restoreOldRenderKey(RenderResponse renderResponse) {
          // restore old render key by copying the old one in place of the current one
          RenderKey rk = getRenderKey();
          // If there was no earlier key, renderKey becomes null. Actions are then rejected until
          // the next render, which regenerates because the key is null.
          rk.renderKey = rk.oldRenderKey;
          rk.renderKeyInvalid = false;
          renderResponse.setProperty(RENDERKEY_PARAMETER, rk.renderKey);
	}

	/**
	 * regenerate the render key for this plugin
	 * @param renderResponse current render response
	 */
	protected void regenerateRenderKey(RenderResponse renderResponse) {
          // try to obtain the render key
          RenderKey rk = getRenderKey();

          // A new key is made only when none exists or the last action invalidated it. Repeated
          // renders with no action in between keep sending the same key. The replaced key is kept
          // in oldRenderKey so a redirect can bring it back.
          if (rk.renderKey == null || rk.renderKeyInvalid) {
            rk.oldRenderKey = rk.renderKey;
            // The key is the current time in milliseconds as a decimal string. Two regenerations
            // within the same millisecond give the same value.
            rk.renderKey = Long.toString(System.currentTimeMillis());
            rk.renderKeyInvalid = false;
          }
          
          renderResponse.setProperty(RENDERKEY_PARAMETER, rk.renderKey);
	}

	/**
	 * do a render for this plugin
	 * @param renderRequest render request
	 * @param renderResponse render response
	 * @throws PortletException
	 */
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
          try {
            regenerateRenderKey(renderResponse);
            // handle the focus
            Boolean doFocus = PortletRequestContext.getCustomizableBooleanSettings(sessionDoFocusName, Boolean.FALSE);


            // focus the first field, if we haven't set any focus neither by a prior action, nor by this render cycle

            if (doFocus) {
              // focus the first field if no field has been focused yet
              if (getRootComponent().getFocusedField() == null) {
                getRootComponent().focus();
              }

              // The action phase stores TRUE here, so the first render after an action focuses the
              // first field if nothing else holds focus. Storing FALSE makes later renders without
              // an action clear focus instead.
              PortletRequestContext.setCustomizableProperty(sessionDoFocusName, Boolean.FALSE, Boolean.FALSE);
            } else {
              getRootComponent().clearFocus();
            }

            
            // render the form body
            RenderStyle renderStyle = new RenderStyle(renderRequest, renderResponse);
            FormRenderData rd = rootComponent.render(prefixer.getPrefixer(COMPONENT_PREFIX), renderStyle);

            if (renderResponse instanceof ElbedorRenderResponse) {
              ElbedorRenderResponse gRenderResponse = (ElbedorRenderResponse) renderResponse;

              String seeOtherLocation = gRenderResponse.getProperty("com.elbedor.portalnode.response.303");

              // if a redirect has been issued, also restore the old render key
              if (!StringUtils.isEmpty(seeOtherLocation)) {
                // A 303 redirect means this response is not the page the user sees. The key that
                // was valid before this render is put back, so the page after the redirect can
                // still send it. This runs after regenerateRenderKey, so the response property is
                // overwritten.
                restoreOldRenderKey(renderResponse);
              }
            }
            
            // render all buttons
            Vector buttonData = new Vector(buttons.size());
            Iterator buttonIterator = buttons.entrySet().iterator();
            Prefixer bPrefixer = prefixer.getPrefixer(BUTTON_PREFIX);

            while (buttonIterator.hasNext()) {
              Map.Entry entry = (Map.Entry) buttonIterator.next();
              Button button = (Button) entry.getValue();

              buttonData.add(button.render(bPrefixer.getPrefixer((String) entry.getKey()), renderStyle));
            }

            // template processor
            FormTemplateProcessor tplProc = this.getFormTemplateProcessor(renderRequest, renderResponse);
            
            // build the data for the template
            HashMap data = new HashMap(5);
            PortletURL actionURL = renderResponse.createActionURL();
            
            data.put("form", tplProc.getFormInfo());
            data.put("content", rd);
            data.put("actionurl", actionURL);
            data.put("buttons", buttonData);

            PrintWriter writer = renderResponse.getWriter();

            writer.println(tplProc.getFormOutput(data, className));
          } catch (Throwable t) {
            throw t;
          }
          
	}
        
        public void serveResource(ResourceRequest resourceRequest, ResourceResponse resourceResponse) throws PortletException,IOException {
          // check for a "rendercomponent"-parameter
        	
          String renderComponent = resourceRequest.getParameter("rc");
        	
          if (renderComponent != null) {
            Prefixer prefix = prefixer.getPrefixer(COMPONENT_PREFIX);
            String component = prefix.decode(renderComponent);
            FormElement addressedComponent = rootComponent.resolveComponent(component);

            // If the decoded path matches nothing, the raw "rc" value is tried as a component id.
            if (addressedComponent == null) {
              addressedComponent = getComponentById(renderComponent);
            }

            if (addressedComponent != null) {
              Map requestParams = new HashMap();
              // component found, get out all params belonging to that component
              prefix = prefix.getPrefixer(component);

              Enumeration paramNames = resourceRequest.getParameterNames();
                            
              while (paramNames.hasMoreElements()) {
                String paramName = (String) paramNames.nextElement();
                String dParamName = prefix.decode(paramName);

                if (dParamName != null) {
                  requestParams.put(dParamName, resourceRequest.getParameter(paramName));
                }
              }

              addressedComponent.serveResource(resourceRequest, requestParams, resourceResponse);
            } else {
              logerror("component {" + renderComponent + "} cannot serve resource: component not found");
            }
          }
          
          String resourceId = resourceRequest.getResourceID();
          
          // This runs for every resource request, even one a component already served. The
          // resource id may be null.
          if (callableActionsInvoker != null) {
            callableActionsInvoker.invoke(resourceId, resourceRequest, resourceResponse);
          }
        }

	/**
	 * Make a check for errors
	 * @param errorComponent error component to reset and check (e.g. DefaultButton)
	 * @param clearErrorsBeforeCheck if <code>true</code>, than the error messages in the component will be cleared
	 * before checking the messages. No "onCheckErrors(true)" call will be issued.
	 * @return <code>true</code>, if errors occured, <code>false</code> else.
	 */
	public boolean checkErrors(FormComponent errorComponent, boolean clearErrorsBeforeCheck) {
          if (clearErrorsBeforeCheck && errorComponent != null) {
            errorComponent.clearErrors();
          }

          boolean componentIsError = false;

          if (errorComponent != null) {

            // handle special case
            errorComponent.onCheckErrors(false);
            componentIsError = errorComponent.isError();
            HashMap map = new HashMap(1);
            map.put("iserror", componentIsError);

            if (componentIsError) {
              // error occured

              // check if there are any fields with errors, focus the first
              Collection c = errorComponent.getErrorFields();

              // A component that reports an error must name at least one error field, or
              // checkErrors throws.
              if (c.size() == 0) {
                throw new IllegalStateException("Component has errors, but no fields declared!");
              } else {
                Iterator errors = c.iterator();

                while (errors.hasNext()) {
                  String fieldName = (String) errors.next();

                  // Focus goes to the first focusable error field. If none is focusable, focus is
                  // left as it was.
                  if (errorComponent.isFocusable(fieldName)) {
                    errorComponent.focus(fieldName);
                    break;
                  }
                }
              }
            }
          }

          return componentIsError;
	}

	/**
	 * get the custom class name of the form element
	 * that is used to cover it.
	 * @return the class name
	 */
	public String getClassName() {
          return className;
	}

	/**
	 * set the custom class name of the form element
	 * that is used to cover it.
	 * @param cn the name of the class covering the form plugin
	 */
  public void setClassName(String cn) {
          this.className = cn;
  }

	/**
	 * set the double click protection flag.
	 * @param dcp new dcp value
	 */
  public void setDoubleClickProtection(boolean dcp) {
          this.doubleClickProtection = dcp;
  }

	/**
	 * Reset this plugin's renderkey.
	 */
  public void resetRenderKey() {
          // Only sets the flag. The old value stays in renderKey until regenerateRenderKey
          // replaces it on the next render.
          getRenderKey().renderKeyInvalid = true;
  }
        
  protected RenderKey getRenderKey() {
          RenderKey rk = (RenderKey) PortletRequestContext.getCustomizableObject(sessionRenderKeyName, null, RenderKey.class);
          
          // Created and stored on first use, so callers always get an object.
          if (rk == null) {
            rk = new RenderKey();
            PortletRequestContext.setCustomizableProperty(sessionRenderKeyName, null, rk);
          }
          
          return rk;
  }

  public Map getProperties() {
    Map properties = (Map) PortletRequestContext.getCustomizableObject(sessionPropertiesName, null, Map.class);
    // The session map is seeded once from the values collected by initViewProperty. Values added
    // by initViewProperty after the session map exists do not reach it.
    if (properties == null) {
      properties = new HashMap();
      
      if (this.properties != null) {
        properties.putAll(this.properties);
      }
      PortletRequestContext.setCustomizableProperty(sessionPropertiesName, null, properties);
    }
    return properties;
  }

  public String getViewProperty(String key) {
    Map properties = getProperties();
    
    // Missing keys read as "".
    return properties.containsKey(key) ? properties.get(key).toString() : "";
  }

  public void setViewProperty(String key, String value) {
    Map properties = getProperties();

    properties.put(key, value);
  }

  public void initViewProperty(String key, String value) {
    if (properties == null) {
      properties = new HashMap();
    }

    properties.put(key, value);
  }
  
  /**
   * State behind double-click protection, kept per plugin under sessionRenderKeyName. renderKey is
   * what actions must send back, oldRenderKey is what a redirect restores, and renderKeyInvalid
   * asks the next render for a new key.
   */
  private static class RenderKey implements Serializable {
		
    protected String renderKey;
          
    protected String oldRenderKey;
          
    protected boolean renderKeyInvalid = false;

    @Override
    public String toString() {
      return "renderKey: " + renderKey + ", oldRenderKey: " + oldRenderKey + ", " + (renderKeyInvalid ? "not valid" : "valid");
    }
        
  }

}

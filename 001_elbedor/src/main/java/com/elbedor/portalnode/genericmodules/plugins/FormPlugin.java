/*
 * Builds an HTML form from named form elements, renders it inside a portlet, and applies submitted
 * values back to those elements. Elements are kept in a map by name. Rendering fills a per-field
 * template for each element and then a whole-form template with the results. On an action request,
 * the submitted parameters are copied into the matching elements and validated. File fields are
 * handled in a second pass for multipart requests. The plugin then fires either error events for
 * each failing field or one success event carrying the parameter map.
 */
package com.elbedor.portalnode.genericmodules.plugins;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.upload.FileInformation;
import com.elbedor.api.lib.upload.FileUploadProvider;
import com.elbedor.api.portalnode.plugin.AbstractElbedorPlugin;
import com.elbedor.portalnode.module.TemplateHelper;
import com.elbedor.portalnode.module.plugin.Form.AbstractFormElement;
import com.elbedor.portalnode.module.plugin.Form.Checkbox;
import com.elbedor.portalnode.module.plugin.Form.CommandButton;
import com.elbedor.portalnode.module.plugin.Form.FileUploadField;
import com.elbedor.portalnode.module.plugin.Form.FormElement;
import com.elbedor.portalnode.module.plugin.Form.LabelElement;
import com.elbedor.portalnode.module.plugin.Form.ListBox;
import com.elbedor.portalnode.module.plugin.Form.PasswordField;
import com.elbedor.portalnode.module.plugin.Form.RadioButton;
import com.elbedor.portalnode.module.plugin.Form.Textfield;
import com.elbedor.portalnode.portal.event.DefaultActionEvent;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A form plugin holding named elements, templates and the request encoding, usable for one render
 * and action cycle after its fields are added.
 */
public class FormPlugin extends AbstractElbedorPlugin {
	
	/**
	 * Type codes accepted by addFormField(String,int); they are not contiguous (list is 17), and
	 * any code not listed adds no field.
	 */
	public static final int Form_TEXT=1;
	public static final int Form_TEXT_MULTILINE=2;
	public static final int Form_CHECKBOX=3;
	public static final int Form_LABEL=4;
	public static final int Form_CMD_SUBMIT=5;
	public static final int Form_CMD_RESET=6;
	public static final int Form_DROPDOWN=7;
	public static final int Form_LIST=17;
	public static final int Form_PASSWORD=8;
	public static final int Form_RADIOBUTTON=9;
	public static final int Form_FILE = 10;
	
	public static final String ENC_TYPE_APPLICATION="application/x-www-form-urlencoded";
	public static final String ENC_TYPE_MULTIPART="multipart/form-data";

	/**
	 * Starts as URL-encoded and switches to multipart once a Form_FILE field is added; nothing
	 * switches it back.
	 */
	protected String encType = ENC_TYPE_APPLICATION;
	
	/**
	 * Set in processAction only for multipart requests and released again in afterProcessAction,
	 * so the two calls must stay paired.
	 */
	private FileUploadProvider fileUploadProvider;

	/**
	 * This HashMap contains the form elements by name
	 */
	protected HashMap FormElements=null;
	
	/**
	 * This is the name of the form - might be already rendered by the template instead of
	 * the object itself.
	 */
	protected String FormName=null;
	
	/**
	 * If this value is set to true, the form will contain POST instead of GET.				   
	 */
	protected boolean isPostAction=true;
	
	/**
	 * This HashMap contains field-specific templates
	 */
	protected HashMap FieldTemplates=new HashMap();
	/**
	 * This HashMap contains type-specific templates
	 */
	protected HashMap TypeTemplates=new HashMap();
	
	/**
	 * Fallback template used by getFieldTemplate when neither a field-name nor a type template
	 * applies.
	 */
	protected String OverallTemplate=null;
	
	protected String triggeredErrorString=null;
	
	protected boolean ErrorIsTriggered=false;
	
	/**
	 * Placeholder prefix handed to every TemplateHelper, both for field templates and for the
	 * whole-form template.
	 */
	protected String TemplateReplacement="insert";
	
	/**
	 * Whole-form template; its placeholders are element names, filled with each element's rendered
	 * output.
	 */
	protected String FormTemplateXML="";
	
	/**
	 * Placeholder keys used inside a field template for the label, the rendered field and the
	 * error text.
	 */
	protected String Replace_Field_Label="LABEL";
	protected String Replace_Field_Field="FIELD";
	protected String Replace_Field_Error="ERROR";
	
	protected String Replace_Form_Element="ELEMENT";
	
	/**
	 * Creates the element map; only reachable through the named constructor, so every instance has
	 * a form name.
	 */
	private FormPlugin()
	{
		FormElements=new HashMap();
		
	}
	
	public FormPlugin(String FormName)
	{
		this();
		this.FormName=FormName;
	}
	
	
	public void setReplacePlaceholder(String Prefix)
	{
		this.TemplateReplacement=Prefix;
	}
	
	public String getReplacePlaceholder()
	{
		return this.TemplateReplacement;
	}
	
	public void setPost()
	{
		isPostAction=true;
	}
	
	public void setFormTemplate(String XMLTemplate)
	{
		this.FormTemplateXML=XMLTemplate;
	}
	
	/**
	 * The field must already have been added; for an unknown name getFormElement returns null and
	 * the call fails with a NullPointerException.
	 */
	public void setRequired(String field) {
		FormElement fInfo = getFormElement(field);
		fInfo.setRequired(true);
	}
	
	public void setOptional(String field) {
		FormElement fInfo = getFormElement(field);
		fInfo.setRequired(false);
	}
	
	public void setExpression(String field, String Expression, String Error) {
		FormElement fInfo = getFormElement(field);
		fInfo.setExpression(Expression, Error);
	}
	
	
	/**
	 * Do a GET-Action (instead of POST)
	 *
	 */
	public void setGet()
	{
		isPostAction=false;
	}
	
	/**
	 * Gets the field-specific template for displaying the given field
	 * @param Field
	 * @return template template for the given field.
	 */
    protected String getFieldTemplate(FormElement Field)
    {
    	// Lookup order is field-name template, then type template, then OverallTemplate. For
    	// example, a registered Checkbox "agree" with no name template but a template set for
    	// Checkbox.class gets the type template.
    	String ret=null;
    	String FieldName=Field.getName();
    	ret=(String)FieldTemplates.get(FieldName);
    	boolean checkName=true;
    	
    	if (ret==null)
    	{
    	
	    	// The type template is only consulted when the element is registered under its name in
	    	// this form; otherwise the overall template is used.
	    	FormElement info=getFormElement(FieldName);
			if (info!=null)
			{
				ret=(String) TypeTemplates.get(Field.getClass().toString());
				if (ret!=null)
				{
					checkName=false;
				}	
			}
			
	    	if (checkName) ret=OverallTemplate;
    	}
	    	
    	return ret;
    	
    }
    
    /**
     * Sets the template for all form fields
     * @param Template HTML-Template (preferably a XSLT-Template)
     */
    public void setFieldTemplate(String Template)
    {
    	this.OverallTemplate=Template;
    }
    
    /**
     * Keyed by Class.toString(), which must equal the runtime class of the element exactly; a
     * template for a superclass does not match its subclasses.
     */
    public void setFieldTemplate(Class SaveClass, String Template)
    {
    	String Key=SaveClass.toString();
    	this.TypeTemplates.put(Key, Template);
    }
    
	/**
	 * Defines a template for the given field
	 * @param FieldName name of field
	 * @param Template template for the field
	 */
	public void setFieldTemplate(String FieldName, String Template)
	{
		FieldTemplates.put(FieldName,Template);
	}
    
	
	/**
	 * Adds a Form Element to the Form
	 * 
	 * @param element
	 */
	public void addFormField(FormElement element)
	{
		String Name=element.getName();
		// A second element with the same name replaces the first.
		FormElements.put(Name,element);
	}
	
	/**
	 * sets the maximum number of visible elements in a listbox
	 * @param name the listbox this method is used on
	 * @param size number of visibles elements
	 */
	public void setSize(String name,int size) {
		// Only affects ListBox elements; other element types and unknown names are left unchanged.
		if(FormElements.containsKey(name)) {
			AbstractFormElement formelement=(AbstractFormElement) FormElements.get(name);
			if(formelement instanceof ListBox) {
				ListBox listbox=(ListBox) formelement;
				listbox.setRows(size);
				FormElements.put(name, listbox);
			}
		}
	}
	
	/**
	 * Adds a Formular Field
	 * 
	 * @param FieldName	Name of the Field
	 * @param type		Type of the field (FormPlugin.Form_TEXT,...)
	 */
	public void addFormField(String FieldName,int type)
	{
		Object Capsuled=null;
		// Every new field starts with empty values; the multiline and dropdown variants are the
		// text and list types with one flag set.
		switch(type) {
			case Form_TEXT:
				addFormField(new Textfield(FieldName, ""));
			break;
			case Form_TEXT_MULTILINE:
			{
				Textfield fld = new Textfield(FieldName, "");
				fld.setMultiLine(true);
				addFormField(fld);
			}
			break;
			case Form_CHECKBOX:
				addFormField(new Checkbox(FieldName, false));
			break;
			case Form_LABEL:
				addFormField(new LabelElement(FieldName));
			break;
			case Form_CMD_SUBMIT:
				addFormField(new CommandButton(FieldName, true));
			break;
			case Form_CMD_RESET:
				addFormField(new CommandButton(FieldName, false));
			break;
			case Form_LIST:
				addFormField(new ListBox(FieldName, new String[0]));
			break;
			case Form_DROPDOWN:
			{
				ListBox lstBox = new ListBox(FieldName, new String[0]);
				lstBox.setDropDown(true);
				addFormField(lstBox);
			}
			break;
			case Form_RADIOBUTTON:
				addFormField(new RadioButton(FieldName, ""));
			break;
			case Form_PASSWORD:
				addFormField(new PasswordField(FieldName));
			break;
			case Form_FILE:
				addFormField(new FileUploadField(FieldName, ""));
				// Switching the encoding here lets the rendered form upload files and makes
				// processAction take the multipart path.
				encType = ENC_TYPE_MULTIPART;
			break;
		}
	}
	
	/**
	 * Adds a Formular Field
	 * @param FieldName Name of the Field
	 * @param type Type of the field (FormPlugin.Form_TEXT,...)
	 * @param Values Default Values of the field
	 */
	public void addFormField(String FieldName,int type,String[] Values)
	{
		// The field must be added first, because setFormValue ignores names that are not in the
		// map.
		addFormField(FieldName, type);
		this.setFormValue(FieldName, Values);
	}
	
	/**
	 * Sets the Values for the FormFields
	 *
	 */
	public void setFormValue(String FieldName,String[] Values)
	{
		FormElement info=(FormElement)FormElements.get(FieldName);
		
		if (info!=null)
		{
			info.setValues(Values);
		}
		
	}
	
	/**
	 * sets a description for a field
	 * @param FieldName FieldName of Field (FieldName as in addFormField)
	 * @param Description Description of the field
	 */
	public void setDescription(String FieldName, String Description)
	{
		FormElement info=(FormElement) FormElements.get(FieldName);
		if (info!=null)
		{
			info.setDescription(Description);
		}
	}
	
	
	/**
	 * Removes a Field
	 * @param FieldName Name of Field
	 */
	public void removeFormField(String FieldName) {
		Object FormElement = null;
		// Removing an unknown name does nothing.
		if ((FormElement = this.FormElements.get(FieldName))!=null) {
			FormElements.remove(FieldName);
		}
	}
	
	/**
	 * renders the element
	 * @see com.elbedor.api.portalnode.plugin.ElbedorPlugin#render(javax.portlet.RenderRequest, javax.portlet.RenderResponse)
	 */
	public void render(RenderRequest renderRequest, RenderResponse renderResponse) throws PortletException, IOException {
		PrintWriter writer = renderResponse.getWriter();
		
		PortletURL actionURL = renderResponse.createActionURL();
		
		// The form name is used for both name and id, and the action points back to this portlet's
		// action phase.
		writer.print("<form name=\""+FormName+"\" id=\""+FormName+"\" action=\"" + actionURL.toString() + "\"");
		writer.print(" enctype=\""+encType+"\"");
		writer.println(" method=\""+(isPostAction?"post":"get")+"\">");
		writer.println(renderFormElements());
		writer.println("</form>");
	}
	
	public FormElement getFormElement(String key) {
		return (FormElement)FormElements.get(key);		
	}
	
	/**
	 * Renders all Form Elements
	 * @return output of all elements (maybe filled with the given templates)
	 */
	protected String renderFormElements()
	{
		String retString="";
		// HashMap iteration order is unspecified, but the output order comes from the placeholder
		// order in FormTemplateXML, not from this loop.
		Iterator elementIterator=FormElements.keySet().iterator();
		HashMap map=new HashMap();
		String CurKey=null;
		String CurElement=null;
		while (elementIterator.hasNext())
		{
			CurKey=(String)elementIterator.next();
			FormElement CurInfo = (FormElement)FormElements.get(CurKey);
			CurElement = renderElement(CurInfo); 
			// Keyed by element name, so each element appears where the form template has the
			// placeholder for its name.
			map.put(CurInfo.getName(),CurElement);
		}
	
		TemplateHelper hlp=new TemplateHelper(this.getReplacePlaceholder());
		retString=hlp.fillTemplate(this.FormTemplateXML,map);
		
		return retString;
	}
	
	protected String renderElement(FormElement info)
	{
		String ret=null;
		String CurField=info.render();
		HashMap map=new HashMap();
		map.put(Replace_Field_Field, CurField);
		map.put(Replace_Field_Label, info.getDescription());
		// Valid elements get an empty error placeholder, so the error text only appears for fields
		// that failed validation.
		if (info.isValid())
		{
			map.put(Replace_Field_Error,"");
		} else
		{
			map.put(Replace_Field_Error, info.getErrorForExpression());	
		}
		TemplateHelper hlp=new TemplateHelper(this.getReplacePlaceholder());
		ret=hlp.fillTemplate(this.getFieldTemplate(info),map);
		return ret;
	}
	
	
	@Override
	public void processAction(ActionRequest actionRequest, ActionResponse actionResponse) throws PortletException, IOException {
		boolean SubmitCorrect = true;
		Map parmap = null;
		Map fileParameter = null;
		
		// A multipart request is read through the upload provider; any other request uses the
		// portlet parameter map.
		if (ObjectTransformer.getString(actionRequest.getContentType(), "").startsWith(ENC_TYPE_MULTIPART)) {
			fileUploadProvider = getFileUploadProvider();
			parmap = fileUploadProvider.getParameterMap();
		} else {
			parmap = actionRequest.getParameterMap();
		}
	
		// Each value is normalised to a String array. A String becomes one entry, a String array
		// is used as is, and any other type becomes a single empty string.
		for (Iterator keyIterator = parmap.keySet().iterator(); keyIterator.hasNext(); ) {
			String CurKey = (String)keyIterator.next();
			Object paramCurKey = parmap.get(CurKey);
			String[] NewValue = null;
			if (paramCurKey instanceof String) {
				NewValue = new String[] { (String) paramCurKey };
			} else if (paramCurKey instanceof String[]) {
				NewValue = (String[]) paramCurKey;
			} else {
				NewValue = new String[] { "" };
			}
			
			// Parameters without a matching element are ignored. The loop does not stop on an
			// error, so every invalid field fires its own onFormSubmitError event.
			FormElement el=this.getFormElement(CurKey);
			if (el!=null)
			{
				el.setInputValues(NewValue);
				
				if (!el.isValid()) {
					SubmitCorrect=false;
					DefaultActionEvent e = new DefaultActionEvent("onFormSubmitError");
					e.setParameter("fieldname", CurKey);
					this.triggerPluginEvent(e);
				}
				
			}
		}
		
		
		// File fields are only processed when the request is multipart and every earlier field was
		// valid, so no file is saved for a form that already failed.
		if (ObjectTransformer.getString(actionRequest.getContentType(), "").startsWith(ENC_TYPE_MULTIPART) && SubmitCorrect) {
			for (Iterator iterator = FormElements.keySet().iterator(); iterator.hasNext(); ) {
				AbstractFormElement formElement = (AbstractFormElement) FormElements.get(iterator.next());
				if (formElement instanceof FileUploadField) {
					try {
						FileInformation fileInformation = fileUploadProvider.getFileInformation(formElement.getName());
						// The uploaded file name becomes the field's input value, so required and
						// expression checks apply to the file name before the file is saved.
						formElement.setInputValues(new String[] { fileInformation.getFileName() });
						if (formElement.isValid()) {
							fileUploadProvider.save(formElement.getName(), "plugin");
							formElement.setValid(true);
						} else {
							SubmitCorrect = false;
							DefaultActionEvent event = new DefaultActionEvent("onFormSubmitError");
							event.setParameter("fieldname", formElement.getName());
							triggerPluginEvent(event);
						}
					} catch (Exception e) {
						// Any failure while reading or saving the file marks the field invalid.
						// The exception message is stored as its error text through an empty
						// expression, which renderElement then shows in the error placeholder.
						SubmitCorrect = false;
						formElement.setValid(false);
						formElement.setExpression("", e.getMessage());
						DefaultActionEvent event = new DefaultActionEvent("onFormSubmitError");
						event.setParameter("fieldname", formElement.getName());
						triggerPluginEvent(event);
					}
				}
			}
		}
		
		
		// onFormSubmit fires only when no field failed and carries the raw parameter map, not the
		// element values.
		if (SubmitCorrect) {
			DefaultActionEvent e = new DefaultActionEvent("onFormSubmit");
			e.setParameter("parametermap", parmap);
			triggerPluginEvent(e);
		}
	}
	
	public void afterProcessAction(ActionRequest request, ActionResponse response) {
		// Releases the provider obtained during processAction.
		returnFileUploadProvider();
	}
	
	/**
	 * Triggers a form error.
	 */
	public void triggerError(String s) {
		// Records an error flag and message on the plugin.
		ErrorIsTriggered=true;
		triggeredErrorString=s;
		
	}
	
	public void reset() {
		// Resets each stored element; values that are not FormElements are skipped.
		Iterator iter = this.FormElements.values().iterator();
		while (iter.hasNext()) {
			Object element = iter.next();
			if (element instanceof FormElement) {
				((FormElement) element).reset();
			}
		}
	}
	
}

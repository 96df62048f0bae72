package com.elbedor.portalnode.genericmodules.admin;

import com.elbedor.api.lib.datasource.Datasource;
import com.elbedor.api.lib.datasource.DatasourceRow;
import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.lib.exception.ParserException;
import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.rule.RuleTree;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.lib.jaxb.JAXBHelper;
import com.elbedor.lib.log.NodeLogger;
import com.elbedor.lib.parser.rule.DefaultRuleTree;
import com.elbedor.portalnode.genericmodules.object.generator.ActionInvoker;
import com.elbedor.portalnode.genericmodules.object.generator.ActionParameters;
import com.elbedor.portalnode.genericmodules.object.generator.ActionSequenceInvoker;
import com.elbedor.portalnode.genericmodules.object.jaxb.ComponentPropertiesType;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ActionImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ActionParametersImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentButtoncomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentDatasourcelistcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentDatasourceselectcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentDatecomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentLabelcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentListcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentNestedformcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentNumbercomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentTextareacomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.AnyComponentTextcomponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ButtonComponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ColumnImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ComponentPropertiesTypeImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.DatasourceListComponentSettingsColumnsTypeImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ListComponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.NestedFormComponentImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.PBooleanImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ViewImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ViewsImpl;
import com.elbedor.portalnode.genericmodules.plugins.form.component.datasourcelist.DSListSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>This action generates view files and places them in the view directory
 * configured for the selected pnode.</p>
 * 
 * <p>For each objecttype, 2 files will be generated:<br/>
 * <b><em>objectname</em>_list.xml</b>: for providing a simple datasourcelist<br/>
 * <b><em>objectname</em>_edit.xml</b>: for creating a new object or editing an existing object
 * </p>
 * 
 * <p>In addition, a navigation view will be created, referencing each object's list view.</p>
 *
 */
public class GenerateViewAction extends GenericPluggableAction {

	/**
	 * the logger
	 */
	protected Logger logger = NodeLogger.getLogger(getClass());

	/**
	 * constant PBooleanImpl with value "true"
	 */
	protected static PBooleanImpl pTrue = new PBooleanImpl();

	/**
	 * constant PBooleanImpl with value "false"
	 */
	protected static PBooleanImpl pFalse = new PBooleanImpl();

	static {
		// These shared instances are set on many generated components. Changing their content
		// would change every one of them.
		pFalse.getContent().add("false");
		pTrue.getContent().add("true");
	}

	/**
	 * maximum nesting depth, where objects create collections of their own
	 */
	protected static final int MAX_NEST_DEPTH = 1;
	
	/**
	 * currently processed object
	 */
	protected ObjectTypeBean topObj;

	/**
	 * process the providing Action
	 * @see com.elbedor.api.portalnode.action.GenericPluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest, com.elbedor.api.portalnode.action.PluggableActionResponse)
	 * @param request
	 *            the request for this Action
	 * @param response
	 *            the response for this Action
	 * @return <b>true</b> in case of success, <b>false</b> otherwise
	 * @throws PluggableActionException
	 *             in case an exception occurs
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {

		// check if request parameters are set
		if (!checkRequest(request)) {
			response.setFeedbackMessage ("adminportlet.generateviews.error.request");
			return false;
		}

		Collection selectedObjects = ObjectTransformer.getCollection(request.getParameter ("selectedobjects"), null);

		String pnodeId = ObjectTransformer.getString (request.getParameter ("pnodeid") , null);
		// On failure, this has already put its own feedback message into the response.
		String viewPath = getPathFromPnodeId (pnodeId , response);

		String confirm = ObjectTransformer.getString (request.getParameter ("confirm"), null);

		if (null == viewPath) {
			// the error message has already been put into the response by getPathFromPnodeId()
			return false;		
		}

		// This runs after the path check. Views are generated from the object types of the admin
		// interface's datasource, so a pnode linked to a different datasource is refused.
		if (!checkDatasource (pnodeId, response)) {
			// assembled an appropriate error message. it's still in response
			return false;
		}

		// check if the files exist
		if (filesExist (viewPath, selectedObjects) && !"true".equals (confirm)) {
			response.setParameter("confirmOverwrite", "true");
			return true;
		}

		Iterator iter = selectedObjects.iterator();
		while (iter.hasNext()) {
			Object o = iter.next();
			if (!(o instanceof ObjectTypeBean)) {
				logger.warn ("provided object is not of type ObjectTypeBean");
				continue;
			}
			// topObj must be set before the edit view is generated. Nested edit views (nestDepth >
			// 0) address their "Choose" forms through the top-level edit view id, which is read
			// from this field.
			ObjectTypeBean curObject = topObj = (ObjectTypeBean) o;
			// create ListView
			ViewsImpl myViews = new ViewsImpl();
			ViewImpl listView = generateObjectListView (curObject);
			myViews.getView().add(listView);
			//print it out
			if (!outputView (getListViewId(curObject), myViews, viewPath)) {
				response.setFeedbackMessage ("adminportlet.generateviews.error.generate");
				return false;
			}

			// create EditView
			myViews = new ViewsImpl();
			// A top-level edit view has no nesting object, no linked attribute and depth 0.
			ViewImpl editView = generateObjectEditView (curObject, request, null, null, 0);
			myViews.getView().add (editView);
			//print it out
			if (!outputView (getEditViewId(curObject), myViews, viewPath)) {
				response.setFeedbackMessage ("adminportlet.generateviews.error.generate");
				return false;
			}

			// get rid of the old presentation
			myViews = null;
		}
		
		// create Navigation View
		ViewsImpl myViews = new ViewsImpl();
		// The navigation view is built after all object views are written. It scans the directory,
		// so it also lists list views from earlier runs.
		ViewImpl editView = generateNavigationView (viewPath);
		myViews.getView().add(editView);
		// print it out
		if (!outputView ("navigation", myViews, viewPath)) {
			response.setFeedbackMessage ("adminportlet.generateviews.error.generate");
			return false;
		}

		response.setParameter ("objects", selectedObjects);
		return true;
	}

	/**
	 * Check, if one or more of the to be generated files exist already.
	 * @param path directory, where the files reside
	 * @param objects objects, for which the views should be generated
	 * @return <code>true</code> if one or more files exist, <code>false</code> otherwise
	 */
	private boolean filesExist (String path, Collection objects) {
		Iterator iter = objects.iterator();
		while (iter.hasNext()) {
			ObjectTypeBean object = (ObjectTypeBean) iter.next();
			// Only the list view file is checked. Edit view files and the navigation file are
			// overwritten without asking.
			File viewFile = new File (path, getListViewId(object) + ".xml");
			// check if file exists
			if (viewFile.exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ensure that the request has all necessary parameters set
	 * @param request the incoming request
	 * @return <b>true</b> if all necessary parameters are set, <b>false</b> otherwise
	 */
	private boolean checkRequest(PluggableActionRequest request) {
		// Only the presence of the parameters is checked, not their values.
		if (!request.getParameterNames().contains("selectedobjects")) {
			logger.error("request must contain parameter {selectedobjects}");
			return false;
		}

		if (!request.getParameterNames().contains("pnodeid")) {
			logger.error("request must contain parameter {pnodeid}");
			return false;
		}

		return true;
	}
	
	/**
	 * check whether the datasource, that is linked to the pnode is the same datasource which is used
	 * in the admin interface.
	 * This is necessary, as the views are generated with this datasource, even if another datasource
	 * is set as linked in pnode.
	 * @param pnodeId id of the pnode, where the datasource can be found.
	 * @param response the response
	 * @return <b>true</b> if both datasources are the same, <b>false</b> otherwise
	 */
	private boolean checkDatasource (String pnodeId, PluggableActionResponse response) {
        // Any exception while resolving is logged and reported with the general generation error.
        try {
			// look up the datasource in the pnode
			String datasourceParameter = ObjectTransformer.getString(
					getContext().getContextPropertySetter().resolve (
							"portal.modules." + pnodeId + ".parameters.datasource"), null);
			// look up the datasource in the admin interface
			if (null != datasourceParameter) {
				String datasourceParameterAdmin = ObjectTransformer.getString(
						getContext().getContextPropertySetter().resolve (
								"portal.modules." + getContext().getModule().getModuleId() + ".parameters.datasource"), null);
				// Both names must be present and equal. If the admin name is null, this also
				// reports a mismatch, with both names as feedback parameters.
				if ((null != datasourceParameterAdmin) && StringUtils.isEqual(datasourceParameter, datasourceParameterAdmin)) {
					return true;
				} else {
					response.setFeedbackMessageParameter ("adminDs", datasourceParameterAdmin);
					response.setFeedbackMessageParameter ("pnodeDs", datasourceParameter);
					response.setFeedbackMessage ("adminportlet.generateviews.error.dscompare");
					return false;
				}
			} else {
				// no datasource was found, display error
				response.setFeedbackMessage ("adminportlet.generateviews.error.pnodedsnull");
				return false;
			}
		} catch (Exception e) {
			logger.error("Exception while comparing datasources", e);
			// an exception happened. Display a general error message.
			response.setFeedbackMessage ("adminportlet.generateviews.error.generate");
			return false;
		}
	}

	/**
	 * provides the absolute path for the viewfiles which shall be generated
	 * @param pnodeId the id of the pnode which can be configured via the selectpnode select field
	 * @param response the response, which gets an error message if the path is not usable
	 * @return absolute path of the viewfiles, or <b>null</b> if path could not be set
	 */
	private String getPathFromPnodeId(String pnodeId, PluggableActionResponse response){
		String path = null;

		try {
			// Example: pnodeId "pn1" resolves
			// "portal.modules.pn1.plugins.viewplugin.absoluteviewbasedir".
			path = (String) getContext().getContextPropertySetter().resolve("portal.modules."+pnodeId+".plugins.viewplugin.absoluteviewbasedir");
		} catch (UnknownPropertyException e) {
			response.setFeedbackMessage("adminportlet.generateviews.patherr.resolve");
			return null;
		}

		if(StringUtils.isEmpty(path)){
			response.setFeedbackMessage("adminportlet.generateviews.patherr.viewbasedir");
			return null;
		}

		File f = new File(path);
		if(!f.isDirectory()){
			response.setFeedbackMessage("adminportlet.generateviews.patherr.isdir");
			response.setFeedbackMessageParameter ("path", path);
			return null;
		}

		// Writing the files and listing the directory for navigation both need read and write
		// access.
		if(!(f.canWrite() && f.canRead())){
			response.setFeedbackMessage("adminportlet.generateviews.patherr.perms");
			response.setFeedbackMessageParameter ("path", path);
			return null;
		}

		return path;
	}	

	/**
	 * creates an XML file for a views object
	 * @param viewId identifier of the view, which is produced
	 * @param views a JAXB Object representing the view
	 * @param viewPath path, where the XML file shall go
	 * @return <b>true</b> in case of success. <b>false</b> otherwise.
	 */
	private boolean outputView(String viewId, ViewsImpl views, String viewPath) {
		// print out the Object as XML
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		DocumentBuilder docBuilder = null;
		try {
			docBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
			logger.error("could not create DocumentBuider", e1);
			return false;
		}
		Document myDocument = docBuilder.newDocument();
		// use the JAXB helper to marshall.
		// that way we don't have to do it manually on the jaxb classes
		try {
			JAXBHelper.init(null);
			JAXBHelper.marshall("com.elbedor.portalnode.genericmodules.object.jaxb", views, myDocument);
		} catch (JAXBException e) {
			logger.error("could not marshall object", e);
			return false;
		}
		// set the view namespace as xmlns attribute on the view element
		NodeList viewNodes = myDocument.getElementsByTagName("view");
		// Only the first "view" element is serialized below, so the file's root is the view
		// element, not the surrounding views element. The namespace is added as a plain xmlns
		// attribute on that node.
		Node viewNode = viewNodes.item(0);
		((Element) viewNode).setAttribute("xmlns", "http://www.elbedor.com/xml/ns/portal/view");
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.METHOD, "xml");
			t.setOutputProperty(OutputKeys.INDENT,"yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount","4");
			File f = new File(viewPath, viewId + ".xml");
			// An existing file is removed before writing. The only guard against overwriting is
			// the confirm check in processAction.
			if (f.exists()) {
				f.delete();
			}
			FileOutputStream out = new FileOutputStream (f);
			try {
				StreamResult stream = new StreamResult(out);
				t.transform(new DOMSource(viewNode), stream);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			logger.error ("error while transforming nodes to xml document", e);
			return false;
		} 

		return true;
	}	

	/**
	 * generates a view showing a list of all elements
	 * @param object object type containing the generation metadata
	 * @return the generated view
	 */
	private ViewImpl generateObjectListView (ObjectTypeBean object) {
		ViewImpl view = new ViewImpl ();
		view.setId(getListViewId (object));

		// surrounding form
		AnyComponentListcomponentImpl form = createListComponent(object.getName(), "group");
		// datasource list
		form.getContent().getChildren().add(createDatasourceListComponent(object, getDatasourceListComponentId(object), "object.obj_type == " + object.getType(), null, false, true, true, null, null));
		// append it to the view
		view.getChildren().add(form);
		// a row with the buttons
		AnyComponentListcomponentImpl buttonRow = createListComponent("", "row");

		// gather action, which shows the edit view
		// new button
		ActionHelper newAction = new ActionHelper("view", "GeneralViewAction");
		// The edit view is cleared before it is shown, so "Create New" starts with empty fields.
		newAction.addParameter("clearview", getEditViewId(object));
		newAction.addParameter("showview",  getEditViewId(object));

		buttonRow.getContent().getChildren().add(createButtonComponent("Create New", newAction.getActions(), "help.buttoncomponent.createnew", null));

		// delete button
		ActionHelper delAction = new ActionHelper(null, "GeneralViewAction");
		// enable delete button only if something is selected
		delAction.setPrule("view.components." + getDatasourceListComponentId(object) + ".selection != \"\"");
		// The Delete button only shows the hidden confirmation, e.g.
		// "author_list.confirmDelauthor". The actual delete runs from that form.
		delAction.addParameter("showview", getListViewId(object) + "." + getConfirmDelNestedName(object)) ;
		buttonRow.getContent().getChildren().add(createButtonComponent("Delete", delAction.getActions(), "help.buttoncomponent.delete", null));
		// add to view
		view.getChildren().add(buttonRow);

		// add a form for confirming deletion. It is added nested in the view, but hidden.
		view.getChildren().add(createDeleteConfirm (getConfirmDelNestedName (object), object, getListViewId(object), null));
		return view;
	}

	/**
	 * generates a navigation view with a button for each list view found in viewPath
	 * @param viewPath Path, where the views are stored
	 * @return the generated navigation view
	 */
	private ViewImpl generateNavigationView (String viewPath) {
		ViewImpl view = new ViewImpl ();
		view.setId("navigation");
		// add some basic text
		view.getChildren().add(createLabelComponent("adminportlet.generateviews.navviewtext", null));
		// add timestamp
		view.getChildren().add(createLabelComponent(new Date().toString(), null));
		// add actions for each list file found in viewPath
		File outDir = new File (viewPath);
		// Example: "author_list.xml" matches. Names containing characters outside \w, such as a
		// hyphen, are not picked up.
		Pattern p = Pattern.compile ("\\w+_list.xml");
		// get list of all files in the target directory
		File[] files = outDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			// check if file matches the pattern "_list"
			String fileName = files[i].getName();
			if (p.matcher(fileName).matches()) {
				// Example: "author_list.xml" gives the view id "author_list" and the button label
				// "author".
				String viewName = fileName.replaceAll("\\.xml", "");
				String buttonLabel = fileName.replaceAll("_list\\.xml", "");
				// create a button component to display the view
				ActionHelper showView = new ActionHelper (null, "GeneralViewAction");
				showView.addParameter("showview", viewName);

				// add the button component to the view
				view.getChildren().add(createButtonComponent(buttonLabel, showView.getActions(), null, null));
			}
		}
		return view;
	}
	
	/**
	 * get uniform view id from object for a view listing the object
	 * @param object the object type
	 * @return view id of this object's list view
	 */
	private String getListViewId(ObjectTypeBean object) {
		// Example: "author" gives "author_list". The "_list" suffix is what the navigation view
		// scans for in file names.
		return object.getName() + "_list";
	}

	/**
	 * get the uniform view id from object to an edit view for this object
	 * @param object the object type
	 * @return view id of this object's edit view
	 */
	private String getEditViewId(ObjectTypeBean object) {
		return object.getName() + "_edit";
	}

	/**
	 * generates a view to create a new or edit an existing object
	 * @param object object type
	 * @param request the current request. contains the information for the various properties to be generated. e.g.<br/>
	 * 		<ul><li> <b>editnested</b> (vector of {@link ObjectAttributeBean}), containing all attributes for
	 * which an editable list with a nested edit form shall be shown.</li>
	 * 		<li> <b>editfull</b> (vector of {@link ObjectAttributeBean}), attributes for which only an "editfull" label is shown.</li>
	 * 		</ul>
	 * @param nestObject the object type whose edit view nests this view, or <b>null</b> for a toplevel view
	 * @param linkedAttribute the attribute in nestObject, which links to the currently generated object
	 * @param nestDepth current nesting depth, 0 for a toplevel view
	 * @return the generated view
	 */
	private ViewImpl generateObjectEditView(ObjectTypeBean object, PluggableActionRequest request, ObjectTypeBean nestObject, ObjectAttributeBean linkedAttribute, int nestDepth) {
		// TODO: if multivalue with no linked object, create a textarea with autoseperator at the linespace, with some height default
		ObjectAttributeBean[] attributes = object.getAttributeTypes();
		// Either parameter may be absent. Both are checked for null before use in case 7.
		Vector editNested = ((Vector) request.getParameter("editnested"));
		Vector editFull = ((Vector) request.getParameter("editfull"));

		ViewImpl view = new ViewImpl ();
		view.setId(getEditViewId(object));
		// surrounding form
		AnyComponentListcomponentImpl form = createListComponent(object.getName(), "group");
		// iterate over all attributes
		for (int i = 0; i < attributes.length; i++) {
			if (logger.isDebugEnabled()) {
				logger.debug("Object: " + attributes[i].getName() + ", Attributetype: " + attributes[i].getAttributetype());
			}
			// Attribute types map to components as follows: 1 text, 2 linked object, 3/8/9 number,
			// 5 textarea, 7 referencing objects, 10 date. Types 4 and 6 add nothing, and unknown
			// types are logged and skipped.
			switch (attributes[i].getAttributetype()) {
				case 1: {
					// text
					form.getContent().getChildren().add(createTextComponent(attributes[i], null, true));
					break;
				}
				case 2: {
					// linked object: need to get the linked object type
					ObjectTypeBean linkedObject = createObjectFromDatasource(attributes[i].getLinkedobjecttype(), request);
					// if the linked object is the nesting parent object, only a hidden field is needed
					if ((null != nestObject) && linkedObject.getName().equals(nestObject.getName())) {
						// add a hidden field for holding the id in the parent object
						form.getContent().getChildren().add(createDatasourceSelectComponent(attributes[i].getName(), "contentid", false));
					} else {
						// add a heading
						form.getContent().getChildren().add(createLabelComponent(attributes[i].getName(), "h3"));

						// create the linked objects datasourcelist
						AnyComponentDatasourcelistcomponentImpl foreignList = createDatasourceListComponent(linkedObject, attributes[i].getName(), "true", "false", !attributes[i].getMultivalue(), true, false, null, null);
						// add list to form
						form.getContent().getChildren().add(foreignList);

						// create a button row holding a "choose" button to choose from the explorer
						AnyComponentListcomponentImpl buttonRow = createListComponent(null, "row");
						form.getContent().getChildren().add(buttonRow);
						String buttonName;
						if (attributes[i].getMultivalue()) {
							buttonName = "Add";
						} else {
							buttonName = "Choose";
						}
						ActionHelper chooseAction = new ActionHelper (null, "GeneralViewAction");
						String editViewId;
						// In a nested view, the choose form is addressed under the top-level edit
						// view's id, taken from topObj.
						if (nestDepth > 0) {
							editViewId = getEditViewId(topObj);
						} else {
							editViewId = getEditViewId(object);
						}
						chooseAction.addParameter("showview", editViewId + "." + getNestedFormId(attributes[i]) + "Choose");
						buttonRow.getContent().getChildren().add(createButtonComponent(buttonName, chooseAction.getActions(), "help.buttoncomponent.choose", null));
						// in case it is multivalue, add a delete button as well
						if (attributes[i].getMultivalue()) {
							ActionHelper deleteAction = new ActionHelper(null, "GeneralViewAction");
							// This removes the selected items only from the list in the form.
							// Nothing is deleted in the datasource.
							deleteAction.addParameter("set", "view.components." + attributes[i].getName() + ".items -= view.components." + attributes[i].getName() + ".selection");
							buttonRow.getContent().getChildren().add(createButtonComponent("Delete", deleteAction.getActions(), "Delete", null));
						}
						// create the nested form, which holds the explorer.
						AnyComponentNestedformcomponentImpl nestedForm = createNestedFormComponent(getNestedFormId(attributes[i])+"Choose", "custom", true);
						// button row of the nested form
					AnyComponentListcomponentImpl nestButtonRow= createListComponent(null, "row");
					AnyComponentListcomponentImpl nestGroup = createListComponent(linkedObject.getName(), "group");
						nestedForm.getContent().getChildren().add(nestGroup);

						// and a explorer list for the linked objects
						if (attributes[i].getMultivalue()) {
							// Multivalue: the explorer list shows checkboxes. OK first adds the
							// selection to the items and then hides the explorer. Example:
							// attribute "books" linking type "book" reads
							// "view.components.nestedbooksChoose_book.selection".
							AnyComponentDatasourcelistcomponentImpl nestedList = createDatasourceListComponent(linkedObject, linkedObject.getName(), "object.obj_type == " + linkedObject.getType(), null, false, false, false, null, null);
							nestGroup.getContent().getChildren().add(nestedList);
							// additional "ok" button, which removes the explorer again, and adds the selected items to the list
							ActionHelper pickAction = new ActionHelper (null, "GeneralViewAction");
							// add all selected items to the currently gathered list
							pickAction.addParameter("set", "view.components." + attributes[i].getName() + ".items += view.components." + getNestedFormId(attributes[i])+"Choose" + "_" + linkedObject.getName() + ".selection");
							// the actions of the pick button: pick the objects from the explorer, then hide the explorer.
							ActionSequenceInvoker pickActions = pickAction.getActions();
							ActionHelper hideAction = new ActionHelper (null, "GeneralViewAction");
							hideAction.addParameter("hideview", editViewId + "." + getNestedFormId (attributes[i]) + "Choose");
							// The hide action is appended after the set action, so the items are
							// taken before the explorer disappears.
							pickActions.getActionCollection().add (hideAction.getAction());
							// add the ok button
							nestButtonRow.getContent().getChildren().add(createButtonComponent("OK", pickActions, null, null));
						} else {
							// a "choose" column, which removes the explorer again, and places the selected item
							ActionHelper pickAction = new ActionHelper (null, "GeneralViewAction");
							// check, if a parent nest exists. In that case, the nestpath looks different ( e.g. "view.components.nestedAuthor_x.items = data.object" )
							String parentNestName = null;
							if (nestDepth > 0) {
								parentNestName = "nested"+linkedAttribute.getName();
							}
							if (StringUtils.isEmpty(parentNestName)) {
								pickAction.addParameter("hideview", getEditViewId(object) + "." + getNestedFormId(attributes[i]) + "Choose");
								// set the chosen item into the list
								pickAction.addParameter("set", "view.components." + attributes[i].getName() + ".items = data.object");
							} else {
								pickAction.addParameter("hideview", getEditViewId(nestObject) + "." + getNestedFormId(attributes[i]) + "Choose");
								pickAction.addParameter("set", "view.components."+parentNestName+"_"+attributes[i].getName()+".items = data.object");
							}
							// Single value: the list has no id, hides its checkboxes and gets a
							// "Choose" action column. Clicking a row sets it as the only item and
							// hides the explorer.
							AnyComponentDatasourcelistcomponentImpl nestedList = createDatasourceListComponent(linkedObject, null, "object.obj_type == " + linkedObject.getType(), null, true, false, false, "Choose", pickAction.getActions());
							nestGroup.getContent().getChildren().add(nestedList);
						}
						ActionHelper cancelNested = new ActionHelper(null, "GeneralViewAction");
						cancelNested.addParameter("hideview", editViewId + "." + getNestedFormId(attributes[i]) + "Choose");
						nestButtonRow.getContent().getChildren().add(createButtonComponent("Cancel", cancelNested.getActions(), "help.buttoncomponent.cancel", null));
						nestedForm.getContent().getChildren().add(nestButtonRow);
						// enclose the nestedForm in the containing form
						form.getContent().getChildren().add(nestedForm);
					}
					break;
				}
				case 3: {
					form.getContent().getChildren().add(createNumberComponent(attributes[i], null));
					break;
				}
				case 4:
					// deprecated attribute type, no component is generated
					logger.warn ("attribute type {4} is deprecated, using {6} instead.");
					break;
				case 5: {
					form.getContent().getChildren().add(createTextareaComponent(attributes[i], null));
					break;
				}
				case 6:
					// no component is generated
					break;
				case 7: {
					// linked objects referencing this object: need to get the linked object type
					// TODO: use pagingdatasource instead? how will that work without explorer?
					ObjectTypeBean foreignObject = createObjectFromDatasource(attributes[i].getLinkedobjecttype(), request);
					
					// TODO: editfull
					if ((null != editNested) && editNested.contains(attributes[i]) && (nestDepth < MAX_NEST_DEPTH)) {
						// a nested list, where editing will be possible:
						// the list of foreign objects gets an "edit" column, "Add" and "Delete" buttons,
						// and the foreign object's edit view is generated recursively into a hidden nested form.
						// prepare an action which fills the nested form with the selected datasourcelist object
						ActionHelper editAction = new ActionHelper(null, "Object2FormAction");
						editAction.addMappedParameter("object", "data.object");
						editAction.addParameter("view", getEditViewId(object) + "." + getNestedFormId(attributes[i]));
						// then show the nested form
						ActionHelper showNested = new ActionHelper (null, "GeneralViewAction");
						showNested.addParameter("showview", getEditViewId(object) + "." + getNestedFormId(attributes[i]));
						ActionSequenceInvoker editActions = editAction.getActions();
						editActions.getActionCollection().add(showNested.getAction());
						// add a heading
						form.getContent().getChildren().add(createLabelComponent(attributes[i].getName(), "h3"));
						// The "edit" column first loads the clicked row into the nested form
						// (Object2FormAction) and then shows that form.
						form.getContent().getChildren().add(createDatasourceListComponent(foreignObject, attributes[i].getName(), null, "false", false, true, false, "edit", editActions));
						// a row with the buttons
						AnyComponentListcomponentImpl buttonRow = createListComponent("", "row");

						// gather action, which shows the nested edit view view=actualview.nestednameofforeignobject
                     // add button
                     ActionHelper addAction = new ActionHelper("opennested", "GeneralViewAction");
                     // Example: for object "author" and attribute "books", the nested form is
                     // "author_edit.nestedbooks". It is cleared before it is shown, so Add starts
                     // empty.
                     addAction.addParameter("clearview", getEditViewId(object)+"."+getNestedFormId(attributes[i]));
                     addAction.addParameter("showview",  getEditViewId(object)+"."+getNestedFormId(attributes[i]));
                     buttonRow.getContent().getChildren().add(createButtonComponent("Add", addAction.getActions(), "help.buttoncomponent.add", null));
                     // delete button
                     ActionHelper delAction = new ActionHelper(null, "GeneralViewAction");
                     // enable delete button only if something is selected
                     delAction.setPrule("view.components." + attributes[i].getName()+ ".selection != \"\"");
                     delAction.addParameter("showview", getEditViewId(object) + "." + getConfirmDelNestedName(attributes[i])) ;
                     buttonRow.getContent().getChildren().add(createButtonComponent("Delete", delAction.getActions(), "help.buttoncomponent.delete", null));
                     form.getContent().getChildren().add(buttonRow);
						// add a form for confirming deletion. It is added in the parent's view, but hidden.
						form.getContent().getChildren().add(createDeleteConfirm (getConfirmDelNestedName (attributes[i]), foreignObject, getEditViewId(object), attributes[i].getName()));

                     // add foreignObject's edit view as nested form
                     AnyComponentNestedformcomponentImpl foreignNested = createNestedFormComponent(getNestedFormId (attributes[i]), "custom", true);
					// Recursion with this object as nestObject, the referencing attribute as
					// linkedAttribute and depth + 1. In the nested view, the save button adds the
					// object to this list's items instead of saving it to the datasource, and it
					// hides the nested form instead of showing a list view.
					ViewImpl nestedView = generateObjectEditView(foreignObject, request, object, attributes[i], nestDepth + 1);
					// Only the children of the nested view are moved into the nested form. The
					// nested view's own id and wrapper are dropped.
					Iterator iter = nestedView.getChildren().iterator();
					while (iter.hasNext()) {
						foreignNested.getContent().getChildren().add(iter.next());
					}
                     form.getContent().getChildren().add(foreignNested);

					} else if ((null != editFull) && editFull.contains(attributes[i])) {
						form.getContent().getChildren().add(createLabelComponent("editfull", null));
					} else {
						// it's not an object we wish to expand, so just show the list, with a label
						form.getContent().getChildren().add(createLabelComponent(attributes[i].getName(), "h3"));
						form.getContent().getChildren().add(createDatasourceListComponent(foreignObject, attributes[i].getName(), null, "false", false, true, false, null, null));
					}
					break;
				}
				case 8:
				case 9: {
					form.getContent().getChildren().add(createNumberComponent(attributes[i], null));
					break;
				}
				case 10:
				form.getContent().getChildren().add(createDateComponent(attributes[i]));
				break;
				default: {
					logger.warn ("an unknown attributetype {" + attributes[i].getAttributetype() + "} has been encountered for attribute {" + attributes[i].getName() + "}");
					break;
				}
			}
		}
		view.getChildren().add(form);
		
		AnyComponentListcomponentImpl buttonRow = createListComponent("", "row");
		// on success, show the list view or hide the nested form
		ActionHelper saveGeneralView = new ActionHelper ("listview", "GeneralViewAction");
		// A top-level save clears the edit view and shows the list view. A nested save only hides
		// the nested form inside the parent's edit view.
		if (null == nestObject) {
			saveGeneralView.addParameter ("clearview", getEditViewId(object));
			saveGeneralView.addParameter("showview", getListViewId(object));
		} else {
			saveGeneralView.addParameter ("hideview", getEditViewId(nestObject) + "." + getNestedFormId(linkedAttribute));
		}

		ActionHelper saveDatasource;
		if (null == nestObject) {
			saveDatasource = new ActionHelper("datasource", "DatasourceAction");
			saveDatasource.addParameter ("operation", "save");
			saveDatasource.addMappedParameter ("object", "actions.form2obj.object");
			// saveGeneralView is fully parameterized above, so its actions are complete when they
			// are taken here as the success handler.
			saveDatasource.onSuccess (saveGeneralView.getActions());
		} else {
			// if we're on a nested form, it's simply added to the list
			saveDatasource = new ActionHelper (null, "GeneralViewAction");
			// Nested forms do not write to the datasource. The object built by form2obj is
			// appended to the parent's list of the linking attribute.
			saveDatasource.addParameter("set", "view.components." + linkedAttribute.getName() + ".items += actions.form2obj.object");
			saveDatasource.onSuccess (saveGeneralView.getActions());
		}
		// save button
		ActionHelper form2Object = new ActionHelper("form2obj", "Form2ObjectAction");
		form2Object.addParameter("obj_type", object.getType().toString());
		if (null == nestObject) {
			form2Object.addParameter("view", getEditViewId(object));
		} else {
			form2Object.addParameter("view", getEditViewId(nestObject) + "." + getNestedFormId(linkedAttribute));
		}
		// The save button runs a chain. Form2ObjectAction reads the form; on success the
		// datasource save runs (or, for a nested form, the add to the parent list); on its success
		// the view switch runs. Each onSuccess must be registered before getActions() is called on
		// the same helper, because getAction() attaches onSuccess only if it is already set at
		// that moment.
		form2Object.onSuccess(saveDatasource.getActions());

		String saveButtonLabel = "Save";
		if (null != nestObject) {
			saveButtonLabel = "OK";
		}
		String errChkComponent;
		// The error check targets the form that holds the inputs. For a nested form, this is its
		// path inside the parent edit view.
		if (null == nestObject) {
			errChkComponent = getEditViewId(object);
		} else {
			createObjectFromDatasource(linkedAttribute.getLinkedobjecttype(), request);
			errChkComponent = getEditViewId(nestObject) + "." + getNestedFormId(linkedAttribute);
		}
		buttonRow.getContent().getChildren().add(createButtonComponent(saveButtonLabel, form2Object.getActions(), "help.buttoncomponent.save", errChkComponent));

		// cancel button
		ActionHelper cancelAction = new ActionHelper("cancelview", "GeneralViewAction");
		if (null == nestObject) {
			cancelAction.addParameter ("showview", getListViewId(object));
		} else {
			cancelAction.addParameter ("hideview", getEditViewId(nestObject) + "." + getNestedFormId(linkedAttribute));
		}

		buttonRow.getContent().getChildren().add(createButtonComponent("Cancel", cancelAction.getActions(), "help.buttoncomponent.cancel", null));
		view.getChildren().add(buttonRow);

		// a hidden text component, holding the contentid of the object
		ObjectAttributeBean contentId = new ObjectAttributeBean();
		contentId.setAttributetype(1);
		contentId.setName("contentid");
		view.getChildren().add(createTextComponent(contentId, null, false));
		return view;
	}

	/**
	 * creates a view confirming deletion of an object.
	 * @param nestedId id of nested element, which has to be displayed (usually contains "confirmDel")
	 * @param delObject object, which will be deleted
	 * @param viewId id of the view containing the confirmation form
	 * @param listId id of list, from which items are removed.
	 * @return nested edit view, which has to be appended to the used view
	 */
	private AnyComponentNestedformcomponentImpl createDeleteConfirm(String nestedId, ObjectTypeBean delObject, String viewId, String listId) {
		AnyComponentNestedformcomponentImpl confirmNested = createNestedFormComponent(nestedId, "custom", true);
		AnyComponentListcomponentImpl confirmGroup = createListComponent ("adminportlet.generateviews.confirm", "group");
		confirmNested.getContent().getChildren().add(confirmGroup);
		AnyComponentLabelcomponentImpl confirmText = createLabelComponent ("adminportlet.generateviews.objdelconfirm", null);
		confirmGroup.getContent().getChildren().add(confirmText);

		AnyComponentListcomponentImpl buttonRow = createListComponent("", "row");
		// GeneralViewAction, which hides the confirmation again
		ActionHelper cancelAction = new ActionHelper (null, "GeneralViewAction");
		cancelAction.addParameter("hideview", viewId + "." + nestedId);
		// DatasourceAction deleting the selected object
		// afterwards, hide the confirmation
		ActionHelper deleteAction = new ActionHelper (null, "DatasourceAction");
		deleteAction.addParameter("operation", "delete");
		ActionSequenceInvoker deleteActions = deleteAction.getActions();
		String componentRefId = getDatasourceListComponentId(delObject);
		// With a listId, the delete also removes the selected items from that list, and the
		// deleted object is taken from that list's selection. Otherwise it is taken from the
		// object's own datasourcelist, e.g. "authorlist".
		if (null != listId) {
			componentRefId = listId;
			ActionHelper rmFromList = new ActionHelper(null, "GeneralViewAction");
			rmFromList.addParameter("set", "view.components." + listId + ".items -= view.components." + listId + ".selection");
			deleteActions.getActionCollection().add(rmFromList.getAction());
		}
		deleteAction.addMappedParameter("object", "view.components." + componentRefId + ".selection");
		// The sequence ends with hiding the confirmation, after the delete and, with a listId, the
		// list removal.
		deleteActions.getActionCollection().add(cancelAction.getAction());
		buttonRow.getContent().getChildren().add(createButtonComponent("Delete", deleteActions, "help.buttoncomponent.delete", null));
		buttonRow.getContent().getChildren().add(createButtonComponent("Cancel", cancelAction.getActions(), "help.buttoncomponent.cancel", null));
		confirmGroup.getContent().getChildren().add(buttonRow);
		return confirmNested;
	}

	/**
	 * create an unique nested object name for the confirmation of an object removal
	 * @param object the object type
	 * @return name of the nested confirmation form
	 */
	private String getConfirmDelNestedName(ObjectTypeBean object) {
		return "confirmDel" + object.getName();
	}
	/**
	 * create an unique nested object name for the confirmation of an object removal
	 * @param attribute the attribute
	 * @return name of the nested confirmation form
	 */
	private String getConfirmDelNestedName(ObjectAttributeBean attribute) {
		// The attribute variant is used inside edit views and the object variant inside list
		// views. Both prefix "confirmDel".
		return "confirmDel" + attribute.getName();
	}

	/**
	 * Creates a new object from the Datasource in Portal.Node.
	 * @param objectType the ID for the objectType, which shall be fetched from the datasource
	 * @param request the current PluggableActionRequest
	 * @return the generated object of type {@link ObjectTypeBean}
	 */
	private ObjectTypeBean createObjectFromDatasource(int objectType, PluggableActionRequest request) {
		// have the datasource in the admin interface
		Object dsObject = request.getPortletRequest().getPortletSession().getAttribute("objecttype");
		if (!(dsObject instanceof Datasource)) {
			logger.error("datasource {objecttype} is null. Can't create object from datasource.");
			return null;
		}
		Datasource ds = (Datasource) dsObject;
		// set a ruletree
		Map ruleData = new HashMap();
		// The map is registered as resolver "data", so "data.type" in the rule resolves to
		// objectType.
		ruleData.put("type", new Integer (objectType));
		RuleTree ruleTree = new DefaultRuleTree();
		ruleTree.addResolver("data", ruleData);
		String rule = "object.type == data.type";
		try {
			// If parsing fails, the error is only logged, and the tree is still set and queried
			// below.
			ruleTree.parse(rule);
		} catch (ParserException e) {
			logger.error ("could not parse rule {" + rule + "} when generating linked object.", e);
		}
		// The rule tree is set on the datasource object held in the session, so it remains set
		// there after this method returns.
		ds.setRuleTree(ruleTree);
		// get trees from result, and return the first element
		try {
			Collection res = ds.getResult();
			Iterator it = res.iterator();
			// Only the first matching row is used. If there is none, or the query throws, null is
			// returned.
			if (it.hasNext()) {
				DatasourceRow dsRow = (DatasourceRow) it.next();
				return (ObjectTypeBean) dsRow.toObject();
			} else {
				logger.error ("no objects returned for object type {" + objectType + "}.");
			}
		} catch (Exception e) {
			logger.error("error when querying datasource.", e);
		}
		return null;
	}
	
	private String getNestedFormId(ObjectAttributeBean attribute) {
		// Example: "books" gives "nestedbooks". Explorer forms append "Choose" to this id.
		return "nested" + attribute.getName();
	}
	/**
	 * Id and visibility are set only when non-empty. Exclusive is always set.
	 */
	private AnyComponentNestedformcomponentImpl createNestedFormComponent(String id, String visibility, boolean exclusive) {
		AnyComponentNestedformcomponentImpl nestedForm = new AnyComponentNestedformcomponentImpl();
		NestedFormComponentImpl.ContentTypeImpl nestedFormContent = new NestedFormComponentImpl.ContentTypeImpl();
		nestedForm.setContent(nestedFormContent);
		if (!StringUtils.isEmpty(id)) {
			nestedForm.setId(id);
		}
		if (!StringUtils.isEmpty(visibility)) {
			nestedForm.setVisibility(visibility);
		}
		if (exclusive) {
			nestedForm.setExclusive(pTrue);
		} else {
			nestedForm.setExclusive(pFalse);
		}

		return nestedForm;
	}

	/**
	 * creates a datasource list component with the given id. Please note, that an auto action is
	 * set implicitely on the column of the first element in ObjectTypeBean.getAttributeTypes()
	 */
	private AnyComponentDatasourcelistcomponentImpl createDatasourceListComponent(ObjectTypeBean object, String id, String rule, String datasource, boolean hidecheckbox, boolean stickySelection, boolean autoaction, String actionColLabel, ActionSequenceInvoker actionColActions) {
		ObjectAttributeBean[] attributes = object.getAttributeTypes();
		AnyComponentDatasourcelistcomponentImpl myDsl = new AnyComponentDatasourcelistcomponentImpl();
		DatasourceListComponentSettingsColumnsTypeImpl dslColumns = new DatasourceListComponentSettingsColumnsTypeImpl();

		// settings of datasource list
		DSListSettings dslSettings = new DSListSettings();
		// add datasource id
		if (!StringUtils.isEmpty(datasource)) {
			dslSettings.setDatasource(datasource);
		}
		// add stickyselection if required
		if (stickySelection) {
			dslSettings.setStickyselection(pTrue);
		}
		// hide checkbox, if required 
		if (hidecheckbox) {
			ComponentPropertiesTypeImpl.PropertyTypeImpl[] props = new ComponentPropertiesTypeImpl.PropertyTypeImpl[1];
			props[0] = new ComponentPropertiesTypeImpl.PropertyTypeImpl();
			props[0].setId("hidecheckbox");
			props[0].setValue("true");
			ComponentPropertiesTypeImpl propType = new ComponentPropertiesTypeImpl();
			propType.setPropertyList (props);
			dslSettings.setProperties (propType);
		}
		// an action column in front of the attribute columns. This allows for the user to act on each row's content
		if (!StringUtils.isEmpty(actionColLabel) && (null != actionColActions)) {
			ColumnImpl column = new ColumnImpl();
			column.setId(actionColLabel);
			column.setLabel(actionColLabel);
			ComponentPropertiesTypeImpl.PropertyTypeImpl[] props = new ComponentPropertiesTypeImpl.PropertyTypeImpl[1];
			props[0] = new ComponentPropertiesTypeImpl.PropertyTypeImpl();
			props[0].setId("content");
			props[0].setValue(actionColLabel);
			ComponentPropertiesTypeImpl propType = new ComponentPropertiesTypeImpl();
			propType.setPropertyList(props);
			column.setProperties(propType);
			column.setActionContainer(actionColActions);
			dslColumns.getColumn().add(column);
		}
		for (int i = 0 ; i < attributes.length; i++) {
			ColumnImpl column = new ColumnImpl();
			column.setId(attributes[i].getName());
			column.setLabel(attributes[i].getName());
			column.setSortable(true);
			Map propMap=null;
			// Types 3, 8 and 9 are shown as numbers and type 10 as a date. All other columns get
			// no type property.
			switch (attributes[i].getAttributetype()) {
			// number types
			case 3:
			case 8:
			case 9:
				propMap = new HashMap();
				propMap.put("type", "number");
				column.setProperties(createComponentProperties(propMap));
				break;
			// date type
			case 10:
				propMap = new HashMap();
				propMap.put ("type", "date");
				column.setProperties(createComponentProperties(propMap));
				break;
			default:
				// nothing left to do
				break;
			}
			dslColumns.getColumn().add(column);
			// add auto-edit action for this attribute
			if ((0 == i) && autoaction) {
				ActionSequenceInvoker actions = new ActionSequenceInvoker();
				ActionHelper obj2Form = new ActionHelper("obj2form", "Object2FormAction");
				obj2Form.addMappedParameter("object", "data.object");
				obj2Form.addParameter("view", getEditViewId (object));
				actions.getActionCollection().add(obj2Form.getAction());
				ActionHelper generalView = new ActionHelper("view", "GeneralViewAction");
				generalView.addParameter("showview", getEditViewId(object));
				actions.getActionCollection().add(generalView.getAction());
				column.setActionContainer(actions);
			}
			column = null;
		}
		// A null rule or id is left unset. An empty datasource name is also left unset.
		if (null != rule) {
			dslSettings.setRule(rule);
		}
		dslSettings.setColumns(dslColumns);
		if (null != id) {
			myDsl.setId(id);
		}

		myDsl.setSettings(dslSettings);

		return myDsl;
	}
	
	/**
	 * creates a datasource select component
	 * @param id the id of the datasourceselect component
	 * @param nameAttribute the attribute, which shall serve as the key
	 * @param visible whether the component shall be visible
	 * @return the generated selectcomponent
	 */
	private AnyComponentDatasourceselectcomponentImpl createDatasourceSelectComponent(String id, String nameAttribute, boolean visible) {
		// The label equals the id. The component is marked invisible only when visible is false.
		AnyComponentDatasourceselectcomponentImpl dsSelect = new AnyComponentDatasourceselectcomponentImpl();
		dsSelect.setId(id);
		dsSelect.setLabel(id);
		dsSelect.setNameAttribute(nameAttribute);
		if (!visible) {
			dsSelect.setVisible(pFalse);
		}
		return dsSelect;
	}

	/**
	 * generate unique datasource list component id from parent object
	 * @param object the object type
	 * @return the id for this object's datasourcelist component
	 */
	private String getDatasourceListComponentId(ObjectTypeBean object) {
		// Example: "author" gives "authorlist", which is distinct from the view id "author_list".
		return object.getName() + "list";
	}

	/**
	 * creates a new list component with all accessories
	 * @param label label to be used for this component
	 * @param componentClass contains a class that is added to the list
	 * @return generated list component
	 */
	private AnyComponentListcomponentImpl createListComponent (String label, String componentClass) {
		AnyComponentListcomponentImpl listComponent = new AnyComponentListcomponentImpl();
		listComponent.setLabel(label);
		if (null != componentClass) {
			listComponent.setComponentClass(componentClass);
		}
		ListComponentImpl.ContentTypeImpl content = new ListComponentImpl.ContentTypeImpl();
		listComponent.setContent(content);
		return listComponent;
	}

	/**
	 * creates a new button component with all necessary metadata
	 * @param label the buttons label
	 * @param actions the actions container for the button
	 * @param help  help id for the label
	 * @param errChkComponent component to be checked for error on click
	 * @return a generated button component
	 */
	private AnyComponentButtoncomponentImpl createButtonComponent (String label, ActionSequenceInvoker actions, String help, String errChkComponent) {
	    AnyComponentButtoncomponentImpl buttonComponent = new AnyComponentButtoncomponentImpl();
	    buttonComponent.setLabel (label);
	    if (!StringUtils.isEmpty(help)) {
	        buttonComponent.setHelp(help);
	    }
	    if (null != actions) {
	        buttonComponent.setActionContainer (actions);
	    }
	    // An error check is added only when a component is named. Buttons given null get none.
	    if (!StringUtils.isEmpty(errChkComponent)) {
	    	ButtonComponentImpl.ErrorcheckTypeImpl errChk = new ButtonComponentImpl.ErrorcheckTypeImpl();
	    	errChk.setComponent(errChkComponent);
	    	errChk.setValue(true);
	    	buttonComponent.setErrorcheck(errChk);
	    }
	    return buttonComponent;
	}

	/**
	 * creates new label component with all accessories
	 * @param label the label
	 * @param componentClass contains a class that is added to the label
	 * @return generated label component
	 */
	private AnyComponentLabelcomponentImpl createLabelComponent(String label, String componentClass) {
		AnyComponentLabelcomponentImpl labelComponent = new AnyComponentLabelcomponentImpl();
		labelComponent.setLabel(label);
		if (null != componentClass) {
			labelComponent.setComponentClass(componentClass);
		}
		return labelComponent;
	}

	/**
	 * creates a new date form component.
	 * @param attribute the attribute to be used for this component
	 * @return the generated date component
	 */
	private AnyComponentDatecomponentImpl createDateComponent(ObjectAttributeBean attribute) {
		AnyComponentDatecomponentImpl dateComponent = new AnyComponentDatecomponentImpl();
		dateComponent.setLabel(attribute.getName());
		dateComponent.setId(attribute.getName());
		dateComponent.setHelp("help.datecomponent");
		return dateComponent;
	}

	/**
	 * creates new text component for an attribute
	 * @param attribute the attribute to be used for this component
	 * @param componentClass contains a class that is added to the text component
	 * @param visible whether the textbox shall be visible or not
	 * @return a new text component with all accessories
	 */
	private AnyComponentTextcomponentImpl createTextComponent (ObjectAttributeBean attribute, String componentClass, boolean visible) {
		AnyComponentTextcomponentImpl textComponent = new AnyComponentTextcomponentImpl();
		textComponent.setId(attribute.getName());
		textComponent.setLabel(attribute.getName());
		// Only an invisible component gets an explicit visible value.
		if (!visible) {
			textComponent.setVisible(pFalse);
		}
		if (null != componentClass) {
			textComponent.setComponentClass(componentClass);
		}
		textComponent.setHelp("help.textcomponent");
		return textComponent;
	}

	/**
	 * creates new number component for an attribute
	 * @param attribute the attribute to be used for this component
	 * @param componentClass contains a class that is added
	 * @return a new number component with all accessories
	 */
	private AnyComponentNumbercomponentImpl createNumberComponent(ObjectAttributeBean attribute, String componentClass) {
		AnyComponentNumbercomponentImpl numberComponent = new AnyComponentNumbercomponentImpl();
		numberComponent.setId(attribute.getName());
		numberComponent.setLabel(attribute.getName());
		// Types 3 and 8 become "integer" and 9 becomes "double". Other types get no number type.
		switch (attribute.getAttributetype()) {
		case 3:
		case 8:
			numberComponent.setType("integer");
			break;
		case 9:
			numberComponent.setType("double");
			break;
		default:
			break;
		}
		if (null != componentClass) {
			numberComponent.setComponentClass(componentClass);
		}
		numberComponent.setHelp("help.numbercomponent");
		return numberComponent;
	}

	/**
	 * creates a new textarea component for an attribute
	 * @param attribute the attribute to be used for this component
	 * @param componentClass contains a class that is added to the textarea
	 * @return a new textarea component with all accessories
	 */
	private AnyComponentTextareacomponentImpl createTextareaComponent (ObjectAttributeBean attribute, String componentClass) {
		AnyComponentTextareacomponentImpl textareaComponent = new AnyComponentTextareacomponentImpl();
		textareaComponent.setId(attribute.getName());
		textareaComponent.setLabel(attribute.getName());
		if (null != componentClass) {
			textareaComponent.setComponentClass(componentClass);
		}
		textareaComponent.setHelp("help.textareacomponent");
		return textareaComponent;
	}

	/**
	 * creates a property-List for a component from a map
	 * @param propertyMap Map, containing a key/value pair for each property
	 * @return JAXB generated {@link ComponentPropertiesType} object, containing
	 * all properties
	 */
	private ComponentPropertiesType createComponentProperties(Map propertyMap) {
		ComponentPropertiesType properties = new ComponentPropertiesTypeImpl();
		if (propertyMap != null) {
			// The array size equals the map size. Property order follows the map's iteration
			// order, which a HashMap does not fix.
			ComponentPropertiesType.PropertyType[] props = new ComponentPropertiesTypeImpl.PropertyTypeImpl[propertyMap.size()];

			int propCounter =0;
			Iterator iter = propertyMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				props[propCounter] = new ComponentPropertiesTypeImpl.PropertyTypeImpl();
				props[propCounter].setId(entry.getKey().toString());
				props[propCounter].setValue(entry.getValue().toString());
				propCounter++;
			}
			properties.setPropertyList(props);
		}
		return properties;
	}

	/**
	 * provides an associative access to a {@link ActionInvoker}.<br/>
	 * The {@link ActionInvoker} is provided with {@link ActionParameters}, as well as an optional onSuccess and onFailure object call
	 *
	 */
	@SuppressWarnings("unchecked")
	private class ActionHelper {

		/**
		 * the action which is modelled.
		 */
		private ActionInvoker action;
		
		/**
		 * the on-success-action, if present.
		 */
		private ActionImpl.OnsuccessTypeImpl onSuccess;

		/**
		 * the on-failure-action, if present.
		 */
		private ActionImpl.OnfailureTypeImpl onFailure;

		/**
		 * the parameters for the action
		 */
		private ActionParameters parameters;

		/**
		 * create the ActionInvoker object and it's parameter list
		 * @param actionId id to be used for this action
		 * @param actionClass class name of the action
		 */
		public ActionHelper(String actionId, String actionClass) {
			action = new ActionInvoker ();
			// A null or empty id leaves the action without an id.
			if (!StringUtils.isEmpty(actionId)) {
				action.setId(actionId);
			}
			action.setClassName(actionClass);
			parameters = new ActionParameters ();
		}

		/**
		 * add an action parameter in the style of id=value to the action
		 * @param id name of the parameter
		 * @param value value of the parameter
		 */
		public void addParameter (String id, String value) {
	 		ActionParametersImpl.ParameterTypeImpl parameter = new ActionParametersImpl.ParameterTypeImpl();
	 		parameter.setId(id);
	 		parameter.setValue(value);
	 		parameters.getParameter().add(parameter);
		}

		/**
		 * add a parameter to the action, which consists of an identifier,
		 * and a mapping
		 * @param id name of the parameter
		 * @param mapping the mapped property, e.g. <code>data.object</code>
		 */
		public void addMappedParameter(String id, String mapping) {
			ActionParametersImpl.ParameterTypeImpl parameter = new ActionParametersImpl.ParameterTypeImpl();
			parameter.setId(id);
			parameter.setMapped(mapping);
			parameter.setValue("");
			parameters.getParameter().add(parameter);
		}

		/**
		 * set a prule value for the action
		 * @param prule the prule
		 */
		public void setPrule(String prule) {
			action.setPrule(prule);
		}

		/**
		 * add a onSuccess Action. This action will be executed when this action is
		 * successful
		 * @param actions actions to be executed on success
		 */
		public void onSuccess (ActionSequenceInvoker actions) {
			// A later call replaces the earlier on-success actions.
			onSuccess = new ActionImpl.OnsuccessTypeImpl();
			onSuccess.setActionContainer(actions);
			
		}

		/**
		 * add an on-failure action
		 * @param actions actions to be executed on failure
		 */
		public void onFailure (ActionSequenceInvoker actions) {
			onFailure = new ActionImpl.OnfailureTypeImpl();
			onFailure.setActionContainer(actions);
		}

		/**
		 * provides a fully parameterized {@link ActionInvoker} object that can be set as a property
		 * @return the ActionInvoker, ready to be used
		 */
		public ActionInvoker getAction() {
			// Every call returns the same ActionInvoker, with parameters and handlers attached as
			// they stand at that call. getActions() wraps it in a new sequence each time.
			action.setParameters(parameters);
			if (null != onSuccess) {
				action.setOnsuccess (onSuccess);
			}
			if (null != onFailure) {
				action.setOnfailure(onFailure);
			}
			return action;
		}

		/**
		 * provides a fully parameterized {@link ActionSequenceInvoker} object that can be set as a property
		 * @return the list of registered {@link ActionInvoker}, ready to be used
		 */
		public ActionSequenceInvoker getActions() {
			ActionSequenceInvoker actions = new ActionSequenceInvoker();
			actions.getActionCollection().add(getAction());
			return actions;
		}
	}
}

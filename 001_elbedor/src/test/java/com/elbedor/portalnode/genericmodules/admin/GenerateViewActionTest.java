/*
 * Checks that GenerateViewAction writes a list view, an edit view and a navigation file for a
 * chosen object type. The action is run against mocks. The PropertySetter mock resolves the view
 * directory of pnode "pn1" to a temporary folder, and it resolves both datasource keys to
 * "objects". The request carries one type with three attributes, plus the pnode id. After init and
 * processAction, the test reads the three written files and checks the view id, the list
 * component, the type filter, the component chosen for each attribute type, and the navigation
 * label. It then runs the same action instance and request again, while the files from the first
 * run still exist.
 */
package com.elbedor.portalnode.genericmodules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.resolving.PropertySetter;
import com.elbedor.api.portalnode.action.PluggableActionContext;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Generating the list, edit and navigation view files of object types.
 */
public class GenerateViewActionTest {

	/**
	 * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so view files
	 * never survive into another run.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Sets only the name and the numeric attribute type; every other bean field keeps its default.
	 */
	private static ObjectAttributeBean attribute(String name, int type) {
		ObjectAttributeBean attribute = new ObjectAttributeBean();

		attribute.setName(name);
		attribute.setAttributetype(type);
		return attribute;
	}

	/**
	 * The views of a chosen type are written into the view directory of the pnode
	 * @throws Exception
	 */
	@Test
	public void testGenerateViews() throws Exception {
		File dir = folder.newFolder("views");
		PropertySetter setter = mock(PropertySetter.class);
		ElbedorPortlet module = mock(ElbedorPortlet.class);
		PluggableActionContext context = mock(PluggableActionContext.class);

		// The key embeds the pnode id "pn1" from the request, and the admin key uses the module id
		// stubbed below. For any key not stubbed here, the Mockito mock returns null, so a changed
		// id makes the action see no directory.
		when(setter.resolve("portal.modules.pn1.plugins.viewplugin.absoluteviewbasedir")).thenReturn(dir.getAbsolutePath());
		when(setter.resolve("portal.modules.pn1.parameters.datasource")).thenReturn("objects");
		when(setter.resolve("portal.modules.admin.parameters.datasource")).thenReturn("objects");
		when(module.getModuleId()).thenReturn("admin");
		when(context.getModule()).thenReturn(module);
		when(context.getContextPropertySetter()).thenReturn(setter);

		ObjectTypeBean type = new ObjectTypeBean();

		// The type number 10097 must reappear in the list view's filter expression, as the
		// assertion further down checks.
		type.setType(Integer.valueOf(10097));
		type.setName("author");
		// The assertions below show that attribute type 3 gives a numbercomponent of type integer
		// and type 10 gives a datecomponent; the output for "name" is not checked.
		type.setAttributeTypes(new ObjectAttributeBean[] { attribute("name", 1), attribute("age", 3), attribute("born", 10) });
		GenerateViewAction action = new GenerateViewAction();
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// The parameter holds a list, so one call can cover several types; here it holds one.
		request.setParameter("selectedobjects", Arrays.asList(type));
		request.setParameter("pnodeid", "pn1");
		// init must come before processAction, because it hands the action the context that holds
		// the setter and the module.
		action.init(context);
		assertTrue(action.processAction(request, response));

		// The file names come from the type name plus "_list" and "_edit"; navigation.xml has no
		// type in its name.
		String list = new String(Files.readAllBytes(new File(dir, "author_list.xml").toPath()), "UTF-8");
		String edit = new String(Files.readAllBytes(new File(dir, "author_edit.xml").toPath()), "UTF-8");
		String navigation = new String(Files.readAllBytes(new File(dir, "navigation.xml").toPath()), "UTF-8");

		assertTrue(list, list.contains("<view xmlns=\"http://www.elbedor.com/xml/ns/portal/view\" id=\"author_list\""));
		assertTrue(list, list.contains("<datasourcelistcomponent id=\"authorlist\""));
		assertTrue(list, list.contains("object.obj_type == 10097"));
		// (?s) lets . cross line breaks in the multi-line file, and [^>]* keeps the id and type
		// matches inside the same tag.
		assertTrue(edit, edit.matches("(?s).*<numbercomponent [^>]*id=\"age\" [^>]*type=\"integer\".*"));
		assertTrue(edit, edit.matches("(?s).*<datecomponent [^>]*id=\"born\".*"));
		assertTrue(edit, edit.contains("Form2ObjectAction"));
		assertTrue(navigation, navigation.contains("<label>author</label>"));

		// a second run without confirmation asks before overwriting
		response = PluggableActionInvoker.createResponseObject();
		// A fresh response ensures confirmOverwrite can only have been set by this second call.
		assertTrue(action.processAction(request, response));
		assertEquals("true", response.getParameter("confirmOverwrite"));
	}
}

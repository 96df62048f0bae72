/*
 * Runs ModifyContentObjectAction, ConvertObjectsAction and ImpEncapsulateAction against a real
 * content repository datasource from CRTestSupport, with object type 10097 cleaned before and
 * after the class. run() wires a mocked context, then module, then portlet context, which supplies
 * the datasource and a real ElbedorStringFormatter under the imp name "StringFormatter". The first
 * test inserts an object straight into the datasource and changes it through the action. It
 * reloads the object to confirm the stored value, then converts the reloaded object. The second
 * test calls an imp method by name and checks the feedback for a request without a content id.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.lib.resolving.Changeable;
import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionContext;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.content.ElbedorContentFactory;
import com.elbedor.lib.content.ElbedorContentObject;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.portalnode.formatter.ElbedorStringFormatter;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Actions on content objects and imps, in a module with the content repository as datasource.
 */
public class ObjectActionsTest {

	/**
	 * This one type number is used both for the object that is created and for the conversion
	 * target; the datasource cleanup covers only this type.
	 */
	private final static int TYPE = 10097;

	private static WriteableDatasource ds;

	@BeforeClass
	public static void createDatasource() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		CRTestSupport.cleanup(ds, TYPE);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, TYPE);
	}

	/**
	 * Builds new mocks on each call, and init runs before processAction. getImp is stubbed only
	 * for "StringFormatter", so the mock returns null for any other imp name.
	 */
	private boolean run(GenericPluggableAction action, PluggableActionRequest request, PluggableActionResponse response) throws Exception {
		ElbedorPortletContext portletContext = mock(ElbedorPortletContext.class);
		ElbedorPortlet module = mock(ElbedorPortlet.class);
		PluggableActionContext context = mock(PluggableActionContext.class);

		when(portletContext.getDatasource()).thenReturn(ds);
		// A real formatter is used so that escapeHTML actually runs, rather than returning a
		// stubbed value.
		when(portletContext.getImp("StringFormatter")).thenReturn(new ElbedorStringFormatter());
		when(module.getElbedorPortletContext()).thenReturn(portletContext);
		when(context.getModule()).thenReturn(module);
		action.init(context);
		return action.processAction(request, response);
	}

	/**
	 * An object is modified; ConvertObjectsAction copies attributes into new objects of another type
	 * @throws Exception
	 */
	@Test
	public void testModifyAndConvert() throws Exception {
		Map values = new HashMap();

		values.put("obj_type", Integer.valueOf(TYPE));
		values.put("name", "first");
		// The object is built from the map and then stored directly with insert, without going
		// through any action.
		Changeable object = ds.create(values);

		ds.insert(Collections.singleton(object));
		// The content id is read only after insert, and it is the key the modify action and the
		// reload use.
		String contentId = (String) ((Resolvable) object).get("contentid");
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();

		request.setParameter("contentid", contentId);
		// Besides contentid, the parameter "description" is applied as an attribute change, as the
		// reload check confirms.
		request.setParameter("description", "changed");
		assertTrue(run(new ModifyContentObjectAction(), request, PluggableActionInvoker.createResponseObject()));
		// The object is reloaded from the datasource, so the assertion checks the stored state and
		// not an in-memory copy.
		ElbedorContentObject stored = ElbedorContentFactory.createContentObject(contentId, ds);

		assertEquals("changed", stored.get("description"));

		request = PluggableActionInvoker.createRequestObject();
		// The action takes the objects to convert, the attribute to copy ("name"), and the target
		// type as a String. Here the target type is the same type number.
		request.setParameter("objects", Collections.singletonList(stored));
		request.setParameter("attribute", "name");
		request.setParameter("obj_type", String.valueOf(TYPE));
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		assertTrue(run(new ConvertObjectsAction(), request, response));
		// The new objects are returned under "objects"; one source object gives one converted
		// object.
		Collection converted = (Collection) response.getParameter("objects");

		assertEquals(1, converted.size());
		assertEquals("first", ((Resolvable) converted.iterator().next()).get("name"));
	}

	/**
	 * ImpEncapsulateAction calls a method of an imp; a missing content id fails with feedback
	 * @throws Exception
	 */
	@Test
	public void testImpAndErrors() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		request.setParameter("imp", "StringFormatter");
		// The imp is looked up by name, and the method named here is called with param1 as its
		// argument. The return value comes back under "result", so "<b>" becomes "&lt;b&gt;".
		request.setParameter("method", "escapeHTML");
		request.setParameter("param1", "<b>");
		assertTrue(run(new ImpEncapsulateAction(), request, response));
		assertEquals("&lt;b&gt;", response.getParameter("result"));

		response = PluggableActionInvoker.createResponseObject();
		// A fresh, empty request has no contentid, so the action returns false and sets a feedback
		// message.
		assertFalse(run(new ModifyContentObjectAction(), PluggableActionInvoker.createRequestObject(), response));
		assertEquals("no contentid given", response.getFeedbackMessage());
	}
}

/*
 * Runs SaveAction against a real content repository datasource from CRTestSupport, reached through
 * mocks: context, then module, then portlet context, then datasource. Object type 10095 is cleaned
 * before and after the class. The tests save an object type with its attributes and then query the
 * contentattributetype table directly to check the stored rows. They also check the feedback keys
 * for a conflicting attribute type, an invalid attribute name, and an object of an unknown class.
 * All tests share one datasource, so rows from one test stay visible to the others until the class
 * ends.
 */
package com.elbedor.portalnode.genericmodules.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.elbedor.api.lib.datasource.WriteableDatasource;
import com.elbedor.api.portalnode.action.PluggableActionContext;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.portlet.ElbedorPortlet;
import com.elbedor.api.portalnode.portlet.ElbedorPortletContext;
import com.elbedor.lib.datasource.CNDatasource;
import com.elbedor.lib.datasource.CRTestSupport;
import com.elbedor.lib.db.DB;
import com.elbedor.lib.db.SimpleResultProcessor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving attribute and object type definitions of the content repository.
 */
public class SaveActionTest {

	/**
	 * Shared by all tests in the class; it is created once in createDatasource.
	 */
	private static WriteableDatasource ds;

	@BeforeClass
	public static void createDatasource() throws Exception {
		ds = (WriteableDatasource) CRTestSupport.createFactory().getInstance();
		// Cleaning before the tests removes 10095 rows left by an earlier run that stopped before
		// its AfterClass.
		CRTestSupport.cleanup(ds, 10095);
	}

	@AfterClass
	public static void cleanup() throws Exception {
		CRTestSupport.cleanup(ds, 10095);
	}

	/**
	 * Builds new mocks and a new action on each call, so only the datasource carries state from
	 * one save to the next. It returns the processAction result, and the caller reads the feedback
	 * from the response it passed in.
	 */
	private boolean save(Object object, PluggableActionResponse response) throws Exception {
		ElbedorPortletContext portletContext = mock(ElbedorPortletContext.class);
		ElbedorPortlet module = mock(ElbedorPortlet.class);
		PluggableActionContext context = mock(PluggableActionContext.class);

		when(portletContext.getDatasource()).thenReturn(ds);
		when(module.getElbedorPortletContext()).thenReturn(portletContext);
		when(context.getModule()).thenReturn(module);
		SaveAction action = new SaveAction();
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();

		// The action decides what to do from the class of this one parameter: an object type bean,
		// an attribute bean, or anything else (unknowntype).
		request.setParameter("object", object);
		action.init(context);
		return action.processAction(request, response);
	}

	private static ObjectAttributeBean attribute(String name, int type) {
		ObjectAttributeBean attribute = new ObjectAttributeBean();

		attribute.setName(name);
		attribute.setAttributetype(type);
		return attribute;
	}

	/**
	 * An object type is saved with its attribute types; a conflicting definition is refused
	 * @throws Exception
	 */
	@Test
	public void testSaveObjectType() throws Exception {
		ObjectTypeBean type = new ObjectTypeBean();

		type.setType(Integer.valueOf(10095));
		type.setName("rated page");
		type.setAttributeTypes(new ObjectAttributeBean[] { attribute("t_rank", 3), attribute("t_title", 1) });
		assertTrue(save(type, PluggableActionInvoker.createResponseObject()));
		SimpleResultProcessor rows = new SimpleResultProcessor();

		// Queries the table through the raw DB handle to check what was stored without going
		// through the action; the cast expects the factory to return a CNDatasource.
		DB.query(((CNDatasource) ds).getHandle().getDBHandle(), "SELECT name FROM contentattributetype WHERE objecttype = 10095 ORDER BY name", null, rows);
		// Two rows are expected, one each for t_rank and t_title, under type 10095.
		assertEquals(2, rows.size());

		// The same name t_rank, but with type 1 instead of the stored 3, on the same object type
		// 10095. This clashes with the saved definition, so the save returns false and gives the
		// conflict key.
		ObjectAttributeBean changed = attribute("t_rank", 1);

		changed.setObjecttype(10095);
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		assertFalse(save(changed, response));
		assertEquals("adminportlet.save.error.conflictingattributetypes", response.getFeedbackMessage());
	}

	/**
	 * Saving an object type leaves the attribute type of another object type with the same name where it is
	 * @throws Exception
	 */
	@Test
	public void testSaveKeepsOtherObjectType() throws Exception {
		ObjectTypeBean type = new ObjectTypeBean();

		type.setType(Integer.valueOf(10095));
		type.setAttributeTypes(new ObjectAttributeBean[] { attribute("t_owner", 1) });
		assertTrue(save(type, PluggableActionInvoker.createResponseObject()));
		// Reuses the same bean, switching it to type 10096 with a new array that holds the same
		// attribute name; this save's result is not asserted.
		type.setType(Integer.valueOf(10096));
		type.setAttributeTypes(new ObjectAttributeBean[] { attribute("t_owner", 1) });
		save(type, PluggableActionInvoker.createResponseObject());
		SimpleResultProcessor rows = new SimpleResultProcessor();

		DB.query(((CNDatasource) ds).getHandle().getDBHandle(), "SELECT name FROM contentattributetype WHERE objecttype = 10095 AND name = 't_owner'", null, rows);
		// Exactly one 10095 row named t_owner means saving 10096 neither moved nor duplicated the
		// attribute of 10095.
		assertEquals(1, rows.size());
	}

	/**
	 * Invalid names and unknown objects are refused
	 * @throws Exception
	 */
	@Test
	public void testErrors() throws Exception {
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// "1 bad" starts with a digit and contains a space, and the action refuses it as an
		// attribute name.
		assertFalse(save(attribute("1 bad", 1), response));
		assertEquals("adminportlet.save.error.invalidattributename", response.getFeedbackMessage());
		response = PluggableActionInvoker.createResponseObject();
		// A plain String is neither bean class, so the action reports an unknown type.
		assertFalse(save("something", response));
		assertEquals("adminportlet.save.error.unknowntype", response.getFeedbackMessage());
	}
}

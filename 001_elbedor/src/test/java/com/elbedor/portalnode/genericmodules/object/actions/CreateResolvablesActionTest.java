/*
 * Calls CreateResolvablesAction by its short name, with XML passed in the "xml" parameter, and no
 * datasource involved. The action returns a list of Resolvable objects under "result". The tests
 * check that a repeated attribute becomes a list, and that the list itself resolves an attribute
 * across all its objects. A missing parameter and an unexpected root element both make the action
 * return false.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elbedor.api.lib.resolving.Resolvable;
import com.elbedor.api.portalnode.action.PluggableActionInvoker;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Test creating resolvables from XML, without datasource.
 */
public class CreateResolvablesActionTest {

	static {
		// the JAXB 2.2 runtime cannot inject its optimized accessors on Java 17
		System.setProperty("com.sun.xml.bind.v2.bytecode.ClassTailor.noOptimize", "true");
	}

	/**
	 * Two objects; a repeated attribute becomes a list
	 */
	@Test
	public void testCreate() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();
		PluggableActionResponse response = PluggableActionInvoker.createResponseObject();

		// The first object has the name "a" and two tag values; the second has only the name "b".
		// This covers both the single-value case and the repeated-value case.
		request.setParameter("xml", "<objects><object><attribute name=\"name\" value=\"a\"/><attribute name=\"tag\" value=\"x\"/>"
				+ "<attribute name=\"tag\" value=\"y\"/></object><object><attribute name=\"name\" value=\"b\"/></object></objects>");
		assertTrue(PluggableActionInvoker.invokeAction("CreateResolvablesAction", request, response));
		List result = (List) response.getParameter("result");

		assertEquals(2, result.size());
		assertEquals("a", ((Resolvable) result.get(0)).get("name"));
		// The two "tag" elements come back as one list, in document order.
		assertEquals(Arrays.asList("x", "y"), ((Resolvable) result.get(0)).get("tag"));
		// The result list is itself a Resolvable, and get("name") collects the value from each
		// object in turn: "a", then "b".
		assertEquals(Arrays.asList("a", "b"), ((Resolvable) result).get("name"));
	}

	/**
	 * Missing or wrong xml fails
	 */
	@Test
	public void testErrors() throws Exception {
		PluggableActionRequest request = PluggableActionInvoker.createRequestObject();

		// The request has no "xml" parameter at all.
		assertFalse(PluggableActionInvoker.invokeAction("CreateResolvablesAction", request, PluggableActionInvoker.createResponseObject()));
		request.setParameter("xml", "<other/>");
		// Well-formed XML whose root is not <objects> is also refused.
		assertFalse(PluggableActionInvoker.invokeAction("CreateResolvablesAction", request, PluggableActionInvoker.createResponseObject()));
	}
}

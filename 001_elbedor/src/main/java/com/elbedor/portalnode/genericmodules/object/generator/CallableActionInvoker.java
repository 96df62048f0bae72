package com.elbedor.portalnode.genericmodules.object.generator;

import com.elbedor.api.lib.exception.UnknownPropertyException;
import com.elbedor.api.lib.resolving.PropertyResolver;
import com.elbedor.lib.etc.StringUtils;
import com.elbedor.portalnode.genericmodules.object.actions.CallableActionResponse;
import com.elbedor.portalnode.genericmodules.object.actions.CallableActionResponseAction;
import com.elbedor.portalnode.genericmodules.object.actions.FunctionCallableActionResponseAction;
import com.elbedor.portalnode.genericmodules.object.actions.IncompatibleCallableActionResponseException;
import com.elbedor.portalnode.genericmodules.object.actions.PortalPluggableActionContext;
import com.elbedor.portalnode.genericmodules.object.jaxb.Actions;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.ActionParametersImpl;
import com.elbedor.portalnode.genericmodules.object.jaxb.impl.CallableActionImpl;
import com.elbedor.portalnode.portal.ElbedorActionResponse;
import com.elbedor.portalnode.portal.Portal;
import com.elbedor.portalnode.portlet.PortletApplication;
import com.elbedor.portalnode.portlet.PortletRequestContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.portlet.ActionResponse;
import javax.portlet.ClientDataRequest;
import javax.portlet.ResourceResponse;
import javax.portlet.ResourceURL;

import org.apache.log4j.Logger;

/**
 * Class representing a callable action.
 */
public class CallableActionInvoker extends CallableActionImpl {
	/**
	 * The logger
	 */
	protected static Logger logger = Logger.getLogger(CallableActionInvoker.class);

	/**
	 * Get the name of the java script method to be used for invoking this action
	 * per javascript.
	 * @return The name of the java script method
	 */
	public String getJavascriptMethod() {
		// The method name is the namespace with dots turned into underscores, then "_", then the
		// action id. For example, namespace "a.b" and id "save" give "a_b_save". Uniqueness
		// therefore depends on the namespace together with the id.
		String namespace = PortletRequestContext.getRenderResponse().getNamespace();

		/* eliminate dots, because the namespace may be used in javascript identifiers */
		namespace = namespace.replaceAll("\\.", "_");
		StringBuffer buffer = new StringBuffer();

		buffer.append(namespace).append("_").append(this.getId());
		return buffer.toString();
	}

	/**
	 * Get the java script code for invoking this action via javascript.
	 * @return The javascript code
	 */
	public String getJavascriptClientInterface() {
		// This needs a render response in PortletRequestContext, both for the URL and for the
		// namespace.
		String url = getUrl();
		String namespace = PortletRequestContext.getRenderResponse().getNamespace();

		/* eliminate dots, because the namespace may be used in javascript identifiers */
		namespace = namespace.replaceAll("\\.", "_");

		StringBuffer buffer = new StringBuffer();

		// The generated function takes one argument per input parameter, in sorted order, and then
		// "callback" last. For example, {id, name} gives "function a_b_save(id,name,callback) {".
		// Because "callback" always follows, the trailing comma after each parameter never ends
		// the list.
		buffer.append("function ").append(getJavascriptMethod()).append("(");
		Collection parameters = getInputParameters();
		Iterator iterator = parameters.iterator();

		while (iterator.hasNext()) {
			String parameter = (String) iterator.next();

			buffer.append(parameter);
			buffer.append(",");
		}

		/* Add callback function to parameter list */
		buffer.append("callback) {");

		// Each entry maps a request parameter name to the JavaScript argument of the same name.
		// Names are inserted verbatim, so they must be valid JavaScript identifiers.
		buffer.append("jQuery.getJSON(\"").append(url).append("\", {");
		// Commas go only between entries. An empty parameter set yields "{}".
		boolean first = true;

		iterator = parameters.iterator();
		while (iterator.hasNext()) {
			if (!first) {
				buffer.append(",");
			}
			first = false;

			String parameter = (String) iterator.next();

			/* Possible "problems" are not checked here */
			buffer.append(parameter).append(":").append(parameter);
		}
		buffer.append("}, function(data) { ");

		/* Now check for possible "functions" result */
		if (returnsFunctionCall()) {
			// This is emitted only when some action class is function-callable. Every
			// "functioncall" string is evaluated in array order, before the callback runs.
			buffer.append("if (typeof data.functions == \"object\") {");
			buffer.append("for (var i=0; i < data.functions.length; i++) {");
			buffer.append("eval(data.functions[i].functioncall);");
			buffer.append("}");
			buffer.append("}");
		}

		/* Now execute the provided callback. Check first if callback is defined */
		buffer.append("if (jQuery.isFunction(callback)) { callback(data); } }); }");
		return buffer.toString();
	}

	/**
	 * Get the list of the parameter names, that must be added to the java script method.
	 * @return The parameter names
	 */
	protected Set getInputParameters() {
		// A TreeSet sorts and deduplicates the names. Argument order is therefore alphabetical,
		// and a parameter mapped by several actions becomes a single argument.
		SortedSet functionParameters = new TreeSet();
		// Only the top-level actions of the container are scanned. Actions nested in onsuccess or
		// onfailure branches add no parameters.
		List actionList = this.getActionContainer().getActionCollection();
		Iterator actionIterator = actionList.iterator();

		while (actionIterator.hasNext()) {
			Object nextAction = actionIterator.next();

			if (nextAction instanceof ActionInvoker) {
				ActionInvoker actionInvoker = (ActionInvoker) nextAction;
				com.elbedor.portalnode.genericmodules.object.jaxb.ActionParameters actionParameters = actionInvoker.getParameters();
				List parameters = actionParameters.getParameter();
				Iterator iterator = parameters.iterator();

				while (iterator.hasNext()) {
					Object parameter = iterator.next();

					if (parameter instanceof ActionParametersImpl.ParameterTypeImpl) {
						ActionParametersImpl.ParameterTypeImpl parameterImpl = (ActionParametersImpl.ParameterTypeImpl) parameter;
						String mapped = parameterImpl.getMapped();

						// Only mappings to request parameters count, and the prefix is stripped.
						// For example, "javax.portlet.request.parameters.userId" becomes "userId".
						if (!StringUtils.isEmpty(mapped) && (mapped.startsWith("javax.portlet.request.parameters."))) {
							functionParameters.add(mapped.substring("javax.portlet.request.parameters.".length()));
						}
					}
				}
			}
		}
		return functionParameters;
	}

	/**
	 * Check if the action returns any java script function calls.
	 * @return true if the action returns javascript function calls
	 */
	protected boolean returnsFunctionCall() {
		List actionList = this.getActionContainer().getActionCollection();
		Iterator actionIterator = actionList.iterator();

		while (actionIterator.hasNext()) {
			Object nextAction = actionIterator.next();

			if (nextAction instanceof ActionInvoker) {
				ActionInvoker actionInvoker = (ActionInvoker) nextAction;

				actionInvoker.loadActionClass();

				Class actionClass = actionInvoker.getActionClass();

				// An action whose class is still null after loading is treated as not returning
				// function calls. The first match ends the scan.
				if ((actionClass != null) && FunctionCallableActionResponseAction.class.isAssignableFrom(actionClass)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Get the url for invoking this action
	 * @return The url
	 */
	public String getUrl() {
		// Each call creates a new resource URL from the current render response.
		return getResourceUrl().toString();
	}

	/**
	 * Get the resource url for invoking this action
	 * @return The resource url object
	 */
	public ResourceURL getResourceurl() {
		return getResourceUrl();
	}

	/**
	 * Get the resource url for invoking this action
	 * @return The resource url object
	 */
	public ResourceURL getResourceUrl() {
		ResourceURL url = PortletRequestContext.getRenderResponse().createResourceURL();

		// The resource ID is the action id, which CallableActionsInvoker.getAction matches to find
		// this action again.
		url.setResourceID(getId());
		return url;
	}

	/**
	 * Invoke this callable action using the given client data request and resource response
	 * @param context action context
	 * @param request request
	 * @param response response
	 */
	public void invoke(PortalPluggableActionContext context, ClientDataRequest request, ResourceResponse response) {
		// The sequence writes into this action response, but the client only receives what is
		// written to the resource response below.
		ActionResponse actionResponse = new ElbedorActionResponse(context.getModule().getModuleId(), "",
			PortletRequestContext.getPortlet().getPortletConfig());
		Actions actions = getActionContainer();

		// Only sequence containers are executed. For other containers the collected responses are
		// still read.
		if (ActionSequenceInvoker.class.isAssignableFrom(actions.getClass())) {
			((ActionSequenceInvoker) getActionContainer()).invokeSequence(context, request, actionResponse);
		}

		// Collection starts from null, meaning no response has been produced yet.
		CallableActionResponse callableActionResponse = getCallableActionResponse(context, actions, null);

		// A null result means no action supplied a response, so nothing is written to the response
		// body.
		if (callableActionResponse != null) {
			try {
				response.setContentType(callableActionResponse.getMimeType());
				if (!callableActionResponse.isBinary()) {
					// Text responses are always sent as UTF-8.
					response.setCharacterEncoding("UTF-8");
					response.getWriter().print(callableActionResponse.getResponse());
				} else {
					// Binary responses are copied in chunks of 1024 bytes.
					BufferedInputStream in = new BufferedInputStream(callableActionResponse.getResponseStream());
					try {
						OutputStream out = response.getPortletOutputStream();
						byte[] buf = new byte[1024];
						int length = 0;

						while ((length = in.read(buf)) != -1) {
							out.write(buf, 0, length);
						}
					} finally {
						in.close();
					}
				}
			} catch (IOException ioe) {
				// Write failures are only logged, so the caller sees normal completion.
				logger.error("Could not write result of callable action to response stream.", ioe);
			}
		}
	}

	/**
	 * Invoke this callable action to do some server side action without a response
	 * @param context action context
	 */
	public boolean invoke(PortalPluggableActionContext context) {
		// The portlet config is taken from the module, so this variant does not need a render
		// response in PortletRequestContext.
		ActionResponse actionResponse = new ElbedorActionResponse(context.getModule().getModuleId(), "", context.getModule().getPortletConfig());
		Actions actions = getActionContainer();

		if (ActionSequenceInvoker.class.isAssignableFrom(actions.getClass())) {
			PortletApplication portletApplication = Portal.getCurrentPortal().getPortletApplication(context.getModule());

			if (portletApplication != null) {
				// The context class loader is switched to that of the portlet application while
				// the sequence runs. The finally block restores it even when the sequence throws.
				ClassLoader oldCl = modifyClassLoader(portletApplication.getPortletApplicationClassLoader());

				try {
					return ((ActionSequenceInvoker) getActionContainer()).invokeSequence(context, null, actionResponse);
				} finally {
					modifyClassLoader(oldCl);
				}
			} else {
				// Without a portlet application the sequence is not run and false is returned.
				logger.error("Error while invoking callable action {" + getId() + "}: could not find portlet application for modifying the classloader");
			}
		}
		// Containers that are not sequences always yield false.
		return false;
	}

	/**
	 * Resolve the callable action response.
	 * @param context The action context
	 * @param actions The action container, that should be analysed
	 * @param callableActionResponse The current state of the callable action response. If null, this has not been initialized yet.
	 * @return The callable action response
	 */
	protected CallableActionResponse getCallableActionResponse(PortalPluggableActionContext context, Actions actions,
		CallableActionResponse callableActionResponse) {
		// An unset collection leaves the accumulated response unchanged.
		if (!actions.isSetActionCollection()) {
			return callableActionResponse;
		}

		List actionList = actions.getActionCollection();
		Iterator actionIterator = actionList.iterator();

		while (actionIterator.hasNext()) {
			Object nextAction = actionIterator.next();

			if (nextAction instanceof ActionInvoker) {
				ActionInvoker actionInvoker = (ActionInvoker) nextAction;

				callableActionResponse = getCallableActionResponse(context, actionInvoker, callableActionResponse);
			}
		}
		return callableActionResponse;
	}

	/**
	 * Resolve the callable action response.
	 * @param context The action context
	 * @param actionInvoker The actionInvoker, that should be analysed
	 * @param callableActionResponse The current state of the callable action response. If null, this has not been initialized yet.
	 * @return The callable action response
	 */
	protected CallableActionResponse getCallableActionResponse(PortalPluggableActionContext context, ActionInvoker actionInvoker,
		CallableActionResponse callableActionResponse) {
		if ((actionInvoker.getActionClass() != null) && CallableActionResponseAction.class.isAssignableFrom(actionInvoker.getActionClass())) {
			try {
				// The response is read from the property "<actionId>.response" of the action
				// resolver.
				Object res = PropertyResolver.resolve(context.getActionResolver(), actionInvoker.getId() + "." + "response");

				if ((res != null) && CallableActionResponse.class.isAssignableFrom(res.getClass())) {
					// The first response found becomes the result. Later ones are merged into that
					// same object, so it is modified in place.
					if (callableActionResponse == null) {
						callableActionResponse = (CallableActionResponse) res;
					} else {
						callableActionResponse.mergeResponse((CallableActionResponse) res);
					}
				}
			} catch (UnknownPropertyException e) {
				// On either failure the response accumulated so far is kept.
				logger.error("Callable action did not return any response.", e);
			} catch (IncompatibleCallableActionResponseException icare) {
				logger.error("One or more callable actions returned incompatible results.", icare);
			}
		}

		// Both the onfailure and onsuccess branches are walked, in that order, whichever of them
		// actually ran.
		if (actionInvoker.isSetOnfailure() && actionInvoker.getOnfailure().isSetActionContainer()) {
			callableActionResponse = getCallableActionResponse(context, actionInvoker.getOnfailure().getActionContainer(), callableActionResponse);
		}

		if (actionInvoker.isSetOnsuccess() && actionInvoker.getOnsuccess().isSetActionContainer()) {
			callableActionResponse = getCallableActionResponse(context, actionInvoker.getOnsuccess().getActionContainer(), callableActionResponse);
		}
		return callableActionResponse;
	}

	/**
	 * Modify the classloader of the current thread to use the given classloader.
	 * @param classLoader The classloader to set as the current thread's classloader
	 * @return The old classloader of the current thread
	 */
	protected ClassLoader modifyClassLoader(ClassLoader classLoader) {
		ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();

		// The class loader is set only when it differs. The returned loader is the one to pass
		// back in order to restore the previous state.
		if (!oldClassLoader.equals(classLoader)) {
			Thread.currentThread().setContextClassLoader(classLoader);
		}
		return oldClassLoader;
	}
}

/*
 * Runs a method of an imp as a chain action. The imp comes from the 'imp' parameter, either as an
 * instance or as an id fetched from the portlet context, and the method is chosen by name from
 * 'method'. The pseudo-methods '#getImp' and '#returnImp' hand out or give back the imp without
 * any call. Otherwise 'param1', 'param2' and so on are collected, a public method with that name
 * and parameter count is found by reflection, unfitting arguments are converted, and the return
 * value is set as 'result'. An imp fetched by id is returned to the context after the attempt.
 */
package com.elbedor.portalnode.genericmodules.object.actions;

import com.elbedor.api.lib.etc.ObjectTransformer;
import com.elbedor.api.portalnode.action.GenericPluggableAction;
import com.elbedor.api.portalnode.action.PluggableActionException;
import com.elbedor.api.portalnode.action.PluggableActionRequest;
import com.elbedor.api.portalnode.action.PluggableActionResponse;
import com.elbedor.api.portalnode.imp.ElbedorImpInterface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates a elbedor portlet imp, so that it can be used within chains.
 */
public class ImpEncapsulateAction extends GenericPluggableAction {

	/**
	 * @see com.elbedor.api.portalnode.action.PluggableAction#processAction(com.elbedor.api.portalnode.action.PluggableActionRequest,
	 *      com.elbedor.api.portalnode.action.PluggableActionResponse)
	 */
	public boolean processAction(PluggableActionRequest request, PluggableActionResponse response) throws PluggableActionException {
		Object impIdObj = request.getParameter("imp");
		Object methodNameObj = request.getParameter("method");
		// -1 means no fixed count, so parameters are read until the first missing one.
		int paramCount = ObjectTransformer.getInt(request.getParameter("paramCount"), -1);

		if (impIdObj == null || methodNameObj == null || !(impIdObj instanceof String || impIdObj instanceof ElbedorImpInterface) || !(methodNameObj instanceof String)) {
			logger.error("Error in ImpEncapsulateAction: parameters 'imp' and 'method' are required and need to bei 'String' objects.");
			return false;
		}
        
		String methodName = (String) methodNameObj;
		ElbedorImpInterface imp;
		if (impIdObj instanceof ElbedorImpInterface) {
			imp = (ElbedorImpInterface) impIdObj;
		} else {
			String impId = (String) impIdObj;
			imp = getModule().getElbedorPortletContext().getImp(impId);
		}
		// get method name
		if ("#getImp".equals(methodName)) {
			response.setParameter("imp", imp);
			return true;
		} else if ("#returnImp".equals(methodName)) {
			getModule().getElbedorPortletContext().returnImp(imp);
			return true;
		}
		try {
			// collect method parameters
			List params = new ArrayList();

			// Collects param1 up to param98. With paramCount 3, a null param2 is still added as
			// null so positions stay aligned, and the loop stops at the first null after position
			// 3. With no count, 'param1' and 'param2' set and 'param3' missing gives two
			// parameters.
			for (int i = 1; i < 99; i++) {
				String param = "param" + i;

				if (request.getParameter(param) == null && (paramCount == -1 || i > paramCount)) {
					break;
				} else {
					params.add(request.getParameter(param));
				}
			}

			// for each matching method, try to execute. Parameters passed through
			// may not be typecorrect, they will autoconverted if possible, otherwise
			// an error will be returned.
			Method[] methods = imp.getClass().getMethods();

			for (int i = 0; i < methods.length; i++) {
				Method method = methods[i];

				// Only name and argument count are matched, so same-count overloads are tried in
				// the order getMethods returns them. An invocation that throws is logged and the
				// next candidate is tried, but a failed conversion ends the whole action with
				// false.
				if (method.getName().equals(methodName) && method.getParameterTypes().length == params.size()) {
					Object[] methodParams = new Object[params.size()];

					for (int j = 0; j < params.size(); j++) {
						Object param = params.get(j);
						Class clazz = method.getParameterTypes()[j];

						// Null arguments and assignable ones pass unchanged; others are converted
						// by ObjectTransformer, where a null result counts as failure.
						if (param == null || clazz.isAssignableFrom(param.getClass())) {
							methodParams[j] = param;
						} else {
							Object target = ObjectTransformer.transformObject(param, clazz);

							if (target == null) {
								logger.error("Error while trying to call method - couldn't convert type: " + param.getClass().toString() + " to " + clazz.toString());
								return false;
							} else {
								methodParams[j] = target;
							}
						}
					}
					try {
						Object result = method.invoke(imp, methodParams);

						response.setParameter("result", result);
						return true;
					} catch (Exception e) {
						logger.error("Error while invoking imp method {" + methodName + "}.", e);

					}
				}
			}
			logger.error("Error while trying to call method {" + methodName + "} - no valid method found.");
		
			return false;
		} finally {
			// if the imp was not explicitely set, get it returned
			if (! (impIdObj instanceof ElbedorImpInterface)) {
				getModule().getElbedorPortletContext().returnImp(imp);
			}
		}
	}
}

/*
 * Serves a paged native user query over REST. Request parameters whose names match the
 * NativeUserQueryParameter enums are copied into an Activiti NativeUserQuery, and start and size
 * select the page. Request names other than these and start and size are ignored. The response
 * carries the page's users together with the total count of matches.
 */
package com.elbedor.contentnode.activiti.rest.api;

import com.elbedor.contentnode.activiti.session.NativeUserQueryParameter;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.activiti.engine.IdentityService;
import org.activiti.engine.identity.NativeUserQuery;
import org.activiti.engine.identity.User;
import org.activiti.rest.common.api.DataResponse;
import org.activiti.rest.service.api.RestResponseFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UserNativeQueryRessource {
	private static final String START_QUERY_PARAMETER = "start";
	private static final String SIZE_QUERY_PARAMETER = "size";
	@Autowired
	protected RestResponseFactory restResponseFactory;

	@Autowired
	protected IdentityService identityService;

	@RequestMapping(value = "/identity/usernativequery", method = RequestMethod.GET, produces = "application/json")
	public DataResponse queryUsers(@RequestParam MultiValueMap<String, String> requestParams, HttpServletRequest request) {
		NativeUserQuery query = identityService.createNativeUserQuery();

		// Multi-value parameters pass the full list of values given for that name, while the
		// single-value ones below pass only the first value.
		for (NativeUserQueryParameter.MultiValueParameter param : NativeUserQueryParameter.MultiValueParameter.values()) {
			if (requestParams.containsKey(param.toString())) {
				query.parameter(param.toString(), requestParams.get(param.toString()));
			}
		}

		for (NativeUserQueryParameter.SingleValueParameter param : NativeUserQueryParameter.SingleValueParameter.values()) {
			if (requestParams.containsKey(param.toString())) {
				query.parameter(param.toString(), requestParams.getFirst(param.toString()));
			}
		}

		// Paging defaults to the first 10 users. A missing or non-numeric value keeps the default,
		// e.g. size=abc still gives 10.
		Integer size = 10;
		if (requestParams.containsKey(SIZE_QUERY_PARAMETER)) {
			try {
				size = Integer.parseInt(requestParams.getFirst(SIZE_QUERY_PARAMETER));
			} catch (NumberFormatException e) {
				// keep the default size
			}
		}

		Integer start = 0;
		if (requestParams.containsKey(START_QUERY_PARAMETER)) {
			try {
				start = Integer.parseInt(requestParams.getFirst(START_QUERY_PARAMETER));
			} catch (NumberFormatException e) {
				// keep the default start
			}
		}

		DataResponse response = new DataResponse();
		// total is the count of all matches, while size is only the number of users in this page,
		// so total can exceed size.
		List<User> list = query.listPage(start, size);
		response.setTotal(query.count());
		response.setSize(list.size());
		response.setData(list);

		return response;
	}

}

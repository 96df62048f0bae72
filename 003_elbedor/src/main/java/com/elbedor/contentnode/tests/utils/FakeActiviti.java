package com.elbedor.contentnode.tests.utils;

import com.elbedor.lib.log.NodeLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * A dummy activiti server for testing purposes. You can add some expected requests, initiate the requests
 * and after an additional waiting period you can check whether all expected requests were received and no unexpected requests were sent.
 */
public class FakeActiviti extends Server {
    /**
     * The target is compared with equals, so only this exact string, including the doubled leading
     * slash, is answered with the process list.
     */
    private static final String ENDPOINT_PROCESS_DEFINITIONS = "//activiti/service/repository/process-definitions";

	private static final int NOT_FOUND = -1;
	/**
     * System logger
     */
    private final NodeLogger log = NodeLogger.getNodeLogger(FakeActiviti.class);

    /**
     * Saves the timestamp when the last request has been added
     */
    private long lastAddTimestamp;

    private final Map<String, List<JSONObject>> expectedRequests = new HashMap<>();
    private final Map<String, List<JSONObject>> unexpectedRequests = new HashMap<>();
    /**
     * Maps a body's toString() to the key it was registered under. Each body string can be
     * registered once per map, and lookups by body always go through here first.
     */
    private final Map<String, String> expectedRequestKeys = new HashMap<>();
    private final Map<String, String> unexpectedRequestKeys = new HashMap<>();
    /**
     * Linked map, so the process definition response lists processes in the order they were added.
     */
    private final Map<String, String> processIds = new LinkedHashMap<>();

    private final int schedulerIntervall;

    /**
     * @param port the port to use
     */
    public FakeActiviti(int port) {
    	this(port, 10);
    }

    /**
     * @param port the port to use
     */
    public FakeActiviti(int port, int schedulerIntervall) {
    	super(port);
    	this.schedulerIntervall = schedulerIntervall;
    }

    private void handleProcessDefinitionRequest(HttpServletResponse response) throws IOException {
		// Keys and ids are inserted into the JSON text as they stand, without escaping.
		List<String> processes = processIds.entrySet()
				.stream()
				.map(e -> "{\"key\":\"" + e.getKey() + "\",id:\"" + e.getValue() + "\"}")
				.collect(Collectors.toList());

		response.setStatus(HttpServletResponse.SC_OK);
		response.setContentType("text/html;charset=utf-8");
		// With two registered processes the response is {"size":2,"data":[...,...]}. With none it
		// is {"size":0,"data":[]}.
		response.getOutputStream().print("{\"size\":"+processes.size()+",\"data\":["+String.join(",", processes)+"]}");
    }

	/**
     * Find the index of the given request body in the requests list
     * @param body
     * @return index or -1 if not found
     */
    private int find(Map<String, List<JSONObject>> requestsMap, Map<String, String> requestkeys, JSONObject body) {
        String requestBody = body.toString();
        if (!requestkeys.containsKey(requestBody)) {
            return NOT_FOUND;
        }

        List<JSONObject> requests = requestsMap.get(requestkeys.get(requestBody));
        for (int ii = 0; ii < requests.size(); ii++) {
            JSONObject unhandled = requests.get(ii);

            if (ContentNodeTestUtils.equal(unhandled, body)) {
                return ii;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Add the given request body to the given map and keys
     * @param requests
     * @param keys
     * @param key
     * @param body
     * @throws Exception when there is already an entry for the given request body
     */
    private void addUnhandledRequest(Map<String, List<JSONObject>> requests, Map<String, String> keys, String key, JSONObject body) throws Exception {
        if (!requests.containsKey(key)) {
            requests.put(key, new ArrayList<>());
        }
        String bodyStr = body.toString();
        // The list for the key is created before this check, so a rejected duplicate still leaves
        // an entry for that key.
        if (keys.containsKey(bodyStr)) {
        	throw new Exception("Request body " + body +" is already expected for key \"" + key + "\"");
        }
        keys.put(bodyStr, key);

        requests.get(key).add(body);
    }

    @Override
    public synchronized void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (ENDPOINT_PROCESS_DEFINITIONS.equals(target)) {
        	handleProcessDefinitionRequest(response);

        	baseRequest.setHandled(true);
        	return;
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
        // parse json body from request and catch exceptions if necessary
        JSONObject body;
        try {
            // Only the first line of the body is parsed, so each request body must be a
            // single-line JSON object.
            body = new JSONObject(in.readLine());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ServletException(e);
        }

        // Expected requests are checked first, so a body registered in both maps is consumed from
        // the expected list.
        int idx = find(expectedRequests, expectedRequestKeys, body);
        if (idx != NOT_FOUND) {
        	if (log.isDebugEnabled()) {
        		log.debug("Received expected request: " + body);
        	}
            // Removes by index, so only the first matching entry is consumed and a repeated
            // request needs a second registration.
            expectedRequests.get(expectedRequestKeys.get(body.toString())).remove(idx);
            baseRequest.setHandled(true);
        } else {
            idx = find(unexpectedRequests, unexpectedRequestKeys, body);
            if (idx != NOT_FOUND) {
            	if (log.isDebugEnabled()) {
            		log.debug("Received unexpected request: " + body);
            	}
                unexpectedRequests.get(unexpectedRequestKeys.get(body.toString())).remove(idx);
                baseRequest.setHandled(true);
            } else {
            	// Requests matching neither map are only logged and are not marked as handled.
            	if (log.isDebugEnabled()) {
            		log.debug("Received unspecified request: " + body);
            	}
            }
        }
    }

    /**
     * Add a new unexpected Request
     * @param key
     * @param body
     * @throws Exception when there is already an entry for the given request body
     */
    public synchronized void unexpected(String key, JSONObject body) throws Exception {
        addUnhandledRequest(unexpectedRequests, unexpectedRequestKeys, key, body);
    }

    /**
     * Add a new expected Request
     * @param key
     * @param body
     * @throws Exception when there is already an entry for the given request body
     */
    public synchronized void expected(String key, JSONObject body) throws Exception {
        addUnhandledRequest(expectedRequests, expectedRequestKeys, key, body);
        // Only expected() moves the timestamp, so adding unexpected requests does not extend the
        // wait.
        lastAddTimestamp = System.currentTimeMillis();
    }

    /**
     * Will wait until the waiting period has passed (2.4 * scheduler intervall)
     */
    public void waitForRequests() {
        // Wait more than two scheduler cycles
        long targetTime = lastAddTimestamp + schedulerIntervall * 2400;
        long now = System.currentTimeMillis();
        // With the default interval of 10, the wait ends 10 * 2400 = 24000 ms after the last
        // expected() call. The product is computed as an int before widening.
        while (now < targetTime) {
            try {
                // An interrupt is swallowed and the loop sleeps again until the target time is
                // reached.
                Thread.sleep(targetTime - now);
            } catch (InterruptedException e) {
                // Do nothing
            }
            now = System.currentTimeMillis();
        }
    }

    public String addProcess(String processKey) {
    	// The process id is always the same as its key.
    	processIds.put(processKey, processKey);
    	return processKey;
    }

    public Map<String, String> getProcessIds() {
    	// Returns the live map, so changes by the caller affect later process definition
    	// responses.
    	return processIds;
    }

    /**
     * Get the unhandled requests
     * @param expected true when you want the expected requests, false when you want the unexpected ones
     * @param key key of the requests
     * @return
     * @throws Exception
     */
    public synchronized List<JSONObject> getUnhandledRequests(String key, boolean expected) throws Exception {
        String adj;
        Map<String, List<JSONObject>> requests;

        if (expected) {
            adj = "expected";
            requests = expectedRequests;
        } else {
            adj = "unexpected";
            requests = unexpectedRequests;
        }
        if (!requests.containsKey(key)) {
            throw new Exception("No " + adj + " requests for \""+key+"\"");
        }

        // A copy, so requests handled after this call do not change the returned list.
        return new ArrayList<>(requests.get(key));
    }
}

package com.elbedor.testutils.performance;

import java.util.HashMap;

/**
 * A performance test run whose result can be stored with a {@link PerformanceDataHandle}
 */
public class StorableTest {

	/**
	 * Name of the test
	 */
	protected String name;

	/**
	 * Session id of the run
	 */
	protected String sessionId;

	/**
	 * Result
	 */
	protected ExtendedTestResult testResult;

	/**
	 * Create a test run
	 * @param name name of the test
	 * @param sessionId session id of the run
	 */
	public StorableTest(String name, String sessionId) {
		this.name = name;
		this.sessionId = sessionId;
		this.testResult = new ExtendedTestResult(name, new HashMap<>());
	}

	/**
	 * Get the name
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Get the session id
	 * @return session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Get the test result
	 * @return test result
	 */
	public ExtendedTestResult getTestResult() {
		return testResult;
	}
}

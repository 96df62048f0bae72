package com.elbedor.contentnode.tests.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Rule that checks the exception a test throws: expected through {@link #expect(Class, String)}
 * in the test or through {@link Expected} on the test method. A test expecting an exception
 * fails if it throws none, another one or one with another message.
 */
public class ExceptionChecker implements TestRule {

	/**
	 * Expected exception class (null if none)
	 */
	protected Class<? extends Throwable> expectedClass;

	/**
	 * Expected message
	 */
	protected String expectedMessage;

	/**
	 * Expect the test to throw the exception
	 * @param clazz exception class
	 * @param message expected message
	 */
	public void expect(Class<? extends Throwable> clazz, String message) {
		expectedClass = clazz;
		expectedMessage = message;
	}

	@Override
	public Statement apply(Statement base, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				expectedClass = null;
				expectedMessage = null;
				Expected expected = description.getAnnotation(Expected.class);
				if (expected != null) {
					expect(expected.ex(), expected.message());
				}
				try {
					base.evaluate();
				} catch (Throwable e) {
					if (expectedClass == null || !expectedClass.isInstance(e)) {
						throw e;
					}
					assertEquals("Message of the expected " + expectedClass.getSimpleName(), expectedMessage, e.getMessage());
					return;
				}
				if (expectedClass != null) {
					fail("Expected " + expectedClass.getName() + " with message {" + expectedMessage + "} was not thrown");
				}
			}
		};
	}
}

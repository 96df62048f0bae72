package com.elbedor.contentnode.tests.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Exception (class and message) a test method is expected to throw, checked by {@link ExceptionChecker}
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Expected {

	/**
	 * Expected exception class
	 * @return class
	 */
	Class<? extends Throwable> ex();

	/**
	 * Expected message
	 * @return message
	 */
	String message();
}

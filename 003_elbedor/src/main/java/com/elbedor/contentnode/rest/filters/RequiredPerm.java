package com.elbedor.contentnode.rest.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Permission bit that the user needs to call a resource or resource method
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
@Repeatable(RequiredPerms.class)
public @interface RequiredPerm {
	/**
	 * Object type (0 for no check)
	 * @return object type
	 */
	int type();

	/**
	 * Object id (0 for the type itself)
	 * @return object id
	 */
	int id() default 0;

	/**
	 * Permission bit
	 * @return bit
	 */
	int bit();
}

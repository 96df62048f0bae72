package com.elbedor.contentnode.rest.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Container of repeated {@link RequiredPerm} annotations
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequiredPerms {
	/**
	 * Required permissions
	 * @return permissions
	 */
	RequiredPerm[] value();
}

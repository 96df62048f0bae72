package com.elbedor.contentnode.testutils;

import com.elbedor.contentnode.etc.Feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Features that {@link DBTestContext} switches on (set) or off (unset) for the annotated test class or method
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface GCNFeature {

	/**
	 * Features to switch on
	 * @return features
	 */
	Feature[] set() default {};

	/**
	 * Features to switch off
	 * @return features
	 */
	Feature[] unset() default {};
}

package com.elbedor.contentnode.rest.filters;

import com.elbedor.contentnode.etc.Feature;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Feature that must be activated to call a resource or resource method (checked by {@link FeatureRequestFilter})
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequiredFeature {
	/**
	 * Required feature
	 * @return feature
	 */
	Feature value();
}

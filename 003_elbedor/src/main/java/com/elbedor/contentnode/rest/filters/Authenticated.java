package com.elbedor.contentnode.rest.filters;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.ws.rs.NameBinding;

/**
 * Name binding of the filters that require an authenticated session ({@link AuthenticationRequestFilter})
 * and check the required permissions ({@link AuthorizationRequestFilter}).
 */
@NameBinding
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface Authenticated {
}

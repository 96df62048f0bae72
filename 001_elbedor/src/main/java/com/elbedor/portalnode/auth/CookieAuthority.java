package com.elbedor.portalnode.auth;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets and revokes cookies of an authentication system (path "/").
 */
public class CookieAuthority {

	private Cookie[] cookies;

	/**
	 * @param cookies cookies to handle
	 */
	public CookieAuthority(Cookie[] cookies) {
		this.cookies = cookies;
	}

	/**
	 * Set the cookies in the response
	 * @param request request
	 * @param response response
	 */
	public void assignCookies(HttpServletRequest request, HttpServletResponse response) {
		for (Cookie cookie : cookies) {
			if (!isSet(request, cookie)) {
				Cookie newCookie = new Cookie(cookie.getName(), cookie.getValue());
				newCookie.setPath("/");
				newCookie.setHttpOnly(true);
				response.addCookie(newCookie);
			}
		}
	}

	/**
	 * Remove the cookies that the request carries
	 * @param request request
	 * @param response response
	 */
	public void revokeCookies(HttpServletRequest request, HttpServletResponse response) {
		Cookie[] requestCookies = request.getCookies();
		if (requestCookies == null) {
			return;
		}
		for (Cookie cookie : cookies) {
			for (Cookie requestCookie : requestCookies) {
				if (requestCookie.getName().equals(cookie.getName())) {
					Cookie revoked = new Cookie(cookie.getName(), "");
					revoked.setPath("/");
					revoked.setMaxAge(0);
					response.addCookie(revoked);
				}
			}
		}
	}

	private static boolean isSet(HttpServletRequest request, Cookie cookie) {
		Cookie[] requestCookies = request.getCookies();
		if (requestCookies != null) {
			for (Cookie requestCookie : requestCookies) {
				if (requestCookie.getName().equals(cookie.getName()) && String.valueOf(requestCookie.getValue()).equals(cookie.getValue())) {
					return true;
				}
			}
		}
		return false;
	}
}

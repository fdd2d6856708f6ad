/*
 * Guards requests from signed-in users against forged writes. Every non-destructive request gets a
 * cookie holding a per-user token from the CsrfPreventer. A POST, PUT or DELETE that carries no
 * X-Requested-With header must send that token back in the x-csrf-token header, or it gets a 403
 * unless skipCsrf is set. Requests with no authenticated user pass through unchecked.
 */
package com.vmware.o11n.controlcenter.csrf;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.GenericFilterBean;

public class CsrfFilter extends GenericFilterBean {

	/**
	 * The cookie sent out and the header read back share this name, so client script must copy the
	 * cookie value into a header of the same name.
	 */
	private static final String TOKEN_KEY = "x-csrf-token";

	@Autowired
	private CsrfPreventer csrfPreventer;
	
	/* this per default is false, i.e. CSRF protection is enabled. */
	private boolean skipCsrf = false;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		doFilter((HttpServletRequest) request, (HttpServletResponse) response, chain);

	}

	private void doFilter(HttpServletRequest request, HttpServletResponse response,
			FilterChain chain) throws IOException, ServletException {

		Authentication auth = SecurityContextHolder.getContext().getAuthentication();

		// With no user there is nothing to bind a token to, so no token is issued or checked.
		if (auth == null || !auth.isAuthenticated()) {
			chain.doFilter(request, response);
			return;
		}

		String user = auth.getName(); 

		boolean methodIsDestructive = methodIsDestructive(request);

		if (!methodIsDestructive) {
			// With CsrfPreventerImpl the token depends only on the user name and the key, so each
			// safe request re-sends the same value.
			response.addCookie(cookie(TOKEN_KEY, csrfPreventer.makeTokenForUser(user)));	
			chain.doFilter(request, response);
		} else {
			String token = getTokenFromRequest(request);
			// Any value of X-Requested-With lets the request go on without token validation.
			if (isAjax(request)) {
				chain.doFilter(request, response);
			} else {
				if (!isBrowser(request)) {
					chain.doFilter(request, response);
				} else {
					// A missing header gives a null token, which CsrfPreventerImpl never reports
					// as valid.
					boolean tokenOk = csrfPreventer.validateToken(token, user);
					// skipCsrf is read only here: when true, a bad token is still checked but
					// ignored.
					if (!tokenOk && !skipCsrf) {
						response.sendError(HttpServletResponse.SC_FORBIDDEN);
					} else {
						chain.doFilter(request, response);
					}
				}
			}
		}
	}

	private boolean isBrowser(HttpServletRequest req) {
		/*
		 * for now we always assume the user is using a browser.
		 */
		return true;
	}

	private boolean isAjax(HttpServletRequest request) {
		return request.getHeader("X-Requested-With") != null;
	}

	private boolean methodIsDestructive(HttpServletRequest request) {
		// Method names are compared case-sensitively, and PATCH or any other method counts as
		// non-destructive and gets a cookie.
		return request.getMethod().equals("POST") || request.getMethod().equals("PUT") || request.getMethod().equals("DELETE");
	}

	private String getTokenFromRequest(HttpServletRequest request) {
		return request.getHeader(TOKEN_KEY);
	}

	private Cookie cookie(String name, String value) {
		return new Cookie(name, value);
	}

}

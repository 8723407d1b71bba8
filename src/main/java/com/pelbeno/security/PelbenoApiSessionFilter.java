/*
 * Adapts the shared session filter to API endpoints. Each request is tagged as API traffic and
 * given headers that prevent caching, then handed to the parent for whitelist and session-cookie
 * authentication. Failures come back as a small JSON body with an error code rather than a
 * redirect. Anything thrown further down the chain is logged and turned into an INTERNAL_ERROR
 * response. The whitelist holds the account endpoints that must work before a user has a session.
 */
package com.pelbeno.security;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelbenoApiSessionFilter extends AbstractPelbenoSessionFilter {

	/**
	 * Hides the parent's logger so messages from this class are attributed to it, while the
	 * parent's own methods still log through their logger.
	 */
	static final Logger log = LoggerFactory.getLogger(
			PelbenoApiSessionFilter.class);
	/**
	 * The formatter is shared by all requests, and SimpleDateFormat is not thread-safe, which is
	 * why its use below synchronises on it. It formats in the JVM default time zone and locale.
	 */
	private static final SimpleDateFormat dateFormat =
			new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;
		
		// mark this request
		request.setAttribute("_SRC__", "API");
		
		if (!verifyCSRFToken (httpServletRequest, httpServletResponse)) {
			// reject requests that fail CSRF verification
			rejectRequest (httpServletRequest, httpServletResponse);
			return;
		}
		
		// The try covers the parent filter and the whole downstream chain, so exceptions from any
		// servlet after this filter end here too. The source attribute must already be set,
		// because the parent reads it for its log tags.
		try {
			httpServletResponse.setHeader("Cache-Control",
					"private, max-age=0, no-cache, must-revalidate, proxy-revalidate");
			// A fixed past date together with max-age=0 tells clients and proxies that the
			// response is already stale.
			httpServletResponse.setHeader("Expires", "Tue, 03 Jul 2001 06:00:00 GMT");
			synchronized (dateFormat) {
				httpServletResponse.setHeader("Last-Modified", dateFormat.format(new Date()));
			}

			super.doFilter(httpServletRequest, httpServletResponse, chain);
			
		} catch (Throwable t) {
			log.error("Trapped an exception while processing an API request", t);
			rejectAsInternalError (httpServletRequest, httpServletResponse);
		}
	}

	private boolean verifyCSRFToken(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) {
		// TODO: CSRF verification is not implemented, every request passes
		return true;
	}

	/**
	 * The parent calls this when the session cookie is missing, unknown or expired, so API clients
	 * get an UNAUTHORISED body instead of a redirect.
	 */
	@Override
	protected void rejectRequest(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		
		rejectRequest (httpServletRequest, httpServletResponse,
				"UNAUTHORISED");
	}
	
	private void rejectAsInternalError(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException {
		rejectRequest (httpServletRequest, httpServletResponse,
				"INTERNAL_ERROR");
	}

	private void rejectRequest(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse,
			String reason) throws IOException {
		
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("[API] " +
					"REJECTING REQUEST. REQUESTED: ")
				.append(httpServletRequest.getRequestURI()).toString());
		}
		
		// Status is 200 even for rejections, so clients tell success from failure by the error
		// field, for example {"error": "UNAUTHORISED"} for a missing cookie.
		httpServletResponse.setContentType("application/json");
		httpServletResponse.setStatus(HttpServletResponse.SC_OK);
		
		Writer writer = httpServletResponse.getWriter();
		writer.write (String.format("{\"error\": \"%s\"}", reason));
		writer.flush();
	}

	/**
	 * Entries are matched by exact equality against servlet path plus path info, so a trailing
	 * slash or an extra segment falls outside the whitelist. The parent calls this from init.
	 */
	@Override
	protected void populateWhiteList() {
		whiteList.add ("/api/user/create_email_account");
		whiteList.add ("/api/user/signin_using_email");
		whiteList.add ("/api/user/request_new_password");
		whiteList.add ("/api/user/set_new_password");
	}
}

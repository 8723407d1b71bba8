package com.pelbeno.security;

import com.pelbeno.dao.UserDao;
import com.pelbeno.model.PelbenoSession;
import com.pelbeno.util.ConfigParametersBean;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public abstract class AbstractPelbenoSessionFilter implements Filter {
	
	protected String PELBENO_REDIRECT_UNAUTHENTICATED_TRAFFIC_URI = null;

	static final Logger log = LoggerFactory.getLogger(
			AbstractPelbenoSessionFilter.class);

	private WebApplicationContext springContext = null;
	
	protected UserDao userDao = null;
	
	protected static final List<String> userRoles = new ArrayList<String>();
	protected static final List<String> adminRoles = new ArrayList<String>();
	protected List<String> whiteList = new ArrayList<String>();
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpServletRequest = (HttpServletRequest) request;
		HttpServletResponse httpServletResponse = (HttpServletResponse) response;

		String source = (String) httpServletRequest.getAttribute("_SRC__");
		// the path the container dispatches on: decoded, normalised and without path parameters
		String path = httpServletRequest.getServletPath()
				+ (httpServletRequest.getPathInfo() == null ? "" : httpServletRequest.getPathInfo());
		
		if (isWhiteListedUri (path)) {
			// is executed only for unsecured URLs
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("[")
						.append(source)
						.append("] PROCESSING UNSECURED PAGE ")
						.append(httpServletRequest.getRequestURI())
						.toString());
			}
			
			// unsecured page. Unsecured pages have NO ROLES and NO USER NAME
			processChain (httpServletRequest, httpServletResponse, null, null, chain);
			return;
			
		} else {
			// is executed only for secured URLs
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("[")
						.append(source)
						.append("] PROCESSING A SECURED PAGE ")
						.append(httpServletRequest.getRequestURI())
						.toString());
			}
			
			if (!authenticateRequest(httpServletRequest, httpServletResponse)) {
				// beacon, auxiliary or tracking requests may be rejected at this point
				rejectRequest (httpServletRequest, httpServletResponse);
				return;
			}
			
			Long userId = (Long) request.getAttribute(SecurityConstants.HTTP_REQUEST_USERID);
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("[")
						.append(source)
						.append("] ACCEPTING REQUEST ")
						.append(httpServletRequest.getRequestURI()).toString());
			}
			// normal secured processing is done here
			processChain (httpServletRequest, httpServletResponse, userId,
					(userId == null ? null : userRoles), chain);
		}
	}
	
	/**
	 * @return TRUE if authentication succeeded or FALSE otherwise
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @throws IOException
	 */
	protected boolean authenticateRequest (HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException{
		
		PelbenoSessionCookieWrapper miSessionCookie =
				PelbenoSessionCookieWrapper.locateCookieInRequest (httpServletRequest);
		
		String source = (String) httpServletRequest.getAttribute("_SRC__");
		
		if (miSessionCookie == null) {
			// Main REJECTION Condition. Missing miSessionCookie. We allow
			// no anonymous access
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("[")
						.append(source)
						.append("] REJECTING REQUEST: " +
								"miSessionCookie not found.").toString());
			}
			return false;
		}
		
		if (log.isDebugEnabled()) {
			log.debug(String.format("[%s] FOUND COOKIE IN REQUEST: [%s]",
					source, miSessionCookie.getSessionId()));
		}
		
		// seek pelbenoSession in the session cache, then in the DB.
		// Verify that miSession has not expired
		String miSessionId = getPelbenoSessionId(miSessionCookie.getSessionId(),
				httpServletRequest);
		
		if (miSessionId == null){
			// it is time for the user to sign in with their password
			if (log.isDebugEnabled()) {
				log.debug (String.format("[%s] REJECTING REQUEST: " +
						"miSessionCookie [%s] is found, persistent " +
						"session is missing or expired.", source,
						miSessionCookie.getSessionId()));
			}
			
			expireCookie (miSessionCookie, httpServletResponse);
			clearPelbenoSessionValuesInCache (httpServletRequest);
			return false;
		}
		
		// expose miSessionId and the ID of the current user
		// as request attributes
		httpServletRequest.setAttribute(SecurityConstants.HTTP_REQUEST_MISESSIONID, miSessionId);
		
		httpServletRequest.setAttribute(SecurityConstants.HTTP_REQUEST_USERID,
				getCurrentUserId (miSessionId, httpServletRequest));
		return true;
	}

	protected Long getCurrentUserId(String pelbenoSessionId,
			final HttpServletRequest request) {
		 
		// seek user, looking at the session cache first
		HttpSession httpSession = request.getSession(false);

		Long userId = null;
		if (httpSession != null) {
			userId = (Long) httpSession.getAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME);
		}
		if (userId != null) {
			return userId;
		}
		
		// we did not find the user like that, in the session. Go macro-level now
		try {
			PelbenoSession miSession = userDao.findSessionByTrackingCode (pelbenoSessionId);
			if (miSession == null) {
				// should never happen, but allow a signIn in this case
				return null;
			}
			userId = miSession.getUser().getId();

			// cache userId in the current session
			// for future look up
			if (httpSession != null) {
				httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME, userId);
			}
			return userId;
		} catch (Throwable t) {
			log.error("Caught unexpected exception while trying " +
					"to find a user by miSessionId in the DB. " +
					"Returning NO USER FOUND.", t);
			return null;
		}
	}

	/**
	 * @param sessionIdToFind
	 * @return the valid pelbenoSessionId, or null if none was found or it expired
	 */
	protected String getPelbenoSessionId(final String sessionIdToFind,
			final HttpServletRequest request) {
		
		if (sessionIdToFind == null ||
				sessionIdToFind.trim().isEmpty()) {
			return null;
		}
		
		// first, seek in the cache of the current session, if of course,
		// it is present there
		HttpSession httpSession = request.getSession(false);
		
		String pelbenoSessionIdFound = null;
		if (httpSession != null) {
			pelbenoSessionIdFound = (String) httpSession.getAttribute(
					SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME);
		}
		
		if (pelbenoSessionIdFound != null) {
			if (sessionIdToFind.equals(pelbenoSessionIdFound)) {
				return pelbenoSessionIdFound;
			}
			
			if (httpSession != null){
				httpSession.invalidate();
			}
			return null;
		}

		// nothing was found in cache, go macro-level
		PelbenoSession miSessionFromPersistentStorage =
				userDao.findSessionByTrackingCode (sessionIdToFind);

		if (miSessionFromPersistentStorage == null) {
			// Main REJECTION Condition. Missing miSessionId in the DB
			// We allow no anonymous access
			
			// in line with "if no persistent pelbenoSession is found then
			// nothing should be found in cache", we must do this
			if (httpSession != null) {
				cachePelbenoSessionValues (httpSession, null);
			}
			// and get out
			return null;
		}

		// the unique pelbenoSessionId matched. If it is expired,
		// we can't continue
		if (miSessionFromPersistentStorage.expired()) {
			
			// for an expired miSession, we must clear the pelbenoSession
			// values in the current session (if one exists)
			if (httpSession != null) {
				cachePelbenoSessionValues (httpSession, null);
			}
			
			// also, delete this miSession from the DB
			userDao.deletePelbenoSession(miSessionFromPersistentStorage);
			return null;
		}
		
		// if httpSession is not present, create one and make sure it
		// contains cached pelbenoSessionId and userId
		cachePelbenoSessionValues (request.getSession(true),
				miSessionFromPersistentStorage);
		return miSessionFromPersistentStorage.getSessionid();
	}
	
	private void cachePelbenoSessionValues (HttpSession httpSession,
			PelbenoSession miSession) {
		if (miSession == null || miSession.getSessionid() == null ||
				miSession.getUser() == null ||
				miSession.getUser().getId() == null) {

			httpSession.setAttribute(SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME, null);
			httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME, null);
			return;
		}
		httpSession.setAttribute(SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME,
				miSession.getSessionid());
		httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME,
				miSession.getUser().getId());
	}

	private void clearPelbenoSessionValuesInCache(
			HttpServletRequest httpServletRequest) {
		HttpSession httpSession = httpServletRequest.getSession(false);
		if (httpSession == null) {
			// nothing to do here, there is no cache without a current session
			return;
		}
		httpSession.setAttribute(SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME, null);
		httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME, null);
	}
	/**
	 * rejects the request according to the rules of the filter.
	 * 
	 * @param httpServletRequest
	 * @param httpServletResponse
	 * @throws IOException
	 */
	protected abstract void rejectRequest(HttpServletRequest httpServletRequest,
			HttpServletResponse httpServletResponse) throws IOException;
	
	/**
	 * Expires the Cookie that is passed. Empties its
	 * value and time to live. Adds the expired cookie back
	 * to the httpServletResponse.
	 * 
	 * @param miSessionCookie
	 * @param httpServletResponse
	 * @throws IOException
	 */
	private void expireCookie (
			PelbenoSessionCookieWrapper miSessionCookie,
			HttpServletResponse httpServletResponse) throws IOException {
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("EXPIRING SESSION COOKIE  [")
					.append(miSessionCookie.getSessionId()).append("]").toString());
		}
		
		// get the browser cookie and modify it to stay on the same
		// path, but have no value and expire immediately.
		Cookie cookie = miSessionCookie.getHttpCookie();
		cookie.setValue("");
		cookie.setMaxAge(0);
		
		httpServletResponse.addCookie(cookie);
	}
	
	protected void processChain (HttpServletRequest request,
			HttpServletResponse response, Long userId,
			List<String> roles, FilterChain chain)
			throws IOException, ServletException {
		
		if (roles == null || userId == null) {
			// this is the case for un-secured
			// pages that do not need a pre-processed request
			chain.doFilter(request, response);
			return;
		}
		chain.doFilter (
				new UserRoleRequestWrapper(userId, roles, request),
					response);
		}
		
	protected boolean isWhiteListedUri (String uri) {
		if (uri.startsWith ("/css/")) {
			return true;
		}
		if (uri.startsWith ("/fonts/")) {
			return true;
		}
		if (uri.startsWith ("/img/")) {
			return true;
		}
		if (uri.startsWith ("/html/")) {
			return true;
		}
		if (uri.startsWith ("/js/")) {
			return true;
		}
		if (uri.endsWith ("favicon.ico")) {
			return true;
		}
		return whiteList.contains (uri);
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		springContext = WebApplicationContextUtils
				.getWebApplicationContext(filterConfig.getServletContext());

		// configure DAOs and authorities
		userDao = springContext.getBean(UserDao.class);
		
		userRoles.add("USER");
		
		adminRoles.add ("USER");
		adminRoles.add ("ADMIN");
		
		populateWhiteList();
		
		ConfigParametersBean configParams =
				springContext.getBean(ConfigParametersBean.class);
		PELBENO_REDIRECT_UNAUTHENTICATED_TRAFFIC_URI =
				configParams.getProperty("redirect.unauthenticated.traffic.to");
	}

	/**
	 * Adds the URIs that need no authentication to the whiteList.
	 */
	protected abstract void populateWhiteList();

	@Override
	public void destroy() {
	}
}

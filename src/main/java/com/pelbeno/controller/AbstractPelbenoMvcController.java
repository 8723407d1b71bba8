/*
 * Shared base for the content and page controllers. It holds the injected analytics, user and
 * storage services, and wraps request helpers from CommonUtilities so subclasses read telemetry,
 * session and user id the same way. Subclasses typically check the request, turn the URI into a
 * storage path with removePrefix, and ask the storage service for access. On failure they map an
 * exception to an HTTP status through renderResponseError.
 */
package com.pelbeno.controller;

import com.pelbeno.model.User;
import com.pelbeno.security.SecurityConstants;
import com.pelbeno.service.AbstractPelbenoServiceException;
import com.pelbeno.service.analytics.CustomAnalyticsService;
import com.pelbeno.service.analytics.RequestTelemetryDto;
import com.pelbeno.service.storage.StorageService;
import com.pelbeno.service.user.UserService;
import com.pelbeno.util.CommonUtilities;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractPelbenoMvcController {

	/**
	 * Length of "/content/", which is 9, so removePrefix can cut it with one substring call.
	 */
	protected static final int PREFIX_LENGTH = "/content/".length();
	
	@Autowired(required = true)
	protected CustomAnalyticsService analyticsService;

	@Autowired(required = true)
	protected UserService userService;

	@Autowired(required = true)
	protected StorageService storageService;
	
	private static Logger log = LoggerFactory.getLogger(AbstractPelbenoMvcController.class);
	
	protected RequestTelemetryDto getRequestTelemetry(HttpServletRequest request) {
		return CommonUtilities.getRequestTelemetry(request);
	}
	
	protected String getCurrentSessionId(HttpServletRequest request) {
		return CommonUtilities.getCurrentSessionId(request);
	}
	
	protected Long getCurrentUserId(HttpServletRequest request) {
		return CommonUtilities.getCurrentUserId(request);
	}
	
	@Deprecated
	// should be used only in rare cases when we really need User entity back
	protected User getCurrentUser(HttpServletRequest request) {
		// Reads the user id stored as a request attribute under
		// SecurityConstants.HTTP_REQUEST_USERID. Any Throwable, including a failed cast or a
		// lookup error, is logged and turned into null, so callers must handle null both for
		// anonymous requests and for failures.
		try {
			Long userId = (Long) request.getAttribute(SecurityConstants.HTTP_REQUEST_USERID);
	
			if (userId == null) {
				return null;
			}
			
			return userService.findUserById(userId);
		} catch (Throwable t) {
			log.error("API error loading user by ID from the database", t);
			return null;
		}
	}
	
	/**
	 * Example: "/content/pelbeno/a.png" becomes "pelbeno/a.png". Other URLs pass through
	 * unchanged. url must not be null.
	 */
	protected String removePrefix(String url) {
		if (url.startsWith("/content/")) {
			return url.substring(PREFIX_LENGTH);
		}
		return url;
	}
	
	protected void checkRequestForSpecialCharacters(HttpServletRequest request) {
		CommonUtilities.checkRequestParametersForSpecialCharacters(request);
	}
	
	protected void renderResponseError(HttpServletResponse response, int statusCode) {
		response.setStatus(statusCode);
	}
	
	protected void renderResponseError(HttpServletResponse response, Exception e) {
		response.setStatus(convertExceptionToStatusCode(e));
	}
	
	/**
	 * Only a service exception whose error code is "ACCESS_DENIED" yields 401. Every other case,
	 * such as an IllegalArgumentException from validation or a null error code, yields 404.
	 */
	protected int convertExceptionToStatusCode(Exception e) {
		if (!(e instanceof AbstractPelbenoServiceException)) {
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		String errorCode = ((AbstractPelbenoServiceException)e).getErrorCode();
		
		if (errorCode == null) {
			return HttpServletResponse.SC_NOT_FOUND;
		}
		
		if (errorCode.equals("ACCESS_DENIED")) {
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
		
		return HttpServletResponse.SC_NOT_FOUND;	// default
	}
}

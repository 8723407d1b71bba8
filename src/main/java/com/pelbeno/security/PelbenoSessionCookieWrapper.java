/*
 * Wraps the session cookie named by PELBENO_SESSION_COOKIE_NAME in one of two ways: it builds a
 * new cookie from a session id to send out, or it checks a cookie that arrived with a request.
 * locateCookieInRequest scans the request's cookies and wraps the first one with that name, or
 * returns null when there is none. Both constructors throw InvalidSessionCookieException rather
 * than produce a wrapper without a session id.
 */
package com.pelbeno.security;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/*
 * Session Cookie generic handler
 */
public class PelbenoSessionCookieWrapper{
	public static String PELBENO_SESSION_COOKIE_NAME = "_iitPelbenoSessionID";
	/**
	 * Lifetime in seconds for Cookie.setMaxAge: 5 * 86400 = 432000.
	 */
	public static Integer DEFAULT_COOKIE_MAXAGE = 5 * 86400;	//five days
	
	private Cookie httpCookie = null;
	private String sessionId;
		
	public PelbenoSessionCookieWrapper(String sessionId){
		//sanity
		if( sessionId == null || sessionId.isEmpty() || sessionId.trim().isEmpty() ){
			throw new InvalidSessionCookieException("Attempt to create Pelbeno Session Cookie with missing SessionID");
		}
		
		httpCookie = new Cookie(PELBENO_SESSION_COOKIE_NAME, sessionId);
		httpCookie.setMaxAge(DEFAULT_COOKIE_MAXAGE);
		//make the cookie available to all URIs
		httpCookie.setPath("/");
		
		this.sessionId = sessionId;
	}
	
	public PelbenoSessionCookieWrapper( Cookie cookie ){
		//sanity
		if( cookie == null ){
			throw new InvalidSessionCookieException("Null HttpCookie passed in to create PelbenoSessionCookieWrapper");			
		}
		
		if( !PELBENO_SESSION_COOKIE_NAME.equals(cookie.getName()) ){
			throw new InvalidSessionCookieException("Cookie with a wrong name passed in to create PelbenoSessionCookieWrapper");
		}
		
		this.sessionId = cookie.getValue();
		// Here only null and empty values are checked, and the received cookie is kept as it is,
		// without the max age or path that the other constructor sets.
		if( sessionId == null || sessionId.isEmpty() ){
			throw new InvalidSessionCookieException("Cookie with an empty value passed in to create PelbenoSessionCookieWrapper");
		}
		
		this.httpCookie = cookie;		
	}
	
	public Cookie getHttpCookie(){
		return this.httpCookie;
	}
	
	public String getSessionId(){
		return this.sessionId;
	}
	
	public static PelbenoSessionCookieWrapper locateCookieInRequest( HttpServletRequest request ){
		Cookie[] cookiesInRequest = request.getCookies();
		
		if( cookiesInRequest == null || cookiesInRequest.length == 0 )
			return null;
		
		// A matching cookie with an empty value makes the constructor throw, so this can throw
		// InvalidSessionCookieException instead of returning null. Later cookies with the same
		// name are never looked at.
		for( Cookie cookie : cookiesInRequest ){
			if( PELBENO_SESSION_COOKIE_NAME.equals(cookie.getName()) ){
				return new PelbenoSessionCookieWrapper(cookie);				
			}
		}
		return null;
	}
}

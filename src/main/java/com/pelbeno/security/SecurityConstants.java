/*
 * Names the attributes that hold the authenticated user id and the session id in the HTTP session
 * and the request; session and request names share the same strings.
 */
package com.pelbeno.security;

public class SecurityConstants {

	public static final String HTTP_SESSION_USER_ID_PARAMNAME = "pelbeno.auth.user.id";
	public static final String HTTP_SESSION_MISESSION_ID_PARAMNAME = "pelbeno.auth.misession.id";
	public static final String HTTP_REQUEST_USERID = "pelbeno.auth.user.id";
	public static final String HTTP_REQUEST_MISESSIONID = "pelbeno.auth.misession.id";

}

/*
 * Guards page requests: it tags each request as a page request, runs the inherited session check,
 * and answers rejected or failing requests with a redirect to the unauthenticated landing URI. The
 * three protected overrides supply the page-specific rejection, whitelist and API bypass for the
 * inherited filter. Any URI starting with "/api/" is passed over by this filter.
 */
package com.pelbeno.security;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelbenoPageSessionFilter extends AbstractPelbenoSessionFilter{
	
	static final Logger log = LoggerFactory.getLogger(PelbenoPageSessionFilter.class);
	
	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		//mark the request to track what type was this request
		request.setAttribute("_SRC__", "PAGE");
		
		// Throwable is caught, not just ServletException, so errors from the session check or from
		// later filters and servlets also end in a redirect rather than reaching the container.
		try{
			super.doFilter(request, response, chain);
		} catch (Throwable t) {
			log.error("Trapped a servlet exception", t);
			//any failure sends the user back to the unauthenticated landing page
			((HttpServletResponse)response).sendRedirect(PELBENO_REDIRECT_UNAUTHENTICATED_TRAFFIC_URI);
		}
	}
	
	@Override
	protected void rejectRequest(HttpServletRequest httpServletRequest,HttpServletResponse httpServletResponse) 
		throws IOException 
	{
		// The message with the requested URI is only built when debug logging is on.
		if( log.isDebugEnabled() ){
			log
				.debug(
				new StringBuilder("[PAGE] REDIRECTING UNAUTHENTICATED REQUEST TO SIGNIN PAGE. REQUESTED: ")
					.append( httpServletRequest.getRequestURI()) 
					.toString()	
				);
		}
		httpServletResponse.sendRedirect(PELBENO_REDIRECT_UNAUTHENTICATED_TRAFFIC_URI);
	}
	
	/*
	 * pages that can be accessed without authentication
	 */
	@Override
	protected void populateWhiteList() {
		// Entries are plain path strings added to the inherited whiteList, and matching against
		// them is left to super.isWhiteListedUri. A public page whose action and view paths
		// differ, such as /signin and /viewsignin, needs both listed.
		whiteList.add("/index");
		whiteList.add("/viewindex");
		whiteList.add("/viewprofile");
		whiteList.add("/joinmindink");
		whiteList.add("/viewjoinmindink");
		whiteList.add("/signin");
		whiteList.add("/signin/facebook");
		whiteList.add("/viewsignin");
		whiteList.add("/forgotpassword");
		whiteList.add("/viewforgotpassword");
		whiteList.add("/viewforgotpasswordsent");
		whiteList.add("/resetpassword");
		whiteList.add("/viewresetpassword");
		whiteList.add("/resetpasswordsent");
		whiteList.add("/viewresetpasswordsent");
		whiteList.add("/emailsignin");
		whiteList.add("/viewemailsignin");
		whiteList.add("/register");
		whiteList.add("/viewregister");
		whiteList.add("/chooserole");
		whiteList.add("/viewchooserole");
		whiteList.add("/useractivation");
		whiteList.add("/viewuseractivation");
	}
	
	/**
	 * The uri must not be null. For example, "/api/books" returns true at once, while "/api" or
	 * "/apidocs" lack the "/api/" prefix and fall through to the inherited whitelist check.
	 */
	@Override
	protected boolean isWhiteListedUri( String uri ){
		//API requests are let through by the page filter
		if( uri.startsWith("/api/") ){
			if( log.isDebugEnabled() ){
				log
					.debug(
					new StringBuilder("[PAGE] SKIPPING PROCESSING THE API REQUEST ")
						.append(uri) 
						.toString()	
					);
			}
			return true;
		}
		return super.isWhiteListedUri( uri ) ;
	}
}

/*
 * Sends GET requests whose server name matches a fixed host to a redirect target read at start-up,
 * and passes every other request down the chain unchanged. init must run first: it fetches
 * ConfigParametersBean from the Spring root web context and stores the
 * redirect.unauthenticated.traffic.to property in redirectNonNormalizedTrafficTo. doFilter then
 * uses that value for every redirect.
 */
package com.pelbeno.security;

import com.pelbeno.util.ConfigParametersBean;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/*
 * Redirects GET requests addressed to the matched server name to the configured
 * "redirect.unauthenticated.traffic.to" location; all other requests pass through.
 */
public class UrlNormalizationFilter implements Filter{
	
	static final Logger log = LoggerFactory.getLogger(UrlNormalizationFilter.class);
	
	protected String redirectNonNormalizedTrafficTo = null;
	
	public UrlNormalizationFilter(){
	}
	
	@Override
	public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
		
		HttpServletRequest httpServletRequest = (HttpServletRequest)request;
		HttpServletResponse httpServletResponse = (HttpServletResponse)response;
		
		// Both comparisons ignore case, so "get" or an upper-case host still match. A POST to the
		// same host is not redirected.
		if( "GET".equalsIgnoreCase(httpServletRequest.getMethod()) && "www.webapp.example".equalsIgnoreCase(httpServletRequest.getServerName()) ){

			if( log.isDebugEnabled() ){
				log.debug(String.format("Redirecting request to [%s]. | Requested: [%s]", 
						this.redirectNonNormalizedTrafficTo, printRequestData(httpServletRequest)));
			}
			
			httpServletResponse.sendRedirect(this.redirectNonNormalizedTrafficTo);
			// Returning here skips chain.doFilter, so no later filter or servlet sees the
			// redirected request.
			return;
		}
		chain.doFilter(request, response);
	}

	@Override
	public void init( FilterConfig filterConfig) throws ServletException {
		// getWebApplicationContext returns null when no root context exists, so the Spring context
		// must be started before the container initialises this filter.
		WebApplicationContext springContext = 
			WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());		
		ConfigParametersBean configParams =  springContext.getBean(ConfigParametersBean.class);
		redirectNonNormalizedTrafficTo = configParams.getProperty("redirect.unauthenticated.traffic.to");
	}

	@Override
	public void destroy() {
	}
	
	/**
	 * getRequestURL rebuilds the scheme, host, port and path but leaves out the query string, so
	 * the logged URLs carry no parameters.
	 */
	private String printRequestData( HttpServletRequest request){
		return request.getRequestURL().toString();
	}

}

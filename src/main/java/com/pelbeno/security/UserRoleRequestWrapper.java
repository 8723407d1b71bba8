/*
 * Wraps a request so that role and principal checks answer from a user id and role list supplied
 * by the caller. For whichever of the two is null, it falls back to the wrapped request. The
 * one-argument constructor sets neither, so for these calls that wrapper acts like the wrapped
 * request.
 */
package com.pelbeno.security;

import java.security.Principal;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class UserRoleRequestWrapper extends HttpServletRequestWrapper{

	private Long userId;
	private List<String> roles;
	private HttpServletRequest realRequest;
	
	public UserRoleRequestWrapper( HttpServletRequest request ){
		super( request );
		this.realRequest = request;
	}
	
	public UserRoleRequestWrapper( final Long userId, List<String> roles, HttpServletRequest request){
		super( request );
		this.userId = userId;
		this.roles = roles;
		this.realRequest = request;
	}
	
	@Override
	public boolean isUserInRole( String role ){
		if( this.roles == null )
			return realRequest.isUserInRole(role);
		
		return this.roles.contains(role);
	}
	
	@Override
	public Principal getUserPrincipal(){
		if( this.userId == null )
			return realRequest.getUserPrincipal();
		
		// The principal name is the id as a decimal string; for example, 42L gives "42". A new
		// Principal is created on each call.
		return new Principal(){
			@Override
			public String getName() {
				return UserRoleRequestWrapper.this.userId.toString();
			}
		};
	}

}

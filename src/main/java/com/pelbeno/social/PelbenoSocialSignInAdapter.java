/*
 * Completes a social sign-in by opening an application session for the local user the connection
 * resolved to. It then records that session in both the servlet HTTP session and a response
 * cookie. Returning null leaves Spring Social to redirect to its configured default post-sign-in
 * URL.
 */
package com.pelbeno.social;

import com.pelbeno.model.PelbenoSession;
import com.pelbeno.security.PelbenoSessionCookieWrapper;
import com.pelbeno.security.SecurityConstants;
import com.pelbeno.service.user.UserService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.web.SignInAdapter;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.NativeWebRequest;

@Component
public final class PelbenoSocialSignInAdapter implements SignInAdapter {

  @Autowired(required = true)
  private UserService userService;

  @Override
  public String signIn(String userId, Connection<?> connection, NativeWebRequest request) {

    // userId is the local id already resolved by the connection repository; the provider id and
    // provider user id from the connection key are passed alongside it.
    PelbenoSession pelbenoSession =
        userService.signInWithSocialProvider(connection.getKey().getProviderId(), connection.getKey()
            .getProviderUserId(), userId);

    // Drop session cookie if successfully logged in. Should not be null
    if (pelbenoSession != null) {

      HttpServletRequest httpServletRequest = request.getNativeRequest(HttpServletRequest.class);
      HttpServletResponse httpServletResponse = request.getNativeResponse(HttpServletResponse.class);

      // getSession() creates an HTTP session if none exists, so both attributes are stored even on
      // a first request.
      HttpSession httpSession = httpServletRequest.getSession();
      httpSession.setAttribute(SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME, pelbenoSession.getSessionid());
      httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME, pelbenoSession.getUser().getId());

      dropSessionCookie(pelbenoSession.getSessionid(), httpServletResponse);
    }
    return null;
  }

  /**
   * Wraps the id in the application's session cookie type and adds it to the response; the
   * cookie's name and attributes come from the wrapper.
   */
  private void dropSessionCookie(String pelbenoSessionId, HttpServletResponse response) {
    PelbenoSessionCookieWrapper pelbenoSessionCookie = new PelbenoSessionCookieWrapper(pelbenoSessionId);
    response.addCookie(pelbenoSessionCookie.getHttpCookie());
  }
}

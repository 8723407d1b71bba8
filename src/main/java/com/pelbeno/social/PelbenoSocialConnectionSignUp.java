/*
 * Creates a local user from a social connection the first time it is seen, and returns that user's
 * id as a string for the connection store to link. Only Facebook connections are handled: the
 * profile is fetched through the provider API, then passed to the user service together with a
 * large profile-picture URL built from the provider user id. Any other provider ends in an
 * IllegalArgumentException.
 */
package com.pelbeno.social;

import com.pelbeno.model.User;
import com.pelbeno.service.user.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.social.connect.Connection;
import org.springframework.social.connect.ConnectionSignUp;
import org.springframework.social.connect.UsersConnectionRepository;
import org.springframework.social.facebook.api.Facebook;
import org.springframework.social.facebook.api.FacebookProfile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class PelbenoSocialConnectionSignUp implements ConnectionSignUp {

  static final Logger log = LoggerFactory.getLogger(PelbenoSocialConnectionSignUp.class);

  @Autowired(required = true)
  private UserService userService;

  @Autowired(required = true)
  @Qualifier("pelbenoJdbcUsersConnectionRepository")
  private UsersConnectionRepository usersConnectionRepository;

  @Override
  public String execute(Connection<?> connection) {
    try {
      if ("facebook".equals(connection.getKey().getProviderId())) {
        Facebook api = (Facebook) connection.getApi();
        FacebookProfile userProfile = api.userOperations().getUserProfile();
        String userProfileImageUrl = new StringBuilder("http://graph.facebook.com/")
            .append(connection.getKey().getProviderUserId()).append("/picture?type=large").toString();
        User newUser =
            this.userService.createUserWithFacebookIdentity(userProfile.getEmail(), userProfile.getFirstName(),
                userProfile.getLastName(), userProfileImageUrl);
        return Long.toString(newUser.getId());
      }
    } catch (Exception e) {
      // Failures from the profile call or user creation are logged with the provider user id and
      // rethrown unchanged; the unsupported-provider exception below is thrown outside the try, so
      // it is not logged.
      log.error(new StringBuilder("Facebook SignUp Exception. ProviderUser ID: ")
          .append(connection.getKey().getProviderUserId()).toString(), e);
      throw e;
    }
    throw new IllegalArgumentException(new StringBuilder("Unsupported social network: [")
        .append(connection.getKey().getProviderId()).append("]").toString());
  }
}

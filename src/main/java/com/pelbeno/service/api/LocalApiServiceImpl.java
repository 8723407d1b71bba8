/*
 * Exposes account, catalogue, purchase and annotation operations as a Spring-managed JAX-RS
 * resource, answering with JSONP-capable JSON bodies or DTOs. Many handlers read the signed-in
 * user's ID from a request attribute, delegate to UserService, UniversityService or
 * BookPurchaseService, and turn the outcome into a "status" string: SUCCESS or an
 * operation-specific failure code. Sign-in stores the session ID and user ID in the HTTP session
 * and drops a session cookie. Sign-out expires that cookie and invalidates the HTTP session.
 * Annotation handlers flatten highlight and note entities into DTOs, and several handlers carry
 * LogAnalytics markers naming the event type and the parameters to record.
 */
package com.pelbeno.service.api;

import com.pelbeno.dao.UserDao;
import com.pelbeno.model.Book;
import com.pelbeno.model.PelbenoSession;
import com.pelbeno.model.Subject;
import com.pelbeno.model.SubjectBook;
import com.pelbeno.model.TextHighlight;
import com.pelbeno.model.TextNote;
import com.pelbeno.model.University;
import com.pelbeno.model.User;
import com.pelbeno.model.dto.HighlightCollectionDto;
import com.pelbeno.model.dto.HighlightDto;
import com.pelbeno.model.dto.LocationDto;
import com.pelbeno.model.dto.NoteCollectionDto;
import com.pelbeno.model.dto.NoteDto;
import com.pelbeno.model.dto.OperationStatusDto;
import com.pelbeno.model.dto.UserDto;
import com.pelbeno.security.PelbenoSessionCookieWrapper;
import com.pelbeno.security.SecurityConstants;
import com.pelbeno.service.analytics.CustomAnalyticsService;
import com.pelbeno.service.analytics.EventType;
import com.pelbeno.service.analytics.LogAnalytics;
import com.pelbeno.service.bookpurchase.BookPurchaseService;
import com.pelbeno.service.university.UniversityService;
import com.pelbeno.service.university.UniversityServiceException;
import com.pelbeno.service.user.UserService;
import com.pelbeno.service.user.UserServiceException;
import com.sun.jersey.api.json.JSONWithPadding;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.Path;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Bound to the JAX-RS root path and registered as a Spring service, so its collaborators arrive by
 * field injection; because it is a single shared bean, fields set here are seen by every request.
 */
@Path("/")
@Service
public class LocalApiServiceImpl implements ApiService {
  private static final Logger log = LoggerFactory.getLogger(LocalApiServiceImpl.class);

  @Autowired
  private CustomAnalyticsService analyticsService;

  /**
   * With required = true, Spring refuses to build this bean when no matching collaborator exists,
   * so these service fields are populated before any handler runs unless a setter later overwrites
   * them.
   */
  @Autowired(required = true)
  protected UserService userService;
  @Autowired(required = true)
  protected UniversityService universityService;
  
  @Autowired(required = true)
  protected BookPurchaseService bookPurchaseService;

  @Autowired(required = true)
  protected UserDao userDao;
  
  public BookPurchaseService getBookPurchaseService() {
	return bookPurchaseService;
  }

  /**
   * Setters overwrite the injected collaborators directly; since the bean is shared, a replacement
   * affects every later call on every thread.
   */
  public void setBookPurchaseService(BookPurchaseService bookPurchaseService) {
	this.bookPurchaseService = bookPurchaseService;
  }
  
  public UserService getUserService() {
    return userService;
  }

  public void setUserService(UserService userService) {
    this.userService = userService;
  }

  public UniversityService getUniversityService() {
    return universityService;
  }

  public void setUniversityService(UniversityService universityService) {
    this.universityService = universityService;
  }

  /**
   * Loads the full User entity for the current request and reports name, ID and how many
   * universities the user belongs to, throwing instead of returning a failure status when no user
   * is found.
   */
  @Override
  public JSONWithPadding getUserInfo(HttpServletRequest request) throws JSONException {
    // getCurrentUser swallows lookup errors and returns null, so a database failure and a missing
    // login both end in the IllegalArgumentException below.
    User user = getCurrentUser(request);

    if (user == null) {
      throw new IllegalArgumentException("User Context not found");
    }

    JSONObject jsonResponse = new JSONObject();
    jsonResponse.put("firstName", user.getFirstName());
    jsonResponse.put("lastName", user.getLastName());
    jsonResponse.put("universityCount", user.getUniversities().size());
    jsonResponse.put("id", user.getId());
    // The null check above has already passed, so this expression writes SUCCESS.
    jsonResponse.put("status", (user != null) ? "SUCCESS" : "GET_USER_INFO_FAIL");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Validates both names before touching the session, then asks UserService to update them; every
   * failure path answers UPDATE_FULLNAME_FAIL with a human-readable "error" text rather than
   * throwing.
   */
  @Override
  public JSONWithPadding updateFullName(String firstName, String lastName,
      HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject jsonResponse = new JSONObject();
    // Whitespace-only names count as empty: for example, a first name of "  " trims to "" and is
    // rejected here.
    if (firstName == null || lastName == null ||
        firstName.trim().isEmpty() || lastName.trim().isEmpty()) {
      log.error(String.format("Invalid (empty) parameter (Full Name) passed for update"));
      jsonResponse.put("status", "UPDATE_FULLNAME_FAIL");
      jsonResponse.put("error", "Invalid parameter (Full Name)");
      return new JSONWithPadding(jsonResponse);
    }

    Long userId = getCurrentUserId(request);

    if (userId == null) {
      log.error(String.format("User context not found for userId[%d]", userId));
      jsonResponse.put("status", "UPDATE_FULLNAME_FAIL");
      jsonResponse.put("error", "User Context not found");
      return new JSONWithPadding(jsonResponse);
    }

    try {
      // The service can signal failure two ways, by returning null or by throwing
      // UserServiceException; both map to UPDATE_FULLNAME_FAIL, and the exception message is sent
      // to the client as the error text.
      User updatedUser = userService.updateFullName(userId, firstName, lastName);

      if (updatedUser == null) {
        log.error(String.format("Unable to update user's full name for userId [%d]", userId));
        jsonResponse.put("status", "UPDATE_FULLNAME_FAIL");
        jsonResponse.put("error", "Unable to update user's full name");
        return new JSONWithPadding(jsonResponse);
      }
    } catch (UserServiceException usex) {
      log.error(usex.getMessage(), usex);
      jsonResponse.put("status", "UPDATE_FULLNAME_FAIL");
      jsonResponse.put("error", usex.getMessage());
      return new JSONWithPadding(jsonResponse);
    }

    jsonResponse.put("status", "SUCCESS");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Creates an email-identified account and immediately signs it in on this request, so a
   * successful call leaves the client with a session cookie and the new user's ID.
   */
  @Override
  public JSONWithPadding createEmailAccount(String firstName, String lastName,
      String email, String clearPassword, HttpServletRequest request, HttpServletResponse response)
      throws JSONException {
    // Unlike most handlers here, missing or blank input is not turned into a status; it escapes as
    // IllegalArgumentException to the caller's exception handling.
    if (firstName == null || firstName.trim().isEmpty() || lastName == null
        || lastName.trim().isEmpty() || email == null || email.trim().isEmpty()
        || clearPassword == null || clearPassword.trim().isEmpty()) {

      throw new IllegalArgumentException("Null or Empty parameter");
    }
    JSONObject jsonResponse = new JSONObject();
    User user = null;

    try {
      // The two trailing boolean flags are passed to the service as fixed values on every call
      // from this endpoint.
      user = userService.createUserWithEmailIdentity(email, clearPassword, firstName, lastName,
        true, false);

      if (user == null) {
        jsonResponse.put("status", "CREATE_ERROR");
        return new JSONWithPadding(jsonResponse);
      }

      // Sign-in runs only after creation succeeded; if it returns null, the account created above
      // remains and the client receives CREATE_ERROR_SIGNIN instead of SUCCESS.
      if (signInWithEmailInternal(email, clearPassword, request, response) == null) {
        jsonResponse.put("status", "CREATE_ERROR_SIGNIN");
        return new JSONWithPadding(jsonResponse);
      }
    } catch (UserServiceException usex) {
      // The service's own error code becomes the status, so clients can see codes beyond the fixed
      // ones used in this method.
      jsonResponse.put("status", usex.getErrorCode());
      return new JSONWithPadding(jsonResponse);
    } catch (IllegalArgumentException iae) {
      jsonResponse.put("status", "CREATE_ERROR");
      return new JSONWithPadding(jsonResponse);
    }
    jsonResponse.put("status", "SUCCESS");
    // The user ID is added only on the SUCCESS path; every failure response carries just the
    // status.
    jsonResponse.put("userId", user.getId());
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Blank input gives ACTIVATE_USER_FAIL with an "err" entry; a false result or a
   * UserServiceException gives the same status without "err", so clients cannot tell those two
   * apart.
   */
  @Override
  public JSONWithPadding activateUser(String generatedid) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    if (generatedid == null || generatedid.trim().isEmpty()) {
      jsonResponse.put("status", "ACTIVATE_USER_FAIL");
      jsonResponse.put("err", "Invalid parameter");
    } else {
      try {
        jsonResponse.put("status",
          userService.activateUser(generatedid) ? "SUCCESS" : "ACTIVATE_USER_FAIL");
      } catch (UserServiceException usex) {
        jsonResponse.put("status", "ACTIVATE_USER_FAIL");
      }
    }
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Every failure, whether bad input, wrong credentials or a service exception, collapses to
   * SIGNIN_FAIL, so the response never reveals which step failed.
   */
  @Override
  public JSONWithPadding signInWithEmail(String email, String clearPassword,
      HttpServletRequest request, HttpServletResponse response) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    // Repeats the internal method's validation so that blank input yields a SIGNIN_FAIL status
    // here instead of the IllegalArgumentException thrown there.
    if (email == null || email.trim().isEmpty() || clearPassword == null
        || clearPassword.trim().isEmpty()) {
      jsonResponse.put("status", "SIGNIN_FAIL");
      jsonResponse.put("err", "Invalid parameter");
      return new JSONWithPadding(jsonResponse);
    }
    try {
      if (signInWithEmailInternal(email, clearPassword, request, response) == null) {
        jsonResponse.put("status", "SIGNIN_FAIL");
        return new JSONWithPadding(jsonResponse);
      }
    } catch (UserServiceException usex) {
      jsonResponse.put("status", "SIGNIN_FAIL");
      return new JSONWithPadding(jsonResponse);
    } catch (IllegalArgumentException iae) {
      jsonResponse.put("status", "SIGNIN_FAIL");
      return new JSONWithPadding(jsonResponse);
    }

    jsonResponse.put("status", "SUCCESS");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Authenticates, applies the per-user session limit, records the session in the HTTP session and
   * drops the cookie, in that order; returns the new session, or null when the credentials are not
   * accepted.
   */
  private PelbenoSession signInWithEmailInternal(String email, String clearPassword,
      HttpServletRequest request, HttpServletResponse response) throws JSONException,
      UserServiceException {
    if (email == null || email.trim().isEmpty() || clearPassword == null
        || clearPassword.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }
    PelbenoSession pelbenoSession = userService.signInWithEmail(email, clearPassword);

    if (pelbenoSession != null) {
      // Invoked with the just-authenticated user's ID before any session attribute or cookie is
      // written, so an exception here leaves the HTTP session and browser untouched.
      userService.applySessionLimitForUser(pelbenoSession.getUser().getId());

      // getSession() creates an HTTP session when none exists, so these attributes are always
      // stored somewhere for later requests.
      HttpSession httpSession = request.getSession();
      httpSession.setAttribute(SecurityConstants.HTTP_SESSION_MISESSION_ID_PARAMNAME, pelbenoSession.getSessionid());
      httpSession.setAttribute(SecurityConstants.HTTP_SESSION_USER_ID_PARAMNAME, pelbenoSession.getUser().getId());

      // set the bearer token as the cookie in the browser
      dropSessionCookie(pelbenoSession.getSessionid(), response);

      return pelbenoSession;
    } else {
      return null;
    }
  }

  /**
   * The cookie's name, value and attributes all come from PelbenoSessionCookieWrapper; this method
   * only adds the resulting servlet cookie to the response.
   */
  private void dropSessionCookie(String pelbenoSessionId, HttpServletResponse response) {
    PelbenoSessionCookieWrapper pelbenoSessionCookie =
        new PelbenoSessionCookieWrapper(pelbenoSessionId);
    response.addCookie(pelbenoSessionCookie.getHttpCookie());
  }

  /**
   * Builds a cookie with the same name and an empty value, which replaces the browser's session
   * cookie when the two match.
   */
  private void deleteSessionCookie(HttpServletResponse httpServletResponse) throws IOException {
    Cookie cookie = new Cookie(PelbenoSessionCookieWrapper.PELBENO_SESSION_COOKIE_NAME, "");
    // A max age of zero tells the browser to discard the cookie at once.
    cookie.setMaxAge(0);
    httpServletResponse.addCookie(cookie);
  }

  /**
   * Ends the session named by the request attribute; without that attribute nothing is touched and
   * the response is SUCCESS.
   */
  @Override
  public JSONWithPadding signOut(HttpServletRequest request, HttpServletResponse response)
      throws JSONException, IOException {
    boolean success = true;
    JSONObject jsonResponse = new JSONObject();
    String miSessionId = getCurrentSessionId(request);

    if (miSessionId != null) {
      try {
        // The service's boolean decides the final status; on UserServiceException the final status
        // is SIGNOUT_FAIL, written at the end of the method.
        success = userService.signOut(miSessionId);
      } catch (UserServiceException usex) {
        log.error("Error signing out", usex);
        success = false;
        jsonResponse.put("status", usex.getErrorCode());
      }

      if (log.isDebugEnabled()) {
        log.debug("DELETING SESSION COOKIE");
      }
      // The cookie is deleted and the HTTP session invalidated even when the service sign-out
      // failed, so the browser is logged out locally either way.
      deleteSessionCookie(response);

      // Passing false avoids creating a fresh HTTP session only to invalidate it.
      HttpSession httpSession = request.getSession(false);
      if (httpSession != null) {
        if (log.isDebugEnabled()) {
          log.debug("INVALIDATING HTTP SESSION");
        }
        httpSession.invalidate();
      }
    }
    jsonResponse.put("status", success ? "SUCCESS" : "SIGNOUT_FAIL");

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Blank email throws; an unknown email answers USER_NOT_EXIST before any reset is requested;
   * otherwise the service's boolean picks SUCCESS or REQUEST_PASSWORD_FAIL.
   */
  @Override
  public JSONWithPadding requestNewPassword(String email) throws JSONException {
    if (email == null || email.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    if (!userService.isUserEmailExist(email)) {
      jsonResponse.put("status", "USER_NOT_EXIST");
      return new JSONWithPadding(jsonResponse);
    }

    boolean result = userService.requestNewPassword(email);
    jsonResponse.put("status", result ? "SUCCESS" : "REQUEST_PASSWORD_FAIL");

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Sets a new password against the given generated ID and, on success, signs the user straight in
   * with it, returning that sign-in response as this method's own.
   */
  @Override
  public JSONWithPadding setNewPassword(String generatedid, String clearPassword,
      HttpServletRequest request, HttpServletResponse response) throws JSONException {
    if (generatedid == null || generatedid.trim().isEmpty() || clearPassword == null
        || clearPassword.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    try {
      User user = userService.setNewPassword(generatedid, clearPassword);

      if (user != null) {
        // Sign-in uses the stored auth email from the returned user, not any client-supplied
        // email, so the final status is SUCCESS or SIGNIN_FAIL as decided by signInWithEmail.
        return signInWithEmail(user.getAuthEmail(), clearPassword, request, response);
      } else {
        return new JSONWithPadding(new JSONObject().put("status", "RESET_PASSWORD_FAIL"));
      }
    } catch (UserServiceException usex) {
      log.error("UserServiceException - setNewPassword: ", usex);
      return new JSONWithPadding(new JSONObject().put("status", "RESET_PASSWORD_FAIL"));
    } catch (Exception ex) {
      log.error("Exception - setNewPassword: ", ex);
      return new JSONWithPadding(new JSONObject().put("status", "RESET_PASSWORD_FAIL"));
    }
  }

  /**
   * Passes the type ID straight to the service; no user context is read from the request here.
   */
  @Override
  public JSONWithPadding setUserRole(long typeId) throws JSONException {
    JSONObject jsonResponse = new JSONObject();
    boolean result = userService.setUserRole(typeId);
    jsonResponse.put("status", result ? "SUCCESS" : "SET_USER_ROLE_FAIL");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * The user ID comes from the client as text; a non-numeric value such as "abc" makes
   * Long.valueOf throw, and a null user makes the dereference throw, both ending in
   * CHECK_ACCOUNT_ACTIVATED_FAIL with "Invalid User ID".
   */
  @Override
  public JSONWithPadding checkAccountActivated(String userId) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    try {
      User user = userService.findUserById(Long.valueOf(userId));
      jsonResponse.put("activated", user.getEmailVerified());
      jsonResponse.put("status", "SUCCESS");
    } catch (Exception e) {
      log.error(String.format("Unable to check activation of userId [%s]", userId), e);
      jsonResponse.put("status", "CHECK_ACCOUNT_ACTIVATED_FAIL");
      jsonResponse.put("err", "Invalid User ID");
    }
    return new JSONWithPadding(jsonResponse);
  }

  @Override
  public JSONWithPadding setProfilePicture() throws JSONException {
    return null;
  }

  @Override
  public JSONWithPadding setCoverPicture() throws JSONException {
    return null;
  }

  /**
   * Checks run in this order: blank ID throws, then missing login, unparsable ID and non-positive
   * ID each answer GET_REGISTER_SUBJECT_FAIL, and only then are the user's subjects at that
   * university fetched.
   */
  @Override
  public JSONWithPadding getRegisteredSubjects(String uniId, HttpServletRequest request)
      throws JSONException {
    if (uniId == null || uniId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }
    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "GET_REGISTER_SUBJECT_FAIL");
        jsonResponse.put("err", "No authentication context found");
        return new JSONWithPadding(jsonResponse);
      }

      Long universityId = null;

      try {
        // For example, "12x" fails to parse and returns the "Invalid University ID" status instead
        // of throwing.
        universityId = Long.parseLong(uniId);
      } catch (Exception e) {
        jsonResponse.put("status", "GET_REGISTER_SUBJECT_FAIL");
        jsonResponse.put("err", "Invalid University ID");
        return new JSONWithPadding(jsonResponse);
      }

      // Zero and negative IDs are rejected, so "0" and "-5" both get the invalid-ID status.
      if (universityId <= 0) {
        jsonResponse.put("status", "GET_REGISTER_SUBJECT_FAIL");
        jsonResponse.put("err", "Invalid University ID");
        return new JSONWithPadding(jsonResponse);
      }

      JSONArray arr = new JSONArray();

      List<Subject> subjectList =
          universityService.getRegisterSubjectsByUniId(universityId, userId);

      // Each subject becomes a flat object of five fields; an empty list still produces an empty
      // "subjects" array.
      if (subjectList.size() > 0) {
        Iterator<Subject> i = subjectList.iterator();
        while (i.hasNext()) {
          JSONObject subJson = new JSONObject();
          Subject sub = i.next();
          subJson.put("id", sub.getId());
          subJson.put("name", sub.getName());
          subJson.put("subjectNo", sub.getSubjectNumber());
          subJson.put("semester", sub.getSemester());
          subJson.put("year", sub.getYear());
          arr.put(subJson);
        }
      }


      jsonResponse.put("subjects", arr);

      jsonResponse.put("status", (subjectList != null) ? "SUCCESS" : "GET_REGISTER_SUBJECT_FAIL");
      return new JSONWithPadding(jsonResponse);
    } catch (Exception ex) {
      throw new IllegalArgumentException(new StringBuilder("getRegisteredSubject - ").append(
        ex.getMessage()).toString());
    }


  }

  /**
   * Lists the books registered to the current user, each with its formatted price, a per-book
   * purchased flag and the subjects it belongs to.
   */
  @Override
  public JSONWithPadding getRegisteredBooks(HttpServletRequest request) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "GET_REGISTER_SUBJECT_FAIL");
        jsonResponse.put("err", "No authentication context found");
        return new JSONWithPadding(jsonResponse);
      }

      JSONArray arr = new JSONArray();
      List<Book> bookList = universityService.getRegisteredBooks(userId);

      if (bookList.size() > 0) {
        for (Book book : bookList) {
          JSONObject bookJson = new JSONObject();

          // A new DecimalFormat is built per book, so no formatter instance is shared between
          // threads of this singleton.
          DecimalFormat df = new DecimalFormat("0.00");
          df.setMaximumFractionDigits(2);

          bookJson.put("id", book.getId());
          bookJson.put("isbn", book.getIsbn());
          bookJson.put("author", book.getAuthor());
          bookJson.put("title", book.getTitle());
          bookJson.put("subtitle", book.getSubtitle());
          bookJson.put("description", book.getDescription());
          // The price is divided by 100 and shown with two decimals: a stored 2599 becomes
          // "$25.99" and 500 becomes "$5.00".
          bookJson.put("price", new StringBuilder("$").append(
            df.format(book.getPrice().longValue() / 100.0)).toString());
          bookJson.put("active", book.getActive());
          // This asks the service once per book, so a list of n books costs n extra purchase
          // lookups.
          bookJson.put("purchased", universityService.isBookPurchasedByUserId(userId, book.getId()));

          JSONObject subjects = new JSONObject();

          // Subjects are keyed by subject number, so two subjects with the same number leave only
          // the later one in the map.
          for (SubjectBook subjectBook : book.getSubjects()) {
            JSONObject subBook = new JSONObject();
            subBook.put("sujectId", subjectBook.getPk().getSubject().getId());
            subBook.put("sujectNo", subjectBook.getPk().getSubject().getSubjectNumber());
            subBook.put("sujectName", subjectBook.getPk().getSubject().getName());
            subjects.put(subjectBook.getPk().getSubject().getSubjectNumber(), subBook);
          }

          bookJson.put("subjects", subjects);
          arr.put(bookJson);
        }
      }

      jsonResponse.put("books", arr);

      jsonResponse.put("status", "SUCCESS");

    } catch (Exception ex) {
      jsonResponse.put("status", "GET_REG_BOOK_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
      // The exception replaces the response, so the status written just above does not reach the
      // client; the caller sees an IllegalArgumentException carrying the original message.
      throw new IllegalArgumentException(new StringBuilder("getRegisteredBooks - ").append(
        ex.getMessage()).toString());
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * A blank ID throws before the try; inside, the ID is parsed and required positive before the
   * login is checked, and any later exception becomes ADD_SUBJECT_FOR_USER_FAIL with a generic
   * error text.
   */
  @Override
  public JSONWithPadding addSubjectForUser(String subjectId, HttpServletRequest request)
      throws JSONException {
    if (subjectId == null || subjectId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    try {
      if (subjectId == null || subjectId.trim().isEmpty()) {
        jsonResponse.put("status", "ADD_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      Long subId = null;
      try {
        subId = Long.parseLong(subjectId);
      } catch (Exception e) {
        jsonResponse.put("status", "ADD_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      if (subId == null || subId <= 0) {
        jsonResponse.put("status", "ADD_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "ADD_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      // A null user from the service is the failure signal here, giving ADD_SUBJECT_FOR_USER_FAIL.
      User updatedUser = userService.addSubject(userId, subId);
      jsonResponse.put("status", (updatedUser != null) ? "SUCCESS" : "ADD_SUBJECT_FOR_USER_FAIL");
    } catch (Exception ex) {
      jsonResponse.put("status", "ADD_SUBJECT_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Unlike adding, this checks the login before parsing the subject ID, so an anonymous request
   * with a bad ID reports the missing authentication.
   */
  @Override
  public JSONWithPadding deleteSubjectForUser(String subjectId, HttpServletRequest request)
      throws JSONException {
    if (subjectId == null || subjectId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      Long subId = null;
      try {
        subId = Long.parseLong(subjectId);
      } catch (Exception e) {
        jsonResponse.put("status", "DELETE_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      if (subId == null || subId <= 0) {
        jsonResponse.put("status", "DELETE_SUBJECT_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      User updatedUser = userService.deleteSubject(userId, subId);
      jsonResponse.put("status", (updatedUser != null) ? "SUCCESS"
          : "DELETE_SUBJECT_FOR_USER_FAIL");
    } catch (Exception ex) {
      jsonResponse.put("status", "DELETE_SUBJECT_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * A non-numeric book ID yields ADD_BOOK_FOR_USER_FAIL; there is no positivity check, so zero or
   * negative numbers reach the service as they are.
   */
  @Override
  public JSONWithPadding addBookForUser(String bookId, HttpServletRequest request)
      throws JSONException {
    if (bookId == null || bookId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "ADD_BOOK_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      Long bId = null;
      try {
        bId = Long.parseLong(bookId);
      } catch (Exception e) {
        jsonResponse.put("status", "ADD_BOOK_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      User updatedUser = userService.addBook(userId, bId);
      jsonResponse.put("status", (updatedUser != null) ? "SUCCESS" : "ADD_BOOK_FOR_USER_FAIL");
    } catch (Exception ex) {
      jsonResponse.put("status", "ADD_BOOK_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Mirrors addBookForUser: login first, then parsing, with a null user from the service treated
   * as failure.
   */
  @Override
  public JSONWithPadding deleteBookForUser(String bookId, HttpServletRequest request)
      throws JSONException {
    if (bookId == null || bookId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_BOOK_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      Long bId = null;
      try {
        bId = Long.parseLong(bookId);
      } catch (Exception e) {
        jsonResponse.put("status", "DELETE_BOOK_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Subject ID");
        return new JSONWithPadding(jsonResponse);
      }

      User updatedUser = userService.deleteBook(userId, bId);
      jsonResponse.put("status", (updatedUser != null) ? "SUCCESS" : "DELETE_BOOK_FOR_USER_FAIL");
    } catch (Exception ex) {
      jsonResponse.put("status", "DELETE_BOOK_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * The service call's result is not inspected, so the response is SUCCESS whenever
   * deleteUniversity returns without throwing.
   */
  @Override
  public JSONWithPadding deleteUniversityForUser(long uniId, HttpServletRequest request)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    try {
      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_Uni_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      if (uniId <= 0) {
        jsonResponse.put("status", "DELETE_UNI_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Uni ID");
        return new JSONWithPadding(jsonResponse);
      }

      userService.deleteUniversity(userId, uniId);
      jsonResponse.put("status", "SUCCESS");

    } catch (Exception ex) {
      jsonResponse.put("status", "DELETE_UNI_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * The university ID is validated before the login is checked, the reverse of
   * deleteUniversityForUser.
   */
  @Override
  public JSONWithPadding addUniversityForUser(long uniId, HttpServletRequest request)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    try {

      if (uniId <= 0) {
        jsonResponse.put("status", "ADD_UNI_FOR_USER_FAIL");
        jsonResponse.put("err", "Invalid Uni ID");
        return new JSONWithPadding(jsonResponse);
      }

      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "ADD_UNI_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      User updatedUser = userService.addUniversity(userId, uniId);
      jsonResponse.put("status", (updatedUser != null) ? "SUCCESS" : "ADD_UNI_FOR_USER_FAIL");
    } catch (Exception ex) {
      jsonResponse.put("status", "ADD_uni_FOR_USER_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
    }

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * The user ID may be null and is still passed to the service; each university is reduced to its
   * ID, its hash tag's tag under "ht", and its name.
   */
  @Override
  public JSONWithPadding getAllUniversities(HttpServletRequest request) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    Long userId = getCurrentUserId(request);
    List<University> allUniversities = universityService.getAllUniversities(userId);
    JSONArray jArray = new JSONArray();

    try {
      for (University university : allUniversities) {
        JSONObject universityJSON = new JSONObject();
        universityJSON.put("id", university.getId());
        universityJSON.put("ht", university.getHashTag().getTag());
        universityJSON.put("name", university.getName());
        jArray.put(universityJSON);
      }
    } catch (JSONException e) {
    }

    jsonResponse.put("universities", jArray);
    // jArray is never null here, so the status is SUCCESS whenever execution reaches this line.
    jsonResponse.put("status", (jArray != null) ? "SUCCESS" : "GET_ALL_UNI_FAIL");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Same shape as getAllUniversities, but fetches only the universities the current user is
   * registered at, with status chosen from whether that list is non-null.
   */
  @Override
  public JSONWithPadding getRegisteredUniversities(HttpServletRequest request) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    Long userId = getCurrentUserId(request);
    List<University> registeredUniversities = universityService.getRegisteredUniversities(userId);
    JSONArray jArray = new JSONArray();

    try {
      for (University university : registeredUniversities) {
        JSONObject universityJSON = new JSONObject();
        universityJSON.put("id", university.getId());
        universityJSON.put("ht", university.getHashTag().getTag());
        universityJSON.put("name", university.getName());
        jArray.put(universityJSON);
      }
    } catch (JSONException e) {
    }

    jsonResponse.put("universities", jArray);
    jsonResponse.put("status", (registeredUniversities != null) ? "SUCCESS"
        : "GET_USERS_UNI_FAIL");
    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Splits the posted text on commas and parses each piece as an int; an unparsable piece leaves 0
   * in its slot, so "3,x,7" yields [3, 0, 7], and the status is SUCCESS every time the split
   * succeeds.
   */
  @Override
  public JSONWithPadding addSubjects(String postData) throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    boolean result = true;

    String[] subjectArray = postData.split(",");
    int[] results = new int[subjectArray.length];
    for (int i = 0; i < subjectArray.length; i++) {
      try {
        results[i] = Integer.parseInt(subjectArray[i]);
      } catch (NumberFormatException e) {
        continue;
      }
    }

    jsonResponse.put("status", result ? "SUCCESS" : "ADD_SUBJECTS_FAIL");

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Every failure after the blank check, including a bad number, a non-positive ID or a service
   * error, becomes the same generic IllegalArgumentException; only a missing login is returned as
   * a status.
   */
  @Override
  public JSONWithPadding getAllSubjectsByUniId(String uniId, HttpServletRequest request)
      throws JSONException {
    if (uniId == null || uniId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    try {
      JSONObject jsonResponse = new JSONObject();
      JSONArray arr = new JSONArray();

      long id = Long.parseLong(uniId);

      if (id <= 0) {
        throw new IllegalArgumentException("less than 0 parameter");
      }

      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_Uni_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      List<Subject> subjectList = universityService.getAllSubjectsByUniId(id, userId);

      if (subjectList.size() > 0) {
        Iterator<Subject> i = subjectList.iterator();
        while (i.hasNext()) {
          JSONObject subJson = new JSONObject();
          Subject sub = i.next();
          subJson.put("id", sub.getId());
          subJson.put("name", sub.getName());
          subJson.put("subjectNo", sub.getSubjectNumber());
          subJson.put("semester", sub.getSemester());
          subJson.put("year", sub.getYear());
          arr.put(subJson);
        }
      }
      jsonResponse.put("subjects", arr);
      jsonResponse.put("status", (subjectList != null) ? "SUCCESS" : "GET_ALL_SUBJECTS_FAIL");
      return new JSONWithPadding(jsonResponse);
    } catch (Exception ex) {
      throw new IllegalArgumentException("Invalid parametter");
    }

  }

  /**
   * Lists every book at a university; the login is required, but the user ID is not passed to the
   * service and no purchased flag is computed.
   */
  @Override
  public JSONWithPadding getAllBooksByUniId(String uniId, HttpServletRequest request)
      throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    if (uniId == null || uniId.trim().isEmpty()) {
      throw new IllegalArgumentException("Null or Empty parameter");
    }

    try {
      JSONArray arr = new JSONArray();

      long id = Long.parseLong(uniId);

      if (id <= 0) {
        throw new IllegalArgumentException("less than 0 parameter");
      }

      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_Uni_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      List<Book> bookList = universityService.getAllBooksByUniId(id);

      if (bookList.size() > 0) {
        for (Book book : bookList) {
          JSONObject bookJson = new JSONObject();

          DecimalFormat df = new DecimalFormat("0.00");
          df.setMaximumFractionDigits(2);

          bookJson.put("id", book.getId());
          bookJson.put("isbn", book.getIsbn());
          bookJson.put("author", book.getAuthor());
          bookJson.put("title", book.getTitle());
          bookJson.put("subtitle", book.getSubtitle());
          bookJson.put("description", book.getDescription());
          bookJson.put("price", new StringBuilder("$").append(
            df.format(book.getPrice().longValue() / 100.0)).toString());
          bookJson.put("active", book.getActive());
          
          JSONObject subjects = new JSONObject();

          for (SubjectBook subjectBook : book.getSubjects()) {
            JSONObject subBook = new JSONObject();
            subBook.put("sujectId", subjectBook.getPk().getSubject().getId());
            subBook.put("sujectNo", subjectBook.getPk().getSubject().getSubjectNumber());
            subBook.put("sujectName", subjectBook.getPk().getSubject().getName());
            subjects.put(subjectBook.getPk().getSubject().getSubjectNumber(), subBook);
          }

          bookJson.put("subjects", subjects);
          arr.put(bookJson);
        }
      }

      jsonResponse.put("books", arr);

      jsonResponse.put("status", "SUCCESS");

    } catch (Exception ex) {
      jsonResponse.put("status", "GET_ALL_BOOK_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
      throw new IllegalArgumentException(new StringBuilder("getAllBooksByUniId - ").append(
        ex.getMessage()).toString());
    }

    return new JSONWithPadding(jsonResponse);
  }
  
  /**
   * The LogAnalytics markers record a SEARCH event with the search text under "criteria"; only
   * null text is rejected, so an empty string reaches the service.
   */
  @Override
  @LogAnalytics(eventType = EventType.SEARCH)
  public JSONWithPadding searchBooks(@LogAnalytics("criteria") String searchText,
      HttpServletRequest request) throws JSONException {

    if (searchText == null) {
      throw new IllegalArgumentException("Null parameter");
    }

    JSONObject jsonResponse = new JSONObject();

    try {
      JSONArray arr = new JSONArray();

      Long userId = getCurrentUserId(request);
      if (userId == null) {
        jsonResponse.put("status", "DELETE_Uni_FOR_USER_FAIL");
        jsonResponse.put("err", "No authentication context");
        return new JSONWithPadding(jsonResponse);
      }

      List<Book> bookList = universityService.searchBooks(searchText, userId);

      if (bookList.size() > 0) {
        for (Book book : bookList) {
          JSONObject bookJson = new JSONObject();

          DecimalFormat df = new DecimalFormat("0.00");
          df.setMaximumFractionDigits(2);

          bookJson.put("id", book.getId());
          bookJson.put("isbn", book.getIsbn());
          bookJson.put("author", book.getAuthor());
          bookJson.put("title", book.getTitle());
          bookJson.put("subtitle", book.getSubtitle());
          bookJson.put("description", book.getDescription());
          bookJson.put("price", new StringBuilder("$").append(
            df.format(book.getPrice().longValue() / 100.0)).toString());
          bookJson.put("active", book.getActive());
          
          JSONObject subjects = new JSONObject();

          for (SubjectBook subjectBook : book.getSubjects()) {
            JSONObject subBook = new JSONObject();
            subBook.put("sujectId", subjectBook.getPk().getSubject().getId());
            subBook.put("sujectNo", subjectBook.getPk().getSubject().getSubjectNumber());
            subBook.put("sujectName", subjectBook.getPk().getSubject().getName());
            subjects.put(subjectBook.getPk().getSubject().getSubjectNumber(), subBook);
          }

          bookJson.put("subjects", subjects);
          arr.put(bookJson);
        }
      }

      jsonResponse.put("books", arr);
      jsonResponse.put("status", "SUCCESS");

    } catch (Exception ex) {
      jsonResponse.put("status", "SEARCH_BOOKS_FAIL");
      jsonResponse.put("err", "Uncategorized exception");
      throw new IllegalArgumentException(new StringBuilder("searchBooks - ").append(ex.getMessage())
          .toString());
    }

    return new JSONWithPadding(jsonResponse);

  }
  
  /**
   * Builds no classmate data and answers SUCCESS every time.
   */
  @Override
  public JSONWithPadding getClassmates() throws JSONException {
    JSONObject jsonResponse = new JSONObject();

    boolean result = true;

    jsonResponse.put("status", result ? "SUCCESS" : "ADD_CLASSMATES_FAIL");

    return new JSONWithPadding(jsonResponse);
  }

  /**
   * Returns the user ID stored on the request under HTTP_REQUEST_USERID, or null when the request
   * or attribute is absent; an attribute of another type would fail the cast with
   * ClassCastException.
   */
  private Long getCurrentUserId(HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    return (Long) request.getAttribute(SecurityConstants.HTTP_REQUEST_USERID);
  }

  /**
   * Same pattern as getCurrentUserId, reading the session ID attribute that signOut needs.
   */
  private String getCurrentSessionId(HttpServletRequest request) {
    if (request == null) {
      return null;
    }

    return (String) request.getAttribute(SecurityConstants.HTTP_REQUEST_MISESSIONID);
  }

  /**
   * Catches every Throwable, including a NullPointerException from a null request, logs it and
   * returns null, so callers cannot tell a failure from an anonymous request.
   */
  @Deprecated
  private User getCurrentUser(HttpServletRequest request) {
    try {
      Long userId = (Long) request.getAttribute(SecurityConstants.HTTP_REQUEST_USERID);
      if (userId == null) {
        return null;
      } else {
        return this.userService.findUserById(userId);
      }
    } catch (Throwable t) {
      log.error("API error loading user by ID from the database", t);
    }
    return null;
  }
  
  /**
   * Records a PURCHASE event with the book and billing fields, then wraps whatever the purchase
   * service returns; a null user ID is passed through for the service to handle.
   */
  @Override
  @LogAnalytics(eventType = EventType.PURCHASE)
  public JSONWithPadding purchaseBookWithoutToken(@LogAnalytics("bookID") Long bookId, 
		  @LogAnalytics("FirstName") String customerFirstName, @LogAnalytics("LastName") String customerLastName, 
		  @LogAnalytics("BillingAddress") String billingAddress, @LogAnalytics("Suburb") String billingSuburb, 
		  @LogAnalytics("State") String billingState, @LogAnalytics("Postcode") String billingPostcode, HttpServletRequest request) 
				  throws JSONException{
	  Long userId = getCurrentUserId(request);
	  return new JSONWithPadding(bookPurchaseService.purchaseBookWithoutToken(userId, bookId, customerFirstName, customerLastName, billingAddress, billingSuburb, billingState, billingPostcode));
  }
  
  /**
   * Forwards the access code with the current user ID and wraps the service's result unchanged.
   */
  @Override
  public JSONWithPadding getBookPurchaseWithoutTokenResult(String accessCode,
		  HttpServletRequest request) throws JSONException{
	  Long userId = getCurrentUserId(request);
	  return new JSONWithPadding(bookPurchaseService.getBookPurchaseWithoutTokenResult(userId, accessCode));

  }
  
  /**
   * Token-based purchase: only the book and user IDs are sent, with billing details left to the
   * service.
   */
  @Override
  @LogAnalytics(eventType = EventType.PURCHASE)
  public JSONWithPadding purchaseBookWithToken(@LogAnalytics("bookID") Long bookId, HttpServletRequest request)
      throws JSONException{
	  Long userId = getCurrentUserId(request);
	  return new JSONWithPadding(bookPurchaseService.purchaseBookWithToken(userId, bookId)); 
	  
  }
  
  /**
   * Returns a UserDto rather than JSON, including payment token, billing address and card fields
   * taken straight from the user entity.
   */
  @Override
  public UserDto getPelbenoUserInfo(HttpServletRequest request) throws JSONException {
    Long userId = getCurrentUserId(request);

    if (userId == null) {
      throw new IllegalArgumentException("User Context not found");
    }

    User user = userService.findUserById(userId);

    UserDto u = new UserDto();

    u.setId(user.getId());
    u.setFullName(user.getFullName());
    u.setFirstName(user.getFirstName());
    u.setLastName(user.getLastName());
    u.setCreatedAt(user.getCreatedDate());
    
    u.setPaymentToken(user.getPaymentToken());
    u.setBillingFirstName(user.getBillingFirstName());
   	u.setBillingLastName(user.getBillingLastName());
   	u.setBillingAddress(user.getBillingAddress());
   	u.setBillingSuburb(user.getBillingSuburb());
    u.setBillingState(user.getBillingState());
    u.setBillingPostcode(user.getBillingPostcode());
    u.setCardName(user.getCardName());
    u.setCardNumber(user.getCardNumber());
    u.setOnboarded(user.getOnboarded());
     
    return u;
  }

  /**
   * Returns the current user's highlights for one book chapter; a UniversityServiceException is
   * logged and yields an empty collection rather than an error.
   */
  @Override
  @LogAnalytics(eventType = EventType.HIGHLIGHT, value="GET")
  public HighlightCollectionDto getHighlightsByBookAndChapter(@LogAnalytics("isbn") String isbn, @LogAnalytics("chapter") String chapter,
      HttpServletRequest request) throws JSONException {

    Long userId = getCurrentUserId(request);

    if (userId == null) {
      throw new IllegalArgumentException("User Context not found");
    }

    HighlightCollectionDto retVal = new HighlightCollectionDto();

    List<TextHighlight> highlights = null;
    
    try {
      highlights = universityService.getHighlightsForUserInBookChapter(isbn, userId, chapter);
    } catch (UniversityServiceException use) {
      log.error(use.getMessage(), use);
    }

    if (highlights != null && !highlights.isEmpty() ) {

      for (TextHighlight h : highlights) {
        HighlightDto highlightDto = new HighlightDto();
        highlightDto.setId(h.getId());
        highlightDto.setColor(h.getColor());

        UserDto userDto = new UserDto();
        // The owning user is copied into its own UserDto so each highlight carries its author
        // alongside its colour and location.
        userDto.copyFrom(h.getUser());
        
        highlightDto.setUser(userDto);
        
        LocationDto locationDto = new LocationDto();
        locationDto.copyLocationFrom(h);

        highlightDto.setLocation(locationDto);

        retVal.addHighlight(highlightDto);

      }
    }
    return retVal;
  }

  /**
   * Returns either a HighlightDto for the created highlight or an OperationStatusDto with ERROR,
   * which is why the declared type is Object.
   */
  @Override
  @LogAnalytics(eventType = EventType.HIGHLIGHT, value="CREATE")
  public Object createHighlight(HighlightDto highlightSpecification, HttpServletRequest request) throws JSONException {

    TextHighlight textHighlight = null;

    try {
      textHighlight = universityService.createHighlight(getCurrentUserId(request), highlightSpecification);
      if (textHighlight == null) {
        // A null result is turned into an exception so that it shares the same logging and error
        // response as a service failure.
        throw new UniversityServiceException("CREATE_ERROR", "Unable to create a new highlight");
      }
    } catch (UniversityServiceException use) {
      log.error(use.getMessage(), use);
      return new OperationStatusDto("ERROR", "Internal error while creating a highlight");
    }

    HighlightDto retVal = new HighlightDto();
    retVal.setId(textHighlight.getId());
    retVal.setColor(textHighlight.getColor());

    UserDto userDto = new UserDto();
    userDto.copyFrom(textHighlight.getUser());
    
    retVal.setUser(userDto);
    
    LocationDto locationDto = new LocationDto();
    locationDto.copyLocationFrom(textHighlight);
    retVal.setLocation(locationDto);    

    return retVal;
  }
  
  /**
   * Collects the non-null IDs from the submitted highlights and deletes them in one service call
   * on behalf of the current user.
   */
  @Override
  @LogAnalytics(eventType = EventType.HIGHLIGHT, value="DELETE")
  public OperationStatusDto deleteHighlights(HighlightCollectionDto hl, HttpServletRequest request) throws JSONException {    
    
    if (hl == null || hl.getHighlights().isEmpty()) {
      return new OperationStatusDto("ERROR", "No highlights to delete");
    }
    
    List<Long> highlightIDsToDelete = new ArrayList<Long>(hl.getHighlights().size());
    
    for (HighlightDto h : hl.getHighlights()) {
      if (h.getId() != null) {
        highlightIDsToDelete.add(h.getId());
      }
    }
    
    // If every submitted highlight lacks an ID, the request is refused before the service is
    // called.
    if (highlightIDsToDelete.isEmpty()) {
      return new OperationStatusDto("ERROR", "No highlights to delete");
    }
    
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder("Deleting highlights with IDs: [").append(highlightIDsToDelete).append("]").toString());
    }
    
    try {
      universityService.deleteHighlights(getCurrentUserId(request), highlightIDsToDelete);
    } catch (Exception e) {
      //TODO: log the stacktrace
      return new OperationStatusDto("ERROR", "Internal error while deleting highlights.");
    }
    
    // The count is the number of IDs sent: three highlights with one missing ID give "Number of
    // highlights deleted: [2]".
    return new OperationStatusDto("SUCCESS", String.format("Number of highlights deleted: [%d]", highlightIDsToDelete.size()));
  }
  
  @Override
  @LogAnalytics(eventType = EventType.NOTE, value="GET")
  public NoteCollectionDto getNotesByBookAndChapter(@LogAnalytics("isbn") String isbn, @LogAnalytics("chapter") String chapter,
      HttpServletRequest request) throws JSONException {
    // Fetches every note for the chapter and filters by owner here; a missing login gives an empty
    // collection, and a service error is logged and also gives an empty one.
    NoteCollectionDto finalNoteCollection = new NoteCollectionDto();
    Long userId = getCurrentUserId(request);
    
    List<TextNote> notes = null;
    
    try {
      notes = universityService.getAllNotesForBookChapter(isbn, chapter);
    } catch (UniversityServiceException use) {
      log.error(use.getMessage(), use);
    }

    if (notes != null && !notes.isEmpty() ) {
      
      for (TextNote n : notes) {
        // only the signed-in user's own notes are listed
        if (userId == null || !userId.equals(n.getUser().getId())) {
          continue;
        }
        NoteDto noteDto = new NoteDto();
        noteDto.copyFromTextNote(n);
        finalNoteCollection.addNote(noteDto);
      }
    }
    return finalNoteCollection;
  }
  
  /**
   * Like createHighlight, returns a NoteDto on success or an OperationStatusDto with ERROR,
   * turning a null result into the shared error path.
   */
  @Override
  @LogAnalytics(eventType = EventType.NOTE, value="CREATE")
  public Object createNote(NoteDto noteSpecification, HttpServletRequest request) throws JSONException {

    TextNote textNote = null;

    try {
      textNote = universityService.createNote(getCurrentUserId(request), noteSpecification);
      if (textNote == null) {
        throw new UniversityServiceException("CREATE_ERROR", "Unable to create a new note");
      }
    } catch (UniversityServiceException use) {
      log.error(use.getMessage(), use);
      return new OperationStatusDto("ERROR", "Internal error while creating a note");
    }

    NoteDto createdNoteSpecification = new NoteDto();
    // returns a noteSpecification
    createdNoteSpecification.copyFromTextNote(textNote);

    return createdNoteSpecification;
  }
  
  /**
   * The path ID replaces any ID in the submitted body, and the passed-in DTO is changed in place
   * before the update.
   */
  @Override
  @LogAnalytics(eventType = EventType.NOTE, value="UPDATE")
  public Object updateNote(NoteDto noteSpecification, HttpServletRequest request,
      @LogAnalytics("noteID") Long id) throws JSONException {
    TextNote textNote = null;
    
    // set the ID of the note and invoke update
    noteSpecification.setId(id);
    
    try {
      textNote = universityService.updateNote(getCurrentUserId(request), noteSpecification);
      if (textNote == null) {
        // A null result is treated like a service failure, logged and answered with the update
        // error status.
        throw new UniversityServiceException("CREATE_ERROR", "Unable to update a new note");
      }
    } catch (UniversityServiceException use) {
      log.error(use.getMessage(), use);
      return new OperationStatusDto("ERROR", "Internal error while updating a note");
    }

    NoteDto updatedNoteSpecification = new NoteDto();
    // returns a noteSpecification
    updatedNoteSpecification.copyFromTextNote(textNote);

    return updatedNoteSpecification;
  }
  
  /**
   * Mirrors deleteHighlights: non-null IDs only, refusal when none remain, and a count equal to
   * the IDs handed to the service.
   */
  @Override
  @LogAnalytics(eventType = EventType.NOTE, value="DELETE")
  public OperationStatusDto deleteNotes(NoteCollectionDto notes, HttpServletRequest request) throws JSONException {
    
    if (notes == null || notes.getNotes().isEmpty()) {
      return new OperationStatusDto("ERROR", "No notes to delete");
    }
    
    List<Long> noteIDsToDelete = new ArrayList<Long>(notes.getNotes().size());
    
    for (NoteDto n : notes.getNotes()) {
      if (n.getId() != null) {
        noteIDsToDelete.add(n.getId());
      }
    }
    
    if (noteIDsToDelete.isEmpty()) {
      return new OperationStatusDto("ERROR", "No notes to delete");
    }
    
    if (log.isDebugEnabled()) {
      log.debug(new StringBuilder("Deleting notes with IDs: [").append(noteIDsToDelete).append("]").toString());
    }
    
    try {
      universityService.deleteNotes(getCurrentUserId(request), noteIDsToDelete);
    } catch (Exception e) {
      //TODO: log the stacktrace
      return new OperationStatusDto("ERROR", "Internal error while deleting notes.");
    }
    
    return new OperationStatusDto("SUCCESS", String.format("Number of notes deleted: [%d]", noteIDsToDelete.size()));
  }
  
	/**
	 * Marks the current user as onboarded; UserServiceException reports "Invalid User ID", while
	 * any other exception, caught by the outer block, reports an empty error text.
	 */
	@Override
	public JSONWithPadding markUserOnboarded(HttpServletRequest request) throws JSONException {
	    JSONObject jsonResponse = new JSONObject();
        try {
          	Long userId = getCurrentUserId(request);	
       	
        	if (userId == null) {
              jsonResponse.put("status", "MARK_ONBOARDED_FAILED");
              jsonResponse.put("err", "Not authenticated");
              return new JSONWithPadding(jsonResponse);
            }
        	try {
        		userService.markUserOnboarded(userId);
        	} catch (UserServiceException e) {
        		 jsonResponse.put("status", "MARK_ONBOARDED_FAILED");
                 jsonResponse.put("err", "Invalid User ID");
                 return new JSONWithPadding(jsonResponse);
        	}

            jsonResponse.put("status", "SUCCESS");
        } catch (Exception ex) {
            jsonResponse.put("status", "MARK_ONBOARDED_FAILED");
            jsonResponse.put("err", "");
        }
	    return new JSONWithPadding(jsonResponse);
	}


}

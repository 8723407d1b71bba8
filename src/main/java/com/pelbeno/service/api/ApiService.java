/*
 * Declares the JAX-RS resource contract for the web API: calls under /user, university, subject
 * and book listings, /highlights, /notes and /bookpurchase. Most methods return Jersey's
 * JSONWithPadding, which wraps a JSON entity so it can also be served as a JSONP callback. The
 * highlight, note and user lookups return DTOs directly for the JSON provider to serialize.
 * Servlet request and response objects are injected through @Context rather than sent by clients,
 * while the other arguments come from query strings, form fields, path segments or a JSON body, as
 * annotated. Every method declares Jettison's JSONException.
 */
package com.pelbeno.service.api;

import com.pelbeno.model.dto.HighlightCollectionDto;
import com.pelbeno.model.dto.HighlightDto;
import com.pelbeno.model.dto.NoteCollectionDto;
import com.pelbeno.model.dto.NoteDto;
import com.pelbeno.model.dto.OperationStatusDto;
import com.pelbeno.model.dto.UserDto;
import com.sun.jersey.api.json.JSONWithPadding;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.codehaus.jettison.json.JSONException;

public interface ApiService {

    /**
     * Takes no client parameters, so anything that identifies the caller has to come from the
     * injected request.
     */
    @GET
    @Path("/user/get_user_info")
    @Produces({ "application/json"})
    public JSONWithPadding getUserInfo(@Context HttpServletRequest request) throws JSONException;

    /**
     * Although the name says update, this is a GET, so both names arrive in the query string. A
     * missing name arrives as null.
     */
    @GET
    @Path("/user/update_full_name")
    @Produces({ "application/json"})
    public JSONWithPadding updateFullName(@QueryParam("firstName") String firstName,
            @QueryParam("lastName") String lastName,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws JSONException;

    @POST
    @Path("/user/create_email_account")
    @Produces({ "application/json" })
    public JSONWithPadding createEmailAccount(@FormParam("firstName") String firstName,
            @FormParam("lastName") String lastName,
            @FormParam("email") String email,
            @FormParam("password") String password,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws JSONException;

    /**
     * The only input is the generatedid query value; no request or response is injected.
     */
    @GET
    @Path("/user/activate_user")
    @Produces({ "application/json" })
    public JSONWithPadding activateUser(@QueryParam("generatedid") String generatedid) throws JSONException;

    @POST
    @Path("/user/signin_using_email")
    @Produces({ "application/json" })
    public JSONWithPadding signInWithEmail(@FormParam("email") String email,
            @FormParam("password") String password,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws JSONException;

    /**
     * Declares IOException in addition to JSONException.
     */
    @GET
    @Path("/user/signout")
    @Produces({ "application/json" })
    public JSONWithPadding signOut(@Context HttpServletRequest request,
            @Context HttpServletResponse response) throws JSONException, IOException;

    @GET
    @Path("/user/request_new_password")
    @Produces({ "application/json" })
    public JSONWithPadding requestNewPassword(@QueryParam("email") String email) throws JSONException, IOException;

    /**
     * Pairs the generatedid value with the new password, both read as form fields.
     */
    @POST
    @Path("/user/set_new_password")
    @Produces({ "application/json" })
    public JSONWithPadding setNewPassword(@FormParam("generatedid") String generatedid,
            @FormParam("password") String password,
            @Context HttpServletRequest request,
            @Context HttpServletResponse response) throws JSONException;

    /**
     * typeId is a primitive long, so an absent field binds as 0, and a non-numeric value is
     * rejected before the method runs.
     */
    @POST
    @Path("/user/update_user_role")
    @Produces({ "application/json" })
    public JSONWithPadding setUserRole(@FormParam("typeId") long typeId) throws JSONException;

    @GET
    @Path("/user/check_account_activated")
    @Produces({ "application/json" })
    public JSONWithPadding checkAccountActivated(@QueryParam("userid") String userId) throws JSONException;

    /**
     * This and the next method take no parameters at all. JAX-RS treats "user/..." and "/user/..."
     * paths alike, so the missing leading slash does not change the route.
     */
    @GET
    @Path("user/set_profile_picture")
    @Produces({ "application/json" })
    public JSONWithPadding setProfilePicture() throws JSONException;

    @GET
    @Path("user/set_cover_picture")
    @Produces({ "application/json" })
    public JSONWithPadding setCoverPicture() throws JSONException;

    @GET
    @Path("user/get_registered_subjects")
    @Produces({ "application/json" })
    public JSONWithPadding getRegisteredSubjects(@QueryParam("uniId") String uniId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/get_registered_books")
    @Produces({ "application/json" })
    public JSONWithPadding getRegisteredBooks(@Context HttpServletRequest request) throws JSONException;

    /**
     * uniId is a primitive long here, so an absent value becomes 0 and a non-numeric one is
     * rejected. The subject and book ids below stay unparsed strings.
     */
    @GET
    @Path("/user/add_universities")
    @Produces({ "application/json"})
    public JSONWithPadding addUniversityForUser(@QueryParam("uniId") long uniId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/delete_university")
    @Produces({ "application/json" })
    public JSONWithPadding deleteUniversityForUser(@QueryParam("uniId") long uniId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/add_subject")
    @Produces({ "application/json" })
    public JSONWithPadding addSubjectForUser(@QueryParam("subjectId") String subjectId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/delete_subject")
    @Produces({ "application/json" })
    public JSONWithPadding deleteSubjectForUser(@QueryParam("subjectId") String subjectId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/add_book")
    @Produces({ "application/json" })
    public JSONWithPadding addBookForUser(@QueryParam("bookId") String bookId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("user/delete_book")
    @Produces({ "application/json" })
    public JSONWithPadding deleteBookForUser(@QueryParam("bookId") String bookId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("/get_all_universities")
    @Produces({ "application/json" })
    public JSONWithPadding getAllUniversities(@Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("/get_registered_universities")
    @Produces({ "application/json" })
    public JSONWithPadding getRegisteredUniversities(@Context HttpServletRequest request) throws JSONException;

    /**
     * The whole payload arrives as one form field string, and parsing it is left to the
     * implementation.
     */
    @POST
    @Path("/add_subjects")
    @Produces({ "application/json" })
    public JSONWithPadding addSubjects(@FormParam("postData") String postData) throws JSONException;

    /**
     * Here uniId is a String, unlike the long used by add_universities.
     */
    @GET
    @Path("/get_all_subjects_by_uniid")
    @Produces({ "application/json" })
    public JSONWithPadding getAllSubjectsByUniId(@QueryParam("uniId") String uniId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("/get_all_books_by_uniid")
    @Produces({ "application/json" })
    public JSONWithPadding getAllBooksByUniId(@QueryParam("uniId") String uniId,
            @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("/search_books")
    @Produces({ "application/json" })
    public JSONWithPadding searchBooks(@QueryParam("searchText") String searchText,
            @Context HttpServletRequest request) throws JSONException;

    /**
     * Takes neither parameters nor an injected request.
     */
    @GET
    @Path("/get_classmates")
    @Produces({ "application/json" })
    public JSONWithPadding getClassmates() throws JSONException;

    /**
     * GET, POST and DELETE all share the /highlights path and are told apart only by HTTP method.
     * This call returns the collection DTO without JSONP wrapping.
     */
    @GET
    @Path("/highlights")
    @Produces({ "application/json" })
    public HighlightCollectionDto getHighlightsByBookAndChapter(@QueryParam("isbn") String isbn,
            @QueryParam("chapter") String chapter,
            @Context HttpServletRequest request) throws JSONException;

    /**
     * The JSON body is bound to HighlightDto. The Object return type lets an implementation send
     * back any entity the JSON provider can serialize.
     */
    @POST
    @Path("/highlights")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public Object createHighlight(HighlightDto highlight, @Context HttpServletRequest request) throws JSONException;

    /**
     * A DELETE that carries a JSON body listing the highlights to remove. It answers with a status
     * DTO.
     */
    @DELETE
    @Path("/highlights")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public OperationStatusDto deleteHighlights(HighlightCollectionDto highlights, @Context HttpServletRequest request) throws JSONException;

    @GET
    @Path("/notes")
    @Produces({ "application/json" })
    public NoteCollectionDto getNotesByBookAndChapter(@QueryParam("isbn") String isbn,
            @QueryParam("chapter") String chapter,
            @Context HttpServletRequest request) throws JSONException;

    @POST
    @Path("/notes")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public Object createNote(NoteDto note, @Context HttpServletRequest request) throws JSONException;

    /**
     * The note id comes from the path segment, so a non-numeric segment does not match as a Long
     * and the body's own id is a separate value.
     */
    @PUT
    @Path("/notes/{noteId}")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public Object updateNote(NoteDto note, @Context HttpServletRequest request, @PathParam("noteId") Long noteId) throws JSONException;

    /**
     * Mirrors deleteHighlights, with a JSON body holding the notes to delete.
     */
    @DELETE
    @Path("/notes")
    @Consumes({ "application/json" })
    @Produces({ "application/json" })
    public OperationStatusDto deleteNotes(NoteCollectionDto notes, @Context HttpServletRequest request) throws JSONException;

    /**
     * Returns UserDto directly rather than a JSONWithPadding wrapper.
     */
    @GET
    @Path("/mindinkuser")
    @Produces({ "application/json" })
    public UserDto getPelbenoUserInfo(@Context HttpServletRequest request) throws JSONException;

    /**
     * Snake_case query names map onto the arguments of
     * BookPurchaseService.purchaseBookWithoutToken, minus the user id. book_id is a boxed Long, so
     * an absent value arrives as null instead of 0.
     */
    @GET
    @Path("/bookpurchase/withouttoken")
    @Produces({ "application/json" })
    public JSONWithPadding purchaseBookWithoutToken(@QueryParam("book_id") Long bookId,
            @QueryParam("first_name") String firstName,
            @QueryParam("last_name") String lastName,
            @QueryParam("address") String address,
            @QueryParam("suburb") String suburb,
            @QueryParam("state") String state,
            @QueryParam("postcode") String postcode,
            @Context HttpServletRequest request) throws JSONException;

    /**
     * The access code is taken from the path and lines up with the paymentAccessCode argument of
     * BookPurchaseService.getBookPurchaseWithoutTokenResult.
     */
    @GET
    @Path("/bookpurchase/withouttoken/{access_code}")
    @Produces({ "application/json" })
    public JSONWithPadding getBookPurchaseWithoutTokenResult(@PathParam("access_code") String paymentAccessCode,
            @Context HttpServletRequest request) throws JSONException;

    /**
     * Needs only the book id; no billing fields are sent for the token flow.
     */
    @GET
    @Path("/bookpurchase/token")
    @Produces({ "application/json"})
    public JSONWithPadding purchaseBookWithToken(@QueryParam("book_id") Long bookId,
            @Context HttpServletRequest request) throws JSONException;

    /**
     * A POST with no form fields; only the injected request is available.
     */
    @POST
    @Path("/user/mark_onboarded")
    @Produces({ "application/json" })
    public JSONWithPadding markUserOnboarded(@Context HttpServletRequest request) throws JSONException;
}

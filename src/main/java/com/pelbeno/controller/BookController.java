/*
 * Streams book files and book covers from storage. For a book file, the request must carry a
 * Referer starting with the configured host, pass the special-character check and carry a
 * digits-only ISBN, and the storage service must grant the current user access; HTML-like pages
 * also record a READ event. Covers skip the referer check and fall back to the default cover of
 * the requested size when anything fails.
 */
package com.pelbeno.controller;

import com.pelbeno.service.analytics.AnalyticsEventBuilder;
import com.pelbeno.service.analytics.EventType;
import com.pelbeno.service.storage.BookCoverSize;
import com.pelbeno.util.CommonUtilities;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Service
@RequestMapping("/content")
public class BookController extends AbstractPelbenoMvcController {

	private static Logger log = LoggerFactory.getLogger(BookController.class);
	
	@Value("${pelbeno.hostname}")
	protected String validReferer;
	
	@RequestMapping("/books/{isbn}/**")
	public void renderBookFile(
			final @PathVariable("isbn") String bookIsbn,
			HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException {
				
		try{
			// validate request
			validateReferer(request);
			checkRequestForSpecialCharacters(request);
			
			// The READ event is recorded before the ISBN is validated, so a request for an .html
			// page with a bad ISBN still logs an event before it fails.
			if (request.getRequestURI().endsWith(".html") ||
				request.getRequestURI().endsWith(".htm") ||	
				request.getRequestURI().endsWith(".xhtml")) {			
					analyticsService.logEvent(new AnalyticsEventBuilder().
							withTelemetryData(CommonUtilities.getRequestTelemetry(request)).
							withUrl(request.getRequestURI()).
							withEventType(EventType.READ).
							withIsbn(bookIsbn).build());
			}
			validateIsbn(bookIsbn);
			final Long currentUserId = getCurrentUserId(request);
			
			if (!storageService.hasRequestorAccessToBook(currentUserId, bookIsbn)) {
				log.error(String.format("User [%d] doesn't have access to book [%s].", currentUserId, bookIsbn));
				renderResponseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
					
			
			storageService.streamResourceFromStorageToHttpResponse(removePrefix(request.getRequestURI()), response);
			
		} catch (Exception e) {
			// Exceptions from the checks are mapped through convertExceptionToStatusCode. A
			// missing Referer raises IllegalStateException and a non-numeric ISBN raises
			// IllegalArgumentException, and both become 404.
			log.error(e.getMessage(), e);
			renderResponseError(response, e);
		}
	}
	
	protected void validateReferer(HttpServletRequest request) {
		String referer = request.getHeader("Referer");
	
		// This is a plain prefix match on the raw header: a null header fails, and any Referer
		// whose text begins with the configured value passes.
		if (referer == null || !referer.startsWith(validReferer)) {
			String errorString = new StringBuilder("Attempt to access book content directly, bypassing eReader. Details: ").
					append(request.getRequestURI()).toString();
			
			log.error(errorString);
			throw new IllegalStateException(errorString);			
		}		
	}
	
	@RequestMapping("/pelbeno/books/{isbn}/cover/{size}")
	public void renderBookCover(
			final @PathVariable("isbn") String bookIsbn,
			final @PathVariable("size") String coverSizeStr,
			HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException {
				
		// Starts at LARGE so the fallback in the catch block still has a size if parsing throws
		// before the assignment below.
		BookCoverSize coverSize = BookCoverSize.LARGE;
		
		try{
			// The literal "default" is let through because the default cover lives under
			// books/default; any other value must be all digits.
			if (!"default".equals(bookIsbn)) {	
				validateIsbn(bookIsbn);
			}
			
			coverSize = BookCoverSize.valueOfCaseInsensitive(coverSizeStr);
			if (coverSize == null) {
				coverSize = BookCoverSize.LARGE;
			}
			
			checkRequestForSpecialCharacters(request);
			final String resourceUrl = removePrefix(request.getRequestURI());
			final Long currentUserId = getCurrentUserId(request);
			
			if (!storageService.hasRequestorAccessToPelbenoResource(currentUserId, resourceUrl)) {
				log.error(String.format("User [%d] doesn't have access to resource [%s].", currentUserId, resourceUrl));
				renderResponseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			storageService.streamResourceFromStorageToHttpResponse(resourceUrl, response);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// If the default cover itself failed, a fallback would stream the same resource again,
			// so this answers 404 at once.
			if ("default".equals(bookIsbn)) {
				log.error(new StringBuilder("Can not render default book cover of size [").append(coverSizeStr).append("]").toString());
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// try to render default book cover here
			try {
				renderDefaultBookCover(response, coverSize);
			} catch (Exception ex) {
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
	}
	
	/**
	 * Builds a storage path without the "/content/" prefix, in the same form removePrefix
	 * produces; a null size again becomes LARGE.
	 */
	protected void renderDefaultBookCover(HttpServletResponse response, BookCoverSize coverSize) throws IOException {
		if (coverSize == null) {
			coverSize = BookCoverSize.LARGE;
		}
		storageService.streamResourceFromStorageToHttpResponse(
			new StringBuilder("pelbeno/books/default/cover/")
			.append(coverSize.nameLowerCase()).toString(), response);		
	}
	
	protected void validateIsbn(String isbn) {
		if (isbn == null || isbn.trim().isEmpty()) {
			throw new IllegalArgumentException("No ISBN provided");
		}
		// Whole-string digit match: "9780306406157" passes, while "978-0306406157", or " 123" with
		// a leading space, throws "Invalid ISBN". trim is used only for the emptiness test.
		if (!isbn.matches("^\\d+$")) {
			throw new IllegalArgumentException("Invalid ISBN");
		}
	}	
}

/*
 * Serves shared resources under /content/pelbeno. A catch-all handler streams any path the storage
 * service grants, and the subject-cover and university-logo handlers do the same but fall back to
 * a default image of the requested size on failure. Every handler strips "/content/" from the
 * request URI to get the storage path, checks access with the current user id, then streams the
 * resource.
 */
package com.pelbeno.controller;

import com.pelbeno.service.storage.SubjectCoverSize;
import com.pelbeno.service.storage.UniversityLogoSize;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Serves shared resources under /content/pelbeno. The more specific subject-cover and
 * university-logo mappings below take priority over the catch-all.
 */
@Service
@RequestMapping("/content")
public class PelbenoContentController extends AbstractPelbenoMvcController {

	private static Logger log = LoggerFactory.getLogger(PelbenoContentController.class);
		
	/**
	 * Unlike the cover and logo handlers, failures here get no fallback image. The exception is
	 * mapped to a status: 401 for ACCESS_DENIED and 404 otherwise.
	 */
	@RequestMapping("/pelbeno/**")
	public void renderPelbenoResource(HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException {
		try {
			checkRequestForSpecialCharacters(request);
			final Long currentUserId = getCurrentUserId(request);
			final String resourceUrl = removePrefix(request.getRequestURI());
			
			// The access check sees the whole path after "/content/", for example
			// "pelbeno/img/x.png" for a request to "/content/pelbeno/img/x.png".
			if (!storageService.hasRequestorAccessToPelbenoResource(currentUserId, resourceUrl)) {
				log.error(String.format("User [%d] doesn't have access to Pelbeno resource [%s].", currentUserId, resourceUrl));
				renderResponseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			storageService.streamResourceFromStorageToHttpResponse(resourceUrl, response);
						
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			renderResponseError(response, e);
		}
	}
	
	@RequestMapping("/pelbeno/subjects/{subjectId}/cover/{size}")
	public void renderSubjectCover(
			final @PathVariable("subjectId") String subjectId,
			final @PathVariable("size") String coverSizeStr,
			HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException {
				
		// Initialized to LARGE so the catch block can still pick a fallback size when parsing
		// throws. A null parse result is also replaced by LARGE below.
		SubjectCoverSize coverSize = SubjectCoverSize.LARGE;
		
		try {
			// The size is parsed before the special-character check, so a size that makes parsing
			// throw sends the request straight to the fallback path.
			coverSize = SubjectCoverSize.valueOfCaseInsensitive(coverSizeStr);
			
			if (coverSize == null) {
				coverSize = SubjectCoverSize.LARGE;
			}
			
			checkRequestForSpecialCharacters(request);
			final String resourceUrl = removePrefix(request.getRequestURI());
			final Long currentUserId = getCurrentUserId(request);
			
			// The access check and the streamed path both come from the request URI. subjectId
			// only drives the "default" test and the log lines.
			if (!storageService.hasRequestorAccessToPelbenoResource(currentUserId, resourceUrl)) {
				log.error(String.format("User [%d] doesn't have access to resource [%s].", currentUserId, resourceUrl));
				// Denied access answers 401 and does not fall back to the default cover, because
				// it returns before reaching the catch block.
				renderResponseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			storageService.streamResourceFromStorageToHttpResponse(resourceUrl, response);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// When the default cover itself fails, another attempt would fetch the same resource,
			// so the handler answers 404 at once.
			if ("default".equals(subjectId)) {
				log.error(new StringBuilder("Can not render default subject cover of size [").append(coverSizeStr).append("]").toString());
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// try to render default subject cover here
			try {
				log.warn(String.format("Trying to download default subject cover for SubjectID[%s]", subjectId));
				renderDefaultSubjectCover(response, coverSize);
			} catch (Exception ex) {
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
	}
	
	/**
	 * The path is "pelbeno/subjects/default/cover/" followed by the size's nameLowerCase(), in the
	 * prefix-free form that removePrefix yields.
	 */
	protected void renderDefaultSubjectCover(HttpServletResponse response, SubjectCoverSize coverSize) throws IOException {
		if (coverSize == null) {
			coverSize = SubjectCoverSize.LARGE;
		}
		
		storageService.streamResourceFromStorageToHttpResponse(
				new StringBuilder("pelbeno/subjects/default/cover/")
				.append(coverSize.nameLowerCase()).toString(), response);	
	}
	
	@RequestMapping("/pelbeno/universities/{uniId}/logo/{size}")
	public void renderUniversityLogo(
			final @PathVariable("uniId") String uniId,
			final @PathVariable("size") String logoSizeStr,
			HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException {
				
		// Follows the same pattern as the subject cover: LARGE is the starting value and also
		// replaces a null parse result.
		UniversityLogoSize logoSize = UniversityLogoSize.LARGE;
		
		try {
			logoSize = UniversityLogoSize.valueOfCaseInsensitive(logoSizeStr);
			
			if (logoSize == null) {
				logoSize = UniversityLogoSize.LARGE;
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
			// A uniId of "default" means the default logo was the resource that failed, so no
			// second attempt is made.
			if ("default".equals(uniId)) {
				log.error(new StringBuilder("Can not render default university logo of size [").append(logoSizeStr).append("]").toString());
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			// try to render default university logo here
			try {
				log.warn(String.format("Trying to download default university logo for UNI ID[%s]", uniId));
				renderDefaultUniversityLogo(response, logoSize);
			} catch (Exception ex) {
				renderResponseError(response, HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
	}
	
	/**
	 * Builds "pelbeno/universities/default/logo/" plus nameLowerCase() of the size, treating a
	 * null size as LARGE.
	 */
	protected void renderDefaultUniversityLogo(HttpServletResponse response, UniversityLogoSize logoSize) throws IOException {
		if (logoSize == null) {
			logoSize = UniversityLogoSize.LARGE;
		}
		
		storageService.streamResourceFromStorageToHttpResponse(
				new StringBuilder("pelbeno/universities/default/logo/")
			.append(logoSize.nameLowerCase()).toString(), response);	
	}
}

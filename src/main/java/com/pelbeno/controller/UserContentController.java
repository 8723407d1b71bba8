/*
 * Serves per-user files and avatars under /content/users and accepts avatar uploads. Both read
 * handlers check that the owner id is numeric, ask the storage service whether the current user
 * may read that owner's resource, then stream it. Plain files answer errors with a status code,
 * while avatars fall back to the default avatar image. Uploads store the bytes as the current
 * user's LARGE avatar.
 */
package com.pelbeno.controller;

import com.pelbeno.service.storage.AvatarSize;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Service
@RequestMapping("/content")
public class UserContentController extends AbstractPelbenoMvcController {

	private static Logger log = LoggerFactory.getLogger(UserContentController.class);
		
	/**
	 * GET only. Avatar paths also fit this pattern, but the avatar mapping below is more specific,
	 * and Spring picks the more specific pattern.
	 */
	@RequestMapping(value = "/users/{ownerid}/**", method=RequestMethod.GET)
	public void renderUserFile(
			@PathVariable("ownerid") String ownerId,
			final HttpServletRequest request,
			final HttpServletResponse response) 
					throws ServletException, IOException {
		try {
			checkRequestForSpecialCharacters(request);
			validateOwnerId(ownerId);
			
			final Long currentUserId = getCurrentUserId(request);
			final String resourceUrl = removePrefix(request.getRequestURI());	
			
			// ownerId has already passed validateOwnerId, so a non-numeric id such as "abc" never
			// reaches this call and ends as a 404 in the catch block.
			if (!storageService.hasRequestorAccessToUserResource(currentUserId, ownerId, resourceUrl)) {
				log.error(String.format("User [%d] doesn't have access to resource [%s].", currentUserId, resourceUrl));
				renderResponseError(response, HttpServletResponse.SC_UNAUTHORIZED);
				return;
			}
			
			storageService.streamResourceFromStorageToHttpResponse(resourceUrl, response);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			renderResponseError(response, e);
		}
	}

	@RequestMapping("/users/{ownerid}/avatar/{size}")
	public void renderUsersAvatar(
			@PathVariable("ownerid") String ownerId,
			@PathVariable("size") String avatarSizeStr,
			final HttpServletRequest request,
			final HttpServletResponse response) 
					throws ServletException, IOException {
		
		AvatarSize avatarSize = AvatarSize.LARGE;
		
		try {
			checkRequestForSpecialCharacters(request);
			validateOwnerId(ownerId);
			
			avatarSize = AvatarSize.valueOfCaseInsensitive(avatarSizeStr);
			
			if (avatarSize == null) {
				avatarSize = AvatarSize.LARGE;
			}
			
			final Long currentUserId = getCurrentUserId(request);
			final String resourceUrl = removePrefix(request.getRequestURI());	

			// Denied access still answers with an image: the default avatar at the requested size,
			// not a 401.
			if (!storageService.hasRequestorAccessToUserResource(currentUserId, ownerId, resourceUrl)) {
				log.error(String.format("User [%d] doesn't have access to resource [%s].", currentUserId, resourceUrl));
				renderDefaultAvatar(response, avatarSize);
				return;
			}
			
			storageService.streamResourceFromStorageToHttpResponse(resourceUrl, response);
			
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure, including a non-numeric owner id, also yields the default avatar;
			// avatarSize still holds LARGE if parsing had not yet run.
			renderDefaultAvatar(response, avatarSize);
		}
	}
	
	/**
	 * Public route for the default avatar. A null parse result is passed on and becomes LARGE in
	 * the private overload.
	 */
	@RequestMapping("/pelbeno/users/default/avatar/{size}")
	public void renderDefaultAvatar(@PathVariable("size") String avatarSizeStr, HttpServletResponse response) throws IOException {
		AvatarSize avatarSize = AvatarSize.LARGE;
		
		try {
			avatarSize = AvatarSize.valueOfCaseInsensitive(avatarSizeStr);
		} catch (Exception e) {
			log.error("Invalid avatar size provided for default avatar. Using large.", e);
			renderDefaultAvatar(response, AvatarSize.LARGE);
			return;
		}
		
		renderDefaultAvatar(response, avatarSize);
	}
	
	private void renderDefaultAvatar(HttpServletResponse response, AvatarSize avatarSize) throws IOException {
		if (avatarSize == null) {
			avatarSize = AvatarSize.LARGE;
		}
		storageService.streamResourceFromStorageToHttpResponse(
			new StringBuilder("pelbeno/users/default/avatar/")
			.append(avatarSize.nameLowerCase()).toString(), response);
	}
	
	@RequestMapping(value = "/users/uploadAvatar", method=RequestMethod.POST)
	public void handleFormUpload(
			@RequestParam("file") MultipartFile file, 
			final HttpServletRequest request,
			final HttpServletResponse response) throws IOException {
		
        // A missing or zero-length upload answers 400 before any storage call.
        if (file == null || file.isEmpty()) {
            renderResponseError(response, HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        
        try {

            byte[] fileContent = file.getBytes();
            
            // The upload is always stored as the LARGE size under the current user's id; any
            // exception answers 500 without detail.
            storageService.uploadAvatar(getCurrentUserId(request), fileContent, file.getContentType(), AvatarSize.LARGE);            
        } catch (Exception e) {
        	renderResponseError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        	return;
        }
        
        // 201 is set only after a successful upload, and no body is written.
        response.setStatus(HttpServletResponse.SC_CREATED);
    }
	
	private void validateOwnerId(String ownerId) {
		try {
			// Long.valueOf accepts an optional sign, so "42", "-42" and "+42" pass. "abc" or a
			// value beyond the long range throws, and is rethrown as IllegalArgumentException.
			Long.valueOf(ownerId);
		} catch (NumberFormatException nfe) {
			throw new IllegalArgumentException("Invalid owner ID");
		}
	}
	
}

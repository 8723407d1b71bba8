/*
 * Storage operations: three access checks, avatar uploads from a multipart file, URL, byte array
 * or stream, generic uploads under a caller-given object name, and streaming a stored object into
 * an HTTP response.
 */
package com.pelbeno.service.storage;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

public interface StorageService {

	boolean hasRequestorAccessToBook(Long requestorId, String isbn);
	boolean hasRequestorAccessToUserResource(Long requestorId, String ownerId, String relativeUrl);
	boolean hasRequestorAccessToPelbenoResource(Long requestorId, String relativeUrl);

	void uploadAvatar(Long userId, MultipartFile file, AvatarSize size);
	void uploadAvatar(Long userId, String imageURL, AvatarSize size);
	void uploadAvatar(Long userId, byte[] byteArray, String contentType, AvatarSize size);
	void uploadAvatar(Long userId, InputStream inputStream, AvatarSize size);

	void uploadUserFile(Long userId, MultipartFile file, String remoteFileName);
	void uploadUserFile(Long userId, InputStream inputStream, String contentType, String remoteFileName);

	/**
	 * The S3 implementation drops a leading slash from relativeUrl and copies the stored content
	 * type into the response.
	 */
	void streamResourceFromStorageToHttpResponse(String relativeUrl, HttpServletResponse httpResponse);

}

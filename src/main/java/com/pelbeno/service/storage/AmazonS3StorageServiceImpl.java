/*
 * Stores user files as objects in one S3 bucket and copies stored objects into HTTP responses; it
 * also answers access questions for books, user resources and Pelbeno resources. Spring calls init
 * once after injecting the properties; it builds the shared client, with an optional HTTP proxy
 * and endpoint. Every upload ends in an uploadUserFile overload, which puts the stream under the
 * given key and closes it. The avatar overloads build the key users/{id}/avatar/{size}. The URL
 * overload first downloads the image, following redirects by hand and checking every address its
 * host resolves to.
 */
package com.pelbeno.service.storage;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.pelbeno.service.user.UserService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class AmazonS3StorageServiceImpl implements StorageService {

	final static Logger log = LoggerFactory.getLogger(AmazonS3StorageServiceImpl.class);

	@Autowired(required = true)
	private UserService userService;

	@Value("${aws.accessKey}")
	protected String accessKey;

	@Value("${aws.securityKey}")
	protected String securityKey;

	@Value("${aws.s3.bucketname}")
	protected String s3Bucket;

	/** S3 endpoint URL; empty means the client's default. */
	@Value("${aws.s3.endpoint}")
	protected String s3Endpoint;

	@Value("${http.proxy.enabled}")
	protected Boolean httpProxyEnabled;

	@Value("${http.proxy.host}")
	protected String httpProxyHost;

	@Value("${http.proxy.port}")
	protected Integer httpProxyPort;

	/**
	 * Created in init and shared by all uploads and downloads; null until init has run.
	 */
	protected AmazonS3Client s3Client;

	/**
	 * Set only when the proxy is enabled; the avatar download by URL passes it to openConnection.
	 */
	protected Proxy httpProxy = null;

	@PostConstruct
	public void init() {
		if (httpProxyEnabled) {
			ClientConfiguration clientConfig = new ClientConfiguration();
			clientConfig.setProtocol(Protocol.HTTPS);
			clientConfig.setProxyHost(httpProxyHost);
			clientConfig.setProxyPort(httpProxyPort);
			s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, securityKey), clientConfig);
			httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(httpProxyHost, httpProxyPort));
		} else {
			s3Client = new AmazonS3Client(new BasicAWSCredentials(accessKey, securityKey));			
		}
		// With a custom endpoint the bucket goes in the request path instead of the host name.
		if (s3Endpoint != null && !s3Endpoint.trim().isEmpty()) {
			s3Client.setEndpoint(s3Endpoint);
			s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
		}
	}

	@Override
	public boolean hasRequestorAccessToBook(Long requestorId, String isbn) {
		if (isbn == null || isbn.trim().isEmpty()) throw new StorageServiceException("ACCESS_DENIED", "Invalid ISBN");
		if (requestorId == null) throw new StorageServiceException("ACCESS_DENIED", "Invalid requestor");
		// Blank ISBN or null requestor throws rather than returning false; otherwise the answer is
		// whatever userService returns.
		if (!userService.hasAccessToBook(requestorId, isbn)) return false;
		return true;
	}

	@Override
	public boolean hasRequestorAccessToUserResource(Long requestorId, String ownerId, String relativeUrl) {
		// A user's resources are readable by that user alone.
		if (ownerId == null || ownerId.trim().isEmpty()) throw new StorageServiceException("ACCESS_DENIED", "Invalid content OwnerID");
		if (relativeUrl == null || relativeUrl.trim().isEmpty()) throw new StorageServiceException("ACCESS_DENIED", "Invalid relative URL");
		// ownerId must be numeric: "abc" makes Long.valueOf throw NumberFormatException, while a
		// null requestor simply yields false.
		return requestorId != null && requestorId.equals(Long.valueOf(ownerId));
	}

	@Override
	public boolean hasRequestorAccessToPelbenoResource(Long requestorId, String relativeUrl) {
		// Todo: Discuss policy - do we allow all Pelbeno resources to be accessed???
		if (relativeUrl == null || relativeUrl.trim().isEmpty()) throw new StorageServiceException("ACCESS_DENIED", "Invalid URL");
		// Returns true for any non-blank URL, whatever the requestor.
		return true;
	}

	@Override
	public void uploadAvatar(Long userId, MultipartFile file, AvatarSize size) {
		if (userId == null) throw new StorageServiceException("INVALID_PARAMETER", "Invalid (null) userId passed for upload.");
		if (size == null) size = AvatarSize.LARGE;
		// For example, userId 42 with a null size gives the key users/42/avatar/large.
		uploadUserFile(userId, file, new StringBuilder("users/").append(userId.toString()).append("/avatar/").append(size.nameLowerCase()).toString());
	}

	@Override
	public void uploadAvatar(Long userId, InputStream inputStream, AvatarSize size) {
		if (userId == null) throw new StorageServiceException("INVALID_PARAMETER", "Invalid (null) userId passed for upload.");
		if (size == null) size = AvatarSize.LARGE;
		// The content type passed on is null, so the object metadata gets no content type.
		uploadUserFile(userId, inputStream, null, new StringBuilder("users/").append(userId.toString()).append("/avatar/").append(size.nameLowerCase()).toString());
	}

	/**
	 * Loads the avatar image from the given URL (through the proxy, if enabled) and stores it for the user.
	 * @param userId - ID of the user
	 * @param imageURL - String url pointing to the users avatar
	 */
	@Override
	public void uploadAvatar(Long userId, String imageURL, AvatarSize size) {
		if (userId == null) throw new StorageServiceException("INVALID_PARAMETER", "Invalid (null) userId passed for upload.");
		if (size == null) size = AvatarSize.LARGE;
		try {
			URL url = new URL(imageURL);
			URLConnection connection;
			// Redirects are followed here, one at a time, so that each address is checked before
			// it is requested; like the JDK, at most 20 and not to another protocol.
			for (int redirects = 0; ; redirects++) {
				// Runs before each request, so every hop, and not just the first URL, must be http
				// or https on a public host.
				checkAvatarUrl(url);
				connection =
						httpProxyEnabled ?
								url.openConnection(httpProxy) :
									url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) connection;
				httpConnection.setInstanceFollowRedirects(false);
				// Only a 3xx response with a Location header counts as a redirect; a relative
				// Location is resolved against the current URL.
				String location = httpConnection.getResponseCode() / 100 == 3 ? httpConnection.getHeaderField("Location") : null;
				URL next = location == null ? null : new URL(url, location);
				// A redirect to another protocol is not followed; the loop stops and the current
				// response is used as is.
				if (next == null || !next.getProtocol().equalsIgnoreCase(url.getProtocol())) break;
				// redirects counts hops already followed, so a 21st redirect throws: at most 20
				// are followed.
				if (redirects == 20) throw new IOException("Too many redirects loading the avatar: " + imageURL);
				// Releases the redirect response before the next URL is opened.
				httpConnection.disconnect();
				url = next;
			}
			String contentType = connection.getContentType();
			InputStream inputStream = connection.getInputStream();
			try {
				// Checks the URL the connection reports once more before uploading; on failure the
				// stream is closed here, since uploadUserFile never receives it.
				checkAvatarUrl(connection.getURL());
			} catch (IOException e) {
				IOUtils.closeQuietly(inputStream);
				throw e;
			}
			uploadUserFile(userId, inputStream, contentType, new StringBuilder("users/").append(userId.toString()).append("/avatar/").append(size.nameLowerCase()).toString());
		}
		catch (Exception e) {
			// Every failure, including the IOExceptions from the URL checks, becomes ERROR_INPUT
			// with the original exception as cause.
			throw new StorageServiceException("ERROR_INPUT",
					String.format(
							"Could not load the source avatar. UserID[%d], ImageURL[%s], Size[%s]", userId, imageURL, size.toString()
							), e);
		}
	}

	private static void checkAvatarUrl(URL url) throws IOException {
		String protocol = url.getProtocol();
		// Only http and https pass, compared without regard to case.
		if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
			throw new IOException("Unsupported avatar URL protocol: " + protocol);
		}
		String host = url.getHost();
		if (host == null || host.isEmpty()) throw new IOException("Missing avatar URL host");
		InetAddress[] addresses;
		try {
			// Every address the host resolves to is checked, not only the first one returned.
			addresses = InetAddress.getAllByName(host);
		} catch (UnknownHostException e) {
			throw new IOException("Avatar URL host cannot be resolved: " + host, e);
		}
		for (InetAddress address : addresses) {
			// One loopback, wildcard, link-local, site-local or multicast address is enough to
			// reject the whole host.
			if (address.isLoopbackAddress() || address.isAnyLocalAddress() || address.isLinkLocalAddress()
					|| address.isSiteLocalAddress() || address.isMulticastAddress()) {
				throw new IOException("Avatar URL host is not publicly reachable: " + host);
			}
		}
	}

	@Override
	public void uploadAvatar(Long userId, byte[] byteArray, String contentType, AvatarSize size) {
		if (userId == null) throw new StorageServiceException("INVALID_PARAMETER", "Invalid (null) userId passed for avatar upload.");
		// Unlike the other overloads, an empty array is rejected before anything reaches S3.
		if (byteArray == null || byteArray.length == 0) throw new StorageServiceException("INVALID_PARAMETER", String.format("Empty or null byteArray passed for avatar upload. UserID [%d]", userId));
		if (size == null) size = AvatarSize.LARGE;
		InputStream inputStream = new ByteArrayInputStream(byteArray);
		uploadUserFile(userId, inputStream, contentType, new StringBuilder("users/").append(userId.toString()).append("/avatar/").append(size.nameLowerCase()).toString());
	}

	@Override
	public void uploadUserFile(Long userId, MultipartFile file, String remoteFileName) {
		// TODO - implement user quota
		InputStream inputStream = null;
		try {
			ObjectMetadata objectMetadata = new ObjectMetadata();
			// The content type comes from the uploaded part; the stream is opened only after that
			// and is closed in finally.
			objectMetadata.setContentType(file.getContentType());
			inputStream = file.getInputStream();
			PutObjectRequest putObjectRequest = new PutObjectRequest(s3Bucket, remoteFileName, inputStream, objectMetadata);
			s3Client.putObject(putObjectRequest);
		} catch (Exception e) {
			// Any failure, from reading the part or from putObject, is reported as UPLOAD_FAILED
			// with the cause's message.
			throw new StorageServiceException("UPLOAD_FAILED", e.getMessage());
		}
		finally {
			IOUtils.closeQuietly(inputStream);
		}
	}

	@Override
	public void uploadUserFile(Long userId, InputStream inputStream, String contentType, String remoteFileName) {
		// TODO - implement user quota
		try {
			ObjectMetadata objectMetadata = new ObjectMetadata();
			// A null content type is left out, so the stored object has none set here.
			if (contentType != null) objectMetadata.setContentType(contentType);
			PutObjectRequest putObjectRequest = new PutObjectRequest(s3Bucket, remoteFileName, inputStream, objectMetadata);
			s3Client.putObject(putObjectRequest);
		} catch (Exception e) {
			throw new StorageServiceException("UPLOAD_FAILED", e.getMessage());
		}
		finally {
			// The method owns the caller's stream and closes it on success and on failure alike.
			IOUtils.closeQuietly(inputStream);
		}
	}

	@Override
	public void streamResourceFromStorageToHttpResponse(String relativeUrl, HttpServletResponse response) {
		// Stored keys have no leading slash, so "/users/42/avatar/large" is looked up as
		// "users/42/avatar/large".
		if (relativeUrl != null && relativeUrl.startsWith("/")) relativeUrl = relativeUrl.substring(1);

		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			if (log.isDebugEnabled()) {
				log.debug(String.format("Trying to download S3 resource [%s]", relativeUrl));
			}
			GetObjectRequest s3DownloadRequest = new GetObjectRequest(s3Bucket, relativeUrl);
			S3Object s3Object = s3Client.getObject(s3DownloadRequest);
			ObjectMetadata objectMetadata = s3Object.getObjectMetadata();
			// The response content type is the one stored with the object at upload time.
			response.setContentType(objectMetadata.getContentType());
			inputStream = s3Object.getObjectContent();
			outputStream = response.getOutputStream();
			IOUtils.copy(inputStream, outputStream);
		} catch (Exception e) {
			throw new StorageServiceException("AWS_FAIL", String.format("Failed to download S3 resource [%s]", relativeUrl), e);
		} finally {
			IOUtils.closeQuietly(inputStream);
			// Closes the response output stream too, so nothing can be written to the response
			// afterwards.
			IOUtils.closeQuietly(outputStream);
		}
	}

}

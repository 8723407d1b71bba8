/*
 * Mutable bean of request facts that an analytics event stores: the user and session ids, the URI,
 * the raw user agent and IP address, and the operating system, browser and device type. Every
 * field starts null and has a plain getter and setter, so a field that is never set stays null.
 */
package com.pelbeno.service.analytics;

/**
 * What an analytics event records about the request that caused it.
 */
public class RequestTelemetryDto {
	/**
	 * Boxed, so it can stay null when no user id is set.
	 */
	private Long userId;
	private String pelbenoSessionId;
	private String requestUri;
	private String userAgent;
	private String ipAddress;
	/**
	 * operatingSystem, browser and deviceType are kept apart from userAgent, and this class does
	 * not derive them from it.
	 */
	private String operatingSystem;
	private String browser;
	private String deviceType;

	public Long getUserId() {
		return userId;
	}
	public void setUserId(Long userId) {
		this.userId = userId;
	}
	public String getPelbenoSessionId() {
		return pelbenoSessionId;
	}
	public void setPelbenoSessionId(String pelbenoSessionId) {
		this.pelbenoSessionId = pelbenoSessionId;
	}
	public String getRequestUri() {
		return requestUri;
	}
	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}
	public String getUserAgent() {
		return userAgent;
	}
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getOperatingSystem() {
		return operatingSystem;
	}
	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
	public String getBrowser() {
		return browser;
	}
	public void setBrowser(String browser) {
		this.browser = browser;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
}

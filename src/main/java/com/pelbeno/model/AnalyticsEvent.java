/*
 * Maps one row of the analytics_event table: the event's type, the user and Pelbeno session it
 * came from, the isbn and url involved, free-form details or an error message, and telemetry about
 * the client that sent the request. The caller sets every field through setters that do no
 * checking. The id is the one value the database fills, when the row is inserted.
 */
package com.pelbeno.model;

import com.pelbeno.service.analytics.EventType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;

/**
 * One logged analytics event, with the telemetry of the request that caused it.
 */
@Entity
@Table(name = "analytics_event")
public class AnalyticsEvent extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY generation leaves the id null until the insert runs, so an event that has not been
	 * persisted has no id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * Stored by constant name, not by ordinal. Renaming an EventType constant leaves old rows
	 * naming a value that no longer loads, while reordering the constants changes nothing.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "event_type")
	private EventType eventType;

	/**
	 * A bare id rather than a relation to User, so storing an event needs no loaded user; it is
	 * null when the event has no user.
	 */
	@Column(name = "user_id")
	private Long userId;

	@Column(name = "pelbeno_session_id")
	private String pelbenoSessionId;

	@Column(name = "isbn")
	private String isbn;

	@Column(name = "url", length = 2048)
	private String url;

	@Lob
	@Column(name = "details")
	private String details;

	@Lob
	@Column(name = "error_message")
	private String errorMessage;

	@Column(name = "operating_system")
	private String operatingSystem;

	@Column(name = "browser")
	private String browser;

	@Column(name = "device_type")
	private String deviceType;

	@Column(name = "user_agent", length = 1024)
	private String userAgent;

	@Column(name = "ip_address")
	private String ipAddress;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public EventType getEventType() {
		return eventType;
	}
	public void setEventType(EventType eventType) {
		this.eventType = eventType;
	}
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
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public String getErrorMessage() {
		return errorMessage;
	}
	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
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
}

package com.pelbeno.model;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A signed-in session of a user, found by the session id held in the session cookie.
 */
@Entity
@Table(name = "pelbeno_session")
public class PelbenoSession extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	/** Status of a session: A is active. */
	public enum UserSessionStatus {
		A
	}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "sessionid", unique = true)
	private String sessionid;

	@ManyToOne
	@JoinColumn(name = "userid")
	private User user;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "expiry_date")
	private Date expiryDate;

	@Enumerated(EnumType.STRING)
	@Column(name = "status")
	private UserSessionStatus status;

	/** For Hibernate. */
	protected PelbenoSession() {
	}

	public PelbenoSession(String sessionid) {
		this.sessionid = sessionid;
	}

	/**
	 * @return true when the session has no expiry date or its expiry date has passed
	 */
	public boolean expired() {
		return expiryDate == null || expiryDate.before(new Date());
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getSessionid() {
		return sessionid;
	}
	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Date getExpiryDate() {
		return expiryDate;
	}
	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}
	public UserSessionStatus getStatus() {
		return status;
	}
	public void setStatus(UserSessionStatus status) {
		this.status = status;
	}
}

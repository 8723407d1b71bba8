/*
 * JPA entity for table log_request_password, with one row per reset code: the code string, its
 * expiry timestamp and the user it belongs to through the userid join column. The database assigns
 * the id on insert, so it is null until the row is persisted.
 */
package com.pelbeno.model.log;

import com.pelbeno.model.AbstractPelbenoEntity;
import com.pelbeno.model.User;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A password reset code sent to a user. It can be used until it expires.
 */
@Entity
@Table(name = "log_request_password")
public class LogRequestPassword extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * The code that appears in the reset-password mail link, and the value set_new_password
	 * receives as generatedid.
	 */
	@Column(name = "generated_id")
	private String generatedId;

	/**
	 * Stored with date and time, not just the date. The entity has no expiry check of its own, so
	 * callers must compare it with the current time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_expired")
	private Date dateExpired;

	/**
	 * Many reset codes may point at one user; the foreign key column is userid.
	 */
	@ManyToOne
	@JoinColumn(name = "userid")
	private User user;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getGeneratedId() {
		return generatedId;
	}
	public void setGeneratedId(String generatedId) {
		this.generatedId = generatedId;
	}
	public Date getDateExpired() {
		return dateExpired;
	}
	public void setDateExpired(Date dateExpired) {
		this.dateExpired = dateExpired;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
}

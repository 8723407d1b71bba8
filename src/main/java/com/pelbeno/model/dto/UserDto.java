/*
 * Profile bean of a user for JSON, with payment token, billing address and card fields next to the
 * public profile. copyFrom fills only the profile part. The payment and billing fields get values
 * only through their setters, so a UserDto filled by copyFrom alone has them null.
 */
package com.pelbeno.model.dto;

import com.pelbeno.model.User;

import java.util.Date;

/**
 * JSON view of a user.
 */
public class UserDto {
	private Long id;
	private String fullName;
	private String firstName;
	private String lastName;
	/**
	 * Filled from User.getCreatedDate, so the JSON name differs from the entity's name.
	 */
	private Date createdAt;
	private String paymentToken;
	private String billingFirstName;
	private String billingLastName;
	private String billingAddress;
	private String billingSuburb;
	private String billingState;
	private String billingPostcode;
	private String cardName;
	private String cardNumber;
	/**
	 * Boxed, so it stays null when it is never copied or set, instead of defaulting to false as a
	 * primitive would.
	 */
	private Boolean onboarded;

	public UserDto() {
	}

	/**
	 * Copies the public profile of the user: id, names, creation date and onboarded flag. The
	 * payment, card and billing fields are left as they are. A null user changes nothing.
	 */
	public void copyFrom(User user) {
		// Returning before any assignment leaves a fresh DTO all-null; this is what NoteDto gets
		// for a note without a user.
		if (user == null) {
			return;
		}
		// Each value is taken as the getter returns it, nulls included; fullName is copied as
		// stored and is not built here from the first and last names.
		this.id = user.getId();
		this.fullName = user.getFullName();
		this.firstName = user.getFirstName();
		this.lastName = user.getLastName();
		this.createdAt = user.getCreatedDate();
		this.onboarded = user.getOnboarded();
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public Date getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
	public String getPaymentToken() {
		return paymentToken;
	}
	public void setPaymentToken(String paymentToken) {
		this.paymentToken = paymentToken;
	}
	public String getBillingFirstName() {
		return billingFirstName;
	}
	public void setBillingFirstName(String billingFirstName) {
		this.billingFirstName = billingFirstName;
	}
	public String getBillingLastName() {
		return billingLastName;
	}
	public void setBillingLastName(String billingLastName) {
		this.billingLastName = billingLastName;
	}
	public String getBillingAddress() {
		return billingAddress;
	}
	public void setBillingAddress(String billingAddress) {
		this.billingAddress = billingAddress;
	}
	public String getBillingSuburb() {
		return billingSuburb;
	}
	public void setBillingSuburb(String billingSuburb) {
		this.billingSuburb = billingSuburb;
	}
	public String getBillingState() {
		return billingState;
	}
	public void setBillingState(String billingState) {
		this.billingState = billingState;
	}
	public String getBillingPostcode() {
		return billingPostcode;
	}
	public void setBillingPostcode(String billingPostcode) {
		this.billingPostcode = billingPostcode;
	}
	public String getCardName() {
		return cardName;
	}
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public Boolean getOnboarded() {
		return onboarded;
	}
	public void setOnboarded(Boolean onboarded) {
		this.onboarded = onboarded;
	}
}

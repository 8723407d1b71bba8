/*
 * Maps one row of the user table: the user's names, the email and password hash used to sign in,
 * one flag for each sign-in method, account state flags, the creation time, a payment token with
 * card and billing details, and the user's universities, subjects and book purchases. A new
 * instance starts active, with every sign-in flag false, its email unverified, not onboarded, and
 * createdDate set to the moment of construction. The three lists are inverse sides whose link
 * columns are written from the owning entities. Each list cascades all operations, so persisting,
 * merging or removing a user does the same to the entries in it.
 */
package com.pelbeno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A platform user, with the identities used to sign in and the stored payment and billing details.
 */
@Entity
@Table(name = "user")
public class User extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * IDENTITY generation leaves the id null until insert, so a UserSubjectPK that holds an
	 * unsaved user compares by a null id.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "first_name")
	private String firstName;

	@Column(name = "last_name")
	private String lastName;

	/**
	 * Stored apart from firstName and lastName. Nothing in this class derives one from the others,
	 * so each must be set on its own.
	 */
	@Column(name = "full_name")
	private String fullName;

	@Column(name = "auth_email")
	private String authEmail;

	// SHA-256 hash of the password
	@Column(name = "password")
	private String password;

	// TRUE when the user signs in with email + password
	@Column(name = "mi_auth", nullable = false)
	private Boolean miAuth = false;

	// TRUE when the user signs in with Facebook
	@Column(name = "is_fb_auth", nullable = false)
	private Boolean isFbAuth = false;

	// TRUE when the user signs in with Twitter
	@Column(name = "tw_auth", nullable = false)
	private Boolean twAuth = false;

	// a new user is active: sign-in looks up active users only
	@Column(name = "active", nullable = false)
	private Boolean active = true;

	// FALSE until the user follows the activation link
	@Column(name = "email_verified", nullable = false)
	private Boolean emailVerified = false;

	@Column(name = "onboarded", nullable = false)
	private Boolean onboarded = false;

	/**
	 * Set to the time the object is constructed. A loaded user gets the stored value instead, so
	 * this default matters only for new users.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "created_date")
	private Date createdDate = new Date();

	@Column(name = "payment_token")
	private String paymentToken;

	@Column(name = "card_number")
	private String cardNumber;

	@Column(name = "card_name")
	private String cardName;

	/**
	 * Month and year are strings, so a value such as 03 keeps its leading zero.
	 */
	@Column(name = "card_expiry_month")
	private String cardExpiryMonth;

	@Column(name = "card_expiry_year")
	private String cardExpiryYear;

	/**
	 * The billing name fields are separate from firstName and lastName and may differ from them.
	 */
	@Column(name = "billing_first_name")
	private String billingFirstName;

	@Column(name = "billing_last_name")
	private String billingLastName;

	@Column(name = "billing_address")
	private String billingAddress;

	@Column(name = "billing_suburb")
	private String billingSuburb;

	@Column(name = "billing_state")
	private String billingState;

	@Column(name = "billing_postcode")
	private String billingPostcode;

	// saving the user saves the links added here
	@OneToMany(mappedBy = "pk.user", cascade = CascadeType.ALL)
	private List<UserUniversity> universities = new ArrayList<UserUniversity>();

	/**
	 * mappedBy names the user field inside UserSubjectPK, so UserSubject rows are written from
	 * their keys; cascade ALL means removing a user also removes these links.
	 */
	@OneToMany(mappedBy = "pk.user", cascade = CascadeType.ALL)
	private List<UserSubject> subjects = new ArrayList<UserSubject>();

	/**
	 * Cascade ALL means removing a user also removes every purchase in this list. Each purchase's
	 * user field must point back here for its userid column to be written.
	 */
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL)
	private List<BookPurchase> bookPurchases = new ArrayList<BookPurchase>();

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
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
	public String getFullName() {
		return fullName;
	}
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	public String getAuthEmail() {
		return authEmail;
	}
	public void setAuthEmail(String authEmail) {
		this.authEmail = authEmail;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	/**
	 * Returns the wrapper Boolean. The defaults keep it non-null, but a null passed to the setter
	 * comes back as null and fails the non-null column on flush.
	 */
	public Boolean getMiAuth() {
		return miAuth;
	}
	public void setMiAuth(Boolean miAuth) {
		this.miAuth = miAuth;
	}
	/**
	 * The field is named isFbAuth, so the getter is getIsFbAuth, and property-based tools see a
	 * property called isFbAuth.
	 */
	public Boolean getIsFbAuth() {
		return isFbAuth;
	}
	public void setIsFbAuth(Boolean isFbAuth) {
		this.isFbAuth = isFbAuth;
	}
	public Boolean getTwAuth() {
		return twAuth;
	}
	public void setTwAuth(Boolean twAuth) {
		this.twAuth = twAuth;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public Boolean getEmailVerified() {
		return emailVerified;
	}
	public void setEmailVerified(Boolean emailVerified) {
		this.emailVerified = emailVerified;
	}
	public Boolean getOnboarded() {
		return onboarded;
	}
	public void setOnboarded(Boolean onboarded) {
		this.onboarded = onboarded;
	}
	public Date getCreatedDate() {
		return createdDate;
	}
	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
	public String getPaymentToken() {
		return paymentToken;
	}
	public void setPaymentToken(String paymentToken) {
		this.paymentToken = paymentToken;
	}
	public String getCardNumber() {
		return cardNumber;
	}
	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}
	public String getCardName() {
		return cardName;
	}
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	public String getCardExpiryMonth() {
		return cardExpiryMonth;
	}
	public void setCardExpiryMonth(String cardExpiryMonth) {
		this.cardExpiryMonth = cardExpiryMonth;
	}
	public String getCardExpiryYear() {
		return cardExpiryYear;
	}
	public void setCardExpiryYear(String cardExpiryYear) {
		this.cardExpiryYear = cardExpiryYear;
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
	public List<UserUniversity> getUniversities() {
		return universities;
	}
	public void setUniversities(List<UserUniversity> universities) {
		this.universities = universities;
	}
	public List<UserSubject> getSubjects() {
		return subjects;
	}
	public void setSubjects(List<UserSubject> subjects) {
		this.subjects = subjects;
	}
	public List<BookPurchase> getBookPurchases() {
		return bookPurchases;
	}
	public void setBookPurchases(List<BookPurchase> bookPurchases) {
		this.bookPurchases = bookPurchases;
	}
}

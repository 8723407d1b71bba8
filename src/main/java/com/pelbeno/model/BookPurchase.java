/*
 * Maps one row of book_purchase, tying one User to one Book together with the outcome of paying
 * for it. A new instance starts active and unpaid, with no payment date or result and with a fresh
 * invoice number. A payment outcome is recorded by setting purchased, datePurchased and the result
 * code and message through separate setters, none of which sets another. The gateway transactions
 * list is the inverse side of PaymentGatewayTransaction's bookPurchase field, so it is filled on
 * load and not written from here.
 */
package com.pelbeno.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A book on a user's list. It stays unpaid until the payment gateway approves a payment for it.
 */
@Entity
@Table(name = "book_purchase")
public class BookPurchase extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	/**
	 * This field owns the userid column. A purchase added to User's bookPurchases list is cascaded
	 * when the user is saved, but it is stored with no user unless this field is set as well.
	 */
	@ManyToOne
	@JoinColumn(name = "userid")
	private User user;

	@ManyToOne
	@JoinColumn(name = "bookid")
	private Book book;

	// flag that is used to shadow-delete the object
	@Column(name = "active", nullable = false)
	private Boolean active = true;

	// TRUE once the payment has succeeded
	@Column(name = "purchased", nullable = false)
	private Boolean purchased = false;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "date_purchased", nullable = true)
	private Date datePurchased;

	@Column(name = "payment_result_code", nullable = true)
	private String paymentResultCode;

	@Column(name = "payment_result_message", nullable = true)
	private String paymentResultMessage;

	// set at construction so that a new purchase has one as soon as it is stored
	@Column(name = "invoice_number")
	private String invoiceNumber = UUID.randomUUID().toString().replaceAll("-", "");

	@OneToMany(mappedBy = "bookPurchase")
	private List<PaymentGatewayTransaction> gatewayTransactions = new ArrayList<PaymentGatewayTransaction>();

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public User getUser() {
		return user;
	}
	public void setUser(User user) {
		this.user = user;
	}
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public Boolean getPurchased() {
		return purchased;
	}
	public void setPurchased(Boolean purchased) {
		this.purchased = purchased;
	}
	public Date getDatePurchased() {
		return datePurchased;
	}
	public void setDatePurchased(Date datePurchased) {
		this.datePurchased = datePurchased;
	}
	public String getPaymentResultCode() {
		return paymentResultCode;
	}
	public void setPaymentResultCode(String paymentResultCode) {
		this.paymentResultCode = paymentResultCode;
	}
	public String getPaymentResultMessage() {
		return paymentResultMessage;
	}
	public void setPaymentResultMessage(String paymentResultMessage) {
		this.paymentResultMessage = paymentResultMessage;
	}
	/**
	 * Starts as a random UUID with its four hyphens stripped, which leaves 32 hexadecimal
	 * characters; loading a row replaces it with the stored value.
	 */
	public String getInvoiceNumber() {
		return invoiceNumber;
	}
	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}
	public List<PaymentGatewayTransaction> getGatewayTransactions() {
		return gatewayTransactions;
	}
	public void setGatewayTransactions(List<PaymentGatewayTransaction> gatewayTransactions) {
		this.gatewayTransactions = gatewayTransactions;
	}
}

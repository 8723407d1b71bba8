/*
 * Keeps book purchases and their payment gateway transactions in the database through the
 * Hibernate session of the current Spring transaction, which the class-level @Transactional opens
 * for each public call. A purchase row is found or created for a user and book, and gateway
 * transactions are then attached to it. In the transparent redirect flow a transaction is created
 * with an access code and its result is filled in later by looking up that code. In the token flow
 * the request, response and outcome are recorded in one call, and setAsPurchased stores the
 * payment result on the purchase itself.
 */
package com.pelbeno.dao;

import com.pelbeno.model.Book;
import com.pelbeno.model.BookPurchase;
import com.pelbeno.model.PaymentGatewayTransaction;
import com.pelbeno.model.User;

import java.util.Date;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class BookPurchaseDao {

	static final Logger log = LoggerFactory.getLogger(BookPurchaseDao.class);
	
	@Autowired(required = true)
	private SessionFactory sessionFactory;

	@Value("${pelbeno.session.default.livespan}")
	private String defaultSessionLivespan;
	
	@Autowired(required = true)
	private UniversityDao universityDao;

	@Autowired(required = true)
	private UserDao userDao;	

	
	
	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	public String getDefaultSessionLivespan() {
		return defaultSessionLivespan;
	}

	public void setDefaultSessionLivespan(String defaultSessionLivespan) {
		this.defaultSessionLivespan = defaultSessionLivespan;
	}
	

	public UniversityDao getUniversityDao() {
		return universityDao;
	}

	public void setUniversityDao(UniversityDao universityDao) {
		this.universityDao = universityDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public void setUserDao(UserDao userDao) {
		this.userDao = userDao;
	}

	/* loads the BookPurchase associated with the given id */		
	public BookPurchase findBookPurchaseById(Long id) {
		Session session = this.sessionFactory.getCurrentSession();
		// load returns a proxy without checking that the row exists, so a missing id only shows up
		// as an ObjectNotFoundException when a property is first read.
		return (BookPurchase) session.load(BookPurchase.class, id);
	}	
	
	/* finds the BookPurchase associated with the given user + book, if it doesn't exist, creates it and returns it */
	public BookPurchase findOrCreateBookPurchase(Long userId, Long bookId) {
		// getBook only returns active books, so for a missing or inactive id book is null here.
		Book book = universityDao.getBook(bookId);
		// The user comes back as a load proxy, which the query below compares by its id.
		User user = userDao.findUserById(userId);
		
		Session session = this.sessionFactory.getCurrentSession();
		Query query = session.createQuery("from BookPurchase b where b.user = ? and b.book = ?");
		query.setParameter(0, user);
		query.setParameter(1, book);
		// uniqueResult returns null when the user has no purchase of this book, and throws
		// NonUniqueResultException if more than one row matches.
		BookPurchase bookPurchase = (BookPurchase) query.uniqueResult();
		
		if (bookPurchase==null) {
			// A new purchase starts active and not yet purchased; only setAsPurchased later sets
			// the purchased flag.
			bookPurchase = new BookPurchase();
			bookPurchase.setBook(book);
			bookPurchase.setUser(user);
			bookPurchase.setActive(true);
			bookPurchase.setPurchased(false);
			session.persist(bookPurchase);
			// Flushing sends the insert now, so the returned purchase already carries its
			// generated id, which callers can pass on as bookPurchaseId.
			session.flush();
		}
		
		return bookPurchase;
	}	
	
	/* finds the given user's BookPurchase that has a gateway transaction with the given payment access code */
	public BookPurchase findBookPurchaseByPaymentAccessCode(Long userId, String accessCode) {
		User user = userDao.findUserById(userId);
		
		Session session = this.sessionFactory.getCurrentSession();
		// The inner join keeps only purchases that own a gateway transaction with this access
		// code. The user condition means a code only finds a purchase belonging to that user;
		// otherwise the result is null.
		Query query = session.createQuery("select bp from BookPurchase bp inner join bp.gatewayTransactions t where t.transparentRedirectPaymentAccessCode = ? and bp.user = ?");
		query.setParameter(0, accessCode);
		query.setParameter(1, user);
		BookPurchase bookPurchase = (BookPurchase) query.uniqueResult();
		
		return bookPurchase;
	}	
	
	/**
	 * Records the gateway result on the purchase. Only the exact result code "0" sets purchased
	 * and stamps datePurchased with the current time. Any other code, such as "1", stores just the
	 * code and message and leaves purchased unchanged.
	 */
	public BookPurchase setAsPurchased(BookPurchase bookPurchase, String resultCode, String resultMessage) {

		Session session = this.sessionFactory.getCurrentSession();

		if ("0".equals(resultCode))
		{
			bookPurchase.setPurchased(true);
			bookPurchase.setDatePurchased(new Date());
		}
		bookPurchase.setPaymentResultCode(resultCode);
		bookPurchase.setPaymentResultMessage(resultMessage);
		session.persist(bookPurchase);
		// Flushing writes the changed fields before the purchase is returned.
		session.flush();
		
		return bookPurchase;
	}	
	
	/* creates a new PaymentGatewayTransaction for the given access code with the given url */
	public PaymentGatewayTransaction createTransparentRedirectPaymentGatewayTransaction(Long bookPurchaseId, String accessCode, String paymentUrl, String request, String response) {
		Session session = this.sessionFactory.getCurrentSession();

		PaymentGatewayTransaction paymentGatewayTransaction = new PaymentGatewayTransaction();
		// The load reference is enough to set the foreign key, so the purchase does not need to be
		// fully read first.
		BookPurchase bookPurchase = findBookPurchaseById(bookPurchaseId);
		paymentGatewayTransaction.setBookPurchase(bookPurchase);
		paymentGatewayTransaction.setTransparentRedirectPaymentAccessCode(accessCode);
		paymentGatewayTransaction.setTransparentRedirectPaymentUrl(paymentUrl);
		paymentGatewayTransaction.setTransparentRedirectAccessCodeRequest(request);
		paymentGatewayTransaction.setTransparentRedirectAccessCodeResponse(response);
		// This label and PAYMENT_TYPE_TOKEN tell the two payment flows apart within the same
		// transaction entity.
		paymentGatewayTransaction.setPaymentType(PaymentGatewayTransaction.PAYMENT_TYPE_TRANSPARENT_REDIRECT);
		
		session.persist(paymentGatewayTransaction);
		// Flushing assigns the id and makes the row, with its access code, visible to later
		// queries in the same transaction.
		session.flush();

		return paymentGatewayTransaction;		
	}	
		

	/* updates a PaymentGatewayTransaction with the given access code with the given result */
	public PaymentGatewayTransaction updateTransparentRedirectPaymentGatewayTransaction(String accessCode, String response, Boolean successfulPayment, Boolean potentialFraudDetected) {
		Session session = this.sessionFactory.getCurrentSession();

		// Finds the transaction by access code alone. If none exists, nothing is written and null
		// is returned, so callers must check the result.
		PaymentGatewayTransaction paymentGatewayTransaction = findTransparentRedirectPaymentGatewayTransaction(accessCode);
		if (paymentGatewayTransaction!=null)
		{
			paymentGatewayTransaction.setTransparentRedirectResultResponse(response);
			// In the redirect flow the success and fraud flags are only known here, when the
			// result arrives; the token flow sets them at creation.
			paymentGatewayTransaction.setPaymentSuccessful(successfulPayment);
			paymentGatewayTransaction.setPotentialFraudDetected(potentialFraudDetected);
			session.persist(paymentGatewayTransaction);
			session.flush();
		}
		
		return paymentGatewayTransaction;		
	}
	
	/* create PaymentGatewayTransaction for the token payment request & response */
	public PaymentGatewayTransaction createTokenPaymentGatewayTransaction(Long bookPurchaseId, String request, String response, Boolean successfulPayment, Boolean potentialFraudDetected) {
		// A token payment is recorded with its outcome in one call and has no access code or
		// payment url.
		Session session = this.sessionFactory.getCurrentSession();

		PaymentGatewayTransaction paymentGatewayTransaction = new PaymentGatewayTransaction();
		BookPurchase bookPurchase = findBookPurchaseById(bookPurchaseId);
		paymentGatewayTransaction.setBookPurchase(bookPurchase);
		paymentGatewayTransaction.setTokenPaymentRequest(request);
		paymentGatewayTransaction.setTokenPaymentResponse(response);
		paymentGatewayTransaction.setPaymentType(PaymentGatewayTransaction.PAYMENT_TYPE_TOKEN);
		paymentGatewayTransaction.setPaymentSuccessful(successfulPayment);
		paymentGatewayTransaction.setPotentialFraudDetected(potentialFraudDetected);
		
		session.persist(paymentGatewayTransaction);
		session.flush();

		return paymentGatewayTransaction;		
	}	
	
	/* finds the PaymentGatewayTransaction with the given access code */
	public PaymentGatewayTransaction findTransparentRedirectPaymentGatewayTransaction(String accessCode) {
		Session session = this.sessionFactory.getCurrentSession();

		// This matches on the access code only, not on the user. It returns null when no
		// transaction has the code and throws NonUniqueResultException if two share it.
		Query query = session.createQuery("from PaymentGatewayTransaction t where t.transparentRedirectPaymentAccessCode = ?");
		query.setParameter(0, accessCode);
		PaymentGatewayTransaction paymentGatewayTransaction = (PaymentGatewayTransaction) query.uniqueResult();
		
		return paymentGatewayTransaction;		
	}
}

/*
 * Manages user accounts: it creates them from an email and password or from a social identity,
 * signs users in to a session record and signs them out, and runs email activation and password
 * reset through generated ids. It also edits a user's subjects, books, universities, billing
 * details and card details. Most methods load entities through the user or university DAO, change
 * them in memory, then save through updateUser or persistUser. Email flows read a text template,
 * replace its {url} placeholder with a link built from the configured hostname, and send it
 * through the mail service. Activation and reset each depend on an earlier call that stored a log
 * record whose generated id went out in the email.
 */
package com.pelbeno.service.user;

import com.pelbeno.dao.UniversityDao;
import com.pelbeno.dao.UserDao;
import com.pelbeno.model.Book;
import com.pelbeno.model.BookPurchase;
import com.pelbeno.model.PelbenoSession;
import com.pelbeno.model.Subject;
import com.pelbeno.model.SubjectBook;
import com.pelbeno.model.University;
import com.pelbeno.model.User;
import com.pelbeno.model.UserConnection;
import com.pelbeno.model.UserSubject;
import com.pelbeno.model.UserSubjectPK;
import com.pelbeno.model.UserUniversity;
import com.pelbeno.model.UserUniversityPK;
import com.pelbeno.model.log.LogActivation;
import com.pelbeno.model.log.LogRequestPassword;
import com.pelbeno.service.mail.MailService;
import com.pelbeno.service.storage.AvatarSize;
import com.pelbeno.service.storage.StorageService;
import com.pelbeno.util.CommonUtilities;
import com.pelbeno.util.EmailTemplateHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.HibernateException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class LocalUserServiceImpl implements UserService {
	/**
	 * One static logger shared by all instances of the service.
	 */
	static final Logger log = LoggerFactory.getLogger(LocalUserServiceImpl.class);

	/**
	 * Source of users, sessions, activation and reset log records, book purchases and social
	 * connections.
	 */
	@Autowired(required = true)
	private UserDao userDao;
	
	/**
	 * Looks up subjects, books and universities by id for the link-editing methods.
	 */
	@Autowired(required = true)
	private UniversityDao universityDao;
	
	/**
	 * Sends the welcome, activation and reset emails.
	 */
	@Autowired(required = true)
	private MailService mailService;
	
	/**
	 * Uploads avatars for users created from social identities. Failures there are swallowed by
	 * the callers.
	 */
	@Autowired(required = true)
	protected StorageService storageService;
	
	/**
	 * Base of every link put into emails. Paths and generated ids are appended to it directly,
	 * with no separator added.
	 */
	@Value("${pelbeno.hostname}")
	private String domain;
	
	/**
	 * Sender address for every email this service sends.
	 */
	@Value("${email_from}")
	private String emailFrom;
	
	/**
	 * Largest number of sessions applySessionLimitForUser leaves for a user. It is unboxed in the
	 * comparison and the subtraction there.
	 */
	@Value("${concurrent_session_limit}")
	private Integer concurrentSessionLimit;
	
	@Override
	public boolean isUserEmailExist(String email) {
		User user = this.userDao.findUserByEmailId(email);
		return user != null;
	}
	
	@Override
	public boolean activateUser(String generatedid) {
		try {
			LogActivation logActivation = userDao.getLogActivationByGeneratedId(generatedid);
			User user = logActivation.getUser();
			if (user == null) {
				return false;
			}
			if (!user.getEmailVerified()) {
				user.setEmailVerified(true);
				user = userDao.updateUser(user);
			}
			
			// The result depends only on whether updateUser returned null, or on the user already
			// being verified.
			if (user != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			throw new UserServiceException("ERR_ACTIVATION_FAILED", "Activation failed", e);
		}
	}

	@Override
	public User createUserWithEmailIdentity(String email, String clearPassword, String firstName, String lastName, boolean isStudent, boolean isStaff) {
		User newUser = null;
		
		// Whitespace-only values count as missing. For example, a firstName of "  " trims to empty
		// and gives INVALID_PARAMETER.
		if ((firstName == null || firstName.trim().isEmpty()) || 
				(lastName == null || lastName.trim().isEmpty()) ||
				(email == null || email.trim().isEmpty()) ||
				(clearPassword == null || clearPassword.trim().isEmpty())) {
			throw new UserServiceException("INVALID_PARAMETER", "Empty or missing parameter");
		}
		
		// The format is checked on the email as given, before it is lowercased.
		if (!CommonUtilities.isValidEmail(email)) {
			throw new UserServiceException("INVALID_EMAIL_FORMAT", String.format("Invalid email [%s] provided to create new user.", email));
		}
		
		// lower case the email address
		email = email.toLowerCase();
		// make sure this email address is not used by another user
		if (this.isUserEmailExist(email)) {
			throw new UserServiceException("EMAIL_TAKEN", String.format("Email [%s] is taken - cannot create account.", email));
		}
		
		try {
			newUser = new User();
			newUser.setAuthEmail(email);
			// Only the hash is stored. signInWithEmail hashes the supplied password with the same
			// helper and compares the strings, so both must use the same hashing.
			newUser.setPassword(CommonUtilities.hashPassword(clearPassword));
			newUser.setFirstName(firstName);
			newUser.setLastName(lastName);	
			// Marks the account as one that signs in with email and password.
			newUser.setMiAuth(true);
			// The user is persisted before addLogActivation so the activation record can refer to
			// it.
			userDao.persistUser(newUser);

			// This record's generated id becomes the g parameter of the activation link, and
			// activateUser looks it up later.
			LogActivation logActivation = userDao.addLogActivation(newUser);
			
			List<String> tolist = new ArrayList<String>();
			tolist.add(email);

			// send a welcome email
			String welcomeEmailTemplate = EmailTemplateHelper.readEmailTemplate("welcome.txt");
			welcomeEmailTemplate = welcomeEmailTemplate.replace("{url}", this.domain);
			// If either send throws, the catch below runs after the user and activation record
			// have already been persisted. The caller gets an exception even though the account
			// exists.
			mailService.sendHtmlEmail("Welcome to PelbeNo", this.emailFrom, welcomeEmailTemplate, tolist, null, null);

			// send an activation email
			String activationEmailTemplate = EmailTemplateHelper.readEmailTemplate("activation.txt");
			// For example, a hostname of "h" and a generated id of "abc" give the link
			// "h/useractivation?g=abc".
			activationEmailTemplate = activationEmailTemplate.replace("{url}", this.domain + "/useractivation?g=" + logActivation.getGeneratedId());
			mailService.sendHtmlEmail("Pelbeno - Time to verify your email with us", this.emailFrom, activationEmailTemplate, tolist, null, null);
		} catch (Exception e) {
			log.error(String.format("Internal error during forgot password for user [%s].", email), e);
			// The cause is logged on the line above but is not attached to the exception thrown
			// here.
			throw new UserServiceException("REQUEST_PASSWORD_FAIL", String.format("Internal error during forgot password for user [%s].", email));
		}

		return newUser;
	}

	@Override
	public User updateFullName(Long userId, String firstName, String lastName) {
		try {
			User user = userDao.findUserById(userId);
			user.setFirstName(firstName);
			user.setLastName(lastName);
			user.setFullName(firstName + " " + lastName);
			return this.userDao.updateUser(user);
		} catch (Exception e) {
			log.error(String.format("Database error while updating user's name. UserID[%d], New name[%s %s]", userId, firstName, lastName), e);
			throw new UserServiceException("ERR_UPDATE_FULLNAME", "Database Error while updating user's name", e);
		}
	}

	@Override
	public PelbenoSession signInWithEmail(String email, String clearPassword) {
		if (email != null && clearPassword != null) {
			if (!CommonUtilities.isValidEmail(email)) {
				String errMsg = String.format("Invalid email [%s] provided for sign in.", email);
				log.warn(errMsg);
				throw new UserServiceException("MALFORMED_EMAIL", String.format("Invalid email [%s] provided to create new user.", email));
			}
			
			User user = null;
			try {
				user = userDao.findUserByEmailId(email);
				if (user == null) {
					String errMsg = String.format("User with email [%s] not found during sign-in.", email);
					log.warn(errMsg);
					throw new UserServiceException("USER_NOT_FOUND", errMsg);
				}
				
				// Compares the stored hash with the hash of the supplied password as plain
				// strings.
				if (user.getPassword().equals(CommonUtilities.hashPassword(clearPassword))) {
					// Session creation is left to the DAO. The concurrent session limit is not
					// applied here; applySessionLimitForUser does that as a separate call.
					return userDao.createPelbenoSessionForUser(user);
				} else {
					String errMsg = String.format("Password provided for sign-in doesn't match users password for user [%s].", email);
					log.warn(errMsg);
					throw new UserServiceException("PASSWORD_FAILED", errMsg);
				}
			} catch (UserServiceException use) {
				throw use;
			} catch (HibernateException he) {
				String errMsg = String.format("Database error during sign-in for user [%s].", email);
				log.error(errMsg, he);
				throw new UserServiceException("ERR_SIGNIN", errMsg);
			} catch (Exception e) {
				String errMsg = String.format("Internal error during sign-in for user [%s].", email);
				log.error(errMsg, e);
				throw new UserServiceException("ERR_SIGNIN", errMsg);
			}
		} else {
			// This branch is reached only when email or password is null.
			log.warn("Email or Password passed in for sign-in is null.");
			throw new UserServiceException("EMTPY_EMAIL_PASSWORD", "Empty or null email address or password provided for sign in.");
		}
	}

	@Override
	public boolean signOut(String miSessionId) {
		try {
			PelbenoSession miSession = userDao.findSessionByTrackingCode(miSessionId);
			if (miSession != null) {
				userDao.deletePelbenoSession(miSession);
			}
			return true;
		} catch (Exception e) {
			throw new UserServiceException("SIGNOUT_ERR", "Internal error during sign-out", e);
		}
	}
	@Override
	public boolean requestNewPassword(String email) {
		// get the user
		try {
			User user = this.userDao.findUserByEmailId(email);

			if (user != null) {
				// The generated id of this record becomes the u parameter of the reset link, and
				// setNewPassword looks it up later.
				LogRequestPassword logRequestPassword = userDao.addLogRequestPassword(user);
				List<String> tolist = new ArrayList<String>();
				tolist.add(email);

				// generate a email
				String emailTemplate = EmailTemplateHelper.readEmailTemplate("forgotPassword.txt");
				emailTemplate = emailTemplate.replace("{url}", this.domain + "/resetpassword?u=" + logRequestPassword.getGeneratedId());
				mailService.sendHtmlEmail("Pelbeno - Reset Password", this.emailFrom, emailTemplate, tolist, null, null);
			}
			return true;
		} catch (Exception e) {
			log.error(String.format("Internal error during forgot password for user [%s].", email), e);
			throw new UserServiceException("REQUEST_PASSWORD_FAIL", String.format("Internal error during forgot password for user [%s].", email));
		}
	}

	@Override
	public User setNewPassword(String generatedid, String clearPassword) {
		try {
			LogRequestPassword logRequestPassword = userDao.getLogRequestPasswordByGeneratedId(generatedid);
			
			if (logRequestPassword == null) {
				log.error("CHANGE_PASSWORD_FAILED ", "cannot find request password record or the record has been expired in the database. Generatedid- " + generatedid);
				return null;
			}

			User user = logRequestPassword.getUser();
			if (user == null) {
				log.error("CHANGE_PASSWORD_FAILED ", "cannot find user in the database.");
				return null;
			}
			// The new password is hashed the same way as at creation, so signInWithEmail accepts
			// it.
			user.setPassword(CommonUtilities.hashPassword(clearPassword));
			userDao.updateUser(user);
			return user;
		} catch (HibernateException he) {
			log.error("error during setNewPassword for a password reset request.", he);
			throw new UserServiceException("CHANGE_PASSWORD_FAILED", String.format("Database error during setNewPassword for generatedid [%s].", generatedid));
		}
	}
	
	@Override
	public boolean setUserRole(long typeId) {
		boolean result = false;
		
		try {
			result = this.userDao.setUserRole(typeId);
		} catch (HibernateException e) {
			result = false;
		}
		return result;
	}

	@Override
	public User addSubject(Long userId, Long subjectId) {
		try {
			User user = userDao.findUserById(userId);
			Subject subject = universityDao.getSubject(subjectId);
			UserSubjectPK userSubjectPk = new UserSubjectPK();
			userSubjectPk.setSubject(subject);
			userSubjectPk.setUser(user);
			UserSubject userSubject = new UserSubject();
			userSubject.setPk(userSubjectPk);
			userSubject.setActive(true);
			userSubject.setLecturer(false);
			userSubject.setTutor(false);
			List<SubjectBook> subjectBooks = subject.getBooks();
			List<BookPurchase> bookPurchases = user.getBookPurchases();
			user.getSubjects().add(userSubject);
			for (SubjectBook subjectBook: subjectBooks)
			{
				// The null check on getPk comes before getPk().getBook() and relies on &&
				// short-circuiting. Inactive links and inactive books are skipped.
				if ((subjectBook.getActive())&&(subjectBook.getPk()!=null)&&(subjectBook.getPk().getBook().getActive())) {
					Book book = subjectBook.getPk().getBook();
					boolean exist = false;
					for (BookPurchase bookPurchase: bookPurchases)
					{
						// Only active purchases count. A book whose only purchase is inactive gets
						// a new entry.
						if ((bookPurchase.getBook().equals(book))&&(bookPurchase.getActive().equals(true))) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						BookPurchase bookPurchase = new BookPurchase();
						bookPurchase.setUser(user);
						bookPurchase.setBook(book);
						bookPurchase.setPurchased(false);
						bookPurchase.setActive (true);
						bookPurchase.setDatePurchased(null);
						user.getBookPurchases().add(bookPurchase);
					}
				}
			}
			return userDao.updateUser(user);
		} catch (Exception he) {
			log.error(String.format("error during addSubject for user id [%d].", userId), he);
			throw new UserServiceException("ADD_SUBJECT_FOR_USER_FAIL", "Error adding a subject for user id", he);	
		}
	}

	@Override
	public User deleteSubject(Long userId, Long subjectId) {
		try {
			User user = this.userDao.findUserById(userId);
			List<UserSubject> userSubjects = user.getSubjects();
			universityDao.getSubject(subjectId);
			for (UserSubject userSubject: userSubjects) {
				if (userSubject.getPk().getSubject().getId().equals(subjectId))
				{
					user.getSubjects().remove(userSubject);
					userDao.deleteSubject(userSubject);
					// The break ends the for-each right after the list is modified. Continuing the
					// loop would make the iterator throw ConcurrentModificationException.
					break;
				}
			}
			return userDao.updateUser(user);
		} catch (Exception e) {
			log.error(String.format("error during deleteSubject for user id [%d].", userId), e);
			throw new UserServiceException("DELETE_SUBJECT_FOR_USER_FAIL", "Error deleting a subject for user", e);	
		}
	}

	@Override
	public User addBook(Long userId, Long bookId) {
		try {
			User user = this.userDao.findUserById(userId);
			Book book = universityDao.getBook(bookId);
			BookPurchase bookPurchase = new BookPurchase();
			if ((user!=null)&&(book!=null)) {
				bookPurchase.setUser(user);
				bookPurchase.setBook(book);
				bookPurchase.setPurchased(false);
				bookPurchase.setActive (true);
				bookPurchase.setDatePurchased(null);
				user.getBookPurchases().add(bookPurchase);
			}
			return userDao.updateUser(user);
		} catch (Exception he) {
			log.error(String.format("error during addBook for user id [%d].", userId), he);
			throw new UserServiceException("ADD_BOOK_FOR_USER_FAIL", "Error adding a book for user id", he);	
		}
	}

	@Override
	public User deleteBook(Long userId, Long bookId) {
		try {
			User user = userDao.findUserById(userId);
			List<BookPurchase> bookPurchases = user.getBookPurchases();
			for (BookPurchase bookPurchase: bookPurchases) {
				Book userBook = bookPurchase.getBook();
				// getPurchased and getActive are unboxed by the == comparisons.
				if ((bookPurchase.getPurchased()==false)&&(bookPurchase.getActive()==true)&&(userBook.getId().equals(bookId)))
				{
					user.getBookPurchases().remove(bookPurchase);
					userDao.deleteBookPurchase(bookPurchase);
					// Breaking right after the removal keeps the for-each from advancing over the
					// changed list.
					break;
				}
			}
			return userDao.updateUser(user);
		} catch (Exception he) {
			log.error(String.format("error during deleteBook for user id [%d].", userId), he);
			throw new UserServiceException("DELETE_BOOK_FOR_USER_FAIL", "Error deleting a book for user id", he);	
		}
	}

	@Override
	public PelbenoSession getPelbenoSession(String trackingCode) {
		return userDao.findSessionByTrackingCode(trackingCode);
	}

	@Override
	public List<Book> getPurchasedBooks(User user) {
		List<BookPurchase> purchasedBooks = userDao.getPurchasesForUser(user);
		if (purchasedBooks == null) {
			return null;
		}
		List<Book> retValList = new ArrayList<Book>(purchasedBooks.size());
		for (BookPurchase purchase : purchasedBooks) {
			retValList.add(purchase.getBook());
		}

		return retValList;
	}

	@Override
	public Boolean hasAccessToBook(Long userId, String isbn) {
		if (isbn == null || isbn.trim().isEmpty()) {
			throw new UserServiceException("ACCESS_DENIED", "Invalid bookId passed in for ACL assessment");
		}
		
		User user = userDao.findUserById(userId);
		
		List<BookPurchase> purchasedBooks = user.getBookPurchases();
		if (purchasedBooks == null) {
			return false;
		}

		for (BookPurchase purchase: purchasedBooks) {
			if (isbn.equals(purchase.getBook().getIsbn()) && purchase.getBook().getActive()) {
				return true;
			}
		}
		
		return false;
	}

	@Override
	public User findUserById(Long id) {
		return userDao.findUserById(id);
	}

	@Override
	public User addUniversity(Long userId, Long uniId) {
		try {
			User user = userDao.findUserById(userId);
			University university = universityDao.getUniversity(uniId);
			UserUniversityPK userUniversityPk = new UserUniversityPK();
			userUniversityPk.setUniversity(university);
			userUniversityPk.setUser(user);
			UserUniversity userUniversity = new UserUniversity();
			userUniversity.setPk(userUniversityPk);
			userUniversity.setActive(true);
			userUniversity.setStudent(true);
			userUniversity.setStaff(false);
			userUniversity.setStaffStatusVerified(false);
			user.getUniversities().add(userUniversity);
			return userDao.updateUser(user);
		} catch (Exception he) {
			log.error(String.format("error during addUniversity for user id [%d].", userId), he);
			throw new UserServiceException("ADD_UNIVERSITY_FOR_USER_FAIL", "Error adding a university for user id", he);	
		}
	}

	@Override
	public void deleteUniversity(Long userId, Long uniId) {
		try {
			User user = this.userDao.findUserById(userId);
			List<UserUniversity> universities = user.getUniversities();
			for (UserUniversity userUniversity: universities) {
				if (userUniversity.getPk().getUniversity().getId().equals(uniId))
				{
					user.getUniversities().remove(userUniversity);
					userDao.deleteUniversity(userUniversity);
					break;
				}
			}
		} catch (Exception e) {
			log.error(String.format("error during deleteSubject for user id [%d].", userId), e);
			throw new UserServiceException("DELETE_SUBJECT_FOR_USER_FAIL", "Error deleting a subject for user", e);	
		}
	}
	
	@Override
	public User updateBillingDetails(Long userId, String firstName, String lastName, String address, String suburb, String state, String postcode) {
		try {
			User user = userDao.findUserById(userId);
			user.setBillingFirstName(firstName);
			user.setBillingLastName(lastName);
			user.setBillingAddress(address);
			user.setBillingSuburb(suburb);
			user.setBillingState(state);
			user.setBillingPostcode(postcode);
			return this.userDao.updateUser(user);
		} catch (Exception e) {
			log.error(String.format("error while updating user's billing details. UserID[%d]", userId));
			throw new UserServiceException("ERR_UPDATE_BILLING_DETAILS", "Database Error while updating user's billing details", e);
		}
	}

	@Override
	public User updateCardDetails(Long userId, String paymentToken, String cardNumber, 
			String cardName, String cardExpiryMonth, String cardExpiryYear) {
		try {
			User user = userDao.findUserById(userId);
			user.setPaymentToken(paymentToken);
			user.setCardNumber(cardNumber);
			user.setCardName(cardName);
			user.setCardExpiryMonth(cardExpiryMonth);
			user.setCardExpiryYear(cardExpiryYear);
			return this.userDao.updateUser(user);
		} catch (Exception e) {
			String errMessage = String.format("error while updating user's payment token. UserID[%d]", userId); 
			log.error(errMessage);
			throw new UserServiceException("ERR_UPDATE_CARD_DETAILS", errMessage, e);
		}
	}

	@Override
	public User createUserWithFacebookIdentity(String email, String firstName, String lastName, String avatarUrl) {
		
		// check if there is an existing user in the database
		boolean isNewUser = true;
		// A null email counts as invalid. The user is still created, but there is no lookup and no
		// welcome email.
		boolean isValidEmail = (email == null ? false : CommonUtilities.isValidEmail(email));
		
		email = (email != null ? email.toLowerCase() : email);
		User pelbenoUser = null;
		
		// case 1: this is not a new Pelbeno user
		if (isValidEmail) {
			// This lookup and update sit outside the try below, so their failures are not turned
			// into ERROR_CREATE_FACEBOOK.
			User existingUser = this.userDao.findUserByEmailId(email);
			if (existingUser != null && existingUser.getEmailVerified()) {
				existingUser.setIsFbAuth(true);
				this.userDao.updateUser(existingUser);
				pelbenoUser = existingUser;
				isNewUser = false;
			}
		}
		
		// case 2: create a new Pelbeno user externally authenticated from Facebook
		try {
			if (isNewUser) {
				pelbenoUser = new User();
				pelbenoUser.setFirstName(firstName);
				pelbenoUser.setLastName(lastName);
				pelbenoUser.setIsFbAuth(true);
				pelbenoUser.setMiAuth(false);
				pelbenoUser.setAuthEmail(email);
				this.userDao.persistUser(pelbenoUser);
			}
			
			// The welcome email is sent only to new users with a valid address.
			if (isNewUser && isValidEmail) {
				// send a welcome email
				String welcomeEmailTemplate = EmailTemplateHelper.readEmailTemplate("welcome.txt");
				welcomeEmailTemplate = welcomeEmailTemplate.replace("{url}", this.domain);
				mailService.sendHtmlEmail("Welcome to PelbeNo", this.emailFrom, welcomeEmailTemplate,
						Arrays.asList(new String[] { email }), null, null);
			}
			
			// if it is a new Pelbeno user created from Facebook, upload its avatar
			if (isNewUser) {
				try {
					// The upload runs after persistUser because it needs the user's id. Its
					// failures are swallowed so that an avatar problem never stops account
					// creation.
					this.storageService.uploadAvatar(pelbenoUser.getId(), avatarUrl, AvatarSize.LARGE);
				} catch (Exception e) {
					// do nothing, can't upload avatar.
				}
			}
		} catch (Exception e) {
			String errString = String.format("Internal error while creatig Facebook identity for user [%s].", email);
			log.error(errString, e);
			throw new UserServiceException("ERROR_CREATE_FACEBOOK", errString);
		}
		
		return pelbenoUser;
	}

	@Override
	public User createUserWithTwitterIdentity(String userName, String profileImageUrl) {
		User pelbenoUser = null;
		
		try {
			String firstName = null, lastName = null;
			if (userName != null) {
				int firstSpace = userName.indexOf(' ');
				// "Ann Marie Lee" gives first name "Ann" and last name "Marie Lee", and "Prince"
				// gives only a first name. " Ann" has its space at index 0, so it is kept whole as
				// the first name.
				if (firstSpace > 0) {
					firstName = userName.substring(0, firstSpace);
					lastName = userName.substring(firstSpace + 1);
				} else {
					firstName = userName;
				}
			}
			
			pelbenoUser = new User();
			if (firstName != null) {
				pelbenoUser.setFirstName(firstName);
			}
			if (lastName != null) {
				pelbenoUser.setLastName(lastName);
			}
			pelbenoUser.setTwAuth(true);
			pelbenoUser.setMiAuth(false);
			this.userDao.persistUser(pelbenoUser);
			
			// upload the Twitter profile image as the new user's avatar
			try {
				// The upload runs after persistUser because it needs the generated id. Its
				// failures are ignored.
				this.storageService.uploadAvatar(pelbenoUser.getId(), profileImageUrl, AvatarSize.LARGE);
			} catch (Exception e) {
				// do nothing as can't upload avatar.
			}
		} catch (Exception e) {
			String errString = String.format("Internal error while creating Twitter identity for user [%s].", userName);
			log.error(errString, e);
			throw new UserServiceException("ERROR_CREATE_TWITTER", errString);
		}
		
		return pelbenoUser;
	}

	@Override
	public PelbenoSession signInWithSocialProvider(String provider, String providerUserId, String pelbenoUserId) {
		if (provider == null || provider.trim().isEmpty()) {
			String errMsg = "No provider specified to sign in with.";
			log.error(errMsg);
			throw new UserServiceException("EMTPY_PROVIDER", errMsg);
		}
		
		if (pelbenoUserId == null || pelbenoUserId.trim().isEmpty()) {
			String errMsg = "No UserID specified to sign in with.";
			log.error(errMsg);
			throw new UserServiceException("EMTPY_USERID", errMsg);
		}

		Long userId = null;
		
		try {
			// Text that is not a number, such as "12a", throws NumberFormatException, which is
			// reported as INVALID_USERID.
			userId = Long.valueOf(pelbenoUserId);
		} catch (Exception e) {
			String errMsg = String.format("Invalid UserID provided to sign in with: [%s]", pelbenoUserId);
			log.error(errMsg);
			throw new UserServiceException("INVALID_USERID", errMsg);
		}
		
		// start doing sign in
		User user = null;
		
		try  {
			user = userDao.findUserById(userId);
			
			if (user == null) {
				String errMsg = String.format("User with ID [%d] not found during sign-in.", userId);
				log.warn(errMsg);
				// This exception is caught by the general catch below. The caller therefore sees
				// ERR_SIGNIN, not USER_NOT_FOUND.
				throw new UserServiceException("USER_NOT_FOUND", errMsg);
			}
				
			// Security measures: 
			// - inactive user
			// - user is not linked to specified provider
			// - user has no connectivity with specified provider
			// - user doesn't have the connectivity specified with specified provider
			
			if (!user.getActive()) {
				String errMsg = String.format("Attempt to sign in with inactive user. Provider [%s], ProviderUserID [%s], PelbenoUserID [%s]",
						provider, providerUserId, pelbenoUserId);
				// Every IllegalStateException in this block also ends up as ERR_SIGNIN, with its
				// message kept only in the log.
				throw new IllegalStateException(errMsg);
			}
			
			if (("facebook".equals(provider) && !user.getIsFbAuth()) || ("twitter".equals(provider) && !user.getTwAuth())) {
				String errMsg = String.format("Attempt to sign in with missing social credentials. Provider [%s], ProviderUserID [%s], PelbenoUserID [%s]",
						provider, providerUserId, pelbenoUserId);
				throw new IllegalStateException(errMsg);
			}
			
			// make sure that the provider and providerUserID has correct connectivity with
			// the userID

			List<UserConnection> socialConnections = this.userDao.findSocialConnectionsForUser(pelbenoUserId, provider);
			
			if (socialConnections == null || socialConnections.isEmpty()) {
				String errMsg = String.format(
						"Attempt to sign in with missing social connections. Provider [%s], ProviderUserID [%s], PelbenoUserID [%s]",
						provider, providerUserId, pelbenoUserId);
				throw new IllegalStateException(errMsg);
			}
			
			boolean found = false;
			for (UserConnection connection : socialConnections) {
				// Any connection whose provider user id matches is enough. The loop keeps going
				// after a match without changing the result.
				if (connection.getPk().getProviderUserId().equals(providerUserId)) {
					found = true;
				}
			}
			if (!found) {
				String errMsg = String
						.format("Attempt to sign in with invalid social credentials. Provider [%s], ProviderUserID [%s], PelbenoUserID [%s]",
								provider, providerUserId, pelbenoUserId);
				throw new IllegalStateException(errMsg);
			}
	
			return this.userDao.createPelbenoSessionForUser(user);
		} catch (HibernateException he) {
			String errMsg = String.format("Database error during sign-in for user [%d].", userId);
			log.error(errMsg, he);
			throw new UserServiceException("ERR_SIGNIN", errMsg);
		} catch (Exception e) {
			String errMsg = String.format("Internal error during sign-in for user [%d].", userId);
			log.error(errMsg, e);
			throw new UserServiceException("ERR_SIGNIN", errMsg);
		}
	}

	@Override
	public void applySessionLimitForUser(Long userId) {
		try {
			List<PelbenoSession> sessions = this.userDao.getActiveUserSessionsSorted(userId);	
			if (sessions == null || sessions.isEmpty() || sessions.size() <= this.concurrentSessionLimit) {
				return;
			}
			
			int n2Delete = sessions.size() - this.concurrentSessionLimit;
			for (int i = 0; i < n2Delete; i++) {
				this.userDao.deletePelbenoSession(sessions.get(i));
			}
		} catch (Exception e) {
			log.error(String.format("Internal error while applying concurrent session limit of [%d] for userId [%d].",
					this.concurrentSessionLimit, userId),	e);
		}
	}
	
	@Override
	public void markUserOnboarded(Long userId) {
		try {
			User user = this.userDao.findUserById(userId);
			user.setOnboarded(true);
			this.userDao.updateUser(user);
		} catch (Exception e) {
			log.error(String.format("Internal error while marking userId [%d] onboarded.", userId),	e);
		}
	}

}

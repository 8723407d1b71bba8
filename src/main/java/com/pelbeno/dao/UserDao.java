/*
 * Reads and writes users and the records that hang off them: login sessions, activation and
 * password-reset tokens, subject, university and purchase links, and social connections. Each call
 * uses the Hibernate session of the current Spring transaction opened by the class-level
 * @Transactional. Login sessions get a random UUID tracking code and an expiry computed from the
 * configured lifetime in days. Activation and password-reset records get a 32-character hex id and
 * expire five days after creation, and their lookups ignore expired rows. Several writes flush at
 * once so generated ids exist before the method returns.
 */
package com.pelbeno.dao;

import com.pelbeno.model.BookPurchase;
import com.pelbeno.model.PelbenoSession;
import com.pelbeno.model.SubjectBook;
import com.pelbeno.model.User;
import com.pelbeno.model.UserConnection;
import com.pelbeno.model.UserSubject;
import com.pelbeno.model.UserUniversity;
import com.pelbeno.model.log.LogActivation;
import com.pelbeno.model.log.LogRequestPassword;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.hibernate.HibernateException;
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
public class UserDao {

	static final Logger log = LoggerFactory.getLogger(UserDao.class);

	@Autowired(required = true)
	private SessionFactory sessionFactory;

	@Autowired(required = true)
	private UniversityDao universityDao;

	@Value("${pelbeno.session.default.livespan}")
	private String defaultSessionLivespan;
	
	/* loads the user associated with the given id */		
	public User findUserById(Long id) {
		Session session = this.sessionFactory.getCurrentSession();

		// load gives a proxy without a query. findOrCreateBookPurchase and
		// findBookPurchaseByPaymentAccessCode pass it straight into their queries as a parameter.
		return (User) session.load(User.class, id);
	}	

	/*
	 * Looks up the active user with miAuth set for the given email
	 */
	public User findUserByEmailId(String email) {

		Session session = this.sessionFactory.getCurrentSession();

		Query query = session
				.createQuery("from User u where u.miAuth = ? and u.authEmail = ? and u.active = ?");

		query.setParameter(0, true);
		// The email is lowercased before matching, so authEmail must be stored in lower case to be
		// found, and a null email throws NullPointerException.
		query.setParameter(1, email.toLowerCase());
		query.setParameter(2, true);

		return (User) query.uniqueResult();
	}

	/*
	 * looks up the PelbenoSession associated with the given session tracking code
	 */
	public PelbenoSession findSessionByTrackingCode(String trackingCode) {

		Session session = this.sessionFactory.getCurrentSession();

		Query query = session
				.createQuery("from PelbenoSession s where s.sessionid = ?");

		query.setParameter(0, trackingCode);

		// Returns null when no session has this tracking code.
		return (PelbenoSession) query.uniqueResult();

	}

	@SuppressWarnings("unchecked")
	public List<PelbenoSession> getActiveUserSessionsSorted(Long userId) {

		Session session = this.sessionFactory.getCurrentSession();
		Query query = session
				.createQuery("from PelbenoSession s where s.user.id = ? and s.status = ? order by s.expiryDate");
		query.setParameter(0, userId);
		query.setParameter(1, PelbenoSession.UserSessionStatus.A);

		return query.list();
	}

	public User persistUser(User user) {
		Session session = this.sessionFactory.getCurrentSession();
		session.persist(user);
		// will have to force a flush here to get the User created + ID created
		// before we return
		session.flush();
		return user;
	}

	public User updateUser(User user) {
		Session session = this.sessionFactory.getCurrentSession();
		// saveOrUpdate inserts a transient user or reattaches a detached one. There is no flush,
		// so the write happens when the session flushes.
		session.saveOrUpdate(user);
		return user;
	}	
	
	/*
	 * returns null if we get a HibernateException trying to refresh the user
	 */
	public User refreshUser(User user) {
		try {
			Session session = this.sessionFactory.getCurrentSession();
			// refresh reloads the user from the database and overwrites any unflushed changes on
			// the object. A failure is logged and turned into a null return, which callers must
			// check.
			session.refresh(user);
			return user;
		} catch (org.hibernate.HibernateException he) {
			log.error("Error refreshing user", he);
			return null;
		}
	}	

	public boolean setUserRole(long role) {
		this.sessionFactory.getCurrentSession();
		return true;
	}

	public PelbenoSession createPelbenoSessionForUser(User user) {

		Session session = this.sessionFactory.getCurrentSession();
		// The user is reloaded first so it reflects the database before the new session is linked
		// to it.
		session.refresh(user);
		PelbenoSession pelbenoSession = new PelbenoSession(UUID.randomUUID()
				.toString());

		// Expiry is now plus the configured session lifetime, in days.
		Date expiryDate = new Date();

		// The lifetime is read in days. For example, "30" adds 30*24*3600*1000 = 2,592,000,000 ms.
		// Long.parseLong makes the product a long, so it does not overflow int. trim tolerates
		// surrounding spaces, and a non-numeric value throws NumberFormatException.
		expiryDate.setTime(expiryDate.getTime() + Long.parseLong(defaultSessionLivespan.trim()) * 24 * 3600 * 1000);

		pelbenoSession.setExpiryDate(expiryDate);
		pelbenoSession.setUser(user);
		pelbenoSession.setStatus(PelbenoSession.UserSessionStatus.A);

		session.persist(pelbenoSession);
		session.flush();
		// After the new session row is flushed, the user is reloaded from the database again.
		session.refresh(user);

		return pelbenoSession;
	}

	public void deletePelbenoSession(PelbenoSession miSession) {
		Session session = this.sessionFactory.getCurrentSession();
		// The session row is removed when the session flushes.
		session.delete(miSession);
	}

	public LogActivation addLogActivation(User forUser) {
		try {
			Session session = this.sessionFactory.getCurrentSession();
			LogActivation logActivation = new LogActivation();

			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			// Calendar.add moves the expiry exactly five calendar days ahead, rolling over month
			// and year ends.
			c.add(Calendar.DATE, 5);
			Date date = c.getTime();

			logActivation.setDateExpired(date);

			// Removing the four hyphens from the UUID leaves a 32-character hex code.
			String generatedId = UUID.randomUUID().toString().replaceAll("-", "");
			logActivation.setGeneratedId(generatedId);
			logActivation.setUser(forUser);
			// The user is reloaded from the database before the activation record that points to
			// it is persisted.
			session.refresh(forUser);
			session.persist(logActivation);
			session.flush();

			return logActivation;
		} catch (HibernateException ex) {
			// On failure the error is only logged, and the method falls through to return null.
			log.error("Error storing the activation code", ex);
		}

		return null;

	}

	public LogActivation getLogActivationByGeneratedId(String generatedId) {

		try {
			Session session = this.sessionFactory.getCurrentSession();

			Query query = session
					.createQuery("from LogActivation l left join fetch l.user u where l.generatedId = ? and  l.dateExpired > ?");
			query.setParameter(0, generatedId);
			query.setParameter(1, new Date());

			return (LogActivation) query.uniqueResult();
		} catch (HibernateException ex) {
			log.error("Error looking up the activation code", ex);
		}

		return null;

	}

	/*
	 * Returns the LogRequestPassword object after adding it
	 */
	public LogRequestPassword addLogRequestPassword(User user) {
		try {
			Session session = this.sessionFactory.getCurrentSession();
			LogRequestPassword logRequestPassword = new LogRequestPassword();

			Calendar c = Calendar.getInstance();
			c.setTime(new Date());
			c.add(Calendar.DATE, 5);
			Date date = c.getTime();

			logRequestPassword.setDateExpired(date);

			String generatedId = UUID.randomUUID().toString().replaceAll("-", "");
			logRequestPassword.setGeneratedId(generatedId);
			logRequestPassword.setUser(user);

			// For this new, transient object, saveOrUpdate performs an insert, and the flush
			// writes it before the id is returned.
			session.saveOrUpdate(logRequestPassword);
			session.flush();

			return logRequestPassword;
		} catch (HibernateException ex) {
			log.error("Error storing the password reset request", ex);
		}

		return null;

	}

	/*
	 * @param generatedId the generated id to find the reset password request
	 * with
	 * 
	 * @returns the LogRequestPassword object
	 */
	public LogRequestPassword getLogRequestPasswordByGeneratedId(
			String generatedId) {

		try {
			Session session = this.sessionFactory.getCurrentSession();

			Query query = session
					.createQuery("from LogRequestPassword l left join fetch l.user u where l.generatedId = ? and  l.dateExpired > ?");
			query.setParameter(0, generatedId);
			query.setParameter(1, new Date());

			return (LogRequestPassword) query.uniqueResult();
		} catch (HibernateException ex) {
			log.error("Error looking up the password reset request", ex);
		}

		return null;

	}
	
	public List<SubjectBook> getUserSubjectBooks(Long userId, Long uniId) {
		Session session = this.sessionFactory.getCurrentSession();

		Query query = session
				.createQuery("from SubjectBook sb left join fetch sb.pk.subject.users u where u.pk.user.id = ? and sb.pk.subject.university.id = ? and sb.active = true and sb.pk.subject.active = true and sb.pk.subject.university.active = true");
		query.setParameter(0, userId);
		query.setParameter(1, uniId);

		return query.list();
	}
	
	

	
	public List<BookPurchase> getPurchasesForUser(User user){
		Session session = this.sessionFactory.getCurrentSession();

		Query query = session
				.createQuery("from BookPurchase where user = ? and active = ?");
		query.setParameter(0, user);
		query.setParameter(1, true);
		
		return query.list();
	}
	
	
	public void deleteSubject(UserSubject userSubject) {
		Session session = this.sessionFactory.getCurrentSession();
		session.delete(userSubject);
	}
	
	public void deleteBookPurchase(BookPurchase bookPurchase) {
		Session session = this.sessionFactory.getCurrentSession();
		session.delete(bookPurchase);
	}
	
	public void deleteSubject(Long userId, Long subjectId) {
		Session session = this.sessionFactory.getCurrentSession();
		// The user comes from load, so iterating its subjects below triggers the actual reads.
		User user = (User) session.load(User.class, userId);
		
		// remove through the iterator so the loop can go on after a removal
		Iterator<UserSubject> iterator = user.getSubjects().iterator();
		while (iterator.hasNext()) {
			UserSubject userSubject = iterator.next();
			// equals compares the Long values; == would compare boxed references and could miss
			// equal ids.
			if (userSubject.getPk().getSubject().getId().equals(subjectId)) {
				iterator.remove();
				// The link is removed from the user's collection as well as deleted, so the
				// in-memory subjects stay consistent with the database.
				session.delete(userSubject);
			}
		}

	}
	
	public void deleteUniversity(UserUniversity userUniversity) {
		
		Session session = this.sessionFactory.getCurrentSession();
		session.delete(userUniversity);

	}	
	
	
	public List<UserConnection> findSocialConnectionsForUser(String pelbenoUserId, String provider) {
		Session session = this.sessionFactory.getCurrentSession();
		
		Query query = session
				.createQuery("from UserConnection where userid = ? and providerid = ?");
		// The user id is matched as a string against the userid column, so the caller passes it
		// already converted.
		query.setParameter(0, pelbenoUserId);
		query.setParameter(1, provider);

		return query.list();
	}	

}

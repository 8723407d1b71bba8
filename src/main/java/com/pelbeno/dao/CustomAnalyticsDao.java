/*
 * Stores analytics events through the Hibernate session of the current Spring transaction.
 */
package com.pelbeno.dao;

import com.pelbeno.model.AnalyticsEvent;

import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class CustomAnalyticsDao {

	static final Logger log = LoggerFactory
			.getLogger(CustomAnalyticsDao.class);
	
	@Autowired(required = true)
	private SessionFactory sessionFactory;
	
	public void logEvent(AnalyticsEvent evt) {
		Session currentSession = 
				sessionFactory.getCurrentSession();

		// save assigns the identifier and schedules the insert. With no explicit flush, the row is
		// written when the session next flushes, at the latest on commit.
		currentSession.save(evt);
	}
	
}

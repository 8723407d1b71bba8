/*
 * Stores analytics events through CustomAnalyticsDao. Both logEvent methods are marked @Async, so
 * when Spring's async support proxies this bean, the caller returns without waiting for the write.
 * In either case every building or DAO failure is caught and only logged.
 */
package com.pelbeno.service.analytics;

import com.pelbeno.dao.CustomAnalyticsDao;
import com.pelbeno.model.AnalyticsEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class LocalCustomAnalyticsServiceImpl implements CustomAnalyticsService{

	static final Logger log = LoggerFactory.getLogger(LocalCustomAnalyticsServiceImpl.class);
	
	@Autowired
	private CustomAnalyticsDao dao;
	
	/*
	 * failures while logging are only reported, never passed on to the caller
	 */
	@Override
	@Async
	public void logEvent( EventType eventType, Long userId, String sessionId, 
		String isbn, String url, String otherDetails )
	{
		AnalyticsEvent evt = null;
		try{
			// This overload sets only type, user, session, ISBN, URL and details. User agent, IP
			// address, operating system, browser and device type stay unset, unlike events filled
			// by AnalyticsEventBuilder.withTelemetryData.
			evt = new AnalyticsEvent();
			evt.setEventType(eventType);
			evt.setUserId(userId);
			evt.setPelbenoSessionId(sessionId);
			evt.setIsbn(isbn);
			evt.setUrl(url);
			evt.setDetails(otherDetails);
			
			dao.logEvent(evt);
		}catch( Throwable metricIgnore ){
			log.error( metricIgnore.getMessage(), metricIgnore );
		}
	}

	@Override
	@Async
	public void logEvent(AnalyticsEvent evt) {
		try{
			dao.logEvent(evt);
		}catch( Throwable metricIgnore ){
			log.error( metricIgnore.getMessage(), metricIgnore );
		}
	}	
}

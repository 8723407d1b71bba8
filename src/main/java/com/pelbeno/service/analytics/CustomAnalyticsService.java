/*
 * Contract for recording analytics events, either from separate fields or from a built
 * AnalyticsEvent.
 */
package com.pelbeno.service.analytics;

import com.pelbeno.model.AnalyticsEvent;

public interface CustomAnalyticsService{
	void logEvent( EventType eventType, Long userId, String pelbenoSessionId, String isbn, String url, String otherDetails );
	void logEvent( AnalyticsEvent evt );
}

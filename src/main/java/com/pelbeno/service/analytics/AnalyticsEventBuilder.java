/*
 * Fills one AnalyticsEvent through chained with* calls and hands it out from build. Each call
 * overwrites the field it sets, so the last call for a field wins. withTelemetryData sets user id,
 * session id, url, operating system, browser and device type at once, so call the single setters
 * after it to override those. build returns the same instance every time, so with* calls made
 * after build still change the event it returned.
 */
package com.pelbeno.service.analytics;

import com.pelbeno.model.AnalyticsEvent;

/*
 * the builder pattern for AnalyticsEvent
 */
public class AnalyticsEventBuilder{
	private AnalyticsEvent evt  = new AnalyticsEvent();
	
	public AnalyticsEventBuilder withEventType( EventType type ){
		evt.setEventType(type);
		return this;
	}
	
	public AnalyticsEventBuilder withUserId(Long userId){
		evt.setUserId(userId );
		return this;
	}
	
	public AnalyticsEventBuilder withSessionId( String sessionId ){
		evt.setPelbenoSessionId(sessionId );
		return this;
	}
	
	public AnalyticsEventBuilder withIsbn( String isbn ){
		evt.setIsbn(isbn);
		return this;
	}
	
	public AnalyticsEventBuilder withUrl( String url ){
		evt.setUrl(url);
		return this;
	}
	
	public AnalyticsEventBuilder withDetails( String details ){
		evt.setDetails(details);
		return this;
	}
	
	public AnalyticsEventBuilder withError(String errMsg){
		evt.setErrorMessage(errMsg);
		return this;
	}
	
	public AnalyticsEventBuilder withOperatingSystem(String os){
		evt.setOperatingSystem(os);
		return this;
	}
	
	public AnalyticsEventBuilder withBrowser(String browser){
		evt.setBrowser(browser);
		return this;
	}
	
	public AnalyticsEventBuilder withDeviceType(String deviceType ){
		evt.setDeviceType(deviceType);
		return this;
	}

	public AnalyticsEventBuilder withTelemetryData(RequestTelemetryDto telemetryDto) {
		// A null DTO leaves the event untouched, so callers without request data can pass it
		// without checking.
		if( telemetryDto == null)
			return this;
		
		evt.setUserId(telemetryDto.getUserId());
		evt.setPelbenoSessionId(telemetryDto.getPelbenoSessionId());
		evt.setUrl(telemetryDto.getRequestUri());
		evt.setUserAgent(telemetryDto.getUserAgent());
		evt.setIpAddress(telemetryDto.getIpAddress());
		evt.setOperatingSystem(telemetryDto.getOperatingSystem());
		evt.setBrowser(telemetryDto.getBrowser());
		evt.setDeviceType(telemetryDto.getDeviceType());
		
		return this;		
	}
	
	public AnalyticsEvent build(){
		return evt;
	}
}

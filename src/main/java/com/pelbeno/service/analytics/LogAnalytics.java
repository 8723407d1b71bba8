/*
 * Marks methods for AnalyticsViewLoggingAspect with an event type and tag, or parameters to log
 * under value as key; runtime retention allows reflection.
 */
package com.pelbeno.service.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
public @interface LogAnalytics{
	EventType eventType() default EventType.ACCESS_VIEW;
	String value() default "";
}

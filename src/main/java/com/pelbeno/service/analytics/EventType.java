/*
 * Kinds of analytics event; ACCESS_VIEW is the LogAnalytics annotation's default.
 */
package com.pelbeno.service.analytics;

public enum EventType{
	ACCESS_VIEW,
	ACTIVATION,
	READ,
	HIGHLIGHT,
	NOTE,
	PURCHASE,
	SEARCH
}

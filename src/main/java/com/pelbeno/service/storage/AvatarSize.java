/*
 * Avatar sizes; each keeps its lower-case name for avatar keys, and the lookup ignores case and
 * returns null for null or unknown names.
 */
package com.pelbeno.service.storage;

public enum AvatarSize {
	LARGE,
	MEDIUM,
	SMALL;

	private final String nameLower = toString().toLowerCase();

	public String nameLowerCase() {
		return nameLower;
	}

	// Returns null when enum does not exist
	public static AvatarSize valueOfCaseInsensitive(String val) {
		try {
			return valueOf(val.toUpperCase());
		}
		catch (Exception e) {
			return null;
		}
	}

}

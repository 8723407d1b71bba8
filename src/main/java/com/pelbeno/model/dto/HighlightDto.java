/*
 * Plain bean for one highlight: an id and a color, plus a nested UserDto and LocationDto. Every
 * field is null until a setter fills it.
 */
package com.pelbeno.model.dto;

/**
 * JSON view of a highlight.
 */
public class HighlightDto {
	private Long id;
	private String color;
	private UserDto user;
	private LocationDto location;

	public HighlightDto() {
	}

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public UserDto getUser() {
		return user;
	}
	public void setUser(UserDto user) {
		this.user = user;
	}
	public LocationDto getLocation() {
		return location;
	}
	public void setLocation(LocationDto location) {
		this.location = location;
	}
}

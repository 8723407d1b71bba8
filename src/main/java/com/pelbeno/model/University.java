/*
 * Maps one row of the university table: a name, an active flag for shadow deletes that starts
 * true, and a hash tag whose text is stored in this same row.
 */
package com.pelbeno.model;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "university")
public class University extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	// flag that is used to shadow-delete the object
	@Column(name = "active", nullable = false)
	private Boolean active = true;

	/**
	 * Embedded, so the tag lives in the hash_tag column of this table. When that column is null,
	 * Hibernate loads this field as null rather than as an empty HashTag.
	 */
	@Embedded
	private HashTag hashTag;

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public HashTag getHashTag() {
		return hashTag;
	}
	public void setHashTag(HashTag hashTag) {
		this.hashTag = hashTag;
	}
}

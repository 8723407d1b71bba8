/*
 * Maps one row of the subject table: a name, subject number, semester and year held as free
 * strings, the university the subject belongs to, and an active flag for shadow deletes. The books
 * and users lists are the inverse sides of the subject field in the SubjectBook and UserSubject
 * keys. Hibernate fills both when it loads a subject, but neither writes links. New instances
 * start active with both lists empty.
 */
package com.pelbeno.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A subject taught at a university, with the books set for it and the users taking it.
 */
@Entity
@Table(name = "subject")
public class Subject extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "name")
	private String name;

	@Column(name = "subject_number")
	private String subjectNumber;

	@Column(name = "semester")
	private String semester;

	@Column(name = "year")
	private String year;

	/**
	 * Owning side of the link to University, written to the uniid column; leaving it null stores
	 * the subject with no university.
	 */
	@ManyToOne
	@JoinColumn(name = "uniid")
	private University university;

	// flag that is used to shadow-delete the object
	@Column(name = "active", nullable = false)
	private Boolean active = true;

	@OneToMany(mappedBy = "pk.subject")
	private List<SubjectBook> books = new ArrayList<SubjectBook>();

	/**
	 * Unlike User's subjects list, this one has no cascade, so saving a subject does not save the
	 * UserSubject rows in it.
	 */
	@OneToMany(mappedBy = "pk.subject")
	private List<UserSubject> users = new ArrayList<UserSubject>();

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
	public String getSubjectNumber() {
		return subjectNumber;
	}
	public void setSubjectNumber(String subjectNumber) {
		this.subjectNumber = subjectNumber;
	}
	public String getSemester() {
		return semester;
	}
	public void setSemester(String semester) {
		this.semester = semester;
	}
	public String getYear() {
		return year;
	}
	public void setYear(String year) {
		this.year = year;
	}
	public University getUniversity() {
		return university;
	}
	public void setUniversity(University university) {
		this.university = university;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public List<SubjectBook> getBooks() {
		return books;
	}
	public void setBooks(List<SubjectBook> books) {
		this.books = books;
	}
	public List<UserSubject> getUsers() {
		return users;
	}
	public void setUsers(List<UserSubject> users) {
		this.users = users;
	}
}

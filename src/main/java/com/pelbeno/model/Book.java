/*
 * Maps one row of the book table: its isbn, title, subtitle, author, description, price and active
 * flag, together with the subjects the book is set for. A new instance starts active with an empty
 * subjects list, and the database assigns the id on insert.
 */
package com.pelbeno.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "book")
public class Book extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "isbn")
	private String isbn;

	@Column(name = "title")
	private String title;

	@Column(name = "subtitle")
	private String subtitle;

	@Column(name = "author")
	private String author;

	@Column(name = "description", length = 4000)
	private String description;

	// price in cents
	@Column(name = "price")
	private Long price;

	// flag that is used to shadow-delete the object
	@Column(name = "active", nullable = false)
	private Boolean active = true;

	/**
	 * mappedBy names the book field inside SubjectBook's embedded key, so this list is the inverse
	 * side. Hibernate fills it on load, but adding or removing entries here writes nothing, and
	 * SubjectBook rows have to be saved on their own.
	 */
	@OneToMany(mappedBy = "pk.book")
	private List<SubjectBook> subjects = new ArrayList<SubjectBook>();

	public Long getId() {
		return id;
	}
	public void setId(Long id) {
		this.id = id;
	}
	public String getIsbn() {
		return isbn;
	}
	public void setIsbn(String isbn) {
		this.isbn = isbn;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getSubtitle() {
		return subtitle;
	}
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getPrice() {
		return price;
	}
	public void setPrice(Long price) {
		this.price = price;
	}
	/**
	 * Returns the wrapper, so a null passed to setActive comes back as null; because the column is
	 * non-null, such a value fails when the row is flushed.
	 */
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public List<SubjectBook> getSubjects() {
		return subjects;
	}
	public void setSubjects(List<SubjectBook> subjects) {
		this.subjects = subjects;
	}
}

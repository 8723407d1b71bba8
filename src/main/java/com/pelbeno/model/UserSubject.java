/*
 * Maps the user_subject link table associating a user with a subject, keyed by the user and
 * subject pair in UserSubjectPK. Two independent role flags, tutor and lecturer, default to false,
 * so a plain link carries neither role. The active flag defaults to true.
 */
package com.pelbeno.model;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "user_subject")
@AssociationOverrides({ 
	// Points the user and subject associations inside the embedded key at the userid and subjectid
	// columns of this table.
	@AssociationOverride(name = "pk.user",
		joinColumns = @JoinColumn(name = "userid")),
	@AssociationOverride(name = "pk.subject",
		joinColumns = @JoinColumn(name = "subjectid")) 
})
public class UserSubject extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;
	
	@EmbeddedId
	private UserSubjectPK pk = new UserSubjectPK();
	
	// required standard boolean field, defaults to true
	// to indicate the @Entity is active 
	@Column(name="active", nullable=false)
	private Boolean active = true;
	
	// Both role flags are non-nullable and independent, so one row can mark a user as tutor and
	// lecturer at once.
	@Column(name="tutor", nullable=false)
	private Boolean tutor = false;
		
	@Column(name="lecturer", nullable=false)
	private Boolean lecturer = false;
		
	public UserSubjectPK getPk() {
		return pk;
	}

	public void setPk(UserSubjectPK pk) {
		this.pk = pk;
	}
	
	public Boolean getTutor() {
		return tutor;
	}
	public void setTutor(Boolean tutor) {
		this.tutor = tutor;
	}
	
	public Boolean getLecturer() {
		return lecturer;
	}
	public void setLecturer(Boolean lecturer) {
		this.lecturer = lecturer;
	}

	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
}

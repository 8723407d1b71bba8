/*
 * Maps the subject_book link table joining a subject to a book. The pair forms the composite key
 * held in SubjectBookPK, and an active flag marks whether the link is still in use.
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
@Table(name = "subject_book")
@AssociationOverrides({ 
	// Without these overrides, the foreign key column names would come from the embedded key's own
	// mapping rather than subjectid and bookid.
	@AssociationOverride(name = "pk.subject", joinColumns = @JoinColumn(name = "subjectid")),
	@AssociationOverride(name = "pk.book", joinColumns = @JoinColumn(name = "bookid")) 
})
public class SubjectBook extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;
	
	// The key is created with the instance, so its parts can be set through getPk() on a new row,
	// while setPk replaces the row's identity.
	@EmbeddedId
	private SubjectBookPK pk = new SubjectBookPK();
	
	// required standard boolean field, defaults to true
	// to indicate the @Entity is active 
	@Column(name="active", nullable=false)
	private Boolean active = true;

	public SubjectBookPK getPk() {
		return pk;
	}

	public void setPk(SubjectBookPK pk) {
		this.pk = pk;
	}

	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
}

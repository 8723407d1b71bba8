package com.pelbeno.model;

import javax.persistence.AssociationOverride;
import javax.persistence.AssociationOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.Table;

@Entity
@Table(name = "user_university")
@AssociationOverrides({ 
	@AssociationOverride(name = "pk.user",
		joinColumns = @JoinColumn(name = "userid")),
	@AssociationOverride(name = "pk.university",
		joinColumns = @JoinColumn(name = "uniid")) 
})
public class UserUniversity extends AbstractPelbenoEntity {
	
	private static final long serialVersionUID = 1L;
	
	@EmbeddedId
	private UserUniversityPK pk = new UserUniversityPK();
	
	// UC USAGE: User Verification
	@Column (name = "student_number")
	private String studentNumber;
	
	// UC USAGE: User Verification
	@Column(name = "student", nullable = false)
	private Boolean student;
	
	// UC USAGE: User Verification
	@Column(name = "staff", nullable = false)
	private Boolean staff;
	
	// UC USAGE: User Verification
	// this field exists to allow a human administrator to
	// manually verify the staff membership of the platform 
	// user.
	@Column(name = "staffverified", nullable = false)
	private Boolean staffStatusVerified = false;
	
	// flag that is used to shadow-delete the object
	@Column(name = "active", nullable = false)
	private Boolean active = true;
	
	public UserUniversityPK getPk() {
		return pk;
	}
	public void setPk(UserUniversityPK pk) {
		this.pk = pk;
	}
	public Boolean getActive() {
		return active;
	}
	public void setActive(Boolean active) {
		this.active = active;
	}
	public String getStudentNumber() {
		return studentNumber;
	}
	public void setStudentNumber(String studentNumber) {
		this.studentNumber = studentNumber;
	}
	public Boolean getStudent() {
		return student;
	}
	public void setStudent(Boolean student) {
		this.student = student;
	}
	public Boolean getStaff() {
		return staff;
	}
	public void setStaff(Boolean staff) {
		this.staff = staff;
	}
	public Boolean getStaffStatusVerified() {
		return staffStatusVerified;
	}
	public void setStaffStatusVerified(Boolean staffStatusVerified) {
		this.staffStatusVerified = staffStatusVerified;
	}	
}

package com.pelbeno.model;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * A social network connection of a user, read from the table that Spring Social's
 * JdbcUsersConnectionRepository keeps.
 */
@Entity
@Table(name = "UserConnection")
public class UserConnection extends AbstractPelbenoEntity {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private UserConnectionPK pk;

	public UserConnectionPK getPk() {
		return pk;
	}

	public void setPk(UserConnectionPK pk) {
		this.pk = pk;
	}
}

package com.pelbeno.model;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/**
 * Common superclass of every Pelbeno entity.
 */
@MappedSuperclass
public abstract class AbstractPelbenoEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}

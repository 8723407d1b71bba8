package com.pelbeno.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * The hash tag of a university, embedded in its row.
 */
@Embeddable
public class HashTag implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "hash_tag")
	private String tag;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}

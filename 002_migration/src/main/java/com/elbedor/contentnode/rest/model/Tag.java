package com.elbedor.contentnode.rest.model;

import java.io.Serializable;

/**
 * REST model of a tag: its id, name and construct.
 */
public class Tag implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;

	private String name;

	private Integer constructId;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Integer getConstructId() {
		return constructId;
	}

	public void setConstructId(Integer constructId) {
		this.constructId = constructId;
	}
}

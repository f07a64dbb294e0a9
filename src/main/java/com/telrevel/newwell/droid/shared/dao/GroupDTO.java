/*
 * Holds a group's id, name, description and publicity flag, either filled by setters after the
 * empty constructor or built in one call for a new group.
 */
package com.telrevel.newwell.droid.shared.dao;

/**
 * Group summary for creating and listing public groups. public1 is Group's publicity: 1 private,
 * 2 public.
 */
public class GroupDTO {
	private Integer id;
	private String name;
	private String description;
	/**
	 * An Integer, so null means unset rather than either publicity value.
	 */
	private Integer public1;
	
	public GroupDTO()
	{
	}
	
	/**
	 * Builds a group to create; the id stays null until setId is called.
	 */
	public GroupDTO(String name, String description, Integer public1)
	{
		this.name = name;
		this.description = description;
		this.public1 = public1;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setPublic1(Integer public1) {
		this.public1 = public1;
	}

	public Integer getPublic1() {
		return public1;
	}
}

/*
 * Bean for a user's id and first and last name; the no-argument constructor leaves all three null
 * until their setters run.
 */
package com.telrevel.newwell.droid.shared.dao;

public class User {
	private Integer id;
	private String firstName;
	private String lastName;
	
	public User()
	{
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getLastName() {
		return lastName;
	}
}

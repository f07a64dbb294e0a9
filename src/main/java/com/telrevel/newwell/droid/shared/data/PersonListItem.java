package com.telrevel.newwell.droid.shared.data;

import java.util.Date;

/**
 * A row of the person list: SinglePersonInfo's name, pulse (-1 for no reading) and intensity, with
 * the competitor or user id and the time of the data.
 */
public class PersonListItem extends SinglePersonInfo {
	private Integer id;
	private Date updated;
	
	public PersonListItem(Integer id, String name, double intensity, int pulse, Date updated) {
		this.id = id;
		this.updated = updated;
		setName(name);
		setIntensity(intensity);
		setPulse(pulse);
	}

	public Integer getId() {
		return id;
	}
}

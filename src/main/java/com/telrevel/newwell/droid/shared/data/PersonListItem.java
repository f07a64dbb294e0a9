/*
 * Builds a list row in one call: the constructor stores the id itself and hands name, intensity
 * and pulse to the setters inherited from SinglePersonInfo.
 */
package com.telrevel.newwell.droid.shared.data;

import java.util.Date;

/**
 * A row of the person list: SinglePersonInfo's name, pulse (-1 for no reading) and intensity, with
 * the competitor or user id; the time of the data is not kept.
 */
public class PersonListItem extends SinglePersonInfo {
	private Integer id;
	
	public PersonListItem(Integer id, String name, double intensity, int pulse, Date updated) {
		this.id = id;
		setName(name);
		setIntensity(intensity);
		setPulse(pulse);
	}

	public Integer getId() {
		return id;
	}
}

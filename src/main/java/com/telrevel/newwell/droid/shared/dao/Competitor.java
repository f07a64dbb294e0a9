/*
 * Mutable holder for one competitor's profile, heart-rate limits, latest position and activity
 * values, with a copy constructor for duplicating an instance. Every field is a nullable wrapper
 * type, so an unset value reads as null rather than zero. Callers must check for null before
 * unboxing.
 */
package com.telrevel.newwell.droid.shared.dao;

import com.telrevel.newwell.droid.shared.data.UserColor;

import java.util.Date;

public class Competitor {
	private Integer id;
	private String firstName;
	private String lastName;
	private Double bodyMass;
	private Double height;
	private Integer heartRateMin;
	private Integer heartRateMax;
	private Date dataUpdated;
	private Double latitude;
	private Double longitude;
	private Double trimpValue;
	/**
	 * userColor and weeklyScore are transient, so any serialization that honors the modifier
	 * leaves them out, and they come back null after a round trip.
	 */
	private transient UserColor userColor;
	private transient Integer weeklyScore;
	private Double bpmValue;
	private String timeZone;

	private Date birthDate;
	private String gender;

	public Competitor()
	{
		
	}
	/**
	 * Copies every field except userColor and timeZone, which stay null in the new instance, and a
	 * null source yields an empty object. The copy is shallow: both instances share the same Date
	 * objects for dataUpdated and birthDate, so changing one of those Dates changes both.
	 */
	public Competitor(Competitor src)
	{
		if (src != null) {
			this.id = src.id;
			this.firstName = src.firstName;
			this.lastName = src.lastName;
			this.bodyMass = src.bodyMass;
			this.height = src.height;
			this.heartRateMin = src.heartRateMin;
			this.heartRateMax  = src.heartRateMax;
			this.dataUpdated = src.dataUpdated;
			this.latitude = src.latitude;
			this.longitude = src.longitude;
			this.trimpValue = src.trimpValue;
			this.bpmValue = src.bpmValue;
			this.weeklyScore = src.weeklyScore;
			this.birthDate = src.birthDate;
			this.gender = src.gender;
		}
	}
	
	public void setId(Integer new_id)
	{
		this.id = new_id;
	}
	public Integer getId()
	{
		return id;
	}
	
	
	public void setFirstName(String new_firstName)
	{
		this.firstName = new_firstName;
	}
	public String getFirstName()
	{
		return firstName;
	}
	
	
	public void setLastName(String new_lastName)
	{
		this.lastName = new_lastName;
	}
	public String getLastName()
	{
		return lastName;
	}
	
	
	public void setBodyMass(Double new_bodyWeight)
	{
		this.bodyMass = new_bodyWeight;
	}
	public Double getBodyMass()
	{
		return bodyMass;
	}
	
	
	/**
	 * Stores the caller's Date reference without copying it, so later changes to that Date show
	 * through getDataUpdated.
	 */
	public void setDataUpdated(Date new_dataUpdated)
	{
		this.dataUpdated = new_dataUpdated;
	}
	public Date getDataUpdated()
	{
		return dataUpdated;
	}

	
	public void setLatitude(Double new_latitude)
	{
		this.latitude = new_latitude;
	}
	public Double getLatitude()
	{
		return latitude;
	}
	
	
	public void setLongitude(Double new_longitude)
	{
		this.longitude = new_longitude;
	}
	public Double getLongitude()
	{
		return longitude;
	}
	/**
	 * The trimp value is stored as given, with no unit conversion or range check.
	 */
	public void setTrimpValue(Double new_impulseResponse)
	{
		this.trimpValue = new_impulseResponse;
	}
	public Double getTrimpValue()
	{
		return trimpValue;
	}
	
	
	public void setUserColor(UserColor new_userColor)
	{
		this.userColor = new_userColor;
	}
	public UserColor getUserColor()
	{
		return this.userColor;
	}
	
	
	public void setBpmValue(Double new_bpmValue)
	{
		this.bpmValue = new_bpmValue;
	}
	public Double getBpmValue()
	{
		return bpmValue;
	}
	
	
	/**
	 * Nothing keeps heartRateMin below heartRateMax, so callers that rely on the pair must
	 * validate it themselves.
	 */
	public void setHeartRateMin(Integer new_HrMin)
	{
		this.heartRateMin = new_HrMin;
	}
	public Integer getHeartRateMin()
	{
		return heartRateMin;
	}

	
	public void setHeartRateMax(Integer new_HrMax)
	{
		this.heartRateMax = new_HrMax;
	}
	public Integer getHeartRateMax()
	{
		return heartRateMax;
	}
	
	public void setWeeklyScore(Integer new_weeklyScore)
	{
		this.weeklyScore=new_weeklyScore;
	}
	public Integer getWeeklyScore()
	{
		return weeklyScore;
	}
	
	public void setHeight(Double new_height)
	{
		this.height=new_height;
	}
	
	public Double getHeight()
	{
		return this.height;
	}
	
	
	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getGender() {
		return gender;
	}

	public String getTimeZone() {
		return this.timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
}

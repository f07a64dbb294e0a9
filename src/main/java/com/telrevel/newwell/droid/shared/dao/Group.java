/*
 * Holds a group's identity, members, messages and custom maps, with lookups over the cached lists
 * and a running record of the newest message time. setMessages and addMessages both raise
 * lastMessageDate to the latest message creation time they see, so it only moves forward unless
 * setLastMessageDate overwrites it. The type checks compare groupType and public1 against fixed
 * values.
 */
package com.telrevel.newwell.droid.shared.dao;

import java.util.ArrayList;
import java.util.List;

/**
 * Group object that is capable of holding all relevant information
 *  
 *
 */
public class Group {
	private Integer id;
	private String name;
	private String description;
	private String groupType;
	private Integer ownerId;
	private Integer public1;
	private List<Competitor> competitors;
	private List<User> users;
	private List<Message> messages;
	private List<CustomMap> maps;
	/**
	 * Starts at 0, so any message with a creation time greater than zero becomes the newest on the
	 * first scan.
	 */
	private Long lastMessageDate=(long) 0;
	
	public Group()
	{
		
	}
	
	public Group(Integer new_id, String new_name, String new_description, String new_groupType, Integer ownerId)
	{
		this.id = new_id;
		this.name = new_name;
		this.description = new_description;
		this.groupType = new_groupType;
		this.ownerId = ownerId;
	}
	
	/**
	 * Returns the first competitor whose id equals competitorId. It returns null for a null id, a
	 * missing list or no match. Every listed competitor needs a non-null id, since equals is
	 * called on it.
	 */
	public Competitor getCompetitorById(Integer competitorId)
	{
		Competitor retVal = null;
		//search from cached competitors list
		if (competitorId!=null && competitors!=null)
		{
			for(Competitor competitor : competitors) {
				if(competitor.getId().equals(competitorId))
				{
					retVal=competitor;
					break;
				}
			}
		}
		return retVal;		
	}
	
	public void setGroupType(String newGroupType) {
		this.groupType = newGroupType;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setDescription(String new_description) {
		this.description = new_description;
	}

	public String getDescription() {
		return description;
	}

	public void setName(String new_name) {
		this.name = new_name;
	}

	public String getName() {
		return name;
	}

	public void setId(Integer new_id) {
		this.id = new_id;
	}

	public Integer getId() {
		return id;
	}
	
	/**
	 * Keeps the caller's list, so later addMessages calls append to that same list. For example,
	 * with lastMessageDate at 1000 and messages created at 500 and 1500, it ends at 1500. A null
	 * list leaves it unchanged.
	 */
	public void setMessages(List<Message> new_messages) {
		this.messages = new_messages;
		if (new_messages!=null)
		{
			for(Message message : new_messages)
			{
				if (message.getTimeCreated()!=null && message.getTimeCreated().getTime()>lastMessageDate) {
					lastMessageDate = Long.valueOf(message.getTimeCreated().getTime());
				}
			}
		}
		
	}
	
	/**
	 * Creates the list on first use even when nothing is added. Null or empty input changes
	 * nothing else.
	 */
	public void addMessages(List<Message> new_messages) {
		if (messages==null)
		{
			messages = new ArrayList<Message>();
		}
		if (new_messages!=null && new_messages.size()>0)
		{
			for(Message message : new_messages)
			{
				if (message.getTimeCreated()!=null && message.getTimeCreated().getTime()>lastMessageDate) {
					lastMessageDate = Long.valueOf(message.getTimeCreated().getTime());
				}
			}
			messages.addAll(new_messages);
		}
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void setCompetitors(List<Competitor> new_competitors) {
		this.competitors = new_competitors;
	}

	public List<Competitor> getCompetitors() {
		return competitors;
	}

	public void setUsers(List<User> new_users)
	{
		this.users = new_users;
	}
	
	public List<User> getUsers()
	{
		return this.users;
	}

	public void setLastMessageDate(Long lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
	}

	public Long getLastMessageDate() {
		return lastMessageDate;
	}
	
	public void setMaps(List<CustomMap> maps) {
		this.maps = maps;
	}

	public List<CustomMap> getMaps() {
		return maps;
	}

	/**
	 * Ids that are null, zero or negative return null at once. The loop has no break, so the last
	 * map with a matching id wins.
	 */
	public CustomMap getCustomMapById(Integer mapId) {
		CustomMap retVal = null;
		if (mapId!=null && mapId.intValue()>0 && maps!=null && maps.size()>0) {
			for (CustomMap m : maps) {
				if (m.getId().equals(mapId)) {
					// found match
					retVal = m;
				}
			}
		}
		return retVal;
	}
	
	public CustomMap getCustomMapByIndex(int index) {
		CustomMap retVal = null;
		if (maps!=null && index>=0 && index<maps.size()) {
			retVal = maps.get(index);
		}
		return retVal;
	}

	public Integer getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(Integer ownerId) {
		this.ownerId = ownerId;
	}

	public Integer getPublic1() {
		return public1;
	}

	public void setPublic1(Integer public1) {
		this.public1 = public1;
	}

	public boolean isLiveMapGroup() {
		return "LIVEMAP".equals(this.groupType);
	}

	public boolean isCommercialGroup() {
		return Integer.valueOf(3).equals(this.public1);
	}
	
}

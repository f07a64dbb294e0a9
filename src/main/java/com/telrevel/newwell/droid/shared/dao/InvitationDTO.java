/*
 * Carries one group invitation: its id, the group name, the inviter's name and a free-text note,
 * filled either field by field or through the four-argument constructor.
 */
package com.telrevel.newwell.droid.shared.dao;

public class InvitationDTO {
	/**
	 * TAG is public, static and not final, so any code can reassign it for every instance.
	 */
	public static String TAG = "InvitationDTO";
	
	private Integer id;
	private String groupName;
	private String freetext;
	private String inviterName;
	
	public InvitationDTO()
	{
	}
	
	public InvitationDTO(Integer id, String groupName, String freetext, String inviterName)
	{
		this.id = id;
		this.groupName = groupName;
		this.freetext = freetext;
		this.inviterName = inviterName;
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setFreetext(String freetext) {
		this.freetext = freetext;
	}

	public String getFreetext() {
		return freetext;
	}

	public void setInviterName(String inviterName) {
		this.inviterName = inviterName;
	}

	public String getInviterName() {
		return inviterName;
	}
}

/*
 * Carries an invitation to be sent: the recipient's user name, a free-text note and the target
 * group id.
 */
package com.telrevel.newwell.droid.shared.dao;

public class SendInvitationDTO {
	public static String TAG = "Invitation";
	
	private String receiverUserName;
	private String freetext;
	private  Integer groupId;
	
	public SendInvitationDTO()
	{
	}
	
	/**
	 * The first argument becomes receiverUserName, and the arguments follow the field order.
	 */
	public SendInvitationDTO(String username, String freetext, Integer groupId)
	{
		this.receiverUserName = username;
		this.freetext = freetext;
		this.groupId = groupId;
	}
	
	public void setReceiverUserName(String username) {
		this.receiverUserName = username;
	}

	public String getReceiverUserName() {
		return receiverUserName;
	}

	public void setFreetext(String freetext) {
		this.freetext = freetext;
	}

	public String getFreetext() {
		return freetext;
	}
	
	public Integer getGroupId() {
		return groupId;
	}

	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
}

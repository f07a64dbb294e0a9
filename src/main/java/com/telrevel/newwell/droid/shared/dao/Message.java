/*
 * Plain bean for one message: its text, creation time and the sender's and receiver's names, each
 * set through its own setter after the no-argument constructor.
 */
package com.telrevel.newwell.droid.shared.dao;

import java.util.Date;

/**
 * A received message. Null receiver names mean it went to the whole group.
 */
public class Message {
	private Integer id;
	private String content;
	/**
	 * The getter returns this same Date instance, so changing the returned Date changes the
	 * message.
	 */
	private Date timeCreated;
	/**
	 * Names are kept as separate first and last parts; no combined name field exists, so whoever
	 * displays them joins them.
	 */
	private String senderFirstName;
	private String senderLastName;
	private String receiverFirstName;
	private String receiverLastName;
	
	public Message()
	{
	}
	
	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getId() {
		return id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public void setTimeCreated(Date timeCreated) {
		this.timeCreated = timeCreated;
	}

	public Date getTimeCreated() {
		return timeCreated;
	}

	public void setSenderFirstName(String senderFirstName) {
		this.senderFirstName = senderFirstName;
	}

	public String getSenderFirstName() {
		return senderFirstName;
	}

	public void setSenderLastName(String senderLastName) {
		this.senderLastName = senderLastName;
	}

	public String getSenderLastName() {
		return senderLastName;
	}

	public void setReceiverFirstName(String receiverFirstName) {
		this.receiverFirstName = receiverFirstName;
	}

	public String getReceiverFirstName() {
		return receiverFirstName;
	}

	public void setReceiverLastName(String receiverLastName) {
		this.receiverLastName = receiverLastName;
	}

	public String getReceiverLastName() {
		return receiverLastName;
	}
}

/*
 * Carries one chat message as a mutable bean: sender, receiver name, optional receiver soldier id
 * and text content.
 */
package com.telrevel.newwell.droid.shared.data;

public class ChatMessagePacket {
	private String sender;
	private String receiver;
	/**
	 * Boxed Integer, so null can mean the message has no specific soldier as receiver.
	 */
	private Integer receiverSoldierId;
	private String content;
	
	/**
	 * Leaves every field null until the setters are called.
	 */
	public ChatMessagePacket() {}
	
	/**
	 * All four values are stored as given, with no null checks.
	 */
	public ChatMessagePacket(String sender, String receiver, Integer receiverSoldierId, String content) {
		this.sender = sender;
		this.receiver = receiver;
		this.receiverSoldierId = receiverSoldierId;
		this.content = content;
	}
	
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	
	public String getReceiver() {
		return receiver;
	}
	
	public void setSender(String sender) {
		this.sender = sender;
	}
	
	public String getSender() {
		return sender;
	}
	
	public void setReceiverSoldierId(Integer receiverSoldierId) {
		this.receiverSoldierId = receiverSoldierId;
	}
	
	public Integer getReceiverSoldierId() {
		return receiverSoldierId;
	}

	public void setContent(String content) {
		this.content =  content;
	}
	
	public String getContent() {
		return this.content;
	}
}

/*
 * Carries only the text of an outgoing message, set once in the constructor, with no setter.
 */
package com.telrevel.newwell.droid.shared.dao;

/**
 * The text of a new message; the server adds the sender, the receiver and the time.
 */
public class MessageTransfer {
	private String content;
	
	public MessageTransfer(String content)
	{
		this.content = content;
	}
	
	public String getContent() {
		return content;
	}
}

/*
 * Immutable pair: both fields are final and set only in the constructor, so a code and its body
 * cannot be changed separately.
 */
package com.telrevel.newwell.droid.shared.network;

/**
 * The HTTP status code of a response with its body.
 */
public class ResponseCodeAndData {
	private final int code;
	private final String data;
	
	public ResponseCodeAndData(int code, String data) {
		this.code = code;
		this.data = data;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getData() {
		return data;
	}
}

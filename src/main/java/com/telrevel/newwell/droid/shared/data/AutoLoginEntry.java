/*
 * Public fields with no accessors, read and written directly; each starts as null.
 */
package com.telrevel.newwell.droid.shared.data;

/**
 * Credentials that LoginActivity logs in with on its own, and the name it shows meanwhile.
 */
public class AutoLoginEntry {
	public String username;
	public String password;
	public String fullName;
}

package com.telrevel.newwell.droid.shared.exceptions;

/**
 * Indicates that the subscription has expired.
 */
public class SubscriptionExpiredException extends Exception {
	/**
	 * Fixed so serialized instances stay compatible between builds.
	 */
	private static final long serialVersionUID = 1L;
}

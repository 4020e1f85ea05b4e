package com.facebook;

import android.app.Activity;

/**
 * Stand-in for the Facebook SDK (the social network the app posts trophies to). It is not set up
 * here: no session is ever open and a log-in answers NOT_SET_UP.
 */
public class Facebook {

	public static final String NOT_SET_UP = "Facebook is not set up";

	public static boolean isLoggedIn(String appId) {
		return false;
	}

	/** Starts a log-in for appId; returns the outcome text. */
	public static String login(Activity activity, String appId) {
		return NOT_SET_UP;
	}
}

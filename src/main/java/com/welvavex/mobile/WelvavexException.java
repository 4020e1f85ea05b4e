package com.welvavex.mobile;

/** An error whose message is shown to the user. */
public class WelvavexException extends Exception {
	public WelvavexException(String message) {
		super(message);
	}
}

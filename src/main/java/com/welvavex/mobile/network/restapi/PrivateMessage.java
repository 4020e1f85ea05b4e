/*
 * Holds one private message as three strings fixed at construction.
 */
package com.welvavex.mobile.network.restapi;

/** One private message from the server; the text is HTML. */
public class PrivateMessage {
	private final String subject;
	private final String fromName;
	/**
	 * HTML as passed to the constructor; the getter returns it unchanged.
	 */
	private final String messageText;

	public PrivateMessage(String subject, String fromName, String messageText) {
		this.subject = subject;
		this.fromName = fromName;
		this.messageText = messageText;
	}

	public String getSubject() {
		return subject;
	}

	public String getFromName() {
		return fromName;
	}

	public String getMessageText() {
		return messageText;
	}
}

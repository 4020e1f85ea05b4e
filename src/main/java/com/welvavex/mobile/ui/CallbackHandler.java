package com.welvavex.mobile.ui;

public interface CallbackHandler {
	/** Reports the result of a background job; data and message depend on the job. */
	boolean callbackAction(Object data, String message);
}

package com.welvavex.mobile.network.restapi;

/** Receives the outcome of a RestAPIMethod: exactly one of the two calls per execution. */
public interface RestAPISuccessFailureListener {
	void onRestAPIMethodCallSuccess(RestAPIMethod method);

	void onRestAPIMethodCallFailure(RestAPIMethod method, Exception e);
}

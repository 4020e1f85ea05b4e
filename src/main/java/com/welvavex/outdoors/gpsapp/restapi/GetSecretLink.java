/*
 * Asks the server for a trip's shareable link and keeps the "link" string of the JSON answer. The
 * link is null until call() completes.
 */
package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import org.json.JSONObject;

/** A shareable link to a trip on the server. */
public class GetSecretLink extends RestAPIMethod {
	private final int tripServerId;
	private String secretLink;

	public GetSecretLink(RestAPISuccessFailureListener listener, int tripServerId) {
		super(listener);
		this.tripServerId = tripServerId;
	}

	@Override
	protected void call() throws Exception {
		// getString throws when the answer has no "link" field, so the exception leaves call() and
		// secretLink stays null.
		secretLink = ((JSONObject) request("GET", "/api/trips/" + tripServerId + "/secretlink", null)).getString("link");
	}

	public String getSecretLink() {
		return secretLink;
	}
}

package com.welvavex.outdoors.gpsapp.restapi;

import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;

import java.io.InputStream;

/** Downloads a media object by its server id; the listener reads (and closes) the open stream. */
public class GetMedia extends RestAPIMethod {
	private final int serverId;
	private InputStream dataStream;

	public GetMedia(RestAPISuccessFailureListener listener, int serverId) {
		super(listener);
		this.serverId = serverId;
	}

	@Override
	protected void call() throws Exception {
		dataStream = open("GET", "/api/media/" + serverId, null, null).getInputStream();
	}

	public InputStream getDataStream() {
		return dataStream;
	}
}

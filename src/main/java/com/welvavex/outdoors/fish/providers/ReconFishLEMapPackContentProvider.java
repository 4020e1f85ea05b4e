package com.welvavex.outdoors.fish.providers;

import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;

public class ReconFishLEMapPackContentProvider extends MapCacheContentProvider {

	/**
	 * Content provider authority
	 * 
	 * @return The authority of this map cache provider
	 */
	@Override
	protected String getAuthority() {
		// A fixed string, so every content URI for this provider must use exactly this authority.
		return "com.welvavex.outdoors.cabelas.providers.reconfishmapcachecontentprovider";
	}

}

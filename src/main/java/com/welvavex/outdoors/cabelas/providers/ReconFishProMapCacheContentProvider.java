/*
 * Reuses the shared map cache content provider as is and only supplies the authority string that
 * identifies this provider.
 */
package com.welvavex.outdoors.cabelas.providers;

import com.welvavex.mobile.android.contentproviders.MapCacheContentProvider;

public class ReconFishProMapCacheContentProvider extends MapCacheContentProvider {

	@Override
	protected String getAuthority() {
		return "com.welvavex.outdoors.cabelas.providers.reconfishpromapcachecontentprovider";
	}

}

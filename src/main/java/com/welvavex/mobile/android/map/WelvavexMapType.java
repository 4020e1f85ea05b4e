package com.welvavex.mobile.android.map;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * A map type of the app's tile server: tiles at <base>/<id>/<z>/<x>/<y>.png. name() is the id,
 * which also names the type's folder in the map cache.
 */
public class WelvavexMapType extends XYTileSource {

	public static final String TILE_URL = "http://tiles.outdoorapp.example/tiles/";

	private final char id;
	private final String displayName;
	private final int maxServerZoom;

	public WelvavexMapType(char id, String name, int maxServerZoom) {
		super(String.valueOf(id), ResourceProxy.string.unknown, 0, maxServerZoom, 256, ".png", new String[] { TILE_URL + id + "/" });
		this.id = id;
		this.displayName = name;
		this.maxServerZoom = maxServerZoom;
	}

	public char getId() {
		return id;
	}

	public String getName() {
		return displayName;
	}

	public int getMaxServerZoom() {
		return maxServerZoom;
	}
}

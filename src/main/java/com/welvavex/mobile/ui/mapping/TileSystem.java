package com.welvavex.mobile.ui.mapping;

import android.graphics.Point;

import com.welvavex.mobile.geodetic.GeoRegion;

import java.util.List;

/**
 * Tile arithmetic for map packs (Web Mercator tiles of 256 pixels).
 */
public class TileSystem {

	/**
	 * Counts the tiles covering the region at one zoom level and, when quadKeys is not null,
	 * adds their quad keys to it.
	 */
	public static int getQuadKeysForBounds(GeoRegion region, int zoomLevel, List<String> quadKeys) {
		Point nw = tile(region.getNorthBoundary(), region.getWestBoundary(), zoomLevel);
		Point se = tile(region.getSouthBoundary(), region.getEastBoundary(), zoomLevel);
		if (quadKeys != null)
			for (int x = nw.x; x <= se.x; x++)
				for (int y = nw.y; y <= se.y; y++)
					quadKeys.add(microsoft.mappoint.TileSystem.TileXYToQuadKey(x, y, zoomLevel));
		return (se.x - nw.x + 1) * (se.y - nw.y + 1);
	}

	private static Point tile(double lat, double lon, int zoom) {
		Point p = microsoft.mappoint.TileSystem.LatLongToPixelXY(lat, lon, zoom, null);
		return microsoft.mappoint.TileSystem.PixelXYToTileXY(p.x, p.y, p);
	}
}

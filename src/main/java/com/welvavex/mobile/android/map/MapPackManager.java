/*
 * Keeps map tiles as files under files/mapcache, one PNG per map type id, zoom, x and y.
 * getMapPack walks each type's zoom range over the region's quadkeys and fetches each tile that
 * has no file. createTileProvider gives osmdroid a module that reads the file or, failing that,
 * fetches the tile and stores it when caching is enabled. After such writes, trim deletes the
 * least recently modified files until the total fits mapCacheSize. trim is synchronized, so loader
 * threads and map packs never list and delete at the same time.
 */
package com.welvavex.mobile.android.map;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.geodetic.GeoRegion;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.ui.mapping.TileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.MapTileRequestState;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.GeoPoint;

/**
 * The map cache: tiles live at getCacheDir()/<type id>/<z>/<x>/<y>.png. Map packs download a
 * region's tiles into it; the maps read tiles from it and fetch missing ones from the tile server.
 */
public class MapPackManager {

	/** Estimated bytes per tile for each map type id. */
	public static Map<Character, Long> tileSizes = new HashMap<Character, Long>() {
		@Override
		public Long get(Object key) {
			// Lookups never return null: an unknown type id counts as 15000 bytes.
			Long size = super.get(key);
			return size != null ? size : 15000L;
		}
	};

	private final Context context;

	public MapPackManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static File getCacheDir(Context context) {
		return new File(context.getFilesDir(), "mapcache");
	}

	public static GeoRegion geoPointsToRegion(GeoPoint[] corners) {
		// Each bound starts at its opposite extreme so that the first corner sets all four; an
		// empty array leaves them crossed.
		double n = -90, s = 90, e = -180, w = 180;
		for (GeoPoint p : corners) {
			n = Math.max(n, p.getLatitude());
			s = Math.min(s, p.getLatitude());
			e = Math.max(e, p.getLongitude());
			w = Math.min(w, p.getLongitude());
		}
		return new GeoRegion(n, e, s, w);
	}

	/** Downloads every tile of the region for each type and zoom range; blocks. */
	public void getMapPack(String title, int packId, GeoPoint[] corners, char[] mapTypes, int[] minZoomLevels, int[] maxZoomLevels) {
		GeoRegion region = geoPointsToRegion(corners);
		int loaded = 0;
		for (int i = 0; i < mapTypes.length; i++) {
			// The zoom range is inclusive; minZoomLevels and maxZoomLevels are indexed in step
			// with mapTypes and need at least as many entries.
			for (int z = minZoomLevels[i]; z <= maxZoomLevels[i]; z++) {
				ArrayList<String> keys = new ArrayList<String>();
				TileSystem.getQuadKeysForBounds(region, z, keys);
				for (String key : keys) {
					Point p = microsoft.mappoint.TileSystem.QuadKeyToTileXY(key, null);
					File f = tileFile(context, mapTypes[i], z, p.x, p.y);
					// A tile that already exists is counted without a download; a failed fetch or
					// write is not counted.
					if (f.exists() || store(f, fetch(mapTypes[i], z, p.x, p.y)))
						loaded++;
				}
			}
		}
		Debug.debugWrite("MapPackManager: map pack '" + title + "' has " + loaded + " tiles");
		trim(context);
	}

	/** Deletes the oldest tiles until the cache holds to ConfigurationManager.Maps.mapCacheSize. */
	static synchronized void trim(Context context) {
		List<File> tiles = new ArrayList<File>();
		long size = listTiles(getCacheDir(context), tiles);
		Collections.sort(tiles, new Comparator<File>() {
			public int compare(File a, File b) {
				// Ascending modification time, so the oldest tiles come first and are deleted
				// first.
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		// Deletion stops once size is at or below the limit; for example, 120 MB with a 100 MB
		// limit deletes the oldest tiles until at most 100 MB remain.
		for (int i = 0; i < tiles.size() && size > ConfigurationManager.Maps.mapCacheSize.get(); i++) {
			size -= tiles.get(i).length();
			tiles.get(i).delete();
		}
	}

	/** Adds the files under dir to tiles; returns their size in bytes. */
	private static long listTiles(File dir, List<File> tiles) {
		long size = 0;
		// listFiles gives null for a missing directory, which the loop guard treats as empty.
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isDirectory())
				size += listTiles(files[i], tiles);
			else {
				tiles.add(files[i]);
				size += files[i].length();
			}
		return size;
	}

	static File tileFile(Context context, char type, int z, int x, int y) {
		return new File(getCacheDir(context), type + "/" + z + "/" + x + "/" + y + ".png");
	}

	/** The tile's bytes from the server, or null. */
	static byte[] fetch(char type, int z, int x, int y) {
		try {
			// The URL ends with the same type/z/x/y.png path as the cache file.
			HttpURLConnection c = (HttpURLConnection) new URL(WelvavexMapType.TILE_URL + type + "/" + z + "/" + x + "/" + y + ".png").openConnection();
			try {
				// Any status but 200 yields null, so the callers store nothing.
				if (c.getResponseCode() != 200)
					return null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				RestAPIMethod.flow(c.getInputStream(), out, new byte[8192]);
				return out.toByteArray();
			} finally {
				// Runs on every exit, including the early return for a non-200 status.
				c.disconnect();
			}
		} catch (Exception e) {
			Debug.debugWrite("MapPackManager: tile " + type + "/" + z + "/" + x + "/" + y + " failed: " + e);
			return null;
		}
	}

	private static boolean store(File f, byte[] data) {
		if (data == null)
			return false;
		try {
			// Creates the type, zoom and x directories the first time a tile is written there.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			Debug.debugWrite("MapPackManager: cannot store " + f + ": " + e);
			return false;
		}
	}

	/** The tile provider of the maps: cache first, then the server (kept in the cache when caching is on). */
	static MapTileProviderArray createTileProvider(final Context context, ITileSource source) {
		// osmdroid's thread pool size (2) and pending request queue size (40).
		MapTileModuleProviderBase module = new MapTileModuleProviderBase(2, 40) {
			private WelvavexMapType tileSource;

			@Override
			protected String getName() {
				return "Map cache";
			}

			@Override
			protected String getThreadGroupName() {
				return "mapcache";
			}

			@Override
			protected Runnable getTileLoader() {
				return new TileLoader() {
					@Override
					protected Drawable loadTile(MapTileRequestState state) {
						// tileSource is set by setTileSource below, before the provider is built
						// and any loader runs.
						char id = tileSource.getId();
						MapTile t = state.getMapTile();
						File f = tileFile(context, id, t.getZoomLevel(), t.getX(), t.getY());
						try {
							InputStream in;
							if (f.exists())
								in = new FileInputStream(f);
							else {
								byte[] data = fetch(id, t.getZoomLevel(), t.getX(), t.getY());
								if (data == null)
									return null;
								// A fetched tile is kept only when caching is enabled, and trim
								// runs only after a successful write.
								if (ConfigurationManager.Maps.cachingEnabled.get() && store(f, data))
									trim(context);
								in = new ByteArrayInputStream(data);
							}
							try {
								// The stream is closed in the finally block even when decoding
								// fails.
								return tileSource.getDrawable(in);
							} finally {
								in.close();
							}
						} catch (Exception e) {
							Debug.debugWrite("MapPackManager: cannot load tile " + t + ": " + e);
							return null;
						}
					}
				};
			}

			@Override
			public boolean getUsesDataConnection() {
				// Tells osmdroid that this module may use the network.
				return true;
			}

			@Override
			public int getMinimumZoomLevel() {
				return tileSource.getMinimumZoomLevel();
			}

			@Override
			public int getMaximumZoomLevel() {
				return tileSource.getMaximumZoomLevel();
			}

			@Override
			public void setTileSource(ITileSource source) {
				// The source must be a WelvavexMapType, or this cast throws.
				tileSource = (WelvavexMapType) source;
			}
		};
		// Set before the provider is built, so the zoom limits and loaders have a source from the
		// first request.
		module.setTileSource(source);
		return new MapTileProviderArray(source, new SimpleRegisterReceiver(context), new MapTileModuleProviderBase[] { module });
	}
}

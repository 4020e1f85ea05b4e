/*
 * Maps content URIs onto files under the map-pack cache directory. fileFor checks the authority
 * and path and builds the File. openFile opens that file for reading, and query walks it
 * depth-first into a two-column cursor of relative path and byte size. Subclasses supply only the
 * authority; insert, delete and update always throw.
 */
package com.welvavex.mobile.android.contentproviders;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welvavex.mobile.android.map.MapPackManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the map cache read-only: content://<authority>/<type id>/<z>/<x>/<y>.png opens a tile,
 * a query lists the cached tiles under the URI's path with their sizes.
 */
public abstract class MapCacheContentProvider extends ContentProvider {

	protected abstract String getAuthority();

	@Override
	public boolean onCreate() {
		return true;
	}

	private File fileFor(Uri uri) throws FileNotFoundException {
		// A URI for another authority, or one whose path contains "..", fails as not found instead
		// of being resolved against the cache directory.
		if (!getAuthority().equals(uri.getAuthority()) || uri.getPath().contains(".."))
			throw new FileNotFoundException(uri.toString());
		return new File(MapPackManager.getCacheDir(getContext()), uri.getPath());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"tile", "size"});
		try {
			// Rows name tiles relative to the cache root with slashes trimmed. For example, path
			// "/3/5/" yields names such as "3/5/2/1.png". A rejected URI leaves the cursor empty.
			list(cursor, fileFor(uri), uri.getPath().replaceAll("^/+|/+$", ""));
		} catch (FileNotFoundException e) {
			// no such tiles
		}
		return cursor;
	}

	private void list(MatrixCursor cursor, File f, String path) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path. A file becomes one row with its
		// length, and a missing path adds nothing.
		if (children == null) {
			if (f.isFile())
				cursor.addRow(new Object[] {path, f.length()});
			return;
		}
		for (File c : children)
			list(cursor, c, path.length() == 0 ? c.getName() : path + "/" + c.getName());
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}

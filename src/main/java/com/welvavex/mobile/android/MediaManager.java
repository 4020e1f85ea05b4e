package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.welvavex.mobile.debug.Debug;
import com.welvavex.outdoors.gpsapp.dao.Media;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Media files of the app: capture intents, files in the app's external files dir (file:// Uris),
 * thumbnails, viewing, deleting and the avatar download.
 */
public class MediaManager {

	/**
	 * @return a new file Uri for the given media type, or null when external storage is unavailable
	 */
	public static Uri createMediaOutputUri(Context context, String mediaType) {
		String dirType = Environment.DIRECTORY_PICTURES, prefix = "IMG_", ext = ".jpg";
		if (Media.TYPE_VIDEO.equals(mediaType)) {
			dirType = Environment.DIRECTORY_MOVIES; prefix = "VID_"; ext = ".mp4";
		}
		File dir = context.getExternalFilesDir(dirType);
		if (dir == null || !(dir.isDirectory() || dir.mkdirs()))
			return null;
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return Uri.fromFile(new File(dir, prefix + stamp + ext));
	}

	public static void takePhoto(Activity activity, int requestCode, Uri output) {
		activity.startActivityForResult(withOutput(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), output), requestCode);
	}

	public static Intent getVideoCaptureIntent(Uri output) {
		return withOutput(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), output);
	}

	/** The output Uri as extra and as granted ClipData (so the platform does not rewrite a file Uri). */
	private static Intent withOutput(Intent intent, Uri output) {
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.setClipData(ClipData.newRawUri("", output));
		return intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	public static Intent getAudioCaptureIntent() {
		return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
	}

	/** Removes what a cancelled capture may have left in the reserved file. */
	public static void cancelPhotoCapture(Context context, Uri uri) {
		if (uri != null && "file".equals(uri.getScheme()))
			new File(uri.getPath()).delete();
	}

	/** @return the size in bytes of the media at uri, 0 when unknown */
	public static int getSizeFromUri(Context context, Uri uri) {
		if (uri == null)
			return 0;
		if ("file".equals(uri.getScheme()))
			return (int) new File(uri.getPath()).length();
		try {
			return (int) context.getContentResolver().openAssetFileDescriptor(uri, "r").getLength();
		} catch (Exception e) {
			Debug.debugWrite("MediaManager: no size for " + uri + ": " + e, true);
			return 0;
		}
	}

	public static void scanMedia(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	public static Uri getMediaInputUri(Context context, Media media) {
		return media == null || media.getFilename() == null ? null : Uri.parse(media.getFilename());
	}

	/**
	 * @return a square thumbnail of about sizePx for a photo or video, or null
	 */
	public static Bitmap getThumbnail(Context context, Media media, float sizePx) {
		Uri uri = getMediaInputUri(context, media);
		int size = Math.max(1, Math.round(sizePx));
		Bitmap bmp = null;
		try {
			if (uri == null) {
				return null;
			} else if (Media.TYPE_PHOTO.equals(media.getType())) {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				decode(context, uri, opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = 1;
				while (Math.min(opts.outWidth, opts.outHeight) / (opts.inSampleSize * 2) >= size)
					opts.inSampleSize *= 2;
				bmp = decode(context, uri, opts);
			} else if (Media.TYPE_VIDEO.equals(media.getType()) && "file".equals(uri.getScheme())) {
				bmp = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
			}
		} catch (Exception e) {
			Debug.debugWrite("MediaManager: no thumbnail for " + uri + ": " + e, true);
		}
		return bmp == null ? null : ThumbnailUtils.extractThumbnail(bmp, size, size);
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options opts) throws IOException {
		InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
				: context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/** Opens the media in a viewer chosen by its type. */
	public static void launchMediaViewer(Context context, Media media) {
		String mime = "image/*";
		if (Media.TYPE_VIDEO.equals(media.getType()))
			mime = "video/*";
		else if (Media.TYPE_AUDIO.equals(media.getType()))
			mime = "audio/*";
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(getMediaInputUri(context, media), mime);
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Debug.debugWrite("MediaManager: no viewer for " + mime + ": " + e, true);
		}
	}

	/** Deletes the local file (or content entry) of the media. */
	public static void deleteMediaData(Context context, Media media) {
		Uri uri = getMediaInputUri(context, media);
		if (uri == null)
			return;
		try {
			if ("file".equals(uri.getScheme()))
				new File(uri.getPath()).delete();
			else
				context.getContentResolver().delete(uri, null, null);
		} catch (Exception e) {
			Debug.debugWrite("MediaManager: cannot delete " + uri + ": " + e, true);
		}
	}

	/** Saves the body of url into the app's private file fileName. */
	public static void downloadFromUrl(Context context, String url, String fileName) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (conn.getResponseCode() >= 400)
				throw new IOException("HTTP " + conn.getResponseCode() + " for " + url);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(context.getFileStreamPath(fileName));
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;)
					out.write(buf, 0, n);
			} finally {
				out.close();
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** @return the decoded private file fileName, or null */
	public static Bitmap getAvatarBitmap(Context context, String fileName) {
		return BitmapFactory.decodeFile(context.getFileStreamPath(fileName).getPath());
	}
}

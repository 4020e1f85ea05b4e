/*
 * Runs the media features end to end from the active trip screen: photos, trophy photos, video and
 * audio. Each capture intent's output URI gets a file written to it, and each activity started for
 * a result is answered by hand. The helpers next and answer pair a started activity with its
 * request code and feed a result back. The main looper is then idled, so the screen's handling is
 * done before any assertion. Saved points are read back through TripManager's full trip, and the
 * gallery test then views, shares, edits and deletes the same photo.
 */
package com.welvavex.outdoors.cabelas.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvavex.test.PaidStore;
import com.facebook.Facebook;
import com.welvavex.mobile.android.OutdoorsApplication;
import com.welvavex.mobile.android.inapp.UpgradeActivity;
import com.welvavex.outdoors.cabelas.CabelasApplication;
import com.welvavex.outdoors.cabelas.dialogs.AddTrophyPhotoPromptActivity;
import com.welvavex.outdoors.cabelas.dialogs.DialogTypedPositionPrompt;
import com.welvavex.outdoors.cabelas.fish.R;
import com.welvavex.outdoors.cabelas.fish.tools.ToolFishGallery;
import com.welvavex.outdoors.gpsapp.dao.Media;
import com.welvavex.outdoors.gpsapp.dao.PointOfInterest;
import com.welvavex.outdoors.gpsapp.dao.Trip;
import com.welvavex.outdoors.gpsapp.dao.TripManager;
import com.welvavex.test.AppRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Media and the gallery, run from the main screen as the user does. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

	/**
	 * Calling own with no purchase ids after every test keeps the elite purchase granted in the
	 * video test from reaching the other tests.
	 */
	@After
	public void tearDown() {
		PaidStore.own();
	}

	/**
	 * The single GPS fix at 45.5, -93.25 gives marked points their position; the photo test checks
	 * that latitude on its stored point.
	 */
	private static ToolActiveTripActivity openActiveTrip() {
		ToolActiveTripActivity a = AppRunner.open(AppRunner.startApp(), R.id.main_tool_active_trip);
		AppRunner.gpsFix(45.5, -93.25);
		return a;
	}

	/** The next activity started for a result (plain starts, code -1, are skipped); null when none. */
	private static IntentForResult nextForResult(Activity a) {
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		// The loop stops at the first entry with a code of 0 or more, or at null once the queue is
		// empty. A later call therefore sees only what was started after this one.
		while (r != null && r.requestCode < 0)
			r = shadowOf(a).getNextStartedActivityForResult();
		return r;
	}

	/**
	 * Fails with the expected code in its message when nothing was started for a result, and
	 * checks the code matches, e.g. next(a, 65) for the photo camera.
	 */
	private static IntentForResult next(Activity a, int requestCode) {
		IntentForResult r = nextForResult(a);
		assertNotNull("nothing started for " + requestCode, r);
		assertEquals(requestCode, r.requestCode);
		return r;
	}

	private static void answer(Activity a, IntentForResult r, int resultCode, Intent data) {
		shadowOf(a).receiveResult(r.intent, resultCode, data);
		// Idling the main looper lets the work posted from onActivityResult run before the test
		// goes on.
		ShadowLooper.idleMainLooper();
	}

	/** The camera's part: an image file written where the capture intent asks. */
	private static File shoot(IntentForResult camera) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// EXTRA_OUTPUT is a file URI, so its path names the file the app expects. The 64 by 48
		// JPEG written there is what the app then records as the photo.
		File f = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Opens a prompt activity, types the name, confirms; returns its result. */
	private static Intent prompt(IntentForResult r, String name) {
		// The prompt is launched from the very intent the screen started, so the result it sets
		// can be handed back through answer.
		Activity d = AppRunner.launch(r.intent);
		((TextView) d.findViewById(R.id.name_entry).findViewById(R.id.entry_view)).setText(name);
		d.findViewById(R.id.dialog_left_button).performClick();
		// Code 2 is the result the confirm button sets; the same code is passed back for the mark
		// menu and the delete confirmation below.
		assertEquals(2, shadowOf(d).getResultCode());
		return shadowOf(d).getResultIntent();
	}

	/** Picks an entry of the fish mark menu (request 3). */
	private static void mark(Activity a, int button) {
		// The mark menu activity is launched separately and the chosen button pressed. Its result
		// intent goes back to the screen with code 2, which tells the screen what kind of mark to
		// make.
		a.findViewById(R.id.left_button).performClick();
		IntentForResult r = next(a, 3);
		Activity menu = AppRunner.launch(r.intent);
		menu.findViewById(button).performClick();
		answer(a, r, 2, shadowOf(menu).getResultIntent());
	}

	private static Trip trip() {
		return OutdoorsApplication.getInstance().getRecordingTrip();
	}

	private static PointOfInterest stored(int index) {
		// Reads the trip again from TripManager rather than the recording trip in memory, so the
		// assertions check what was saved.
		return (PointOfInterest) TripManager.getInstance().getFullTrip(trip().getId()).getPoints().elementAt(index);
	}

	/** The first tappable ImageView showing a bitmap (a thumbnail) under v. */
	private static ImageView thumbnail(View v) {
		// The exact ImageView class is required, so subclasses are passed over. A click listener
		// and a bitmap drawable are required too. The search goes depth first through the children
		// in order, so the first match wins.
		if (v.getClass() == ImageView.class && v.hasOnClickListeners() && ((ImageView) v).getDrawable() instanceof BitmapDrawable)
			return (ImageView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView t = thumbnail(((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	/** Taps a gallery thumbnail and the action bar's item: edit (0), view (1), share (2), delete (3). */
	private static void galleryAction(View thumb, int item) {
		thumb.performClick();
		// The thumbnail tap shows a popup bar, and the item index picks a child of its content
		// view directly.
		PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) bar.getContentView()).getChildAt(item).performClick();
	}

	@Test
	public void photoIsNamedShownInTripMediaAndGalleryThenEditedViewedAndDeleted() throws Exception {
		ToolActiveTripActivity a = openActiveTrip();
		mark(a, R.id.mark_photo);
		// Choosing Photo starts the camera with request 65; after RESULT_OK the name prompt
		// follows with request 19.
		IntentForResult camera = next(a, 65);
		File photo = shoot(camera);
		answer(a, camera, Activity.RESULT_OK, null);
		IntentForResult p = next(a, 19);
		assertEquals(DialogTypedPositionPrompt.class.getName(), p.intent.getComponent().getClassName());
		answer(a, p, 2, prompt(p, "Big bass"));
		// The point is stored after the prompt is answered, not at once, so the test waits until
		// the recording trip exists and holds one point.
		AppRunner.waitFor(() -> trip() != null && trip().getPoints().size() == 1);
		PointOfInterest poi = stored(0);
		assertEquals("Big bass", poi.getName());
		assertEquals(Media.TYPE_PHOTO, poi.getMedia().getType());
		// The media keeps the photo's file URI as its filename and the file's byte length as its
		// size.
		assertEquals(Uri.fromFile(photo).toString(), poi.getMedia().getFilename());
		assertEquals(45.5, poi.getLatitude(), 1e-6);
		assertEquals(photo.length(), poi.getMedia().getSize());

		// the active trip's media section shows its thumbnail; a tap opens the media dialog (18)
		ShadowLooper.idleMainLooper();
		View thumb = thumbnail(a.findViewById(R.id.tool_trip_details_content));
		assertNotNull("no thumbnail in the media section", thumb);
		thumb.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("Big bass", ((TextView) d.findViewById(R.id.titleText)).getText().toString());
		assertTrue(((ImageView) d.findViewById(R.id.image_media_view)).getDrawable() instanceof BitmapDrawable);
		d.findViewById(R.id.image_media_view).performClick();
		Intent view = shadowOf(a).getNextStartedActivity();
		// Other activities may have been started as well, so the loop skips ahead to the
		// ACTION_VIEW intent for the image.
		while (!Intent.ACTION_VIEW.equals(view.getAction()))
			view = shadowOf(a).getNextStartedActivity();
		assertEquals("image/*", view.getType());
		assertEquals(Uri.fromFile(photo), view.getData());

		// the gallery lists the trip with the photo
		Activity main = AppRunner.startApp();
		ToolFishGallery g = AppRunner.open(main, R.id.main_tool_gallery);
		ListView list = (ListView) g.findViewById(R.id.listview);
		// One row, for the one trip that has media.
		assertEquals(1, list.getAdapter().getCount());
		View item = list.getAdapter().getView(0, null, list);
		assertEquals(trip().getName(), ((TextView) item.findViewById(R.id.trip_name)).getText().toString());
		ImageView galleryThumb = thumbnail(item.findViewById(R.id.trip_gallery));
		assertNotNull("no thumbnail in the gallery", galleryThumb);

		galleryAction(galleryThumb, 1);
		assertEquals(Uri.fromFile(photo), shadowOf(g).getNextStartedActivity().getData());
		galleryAction(galleryThumb, 2);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("At dawn");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Facebook.NOT_SET_UP, ShadowToast.getTextOfLatestToast());
		// edited and moved: the point's altitude no longer holds
		PointOfInterest live = (PointOfInterest) trip().getPoints().elementAt(0);
		// Setting an altitude on the live point first makes the later check meaningful: after the
		// edit with a latitude of 45.6, isAltitudeAvailable must be false.
		live.setAltitude(120);
		galleryAction(galleryThumb, 0);
		// Edit opens the name prompt with request 17; its result carries the new name and
		// extra_lat.
		IntentForResult edit = next(g, 17);
		answer(g, edit, 2, prompt(edit, "Bigger bass").putExtra("extra_lat", 45.6));
		assertEquals("Bigger bass", stored(0).getName());
		assertFalse(live.isAltitudeAvailable());

		galleryAction(galleryThumb, 3);
		// Delete asks for confirmation with request 34. Answering 2 removes the point, and the
		// test checks both the saved trip and the photo file.
		answer(g, next(g, 34), 2, new Intent());
		assertEquals(0, TripManager.getInstance().getFullTrip(trip().getId()).getPoints().size());
		assertFalse("the photo file is left behind", photo.exists());
		// After onResume the adapter has no rows, since the trip no longer has any media.
		g.onResume();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void trophyPhotoMarkUnmarkDeleteCancelAndSeveralInARow() throws Exception {
		ToolActiveTripActivity a = openActiveTrip();
		// The trophy route starts at the warning dialog's take-photo button, with the camera again
		// on request 65 and then the trophy prompt on request 43.
		a.showTrophyPhotoWarnDialog();
		ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_button).performClick();
		IntentForResult camera = next(a, 65);
		File trophy = shoot(camera);
		answer(a, camera, Activity.RESULT_OK, null);
		IntentForResult p = next(a, 43);
		assertEquals(AddTrophyPhotoPromptActivity.class.getName(), p.intent.getComponent().getClassName());
		// to be posted: Facebook is not set up, so the settings are offered (46)
		Activity asked = AppRunner.launch(p.intent);
		((CheckBox) asked.findViewById(R.id.postToFacebookCheckBox)).setChecked(true);
		((TextView) asked.findViewById(R.id.name_entry).findViewById(R.id.entry_view)).setText("Walleye");
		asked.findViewById(R.id.dialog_left_button).performClick();
		answer(a, p, 2, shadowOf(asked).getResultIntent());
		AppRunner.waitFor(() -> trip() != null && trip().getPoints().size() == 1);
		assertEquals("Walleye", stored(0).getName());
		// A trophy photo is stored with subtype 8; unmarking later sets it to -1 and marking sets
		// it back.
		assertEquals(8, stored(0).getSubType());
		assertEquals(2, stored(0).getFlags() & 2); // flag 1, post to Facebook
		// Posting was asked for, so a screen is started with request 46; next only checks that it
		// was started.
		next(a, 46);
		// With one photo saved, the next photo media id is 2.
		assertEquals(2, trip().getNextMediaId(Media.TYPE_PHOTO, true));

		// unmark (56) and mark (53) again, as the media dialog's trophy button asks
		a.viewMedia((PointOfInterest) trip().getPoints().elementAt(0), trip().getId());
		// viewMedia opens the media dialog first, and the delete step below uses that dialog.
		// These results then switch the saved subtype from 8 to -1 and back.
		a.onActivityResult(56, 2, null);
		assertEquals(-1, stored(0).getSubType());
		a.onActivityResult(53, 2, null);
		assertEquals(8, stored(0).getSubType());

		// the media dialog's delete button removes the point and its file
		ShadowDialog.getLatestDialog().findViewById(R.id.close_button).performClick();
		// The media dialog's close_button leads to the delete confirmation with request 34;
		// answering it removes the point and the trophy file.
		answer(a, next(a, 34), 2, new Intent());
		assertEquals(0, trip().getPoints().size());
		assertFalse(trophy.exists());

		// a cancelled capture leaves no file and no point
		a.takePhoto();
		camera = next(a, 65);
		File cancelled = shoot(camera);
		// On RESULT_CANCELED the file the camera wrote is gone afterwards and nothing more is
		// started for a result.
		answer(a, camera, Activity.RESULT_CANCELED, null);
		assertFalse(cancelled.exists());
		assertNull(nextForResult(a));

		// several photos in a row (68): stored without a prompt, the camera reopens after each
		a.cameraClicked(null);
		// Each pass waits for both the new point and the next camera request (68), since the
		// camera reopens after each photo is saved. The expected point count n is the pass number.
		for (int i = 1; i <= 2; i++) {
			camera = next(a, 68);
			shoot(camera);
			answer(a, camera, Activity.RESULT_OK, null);
			final int n = i;
			AppRunner.waitFor(() -> trip().getPoints().size() == n && shadowOf(a).peekNextStartedActivityForResult() != null);
		}
		camera = next(a, 68);
		File last = shoot(camera);
		// Cancelling the third capture ends the series: its file is removed and no camera is
		// started again. The two saved photos are named by number, so the second is "Photo 2".
		answer(a, camera, Activity.RESULT_CANCELED, null);
		assertFalse(last.exists());
		assertNull(nextForResult(a));
		assertEquals("Photo 2", stored(1).getName());
		assertEquals(2, TripManager.getInstance().getFullTrip(trip().getId()).getMediaCount());
	}

	@Test
	public void videoNeedsProAccessInLeThenVideoAndAudioArePrompted() throws Exception {
		ToolActiveTripActivity a = openActiveTrip();
		mark(a, R.id.mark_video);
		// Without elite access, choosing video starts nothing for a result. The loop below instead
		// looks for a plain start of UpgradeActivity among the started activities.
		assertNull(nextForResult(a));
		Intent upgrade = shadowOf(a).getNextStartedActivity();
		while (upgrade != null && !UpgradeActivity.class.getName().equals(upgrade.getComponent().getClassName()))
			upgrade = shadowOf(a).getNextStartedActivity();
		assertNotNull("no upgrade screen", upgrade);

		// Owning the elite purchase lets the same menu choice start the video capture with request
		// 66.
		PaidStore.own(CabelasApplication.GOOGLE_PURCHASE_ID_ELITE);
		mark(a, R.id.mark_video);
		IntentForResult video = next(a, 66);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
		Uri out = video.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The 1234 bytes written to the output file become the stored media size; the result also
		// carries the URI as its data.
		java.nio.file.Files.write(new File(out.getPath()).toPath(), new byte[1234]);
		answer(a, video, Activity.RESULT_OK, new Intent().setData(out));
		IntentForResult p = next(a, 19);
		answer(a, p, 2, prompt(p, "Jump"));
		AppRunner.waitFor(() -> trip() != null && trip().getPoints().size() == 1);
		assertEquals(Media.TYPE_VIDEO, stored(0).getMedia().getType());
		assertEquals(1234, stored(0).getMedia().getSize());

		mark(a, R.id.mark_audio);
		IntentForResult audio = next(a, 67);
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, audio.intent.getAction());
		// The audio result carries only a content URI as its data, with no file written. The name
		// prompt still follows with request 19, as it does for photo and video.
		answer(a, audio, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/audio/media/7")));
		p = next(a, 19);
		answer(a, p, 2, prompt(p, "Loon call"));
		AppRunner.waitFor(() -> trip().getPoints().size() == 2);
		assertEquals("Loon call", stored(1).getName());
		assertEquals(Media.TYPE_AUDIO, stored(1).getMedia().getType());
	}
}

/*
 * Stores private messages in one local SQLite table and keeps it in step with the REST server.
 * init must run before getInstance returns anything; it opens a single writable database that
 * every call shares. Reads run on the caller's thread, while each server call runs on a new thread
 * through run(). Marking read and deleting change the local row at once, before their requests
 * start, so the local change stays even when the request fails.
 */
package com.welvavex.mobile.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Message;

import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.network.restapi.PrivateMessage;
import com.welvavex.mobile.network.restapi.RestAPIMethod;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * The user's private messages: a local SQLite store, kept in step with the server. Calls that take a
 * Handler run on a worker thread and end with one Message to it: obj null on success, else the Exception.
 */
public class MessageManager {
	/**
	 * The order is fixed: getMessage reads indexes 1, 2 and 5, and fetchMessagesFromServer reads 0
	 * and 5.
	 */
	private static final String[] COLUMNS = {"_id", "subject", "from_name", "date_received", "is_read", "text"};
	private static MessageManager instance;
	private final SQLiteDatabase db;

	private MessageManager(Context context) {
		// onCreate runs only when the database file does not exist yet; version 1 is the only
		// schema.
		db = new SQLiteOpenHelper(context, "messages.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				d.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, subject TEXT, from_name TEXT, "
						+ "date_received INTEGER, is_read INTEGER, text TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int from, int to) {
			}
		}.getWritableDatabase();
	}

	public static void init(Context context) {
		// The application context keeps the long-lived database from holding on to an activity.
		instance = new MessageManager(context.getApplicationContext());
	}

	public static MessageManager getInstance() {
		return instance;
	}

	/** Columns: 0 _id, 1 subject, 2 from_name, 3 date_received (s), 4 is_read, 5 text; newest first. */
	public Cursor getMessageCursor() {
		return db.query("messages", COLUMNS, null, null, null, null, "date_received DESC");
	}

	/** The stored message, or null. */
	public PrivateMessage getMessage(int messageId) {
		Cursor c = db.query("messages", COLUMNS, "_id = ?", new String[] {String.valueOf(messageId)}, null, null, null);
		try {
			// The PrivateMessage carries only subject, sender and text; id, date and read flag
			// stay in the table.
			return c.moveToFirst() ? new PrivateMessage(c.getString(1), c.getString(2), c.getString(5)) : null;
		} finally {
			c.close();
		}
	}

	/** Replaces the stored list with the user's messages on the server; texts already fetched are kept. */
	public void fetchMessagesFromServer(Handler handler) {
		run(handler, new Job() {
			public void run() throws Exception {
				JSONArray list = (JSONArray) RestAPIMethod.request("GET", "/api/messages?userId=" + ConfigurationManager.userId.get(), null);
				// Texts are saved by id before the table is wiped, because a list entry may have a
				// null text: if message 42 has stored text and the list sends "text": null, it
				// keeps that text, while a message never fetched before stays with null.
				HashMap<Long, String> texts = new HashMap<Long, String>();
				Cursor c = getMessageCursor();
				while (c.moveToNext())
					texts.put(c.getLong(0), c.getString(5));
				c.close();
				// The wipe and the inserts share one transaction, so a failing entry rolls the
				// table back to its old rows and readers never see it half rebuilt.
				db.beginTransaction();
				try {
					db.delete("messages", null, null);
					for (int i = 0; i < list.length(); i++) {
						JSONObject m = list.getJSONObject(i);
						store(m, m.isNull("text") ? texts.get(m.getLong("id")) : m.getString("text"));
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		});
	}

	/** Fetches the whole message, text included, and stores it. */
	public void getMessage(final int messageId, Handler handler) {
		run(handler, new Job() {
			public void run() throws Exception {
				JSONObject m = (JSONObject) RestAPIMethod.request("GET", "/api/messages/" + messageId, null);
				// optString gives an empty string when the response has no text.
				store(m, m.optString("text"));
			}
		});
	}

	public void markMessageRead(final int messageId, final boolean read, Handler handler) {
		ContentValues v = new ContentValues();
		v.put("is_read", read ? 1 : 0);
		// The local row changes at once, before the worker thread starts.
		db.update("messages", v, "_id = ?", new String[] {String.valueOf(messageId)});
		run(handler, new Job() {
			public void run() throws Exception {
				RestAPIMethod.request("POST", "/api/messages/" + messageId + "/read", new JSONObject().put("read", read));
			}
		});
	}

	public void deleteMessage(final int messageId, Handler handler) {
		db.delete("messages", "_id = ?", new String[] {String.valueOf(messageId)});
		run(handler, new Job() {
			public void run() throws Exception {
				RestAPIMethod.request("DELETE", "/api/messages/" + messageId, null);
			}
		});
	}

	private void store(JSONObject m, String text) throws Exception {
		ContentValues v = new ContentValues();
		v.put("_id", m.getLong("id"));
		v.put("subject", m.optString("subject"));
		// A JSON null sender is stored as NULL rather than as a string.
		v.put("from_name", m.isNull("from") ? null : m.getString("from"));
		v.put("date_received", m.getLong("date"));
		v.put("is_read", m.optBoolean("read") ? 1 : 0);
		v.put("text", text);
		// replace inserts or overwrites the row with the same _id, so fetching one message updates
		// it in place.
		db.replace("messages", null, v);
	}

	private interface Job {
		void run() throws Exception;
	}

	private static void run(final Handler handler, final Job job) {
		new Thread() {
			public void run() {
				Object result = null;
				try {
					job.run();
				} catch (Exception e) {
					result = e;
				}
				// Exactly one message per job, with what 0 and obj null or the thrown exception,
				// delivered on the handler's own thread.
				Message.obtain(handler, 0, result).sendToTarget();
			}
		}.start();
	}
}

package com.welvavex.mobile.network.restapi;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One call to the app's web server ("http://" + serverUrl + path; the protocol is written at the top
 * of the server stand-in, stubs/server). Subclasses send their request in call() and keep the results.
 */
public abstract class RestAPIMethod {
	private final RestAPISuccessFailureListener listener;

	protected RestAPIMethod(RestAPISuccessFailureListener listener) {
		this.listener = listener;
	}

	/** Sends the request and reads the results; throws on any failure. */
	protected abstract void call() throws Exception;

	/** Runs the call on this thread; the listener is called on it too. */
	public void execute() {
		execute(false);
	}

	/** Runs the call on a worker thread if async, else on this thread. */
	public void execute(boolean async) {
		Runnable r = new Runnable() {
			public void run() {
				try {
					call();
				} catch (Exception e) {
					Debug.debugWrite("REST:: " + getClass().getSimpleName() + " failed: " + e);
					listener.onRestAPIMethodCallFailure(RestAPIMethod.this, e);
					return;
				}
				listener.onRestAPIMethodCallSuccess(RestAPIMethod.this);
			}
		};
		if (async)
			new Thread(r).start();
		else
			r.run();
	}

	/** Copies in to out through buffer; returns the number of bytes copied. */
	public static int flow(InputStream in, OutputStream out, byte[] buffer) throws IOException {
		int total = 0;
		for (int n; (n = in.read(buffer)) != -1; total += n)
			out.write(buffer, 0, n);
		return total;
	}

	/**
	 * Opens a request to the server and sends body (may be null) as contentType. Returns the connection
	 * once the server has answered with success; an error answer throws a WelvavexException with the
	 * server's message.
	 */
	public static HttpURLConnection open(String method, String path, String contentType, InputStream body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + ConfigurationManager.serverUrl.get() + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(15000);
		c.setReadTimeout(30000);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			flow(body, out, new byte[8192]);
			out.close();
		}
		if (c.getResponseCode() >= 400) {
			String msg = c.getErrorStream() == null ? null : new JSONObject(read(c.getErrorStream())).optString("error", null);
			throw new WelvavexException(msg != null ? msg : "HTTP " + c.getResponseCode());
		}
		return c;
	}

	/** A JSON request: sends json (JSONObject or null), returns the answer as JSONObject or JSONArray. */
	public static Object request(String method, String path, Object json) throws Exception {
		HttpURLConnection c = open(method, path, "application/json",
				json == null ? null : new java.io.ByteArrayInputStream(json.toString().getBytes("UTF-8")));
		try {
			return new JSONTokener(read(c.getInputStream())).nextValue();
		} finally {
			c.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		flow(in, out, new byte[8192]);
		in.close();
		return out.toString("UTF-8");
	}
}

/*
 * Runs one background sync of the signed-in user's trips at a time. onStartCommand claims the
 * static running flag under the class lock, refusing while any trip upload is in flight, then a
 * worker thread calls AndroidOnlineTripManager.syncTrips with notifier as its listener. notifier
 * passes each event on to a snapshot of the static listener list, so listeners can register from
 * any thread without a service instance.
 */
package com.welvavex.mobile.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.welvavex.mobile.android.synchronization.Trip.AndroidOnlineTripManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.ui.CallbackHandler;

import java.util.ArrayList;

/**
 * Syncs all the logged-in user's trips with the server on a worker thread, then stops itself.
 * Listeners hear of each changed trip and of the end (data null, message "done" or the error).
 */
public class TripSyncService extends Service {
	/**
	 * Static so listeners outlive the service object; guarded by its own monitor.
	 */
	private static final ArrayList<CallbackHandler> listeners = new ArrayList<CallbackHandler>();
	/**
	 * volatile because the worker thread writes it while isRunning and saveAndSync read it on
	 * other threads.
	 */
	private static volatile boolean running;

	public static boolean isRunning() {
		return running;
	}

	public static void registerListener(CallbackHandler listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public static void removeListner(CallbackHandler listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private static final CallbackHandler notifier = new CallbackHandler() {
		public boolean callbackAction(Object data, String message) {
			ArrayList<CallbackHandler> copy;
			synchronized (listeners) {
				// Copying under the lock and calling outside it lets a listener add or remove
				// itself inside its callback without a ConcurrentModificationException.
				copy = new ArrayList<CallbackHandler>(listeners);
			}
			for (CallbackHandler l : copy)
				l.callbackAction(data, message);
			return true;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Check and set form one step under the class lock, so two starts arriving together cannot
		// both launch a sync.
		synchronized (TripSyncService.class) {
			if (running || AndroidOnlineTripManager.getInstance().isSavingTrip()) {
				stopSelf(startId);
				return START_NOT_STICKY;
			}
			running = true;
		}
		new Thread() {
			public void run() {
				// On failure the exception's message replaces "done"; String.valueOf turns a null
				// message into "null".
				String result = "done";
				try {
					AndroidOnlineTripManager.getInstance().syncTrips((int) ConfigurationManager.userId.get(), notifier);
				} catch (Exception e) {
					Debug.debugWrite("TSS:: sync failed: " + e);
					result = String.valueOf(e.getMessage());
				}
				// Cleared before the final notification, so a listener reacting to the end can
				// already start a new sync.
				running = false;
				notifier.callbackAction(null, result);
				stopSelf();
			}
		}.start();
		// If the process dies mid-sync the system does not restart the service; only a new start
		// runs another sync.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}

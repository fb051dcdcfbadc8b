/*
 * Keeps one process-wide list of receiver registrations and one list of sticky intents, both
 * guarded by the instance monitor. A send matches each registration's filter and then posts one
 * runnable to the main looper that delivers to the matched set. That runnable checks each
 * registration again just before calling onReceive. Registering replays each matching sticky
 * intent through the same path, one post per intent.
 */
package com.ixrerex.netswipe.sdk.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Broadcasts inside the process. One instance serves the whole process, so a receiver registered
 * with one activity hears intents sent from another one or from a background thread. Intents are
 * delivered later, on the main looper, as the same object that was sent. A sticky intent is kept
 * and replayed to every later registration whose filter matches it, until it is removed.
 */
public class LocalBroadcastHelper {

	private static LocalBroadcastHelper instance;

	private final Context appContext;
	private final ArrayList<Registration> registrations = new ArrayList<Registration>();
	private final ArrayList<Intent> stickyIntents = new ArrayList<Intent>();

	public static synchronized LocalBroadcastHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's, so the singleton holds no
			// activity; receivers get this context in onReceive.
			instance = new LocalBroadcastHelper(context.getApplicationContext());
		}
		return instance;
	}

	private LocalBroadcastHelper(Context appContext) {
		this.appContext = appContext;
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		Registration registration = new Registration(receiver, filter);
		// A one-element target list lets deliver serve only the new registration, so a replayed
		// sticky intent does not reach receivers that already had it.
		ArrayList<Registration> target = new ArrayList<Registration>();
		target.add(registration);
		synchronized (this) {
			registrations.add(registration);
			for (Intent sticky : stickyIntents) {
				if (registration.matches(sticky)) {
					deliver(sticky, target);
				}
			}
		}
	}

	public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
		// Walks backwards so that removing by index skips nothing; every registration of the
		// receiver goes, whatever its filter.
		for (int i = registrations.size() - 1; i >= 0; i--) {
			if (registrations.get(i).receiver == receiver) {
				registrations.remove(i);
			}
		}
	}

	/**
	 * @return false when no registered receiver matches the intent
	 */
	public synchronized boolean sendBroadcast(Intent intent) {
		ArrayList<Registration> targets = new ArrayList<Registration>();
		for (Registration registration : registrations) {
			if (registration.matches(intent)) {
				targets.add(registration);
			}
		}
		if (targets.isEmpty()) {
			return false;
		}
		deliver(intent, targets);
		return true;
	}

	/**
	 * Sends the intent and keeps it for later registrations.
	 * @param replace true drops the kept intents of the same action first
	 */
	public synchronized void sendBroadcastSticky(Intent intent, boolean replace) {
		if (replace) {
			removeStickyBroadcast(intent);
		}
		stickyIntents.add(intent);
		sendBroadcast(intent);
	}

	/**
	 * Drops the kept intents of the intent's action; later registrations no longer receive them.
	 */
	public synchronized void removeStickyBroadcast(Intent intent) {
		for (int i = stickyIntents.size() - 1; i >= 0; i--) {
			// Matching is by action alone, and the given intent's action must be non-null because
			// equals is called on it.
			if (intent.getAction().equals(stickyIntents.get(i).getAction())) {
				stickyIntents.remove(i);
			}
		}
	}

	private void deliver(final Intent intent, final ArrayList<Registration> targets) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (Registration registration : targets) {
					// A receiver unregistered after the send hears nothing more.
					boolean registered;
					synchronized (LocalBroadcastHelper.this) {
						// Registration keeps Object's identity equals, so a receiver that was
						// unregistered and then registered again before this runs does not get the
						// earlier send.
						registered = registrations.contains(registration);
					}
					if (registered) {
						registration.receiver.onReceive(appContext, intent);
					}
				}
			}
		});
	}

	private static class Registration {
		final BroadcastReceiver receiver;
		final IntentFilter filter;

		Registration(BroadcastReceiver receiver, IntentFilter filter) {
			this.receiver = receiver;
			this.filter = filter;
		}

		boolean matches(Intent intent) {
			// IntentFilter.match returns a negative code for no match; the last argument is only
			// its log tag.
			return filter.match(intent.getAction(), intent.getType(), intent.getScheme(), intent.getData(), intent.getCategories(), "LocalBroadcastHelper") >= 0;
		}
	}
}

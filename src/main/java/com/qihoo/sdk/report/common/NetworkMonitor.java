/*
 * Registers one receiver for connectivity and screen on/off broadcasts. It passes each one, with
 * the current network availability and network class, to a NetworkListener.
 */
package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.qihoo.sdk.report.network.NetworkStatus;

/**
 * Passes connectivity changes and screen on/off broadcasts to a NetworkListener.
 */
public class NetworkMonitor {

	/** Registers a receiver on the application context; it lives as long as the process. */
	public static void register(Context context, final NetworkListener listener) {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Each call registers a new receiver, so calling register twice delivers every broadcast
		// to the listener twice.
		context.getApplicationContext().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// Both values are read fresh on every broadcast, whichever of the three actions
				// arrived.
				boolean available = StatUtils.isNetworkAvailable(ctx);
				int networkClass = NetworkStatus.getNetworkClass(ctx);
				String action = intent.getAction();
				if (Intent.ACTION_SCREEN_ON.equals(action)) {
					listener.onScreenOn(available, networkClass);
				} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
					listener.onScreenOff(available, networkClass);
				} else {
					// Anything that is not a screen action must be the connectivity action, the
					// only other action in the filter.
					listener.onConnectivityChanged(available, networkClass);
				}
			}
		}, filter);
	}
}

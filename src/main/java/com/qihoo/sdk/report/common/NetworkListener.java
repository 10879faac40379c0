package com.qihoo.sdk.report.common;

/**
 * Receives the events NetworkMonitor listens for. Each call carries whether the network is
 * available and the network class (NetworkStatus.getNetworkClass).
 */
public interface NetworkListener {

	void onScreenOn(boolean available, int networkClass);

	void onScreenOff(boolean available, int networkClass);

	void onConnectivityChanged(boolean available, int networkClass);
}

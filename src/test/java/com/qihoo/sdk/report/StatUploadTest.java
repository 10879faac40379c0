/*
 * Tests, under Robolectric, when the statistics agent sends stored records to a local stub server
 * and what a send leaves behind. Each test starts from StatAgentTest.reset() and a fresh
 * StubServer serving the working folder. Network state is faked through the shadow
 * ConnectivityManager, and broadcasts are delivered by idling the main looper. Uploads are seen as
 * the POST bodies the stub records, and they arrive on other threads, so the helpers poll with
 * short sleeps rather than expect them at once.
 */
package com.qihoo.sdk.report;

import static com.qihoo.sdk.report.StatAgentTest.settle;
import static com.qihoo.sdk.report.StatAgentTest.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qihoo.sdk.report.common.DateKey;
import com.qihoo.sdk.report.common.DateRecords;
import com.qihoo.sdk.report.common.StatPrefs;
import com.qihoo.sdk.report.common.StatUtils;
import com.qihoo.sdk.report.storage.DataStore;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.StubServer;

/** Uploads to the statistics stand-in and what triggers them. */
@RunWith(RobolectricTestRunner.class)
public class StatUploadTest {

	Application app;
	StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		StatAgentTest.reset();
		server = StubServer.start(new File("."));
	}

	@After
	public void tearDown() {
		// The field is null when a test has already stopped the server and cleared it, as the
		// failed-upload test does.
		if (server != null) {
			server.stop();
		}
	}

	private void setOnline(boolean online) {
		// Online means a connected Wi-Fi NetworkInfo; offline means no active network info at all.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: null);
	}

	/** Waits (at most 5 s) for n uploads; returns the last one. */
	private JSONObject awaitUploads(int n) throws Exception {
		// 100 tries of 50 ms gives the 5 s limit; the loop also ends as soon as n bodies are in.
		for (int i = 0; i < 100 && server.uploads.size() < n; i++) {
			Thread.sleep(50);
		}
		// Fails both when too few arrived and when more than n did.
		assertEquals(n, server.uploads.size());
		return new JSONObject(server.uploads.get(n - 1));
	}

	private void broadcast(String action) {
		app.sendBroadcast(new Intent(action));
		// Idling the main looper runs the receivers for the broadcast before this returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A sent batch carries the header and the rows, leaves the store and sets the last-send date. */
	private void assertSent(JSONObject body, String kind) throws Exception {
		assertEquals(app.getPackageName(), body.getJSONObject("header").getString("pa"));
		JSONArray data = body.getJSONArray("data");
		boolean found = false;
		for (int i = 0; i < data.length(); i++) {
			// The |= keeps found true once any row of the batch has the wanted kind.
			found |= kind.equals(data.getJSONObject(i).getString("kind"));
		}
		assertTrue(kind, found);
		// The store may be emptied only after the server has answered, so this polls for up to 100
		// × 20 ms = 2 s.
		for (int i = 0; i < 100 && !DataStore.isEmpty(app); i++) {
			Thread.sleep(20);
		}
		assertTrue(DataStore.isEmpty(app));
		assertTrue(DateRecords.isDateSet(app, DateKey.LastSendDate.name()));
	}

	@Test
	public void connectivityUploadsWhatWasStoredOffline() throws Exception {
		setOnline(false);
		StatAgent.onResume(app);
		settle();
		assertEquals(1, stored(app, "client").size());
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		broadcast(Intent.ACTION_SCREEN_ON);
		// This gives a wrongly triggered upload time to reach the stub before the test checks that
		// none came.
		Thread.sleep(200);
		assertTrue(server.uploads.isEmpty());
		setOnline(true);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
		assertSent(awaitUploads(1), "client");
	}

	@Test
	public void screenOnAfterAnEarlierSendUploadsStoredData() throws Exception {
		setOnline(true);
		StatAgent.init(app);
		settle();
		// Setting LastSendDate first meets the "earlier send" condition that the screen-on upload
		// needs.
		DateRecords.setDate(app, DateKey.LastSendDate.name());
		StatAgent.postEventReport(app, "later", "click");
		settle();
		broadcast(Intent.ACTION_SCREEN_OFF);
		// The 1.3 s pause after screen-off checks that screen-off alone sends nothing.
		Thread.sleep(1300);
		assertTrue(server.uploads.isEmpty());
		broadcast(Intent.ACTION_SCREEN_ON);
		assertSent(awaitUploads(1), "event");
	}

	@Test
	public void debugModeUploadsEachEventAtOnce() throws Exception {
		setOnline(true);
		// With debugMode set to 1, a single event is expected to be uploaded without any
		// broadcast.
		StatPrefs.putLong(app, "debugMode", 1L);
		StatAgent.postEventReport(app, "now", "click");
		settle();
		JSONObject body = awaitUploads(1);
		assertEquals("now", body.getJSONArray("data").getJSONObject(0).getJSONObject("data")
				.getString("log"));
		assertSent(body, "event");
	}

	@Test
	public void reportTypeStoresZeroOrOneAndUploadsOnSwitchToOne() throws Exception {
		setOnline(true);
		StatAgent.postEventReport(app, "queued", "click");
		settle();
		// 2 leaves the policy at 0 here, and 7 later leaves it at 1, so only 0 and 1 are ever
		// stored.
		StatAgent.setReportType(app, 2);
		assertEquals(0, StatUtils.getReportPolicy(app));
		StatAgent.setReportType(app, 1);
		assertEquals(1, StatUtils.getReportPolicy(app));
		// The event queued earlier is sent once the type switches to 1.
		assertSent(awaitUploads(1), "event");
		StatAgent.setReportType(app, 7);
		assertEquals(1, StatUtils.getReportPolicy(app));
		StatAgent.setReportType(app, 0);
		assertEquals(0, StatUtils.getReportPolicy(app));
	}

	@Test
	public void failedUploadKeepsDataAndSetsNoSendDate() throws Exception {
		// With the server gone, the debug-mode upload fails; clearing the field keeps tearDown
		// from stopping it twice.
		server.stop();
		server = null;
		setOnline(true);
		StatPrefs.putLong(app, "debugMode", 1L);
		StatAgent.postEventReport(app, "kept", "click");
		settle();
		assertEquals(1, stored(app, "event").size());
		assertFalse(DateRecords.isDateSet(app, DateKey.LastSendDate.name()));
	}
}

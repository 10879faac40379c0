/*
 * Runs the statistics agent with no active network and reads what it stores through DataStore.
 * Covered are init, page sessions, events, the common header and the on/off flags. The agent keeps
 * static state and runs on two handler threads. Every test therefore starts with reset(), and
 * settle() waits for both threads to drain before anything is read back. The test classes are
 * package-visible so other report tests can use the same reset, settle and stored helpers.
 */
package com.qihoo.sdk.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.qihoo.sdk.report.common.DateKey;
import com.qihoo.sdk.report.common.DateRecords;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.StatPrefs;
import com.qihoo.sdk.report.storage.DataStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The statistics agent offline (no active network): start, sessions, events, header and flags. */
@RunWith(RobolectricTestRunner.class)
public class StatAgentTest {

	/**
	 * Two activity classes, so page records can be told apart by class name.
	 */
	public static class PageA extends Activity {
	}

	public static class PageB extends Activity {
	}

	Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		reset();
		// With no active network, nothing stored is sent and removed before the test reads it.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
	}

	/** The agent's static state outlives a test's application: start each test afresh. */
	static void reset() throws Exception {
		StatAgent.initialized = false;
		StatAgent.immediateReportEnabled = false;
		StatAgent.immediateReportScheduled = false;
		ReportConfig.sdkErrorCount = 0;
		// The session start is private, so it is reset through reflection. A value left from an
		// earlier test would otherwise feed into the next duration.
		Field start = StatAgent.class.getDeclaredField("sessionStartMillis");
		start.setAccessible(true);
		start.setLong(null, 0L);
	}

	/** Waits for the work queued on both agent threads (timely tasks post on to the work thread). */
	static void settle() throws Exception {
		Field timely = StatAgent.class.getDeclaredField("timelyHandler");
		timely.setAccessible(true);
		// The order matters: the timely thread is drained first because its tasks post on to the
		// work thread. Draining the work thread second then catches that follow-up work too.
		drain((Handler) timely.get(null));
		drain(StatAgent.workHandler);
	}

	static void drain(Handler handler) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The marker runs after everything queued before it. The test fails if it has not run
		// within 5 seconds.
		handler.post(done::countDown);
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	static List<JSONObject> stored(Application app, String kind) throws Exception {
		List<JSONObject> result = new ArrayList<>();
		JSONArray rows = DataStore.getRows(app);
		for (int i = 0; i < rows.length(); i++) {
			if (kind.equals(rows.getJSONObject(i).getString("kind"))) {
				// Only the data object of rows with the requested kind is returned, in stored
				// order.
				result.add(rows.getJSONObject(i).getJSONObject("data"));
			}
		}
		return result;
	}

	private int receiversFor(String action) {
		int n = 0;
		for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
			// Counts registered receivers whose filter includes the action, whichever other
			// actions they also have.
			n += w.intentFilter.hasAction(action) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void initSetsUpOnce() throws Exception {
		StatAgent.init(app);
		settle();
		assertTrue(DateRecords.isDateSet(app, DateKey.StartDate.name()));
		assertTrue(app.getDatabasePath("qh_stat.db").exists());
		assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
		assertEquals(1, receiversFor(Intent.ACTION_SCREEN_ON));
		assertEquals(1, receiversFor(Intent.ACTION_SCREEN_OFF));
		// A second init must not register another connectivity receiver.
		StatAgent.init(app);
		assertEquals(1, receiversFor(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Test
	public void resumeThenReportStoresPage() throws Exception {
		Activity a = Robolectric.buildActivity(PageA.class).setup().get();
		StatAgent.onResume(a);
		// Sleeping 20 ms guarantees a recorded duration of at least 20. The duration must equal
		// end_millis minus start_millis.
		Thread.sleep(20);
		StatAgent.reportSession(a);
		settle();
		List<JSONObject> pages = stored(app, "page");
		assertEquals(1, pages.size());
		JSONObject page = pages.get(0);
		assertEquals(PageA.class.getName(), page.getString("activities"));
		assertTrue(page.getLong("duration") >= 20);
		assertEquals(page.getLong("end_millis") - page.getLong("start_millis"), page.getLong("duration"));
		// The first page has no referer and a depth of 1.
		assertFalse(page.has("referer"));
		assertEquals(1, page.getLong("depths"));
	}

	@Test
	public void pagesChainRefererAndDepth() throws Exception {
		// Opening A, B, A gives the second page referer A with depth 2 and the third page referer
		// B with depth 3.
		for (Class<? extends Activity> c : List.of(PageA.class, PageB.class, PageA.class)) {
			Activity a = Robolectric.buildActivity(c).setup().get();
			StatAgent.onResume(a);
			StatAgent.reportSession(a);
			settle();
		}
		List<JSONObject> pages = stored(app, "page");
		assertEquals(3, pages.size());
		assertEquals(PageA.class.getName(), pages.get(1).getString("referer"));
		assertEquals(PageB.class.getName(), pages.get(2).getString("referer"));
		assertEquals(2, pages.get(1).getLong("depths"));
		assertEquals(3, pages.get(2).getLong("depths"));
	}

	@Test
	public void noPageWithoutResumeOrWhenPagesAreOff() throws Exception {
		// reportSession without an earlier onResume stores no page.
		StatAgent.reportSession(app);
		settle();
		assertTrue(stored(app, "page").isEmpty());
		// With ReportItems set to 0, even a resumed session stores no page.
		StatPrefs.putLong(app, "ReportItems", 0L);
		StatAgent.onResume(app);
		StatAgent.reportSession(app);
		settle();
		assertTrue(stored(app, "page").isEmpty());
	}

	@Test
	public void eventIsStored() throws Exception {
		StatAgent.postEventReport(app, "{\"k\":1}", "click");
		settle();
		List<JSONObject> events = stored(app, "event");
		assertEquals(1, events.size());
		assertEquals("click", events.get(0).getString("type"));
		assertEquals("{\"k\":1}", events.get(0).getString("log"));
	}

	@Test
	public void sdkErrorEventsStopAfterThree() throws Exception {
		for (int i = 0; i < 5; i++) {
			// Ten posts: five dcsdk and five click. Only the first 3 dcsdk events are kept, so 3 +
			// 5 = 8 events are stored.
			StatAgent.postEventReport(app, "err" + i, "dcsdk");
			StatAgent.postEventReport(app, "ev" + i, "click");
		}
		settle();
		int dcsdk = 0;
		for (JSONObject e : stored(app, "event")) {
			dcsdk += "dcsdk".equals(e.getString("type")) ? 1 : 0;
		}
		assertEquals(3, dcsdk);
		assertEquals(8, stored(app, "event").size());
	}

	/**
	 * Header keys that are left out unless enabled, either by the full flag or by ReportItems
	 * bits.
	 */
	private static final String[] OPTIONAL = {"mo", "op", "co", "bo", "br", "mf", "u", "ma", "tag",
			"im", "la", "cp", "lo", "lt"};

	@Test
	public void headerHasOptionalFieldsOnlyWhenEnabled() throws Exception {
		// uid is set before the plain header is built, yet "u" is still absent there, so it
		// appears only when enabled.
		StatPrefs.putString(app, "uid", "user1");
		JSONObject plain = StatAgent.buildCommonParams(app, false);
		for (String key : new String[] {"vc", "sv", "tt", "os", "ov", "m1", "m2", "vn", "pa", "tz"}) {
			assertTrue(key, plain.has(key));
		}
		for (String key : OPTIONAL) {
			assertFalse(key, plain.has(key));
		}
		// With no network the connection type "tt" is "none".
		assertEquals("none", plain.getString("tt"));
		assertEquals(app.getPackageName(), plain.getString("pa"));
		JSONObject all = StatAgent.buildCommonParams(app, true);
		for (String key : new String[] {"mo", "bo", "br", "mf", "co", "la", "cp", "u", "lo", "lt"}) {
			assertTrue(key, all.has(key));
		}
		// Mask 65 (bits 0 and 6) brings in "mo" and "u" but not "bo". "sf" appears only once
		// SwitchFlags has bit 1 (value 2) set and a value is stored.
		StatPrefs.putLong(app, "ReportItems", (1L << 0) | (1L << 6));
		JSONObject some = StatAgent.buildCommonParams(app, false);
		assertTrue(some.has("mo"));
		assertEquals("user1", some.getString("u"));
		assertFalse(some.has("bo"));
		assertFalse(some.has("sf"));
		StatPrefs.putLong(app, "SwitchFlags", 1L << 1);
		StatPrefs.putString(app, "sf", "x1");
		assertEquals("x1", StatAgent.buildCommonParams(app, false).getString("sf"));
	}

	@Test
	public void flagsAreOnOnlyForOne() {
		assertFalse(ManualModeHelper.isManualModeEnabled(app));
		assertFalse(StatAgent.isDebugMode(app));
		assertFalse(StatAgent.isBetaVersion(app));
		StatPrefs.putLong(app, "enabledManualMode", 1L);
		StatPrefs.putLong(app, "debugMode", 1L);
		StatPrefs.putLong(app, "betaVersion", 1L);
		assertTrue(ManualModeHelper.isManualModeEnabled(app));
		assertTrue(StatAgent.isDebugMode(app));
		assertTrue(StatAgent.isBetaVersion(app));
		// Each flag is on only at exactly 1. The value 2 turns it off again, so a nonzero value
		// alone does not enable it.
		StatPrefs.putLong(app, "enabledManualMode", 2L);
		StatPrefs.putLong(app, "debugMode", 2L);
		StatPrefs.putLong(app, "betaVersion", 2L);
		assertFalse(ManualModeHelper.isManualModeEnabled(app));
		assertFalse(StatAgent.isDebugMode(app));
		assertFalse(StatAgent.isBetaVersion(app));
	}
}

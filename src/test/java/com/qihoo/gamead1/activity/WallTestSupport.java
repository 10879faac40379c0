package com.qihoo.gamead1.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.config.TabUrls;
import com.qihoo.gamead1.ui.OnlineWebAdView;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Shared steps of the wall tests: host meta-data, the fetch thread, finding views. */
public final class WallTestSupport {

	/** Clears the cached tab URLs and sets the host's meta-data. */
	public static void reset(String metaKey, String metaValue) {
		Config.firstTabUrl = Config.secondTabUrl = Config.thirdTabUrl = Config.fourthTabUrl = "";
		TabUrls.firstTabUrl = TabUrls.secondTabUrl = TabUrls.thirdTabUrl = TabUrls.fourthTabUrl = "";
		AdConfig.mode = 0;
		TestHost.metaData(metaKey, metaValue);
	}

	/** Waits for the (real) fetch threads of the given class, then runs what they posted. */
	public static void awaitFetch(Class<? extends Thread> type) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(thread)) {
				thread.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The wall is still open, then closes no sooner than 500 ms after start. */
	public static void assertFinishesAfter500ms(Activity activity, long start) {
		assertFalse(activity.isFinishing());
		while (!activity.isFinishing() && SystemClock.uptimeMillis() - start < 2000) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
		assertTrue(activity.isFinishing());
		assertTrue(SystemClock.uptimeMillis() - start >= 500);
	}

	/** Lets layout and the posted page loads run. */
	public static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	public static View content(Activity activity) {
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	public static <T extends View> List<T> findAll(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	public static String loadedUrl(OnlineWebAdView page) {
		return shadowOf((WebView) page.findViewById(32802)).getLastLoadedUrl();
	}
}

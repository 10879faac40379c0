/*
 * Tests AppDetailActivity. With a "url" extra, it shows a LinearLayout whose first child is a
 * TitleBar and whose second child is an OnlineWebAdView loading that URL, and the title bar's
 * first child closes it. Without the extra, it finishes during setup.
 */
package com.qihoo.gamead1.activity;

import static com.qihoo.gamead1.activity.WallTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.LinearLayout;

import com.qihoo.gamead1.activity.widget.TitleBar;
import com.qihoo.gamead1.ui.OnlineWebAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

	@Test
	public void opensTheUrlUnderTheTitleBarAndBackFinishes() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
				.putExtra("url", "http://portal.example/app/1");
		AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
		// Runs the main looper for one second, so the posted page load reaches the web view before
		// its URL is read.
		settle();

		LinearLayout page = (LinearLayout) content(activity);
		TitleBar titleBar = (TitleBar) page.getChildAt(0);
		assertEquals("http://portal.example/app/1", loadedUrl((OnlineWebAdView) page.getChildAt(1)));
		assertFalse(activity.isFinishing());
		// The title bar's first child acts as the back control.
		titleBar.getChildAt(0).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noUrlFinishesAtOnce() {
		// With no intent extra, the activity is already finishing once setup returns.
		assertTrue(Robolectric.buildActivity(AppDetailActivity.class).setup().get().isFinishing());
	}
}

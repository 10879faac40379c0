/*
 * Runs the CPS light-app wall with and without a stub portal server and checks the tab fetch
 * request and the four tabs it builds. One test gives the fetch no answer, one skips it because
 * the tab URLs are already cached, and one opens the detail view of a single app. setUp passes the
 * CPS channel "cps01" to the shared wall reset helper. The channel then shows up both in the fetch
 * request and in every tab URL. Each test that starts a server stops it in tearDown.
 */
package com.qihoo.gamead1.lightapp.activity;

import static com.qihoo.gamead1.activity.WallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.gamead1.activity.widget.ActionBarView;
import com.qihoo.gamead1.config.TabUrls;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.pager.ViewPagerAdapter;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.OnlineWebAdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CpsAppActivityTest {

	/**
	 * The thread class the tests wait on before they inspect the wall.
	 */
	private static final Class<? extends Thread> FETCH = TabLoaderThread.class;

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() {
		reset("QHCPS_CHANNEL", "cps01");
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void fetchesLightTabsAndShowsThem() throws Exception {
		server = StubServer.start(dir.getRoot());
		CpsAppActivity activity = Robolectric.buildActivity(CpsAppActivity.class).setup().get();
		// The wall is read only after the fetch thread has finished and the UI has settled, so the
		// tabs exist.
		awaitFetch(FETCH);
		settle();

		// The regex fixes the parameter order: type=3, the host package, any screen size and user
		// id, mode=cps, then version, control and the channel. The request itself is the failure
		// message.
		assertTrue(server.requests.get(0), server.requests.get(0).matches("POST /exad/get\\?type=3&pname=com.qihoo.gamead1"
				+ "&screen=\\d+x\\d+&userid=\\w+&mode=cps&version=1&control=1&channel=cps01"));
		ActionBarView wall = (ActionBarView) content(activity);
		ViewPager pager = findAll(wall, ViewPager.class).get(0);
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		String[] names = {"light", "game", "news", "life"};
		int[] ids = {UIConstants1.Ids.LIGHT_ID_RECOMM, UIConstants1.Ids.LIGHT_ID_SINGLE, UIConstants1.Ids.LIGHT_ID_NETGAME,
				UIConstants1.Ids.LIGHT_ID_TOP};
		String[] titles = {"推荐", "单机", "网游", "排行"};
		assertEquals(4, adapter.getCount());
		for (int i = 0; i < 4; i++) {
			assertEquals("http://portal.example/cps/" + names[i] + "?pname=com.qihoo.gamead1&channel=cps01",
					loadedUrl((OnlineWebAdView) adapter.views.get(i)));
			TextView tab = (TextView) wall.findViewById(ids[i]);
			assertEquals(titles[i], tab.getText().toString());
			// Clicking each title must select the pager page with the same index.
			tab.performClick();
			assertEquals(i, pager.getCurrentItem());
		}
	}

	@Test
	public void noAnswerFinishesAfter500ms() throws Exception {
		// The start time is taken before the activity is built, so the 500 ms are counted from
		// launch.
		long start = SystemClock.uptimeMillis();
		// No server is started here, so the fetch gets no answer.
		CpsAppActivity activity = Robolectric.buildActivity(CpsAppActivity.class).setup().get();
		awaitFetch(FETCH);
		assertFinishesAfter500ms(activity, start);
	}

	@Test
	public void cachedTabsNeedNoRequest() throws Exception {
		server = StubServer.start(dir.getRoot());
		// With all four static tab URLs already set, the activity builds its pages without posting
		// a fetch.
		TabUrls.firstTabUrl = "http://portal.example/cps/1";
		TabUrls.secondTabUrl = TabUrls.thirdTabUrl = TabUrls.fourthTabUrl = "http://portal.example/cps/2";
		CpsAppActivity activity = Robolectric.buildActivity(CpsAppActivity.class).setup().get();
		settle();

		// A server is running, so a missing POST to /exad/get shows that no fetch was made. It
		// does not just mean the server was unreachable.
		assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /exad/get?")));
		ViewPagerAdapter adapter = (ViewPagerAdapter) findAll(content(activity), ViewPager.class).get(0).getAdapter();
		assertEquals(TabUrls.firstTabUrl, loadedUrl((OnlineWebAdView) adapter.views.get(0)));
	}

	@Test
	public void theDetailViewDownloadsAsACpsAd() {
		AppInfo app = AppInfo.parseFromString("{\"soft_id\":\"7\",\"soft_name\":\"Game\",\"pname\":\"com.example.game\","
				+ "\"apk_size\":2048,\"download_url\":\"http://dl.example/files/game.apk\"}");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CpsAppActivity.class).putExtra("appInfo", app);
		CpsAppActivity activity = Robolectric.buildActivity(CpsAppActivity.class, intent).setup().get();
		// Services started during setup are cleared, so the next started service is the one from
		// the click.
		shadowOf(activity.getApplication()).clearStartedServices();
		findAll(content(activity), Button.class).get(0).performClick();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// The button starts a service with op 11, and the AppInfo it passes carries the "cps"
		// exchange type.
		assertEquals(11, started.getIntExtra("op", 0));
		assertEquals("cps", ((AppInfo) started.getSerializableExtra("appInfo")).getExchangeType());
	}
}

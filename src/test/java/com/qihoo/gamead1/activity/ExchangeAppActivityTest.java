/*
 * Tests ExchangeAppActivity, the exchange wall, under Robolectric. On open, the activity posts a
 * tab request on a FetchTabsThread and builds an ActionBarView whose ViewPager holds one
 * OnlineWebAdView per returned tab. The tests check tab switching and colours, the page's
 * JavaScript bridge, and links that open AppDetailActivity. They also cover the paths that need no
 * fetch: a cached tab URL, and an AppInfo extra that opens a detail view or starts a download. If
 * the fetch fails, or the answer has no tabs, the wall must close no sooner than 500 ms later.
 */
package com.qihoo.gamead1.activity;

import static com.qihoo.gamead1.activity.WallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.activity.widget.ActionBarView;
import com.qihoo.gamead1.activity.widget.AdContentView;
import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.pager.ViewPagerAdapter;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.OnlineWebAdView;
import com.qihoo.gamead1.ui.StatusView;
import com.qihoo.gamead1.ui.webview.AdWebView;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeAppActivityTest {

	/**
	 * The folder's root serves as the file directory of StubServer in the tests that start one.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();
	private StubServer server;

	@Before
	public void setUp() {
		// Clears the cached tab URLs and mode, and sets the channel "ch01", which the requests
		// carry as "ch01_6".
		reset("QHOPENSDK_CHANNEL", "ch01");
	}

	@After
	public void tearDown() {
		// Only some tests start a server.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void fetchesTabsAndShowsTheWall() throws Exception {
		server = StubServer.start(dir.getRoot());
		ExchangeAppActivity activity = Robolectric.buildActivity(ExchangeAppActivity.class).setup().get();
		// Joins the real fetch thread, then idles the main looper so the tab result it posted is
		// applied.
		awaitFetch(FetchTabsThread.class);
		settle();

		// The request line is matched as a pattern and also serves as the failure message: type=3,
		// mode=exchange, any screen size in digits, any word-character userid, and the channel
		// with its _6 suffix.
		assertTrue(server.requests.get(0), server.requests.get(0).matches("POST /exad/get\\?type=3&pname=com.qihoo.gamead1"
				+ "&screen=\\d+x\\d+&userid=\\w+&mode=exchange&version=1&control=1&channel=ch01_6"));
		ActionBarView wall = (ActionBarView) content(activity);
		ViewPager pager = findAll(wall, ViewPager.class).get(0);
		ViewPagerAdapter adapter = (ViewPagerAdapter) pager.getAdapter();
		// The answer yields two tabs, recommend and hot, in that order.
		assertEquals(2, adapter.getCount());
		// Every tab URL gets the package name and the channel appended.
		String query = "?pname=com.qihoo.gamead1&channel=ch01_6";
		assertEquals("http://portal.example/exchange/recommend" + query, loadedUrl((OnlineWebAdView) adapter.views.get(0)));
		assertEquals("http://portal.example/exchange/hot" + query, loadedUrl((OnlineWebAdView) adapter.views.get(1)));

		TextView reco = (TextView) wall.findViewById(UIConstants1.Ids.CHANNEL_ID_RECOMMAND);
		TextView hot = (TextView) wall.findViewById(UIConstants1.Ids.CHANNEL_ID_HOT);
		assertEquals("精品软件", reco.getText().toString());
		assertEquals("热门游戏", hot.getText().toString());
		// Clicking a tab label moves the pager to that page and gives the label the selected
		// colour.
		hot.performClick();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(Color.parseColor(UIConstants1.Colors.TAB_SELECTED_COLOR), hot.getCurrentTextColor());
		pager.setCurrentItem(0); // as a swipe
		// The colours follow a page change made outside the labels too, not only clicks.
		assertEquals(Color.parseColor(UIConstants1.Colors.TAB_SELECTED_COLOR), reco.getCurrentTextColor());
		assertEquals(Color.parseColor(UIConstants1.Colors.TAB_TEXT_COLOR), hot.getCurrentTextColor());

		// The page shows an app's download button, and a link followed in it opens the detail page.
		AdWebView page = findAll((View) adapter.views.get(0), AdWebView.class).get(0);
		((WebViewCallClientInterface) shadowOf(page).getJavascriptInterface("webview")).showDownloadBtn(1,
				"{\"soft_name\":\"Game\",\"pname\":\"com.example.game\",\"apk_size\":100}");
		// Idling runs what the bridge call posted to the main looper before the panel's visibility
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, ((View) adapter.views.get(0)).findViewById(UIConstants1.Ids.WEBVIEW_CTRL_PANNEL).getVisibility());
		// A followed link is not loaded in place; it starts AppDetailActivity with the link as its
		// "url" extra.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://portal.example/app/9");
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("http://portal.example/app/9", detail.getStringExtra("url"));

		// The back control is found by its label text, and it is the label's parent that handles
		// the click.
		TextView back = findAll(wall, TextView.class).stream().filter(v -> "返回".contentEquals(v.getText())).findFirst().get();
		((View) back.getParent()).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAnswerOrOneWithoutTabsFinishesAfter500ms() throws Exception {
		// Taking the start time before building measures the 500 ms from the moment the wall is
		// created.
		long start = SystemClock.uptimeMillis();
		// No server is running, so the fetch fails.
		ExchangeAppActivity activity = Robolectric.buildActivity(ExchangeAppActivity.class).setup().get();
		awaitFetch(FetchTabsThread.class);
		assertFinishesAfter500ms(activity, start);

		// Every request to port 80 gets errno 0 with no tab data.
		HttpServer host = TestHost.sameAnswerHost(80, "{\"errno\":0}".getBytes());
		try {
			start = SystemClock.uptimeMillis();
			activity = Robolectric.buildActivity(ExchangeAppActivity.class).setup().get();
			awaitFetch(FetchTabsThread.class);
			// The wall keeps showing its StatusView until it closes.
			assertTrue(content(activity) instanceof StatusView);
			assertFinishesAfter500ms(activity, start);
		} finally {
			// Stopping with no delay frees port 80 even when an assertion above has failed.
			host.stop(0);
		}
	}

	@Test
	public void cachedSinglePageNeedsNoRequest() throws Exception {
		server = StubServer.start(dir.getRoot());
		// Mode 1 together with a cached first tab URL lets the wall build one page straight from
		// the cache.
		AdConfig.mode = 1;
		Config.firstTabUrl = "http://portal.example/exchange/soft";
		ExchangeAppActivity activity = Robolectric.buildActivity(ExchangeAppActivity.class).setup().get();
		settle();

		// No tab request was made.
		assertFalse(server.requests.stream().anyMatch(r -> r.startsWith("POST /exad/get?")));
		ViewPagerAdapter adapter = (ViewPagerAdapter) findAll(content(activity), ViewPager.class).get(0).getAdapter();
		assertEquals(1, adapter.getCount());
		assertEquals(Config.firstTabUrl, loadedUrl((OnlineWebAdView) adapter.views.get(0)));
	}

	/**
	 * Passes the app as the "appInfo" extra, which takes the activity off the plain wall path.
	 */
	private ExchangeAppActivity open(AppInfo app) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExchangeAppActivity.class).putExtra("appInfo", app);
		return Robolectric.buildActivity(ExchangeAppActivity.class, intent).setup().get();
	}

	@Test
	public void appInIntentOpensItsDetail() throws Exception {
		// An app with only a view URL opens that page inside an AdContentView.
		AppInfo withPage = new AppInfo();
		withPage.setViewUrl("http://portal.example/app/1");
		ExchangeAppActivity activity = open(withPage);
		settle();
		AdContentView detail = (AdContentView) content(activity);
		assertEquals("http://portal.example/app/1", loadedUrl(findAll(detail, OnlineWebAdView.class).get(0)));
		// The detail view's last child closes the activity.
		detail.getChildAt(detail.getChildCount() - 1).performClick();
		assertTrue(activity.isFinishing());

		// A complete app record gets a detail view with a download button.
		AppInfo valid = new AppInfo();
		valid.setSoftId("7");
		valid.setSoftName("Game");
		valid.setPackageName("com.example.game");
		valid.setDownloadUrl("http://dl.example/files/game.apk");
		valid.setApkSize(2048);
		activity = open(valid);
		// Clears the services started during setup, so the next one read is the button's.
		shadowOf(activity.getApplication()).clearStartedServices();
		findAll((AdContentView) content(activity), Button.class).get(0).performClick();
		Intent started = shadowOf(activity.getApplication()).getNextStartedService();
		// Op 11 is the op that DownloadService1Test sends to start a download, and the app goes to
		// the service marked as an exchange download.
		assertEquals(11, started.getIntExtra("op", 0));
		assertEquals("com.example.game", ((AppInfo) started.getSerializableExtra("appInfo")).getPackageName());
		assertEquals("exchange", ((AppInfo) started.getSerializableExtra("appInfo")).getExchangeType());

		valid.setSoftId(""); // invalid: the wall loads instead
		assertTrue(content(open(valid)) instanceof StatusView);
		// Waits for the fetch thread started by the invalid app's wall, so it cannot post into a
		// later test.
		awaitFetch(FetchTabsThread.class);
	}
}

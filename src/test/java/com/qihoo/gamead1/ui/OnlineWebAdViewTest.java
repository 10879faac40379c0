/*
 * Hosts the web ad view in a plain activity and plays the page's side through the JavaScript
 * object registered as "webview". The tests observe the view's panels by id and the listener
 * callbacks recorded as strings. They also read the service intents started with an op extra and
 * the clientAppStatusChange calls loaded back into the WebView. setUp resets the download database
 * singleton, seeds one task with status 5 and waits until the view has read the database. Only
 * then does the view have app statuses to answer with.
 */
package com.qihoo.gamead1.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.download.DownloadDBManager;
import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The web ad view as a host lays it out, the page played through its "webview" interface. */
@RunWith(RobolectricTestRunner.class)
public class OnlineWebAdViewTest {
	/**
	 * The APP JSON declares version_code 3 and apk_size 1024. The tests match these when they fake
	 * an installed package or write an APK of the same length.
	 */
	private static final String URL = "http://portal.example/list.php";
	private static final String PKG = "com.example.game";
	private static final String APP = "{\"soft_id\":\"7\",\"soft_name\":\"Game\",\"pname\":\"" + PKG
			+ "\",\"version_code\":3,\"version_name\":\"1.3\",\"apk_size\":1024,"
			+ "\"download_url\":\"http://dl.example/game.apk\"}";

	/**
	 * Each listener callback adds one string here, for example "app Game" or "loaded <url>".
	 */
	private final List<String> events = new ArrayList<>();
	private Activity activity;
	private OnlineWebAdView view;
	private WebView webView;
	private ShadowWebView web;
	private WebViewCallClientInterface page;

	@Before
	public void setUp() throws Exception {
		// Mounted external storage is set before the view is built.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing the static helper makes the database open again for this test's activity.
		TestHost.setStatic(DownloadDBManager.class, "dbHelper", null);
		DownloadDBManager.getInstance().init(activity);
		AppInfo paused = AppInfo.parseFromString(APP.replace(PKG, "com.example.paused"));
		DownloadDBManager.getInstance().addDownloadTask(paused);
		// Status 5 is what later makes the page see this package as PAUSE.
		DownloadDBManager.getInstance().updateTaskStatus("com.example.paused", 5, 0);

		view = new OnlineWebAdView(activity);
		view.setOnWebViewEnvetListener(new Recorder());
		activity.setContentView(view);
		webView = (WebView) view.findViewById(32802);
		web = shadowOf(webView);
		// The page's bridge object is fetched under the name the view registered it with, so the
		// tests can call its methods the way page script would.
		page = (WebViewCallClientInterface) web.getJavascriptInterface("webview");
		while (view.appStatuses == null) {
			Thread.sleep(10); // InitThread reads the download database
		}
	}

	@Test
	public void loadingPanelUntilHalfLoadedOrFinished_errorPanelAndRetryWithoutNetwork() {
		view.loadUrl(URL);
		idle();
		assertEquals(URL, web.getLastLoadedUrl());
		// Right after loadUrl, both panels are visible.
		assertTrue(visible(32803, 32787));
		webView.getWebChromeClient().onProgressChanged(webView, 30);
		assertTrue(visible(32803));
		// Progress 30 keeps the panel, and 50 hides it.
		webView.getWebChromeClient().onProgressChanged(webView, 50);
		assertTrue(!visible(32803));

		view.loadUrl(URL + "?p=2");
		idle();
		assertTrue(visible(32803));
		// A finished page also hides the panel, reports the URL to the listener and then loads
		// javascript:getAppInfos() into the WebView.
		web.getWebViewClient().onPageFinished(webView, URL + "?p=2");
		idle();
		assertTrue(!visible(32803));
		assertTrue(events.contains("loaded " + URL + "?p=2"));
		assertEquals("javascript:getAppInfos()", web.getLastLoadedUrl());

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active default network, loadUrl does not load. It shows the toast and the error
		// views instead.
		shadowOf(cm).setDefaultNetworkActive(false);
		view.loadUrl(URL);
		assertEquals("当前网络连接不可用", ShadowToast.getTextOfLatestToast());
		assertTrue(visible(32803, 32788));
		assertTrue(!visible(32793));
		assertNotNull(view.findViewById(32790).getBackground());

		shadowOf(cm).setDefaultNetworkActive(true);
		// Clicking retry with the network back switches to the other pair of views. The URL is
		// loaded again after the looper has run for 2 seconds.
		view.findViewById(32789).performClick();
		assertTrue(visible(32793, 32787));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(URL, web.getLastLoadedUrl());

		// An https URL is loaded unchanged.
		view.loadUrl("https://portal.example/list.php");
		idle();
		assertEquals("https://portal.example/list.php", web.getLastLoadedUrl());
	}

	@Test
	public void downloadButtonShowsTheAppStateAndActsOnIt() throws Exception {
		Button button = (Button) view.findViewById(32801);
		// Mode 1 with valid JSON shows the panel and reports the soft_name to the listener.
		page.showDownloadBtn(1, APP);
		idle();
		assertTrue(visible(32800));
		assertTrue(events.contains("app Game"));
		assertEquals("下载", button.getText().toString());
		button.performClick();
		// With no task in the database the label is "下载". A click starts the service with op 11
		// and tells the listener the download started.
		assertOp(11);
		assertTrue(events.contains("download"));

		DownloadDBManager db = DownloadDBManager.getInstance();
		db.addDownloadTask(AppInfo.parseFromString(APP));
		assertEquals("待下载", wordFor(APP));
		// Task status 4 shows "暂停", and a click sends op 13. Status 5 shows "继续", and a click
		// sends op 12.
		db.updateTaskStatus(PKG, 4, 10);
		assertEquals("暂停", wordFor(APP));
		button.performClick();
		assertOp(13);
		db.updateTaskStatus(PKG, 5, 10);
		assertEquals("继续", wordFor(APP));
		button.performClick();
		assertOp(12);

		AppInfo app = AppInfo.parseFromString(APP);
		File apk = new File(app.getApkPath());
		apk.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(apk);
		// 1024 bytes, the apk_size in APP, together with archive info of versionCode 3. This turns
		// the label into "安装" and makes the click start an ACTION_VIEW on the APK path.
		out.write(new byte[1024]);
		out.close();
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apk.getPath(), packageInfo(PKG, 3));
		assertEquals("安装", wordFor(APP));
		button.performClick();
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertTrue(install.getDataString().endsWith(app.getApkPath()));
		apk.delete();

		// An installed package with the same version code shows "打开". The APK was deleted first,
		// so the label does not come from the file.
		shadowOf(activity.getPackageManager()).installPackage(packageInfo(PKG, 3));
		assertEquals("打开", wordFor(APP));

		// Every bridge method given text that is not JSON must start no service and leave the
		// panel hidden.
		page.showDownloadBtn(1, "not json");
		page.startDownloadApp("not json");
		page.pauseDownloadApp("not json");
		page.downloadApp("not json");
		page.openApp("not json");
		idle();
		assertTrue(!visible(32800));
		assertNull(shadowOf(activity).getNextStartedService());
		page.showDownloadBtn(1, APP);
		// Mode 0 hides the panel even right after a valid show.
		page.showDownloadBtn(0, null);
		idle();
		assertTrue(!visible(32800));
	}

	@Test
	public void startPauseResumeReachTheServiceAndThePage() {
		page.startDownloadApp(APP);
		idle();
		Intent start = assertOp(11);
		// An app started by the page is queued with the "exchange" exchange type, and the page is
		// told it is CREATED.
		assertEquals("exchange", ((AppInfo) start.getSerializableExtra("appInfo")).getExchangeType());
		assertEquals(js("{\"" + PKG + "\":\"CREATED\"}"), web.getLastLoadedUrl());

		// Without download info the app is refused with a toast, and no service is started.
		page.startDownloadApp("{\"pname\":\"com.example.bad\",\"soft_name\":\"Bad\"}");
		idle();
		assertEquals("应用信息有误，无法下载！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedService());

		page.pauseDownloadApp(APP);
		idle();
		assertOp(13);
		assertEquals(js("{\"" + PKG + "\":\"PAUSE\"}"), web.getLastLoadedUrl());
		page.downloadApp(APP);
		idle();
		assertOp(12);
		assertEquals(js("{\"" + PKG + "\":\"DOWNLOADING\"}"), web.getLastLoadedUrl());
	}

	@Test
	public void listStatusMessagesBroadcastsAndPackageChangesReachThePage() throws Exception {
		// the paused task from the database and an installed older version
		shadowOf(activity.getPackageManager()).installPackage(packageInfo("com.example.old", 1));
		// Only the paused task is answered. com.example.none has no task and is not installed, so
		// it is missing from the status map.
		page.downloadAppArray("[{\"apkid\":\"com.example.paused\"},{\"apkid\":\"com.example.none\"}]");
		idle();
		assertEquals(js("{\"com.example.paused\":\"PAUSE\"}"), web.getLastLoadedUrl());
		// The installed version 1 is older than the listed version_code 3, so the status is
		// UPGRADE.
		page.downloadAppArray("[{\"apkid\":\"com.example.old\",\"version_code\":3}]");
		idle();
		assertEquals(js("{\"com.example.old\":\"UPGRADE\"}"), web.getLastLoadedUrl());

		page.sendMessage("close");
		idle();
		assertTrue(events.contains("message close"));

		page.showDownloadBtn(1, APP);
		idle();
		DownloadDBManager.getInstance().addDownloadTask(AppInfo.parseFromString(APP));
		// The database task status is set before the broadcast, and the button label follows the
		// database. The page status follows the broadcast status: 2 becomes DOWNLOADING and 9
		// becomes DOWNLOADED.
		DownloadDBManager.getInstance().updateTaskStatus(PKG, 4, 0);
		activity.sendBroadcast(new Intent(DownloadService1.DOWNLOAD_STATUS_CHANAGED)
				.putExtra("packageName", PKG).putExtra("downloadStatus", 2));
		idle();
		assertEquals(js("{\"" + PKG + "\":\"DOWNLOADING\"}"), web.getLastLoadedUrl());
		assertEquals("暂停", ((Button) view.findViewById(32801)).getText().toString());
		activity.sendBroadcast(new Intent(DownloadService1.DOWNLOAD_STATUS_CHANAGED)
				.putExtra("packageName", PKG).putExtra("downloadStatus", 9));
		idle();
		assertEquals(js("{\"" + PKG + "\":\"DOWNLOADED\"}"), web.getLastLoadedUrl());

		shadowOf(activity.getPackageManager()).installPackage(packageInfo(PKG, 3));
		// The package-added broadcast reports INSTALLED and relabels the button. A removed package
		// goes back to DEFAULT.
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
		idle();
		assertEquals(js("{\"" + PKG + "\":\"INSTALLED\"}"), web.getLastLoadedUrl());
		assertEquals("打开", ((Button) view.findViewById(32801)).getText().toString());
		activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.old")));
		idle();
		assertEquals(js("{\"com.example.old\":\"DEFAULT\"}"), web.getLastLoadedUrl());
	}

	private String wordFor(String app) {
		// Showing the panel again is what makes the label reflect the current database, file or
		// package state.
		page.showDownloadBtn(1, app);
		idle();
		return ((Button) view.findViewById(32801)).getText().toString();
	}

	private Intent assertOp(int op) {
		// Fails with a NullPointerException if no service was started since the last read.
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadService1.class.getName(), intent.getComponent().getClassName());
		assertEquals(op, intent.getIntExtra("op", 0));
		return intent;
	}

	private boolean visible(int... ids) {
		for (int id : ids) {
			// All listed views must be visible. One hidden view makes the whole check false.
			if (view.findViewById(id).getVisibility() != View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	private static String js(String json) {
		// JSONObject.quote wraps the JSON in double quotes and escapes its inner quotes, so the
		// expected text has the form clientAppStatusChange("{\"pkg\":\"STATUS\"}").
		return "javascript:clientAppStatusChange(" + org.json.JSONObject.quote(json) + ")";
	}

	private static PackageInfo packageInfo(String name, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.versionName = "1.3";
		info.versionCode = versionCode;
		return info;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private class Recorder implements WebViewEventListener {
		@Override public void onStart() { events.add("start"); }
		@Override public void onPageLoaded(String url) { events.add("loaded " + url); }
		@Override public void onError(String url) { events.add("error " + url); }
		@Override public void onLoadUrl(String url) { events.add("load " + url); }
		@Override public void onDownloadStarted() { events.add("download"); }
		@Override public void onShowApp(String softName) { events.add("app " + softName); }
		@Override public void onWebMessage(String msg) { events.add("message " + msg); }
	}
}

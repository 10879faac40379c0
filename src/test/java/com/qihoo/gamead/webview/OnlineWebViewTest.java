/*
 * Tests OnlineWebView under Robolectric. Calls made by the page through the JavaScript interface
 * named "webview" become ops sent by intent to DownloadService, plus javascript: status updates
 * loaded back into the page. Download broadcasts update both the page and the action button. A
 * missing network or a link that is not http(s) shows the error panel. Each test builds the view
 * inside a set-up Activity and waits for its background read of statuses. Because the view posts
 * its loads, tests idle the main looper before reading the last loaded URL.
 */
package com.qihoo.gamead.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.qihoo.gamead.download.DownloadDBManager;
import com.qihoo.gamead.download.DownloadService;
import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlineWebViewTest {

    private static final String APP = "{\"soft_id\":\"1\",\"soft_name\":\"Game\",\"pname\":\"com.example.game\","
            + "\"version_code\":3,\"version_name\":\"1.3\",\"apk_size\":1000,\"credit\":5,"
            + "\"download_url\":\"http://dl.example/files/game.apk\"}";
    /**
     * The page URL; a later step appends &p=2 to it as a followed link.
     */
    private static final String URL = "http://portal.example/exchange/soft?pname=com.example.host";

    private Application app;
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Resets the download database's static helper and reports external storage as mounted
        // before any view is built.
        TestHost.setStatic(DownloadDBManager.class, "dbHelper", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private OnlineWebView newView() throws InterruptedException {
        // the host embeds the view in its activity (the view posts its page loads)
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OnlineWebView view = new OnlineWebView(activity);
        activity.setContentView(view);
        // Each callback is recorded as a string in heard, so the order of the title and the
        // message can be checked as one list.
        view.setPageListener(new PageListener() {
            public void onPageStarted(String url) {
                heard.add("started " + url);
            }

            public void setTitle(String title) {
                heard.add("title " + title);
            }

            public void onJsMessage(String msg) {
                heard.add("message " + msg);
            }
        });
        // Busy-waits because appStatuses stays null until the background read has finished; checks
        // made before then would see no statuses.
        while (view.appStatuses == null) { // the statuses read from the download database
            Thread.sleep(10);
        }
        return view;
    }

    private WebViewCallClientInterface page(OnlineWebView view) {
        // Fetches the object the view registered under the name webview, so the test can call it
        // the way the page's script would.
        return (WebViewCallClientInterface) shadowOf(view.webView).getJavascriptInterface("webview");
    }

    private String lastUrl(OnlineWebView view) {
        // Idling first runs the loads the view has posted, so the URL returned is the newest one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(view.webView).getLastLoadedUrl();
    }

    /** The next op sent to the old download service, with the app's package. */
    private String nextOp() {
        // Consumes the next started-service intent and formats it as "op package", for example "11
        // com.example.game". It fails if that start went to another service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("op", 0) + " " + ((AppInfo) intent.getSerializableExtra("appInfo")).getPackageName();
    }

    @Test
    public void showsTheAppOfThePageAndDownloadsItThroughTheOldService() throws Exception {
        OnlineWebView view = newView();
        view.loadUrl(URL);
        assertEquals(URL, lastUrl(view));

        // showDownloadBtn sends soft_name to the listener as the title and shows the action
        // button.
        page(view).showDownloadBtn(1, APP);
        page(view).sendMessage("hello");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[title Game, message hello]", heard.toString());
        assertEquals(View.VISIBLE, view.actionButton.getVisibility());
        assertEquals("下载", view.actionButton.getText().toString());

        view.actionButton.performClick();
        // The button click and startDownloadApp both send op 11; only the page call also loads a
        // clientAppStatusChange script carrying CREATED.
        assertEquals("11 com.example.game", nextOp());
        page(view).startDownloadApp(APP);
        assertEquals("javascript:clientAppStatusChange(\"{\\\"com.example.game\\\":\\\"CREATED\\\"}\")", lastUrl(view));
        assertEquals("11 com.example.game", nextOp());
        // pauseDownloadApp sends op 13 and loads PAUSE; downloadApp sends op 12 and loads
        // DOWNLOADING.
        page(view).pauseDownloadApp(APP);
        assertTrue(lastUrl(view).contains("PAUSE"));
        assertEquals("13 com.example.game", nextOp());
        page(view).downloadApp(APP);
        assertTrue(lastUrl(view).contains("DOWNLOADING"));
        assertEquals("12 com.example.game", nextOp());

        // the service's broadcasts reach the page and the button
        DownloadDBManager.getInstance().addDownloadTask(AppInfo.parseFromString(APP));
        // The task is stored with status 5 before the broadcast. Broadcast status 5 then shows
        // PAUSE in the page and a new label on the button, whose click sends op 12.
        DownloadDBManager.getInstance().updateTaskStatus("com.example.game", 5, 40);
        app.sendBroadcast(new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED")
                .putExtra("packageName", "com.example.game").putExtra("downloadStatus", 5));
        assertTrue(lastUrl(view).contains("PAUSE"));
        assertEquals("继续", view.actionButton.getText().toString());
        view.actionButton.performClick();
        assertEquals("12 com.example.game", nextOp());

        // app data that can't be read hides the button and starts nothing
        page(view).showDownloadBtn(1, "not json");
        page(view).startDownloadApp("not json");
        page(view).pauseDownloadApp("not json");
        page(view).downloadApp("not json");
        page(view).openApp("not json");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, view.containerView.findViewById(32800).getVisibility());
        // A null here shows that none of the five calls with unreadable JSON queued a service
        // start.
        assertNull(shadowOf(app).getNextStartedService());

        // the view loads a followed link itself, once
        assertTrue(shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, URL + "&p=2"));
        assertEquals(URL + "&p=2", lastUrl(view));
        // an app that is not installed does not stop the list
        page(view).downloadAppArray("[{\"apkid\":\"com.example.none\"},{\"apkid\":\"com.example.game\"}]");
        assertTrue(lastUrl(view).contains("com.example.game"));
        // a link that is not http(s) is refused with the error panel
        shadowOf(view.webView).getWebViewClient().shouldOverrideUrlLoading(view.webView, "market://details?id=x");
        assertEquals(View.VISIBLE, view.adView.findViewById(32788).getVisibility());
        view.destroy();
    }

    /** The statuses kept in the old service's own database reach the page once it is ready. */
    @Test
    public void aReadyPageGetsTheStatusesOfTheOldDownloads() throws Exception {
        // The task is stored with status 5 before the view exists, so the statuses read at view
        // start already hold it. pageReady then loads them as a map from package to status name.
        DownloadDBManager.getInstance().init(app);
        DownloadDBManager.getInstance().addDownloadTask(AppInfo.parseFromString(APP));
        DownloadDBManager.getInstance().updateTaskStatus("com.example.game", 5, 40);
        OnlineWebView view = newView();
        view.loadUrl(URL);
        page(view).pageReady();
        assertTrue(lastUrl(view).contains("{\\\"com.example.game\\\":\\\"PAUSE\\\"}"));
        view.destroy();
    }

    @Test
    public void noNetworkShowsTheErrorPanelAndItsRetryReloadsThePage() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the default network inactive, loadUrl shows the toast and the panel with id 32788
        // and loads no URL.
        shadowOf(cm).setDefaultNetworkActive(false);
        OnlineWebView view = newView();
        view.loadUrl(URL);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("当前网络连接不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view.adView.getVisibility());
        assertEquals(View.VISIBLE, view.adView.findViewById(32788).getVisibility());
        assertEquals(null, shadowOf(view.webView).getLastLoadedUrl());

        shadowOf(cm).setDefaultNetworkActive(true);
        view.adView.findViewById(32789).performClick();
        // idleFor also runs messages posted up to 500 ms ahead, so a delayed reload from the retry
        // click runs now that the network is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(URL, lastUrl(view));
        view.destroy();
    }
}

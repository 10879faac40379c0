/*
 * Drives the SDK end to end under Robolectric against a local StubServer, and prints each result
 * instead of asserting it. It writes a seeded file as the game's APK and fakes a mounted card and
 * the manifest meta-data. It then builds GameActivity, so AnmobAgent.init runs with all of that in
 * place. Robolectric only records the activities and services that get started, so the test pops
 * each recorded intent and builds the wall activity and DownloadService1 itself. It idles the main
 * looper after each step that posts work.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.qihoo.gamead1.activity.ExchangeAppActivity;
import com.qihoo.gamead1.activity.widget.ActionBarView;
import com.qihoo.gamead1.agent.AnmobAgent;
import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.suspend.SuspendManager;
import com.qihoo.gamead1.ui.webview.AdWebView;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;
import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubs.StubServer;

/**
 * Plays the host game: gives the SDK the game's meta-data, starts it from the game's activity as
 * a game does, opens the exchange wall from the float icon and lets the wall's page start a
 * download. It prints what the SDK shows and writes a picture of the wall to
 * target/example-wall.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostGameExample {

    /** The game's main activity: it starts the SDK when it is created. */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Because init runs from onCreate, building this activity with setup() is what starts
            // the SDK in the test.
            AnmobAgent.init(this);
        }
    }

    /**
     * Runs the tasks on the main looper that are due now. Handler messages and callbacks the SDK
     * posts stay queued until this is called.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the tree depth first and adds a matching view before its children, so results come in
     * layout order and include hidden views. A null view adds nothing.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void play() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File files = new File("example-files");
        files.mkdirs();
        // Seed 1 gives the same 262144 bytes on every run. That length is later sent as apk_size,
        // so the size the SDK is told matches the file the stub serves.
        byte[] apk = new byte[256 * 1024];
        new Random(1).nextBytes(apk);
        FileOutputStream out = new FileOutputStream(new File(files, "game.apk"));
        out.write(apk);
        out.close();
        // The stub serves example-files and records what it receives in its requests and uploads
        // lists.
        StubServer server = StubServer.start(files);
        try {
            // The player's device has a storage card, and the game's manifest gives the SDK its meta-data.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Registers 100000 total, free and available blocks for the card's directory, so
            // free-space queries on it return a nonzero size.
            ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
            Bundle metaData = new Bundle();
            metaData.putString("QHOPENSDK_APPID", "12345");
            metaData.putString("ANMOB_MODE", "exchange");
            metaData.putString("QHOPENSDK_CHANNEL", "example_store");
            metaData.putString("QHCPS_CHANNEL", "example_cps");
            // Set on the package info that Robolectric's package manager reports, and before
            // GameActivity is built, so the meta-data is already there when init runs.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;

            Robolectric.buildActivity(GameActivity.class).setup();
            // getNextStartedService removes the intent it returns. This first service start is
            // therefore not seen again by the loop that later forwards starts to the download
            // service.
            System.out.println("SDK started: " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());

            // The game shows the float icon, and the player taps it.
            SuspendManager.handler.sendEmptyMessage(1);
            SuspendManager.handler.sendEmptyMessage(3);
            idle();
            // getViews lists the views added through the window manager in order, and the last one
            // added is taken to be the float icon.
            List<View> windows = ((ShadowWindowManagerImpl) shadowOf(
                    (WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
            View icon = windows.get(windows.size() - 1);
            System.out.println("float icon shown: " + (icon.getVisibility() == View.VISIBLE));
            // performClick runs the icon's listener at once. The activity it starts is only
            // recorded, so the next line pops that intent and the wall is then built from it by
            // hand.
            icon.performClick();
            Intent wallIntent = shadowOf(app).getNextStartedActivity();
            System.out.println("float icon opens: " + wallIntent.getComponent().getShortClassName());

            Activity wall = Robolectric.buildActivity(ExchangeAppActivity.class, wallIntent).setup().get();
            View content = null;
            // Runs at most 100 rounds of 100 ms, about ten seconds. The sleep lets background work
            // such as the tab list request move on, and idle runs what it posts back. The loop
            // also ends if no ActionBarView ever appears.
            for (int i = 0; i < 100 && !(content instanceof ActionBarView); i++) {
                Thread.sleep(100);
                idle();
                content = ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0);
            }
            System.out.println("tab list request: " + server.requests.get(0));
            List<View> texts = new ArrayList<View>();
            collect(content, TextView.class, texts);
            for (View text : texts) {
                // isShown is false for a view that is not visible or sits under a hidden parent,
                // so only text the player could see is printed.
                if (text.isShown())
                    System.out.println("wall shows: " + ((TextView) text).getText());
            }
            List<View> pages = new ArrayList<View>();
            collect(content, AdWebView.class, pages);
            for (View page : pages) {
                System.out.println("tab page loads: " + shadowOf((AdWebView) page).getLastLoadedUrl());
            }
            View decor = wall.getWindow().getDecorView();
            // Bitmap.createBitmap rejects a width or height of zero, which the decor view has if
            // it was never laid out, so each side is at least 1. The NATIVE graphics mode on the
            // class is what makes draw put real pixels into the bitmap.
            Bitmap shot = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(shot));
            FileOutputStream png = new FileOutputStream("example-wall.png");
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
            png.close();
            System.out.println("picture of the wall: target/example-wall.png");

            // The page asks for a download of a game that the download host serves.
            WebViewCallClientInterface page = (WebViewCallClientInterface) shadowOf((AdWebView) pages.get(0))
                    .getJavascriptInterface("webview");
            // pages.get(0) is the first page in layout order. apk_size here is apk.length, 262144.
            // The pname com.example.game is what the expected file name below is formed from, with
            // its dots turned into hyphens.
            page.startDownloadApp("{\"soft_id\":\"7\",\"soft_name\":\"Example Game\",\"pname\":\"com.example.game\","
                    + "\"version_code\":1,\"version_name\":\"1.0\",\"apk_size\":" + apk.length + ",\"credit\":5,"
                    + "\"download_url\":\"http://dl.example/files/game.apk\"}");
            idle();
            // Robolectric starts no service by itself: hand the wall's and the page's requests to the download service.
            ServiceController<DownloadService1> downloads = Robolectric.buildService(DownloadService1.class).create();
            for (Intent request = shadowOf(app).getNextStartedService(); request != null;
                    request = shadowOf(app).getNextStartedService()) {
                if (request.getComponent().getClassName().equals(DownloadService1.class.getName())) {
                    downloads.withIntent(request).startCommand(0, 1);
                }
            }
            // The path is relative, so it resolves against the working directory. File.length
            // returns 0 for a missing file, so a download that never landed prints 0 bytes instead
            // of failing.
            File downloaded = new File("sdcard/u360/apk/com-example-game.apk");
            for (int i = 0; i < 100 && ShadowToast.shownToastCount() == 0; i++) {
                Thread.sleep(100);
                idle();
            }
            System.out.println("download request: " + server.requests.get(server.requests.size() - 1));
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            System.out.println("downloaded: " + downloaded.length() + " bytes at " + downloaded.getPath());
            NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification notification : shadowOf(notifications).getAllNotifications()) {
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " - " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            // The wall's intent was already popped, so this returns the next recorded activity
            // start, or null, which prints no.
            Intent install = shadowOf(app).getNextStartedActivity();
            System.out.println("install started: " + (install == null ? "no" : install.getData()));

            // Waits half a second without idling, so only work off the main looper can move on
            // before the stored rows are read.
            Thread.sleep(500);
            // Each row needs a kind string, or getString throws a JSONException. A data object
            // without a type prints an empty string, because optString returns one.
            JSONArray rows = DataStore.getRows(app);
            for (int i = 0; i < rows.length(); i++) {
                System.out.println("statistics stored: " + rows.getJSONObject(i).getString("kind") + " "
                        + rows.getJSONObject(i).getJSONObject("data").optString("type"));
            }
            // The game switches the statistics agent to report at once, which sends what it stored.
            StatAgent.setReportType(app, 1);
            for (int i = 0; i < 50 && server.uploads.isEmpty(); i++) {
                Thread.sleep(100);
            }
            // Each upload is parsed as a JSON object, and only the first batch's data array is
            // counted. The store is read again to show how many rows remain after the send.
            System.out.println("statistics uploaded: " + server.uploads.size() + " batch(es), "
                    + (server.uploads.isEmpty() ? 0 : new JSONObject(server.uploads.get(0)).getJSONArray("data").length())
                    + " records; left in store: " + DataStore.getRows(app).length());
        } finally {
            server.stop();
        }
    }
}

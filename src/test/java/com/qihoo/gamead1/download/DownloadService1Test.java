/*
 * Tests DownloadService1 by calling onStartCommand with numbered ops and an AppInfo, the way the
 * wall's web view sends them. StubServer serves a 200 KiB APK of seeded random bytes from
 * download-files. Results are read from five places: the status-change broadcasts, the download
 * database rows, the files under sdcard/u360/apk, the notifications and toasts, and the statistics
 * events stored through TestHost. Per-test state is rebuilt in setUp: old APKs are deleted, a
 * fresh database helper is made, and a fresh service is created. Downloads run off the main thread
 * and report back through the main looper, so tests poll with awaitStatuses.
 */
package com.qihoo.gamead1.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.gamead1.info.AppInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import stubs.StubServer;

/** The download service driven by ops as the wall's web view sends them, against the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class DownloadService1Test {

    /**
     * 200 * 1024 = 204,800 bytes.
     */
    private final byte[] apk = new byte[200 * 1024];
    private Application app;
    private StubServer server;
    private ServiceController<DownloadService1> service;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(apk);
        // A relative path, so it lands in the working directory; StubServer serves its files from
        // here.
        File files = new File("download-files");
        files.mkdirs();
        Files.write(new File(files, "game.apk").toPath(), apk);
        // Removes APKs left by earlier runs, which the service could otherwise treat as already
        // downloaded.
        File[] old = new File("sdcard/u360/apk").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        new File("sdcard/u360/apk").mkdirs();
        server = StubServer.start(files);
        // Registers ample free space; the storage test later replaces this with 100 blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the wall's web view opens the download database before it sends any op
        TestHost.setStatic(DownloadDBManager.class, "dbHelper", null);
        // The helper was cleared just above, so this init builds a new one for this test's
        // application.
        DownloadDBManager.getInstance().init(app);
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // The service is only created; every op comes in through send.
        service = Robolectric.buildService(DownloadService1.class).create();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An exchange wall's app as the page describes it, served as game.apk. */
    private static AppInfo app(String pkg, long size) {
        // The credit and the version code and name set here reappear in the finish event, and
        // apk_size is the length the download is checked against.
        AppInfo info = AppInfo.parseFromString("{\"soft_id\":\"1\",\"soft_name\":\"Game\",\"pname\":\"" + pkg
                + "\",\"version_code\":3,\"version_name\":\"1.3\",\"apk_size\":" + size
                + ",\"credit\":5,\"download_url\":\"http://dl.example/files/game.apk\"}");
        info.setExchangeType("exchange");
        return info;
    }

    /** Starts the service with the op; unlike the controller, this leaves the main looper alone. */
    private void send(int op, AppInfo info) {
        // Called directly rather than through the controller, so downloads can run while the test
        // decides when the main looper idles.
        service.get().onStartCommand(new Intent(app, DownloadService1.class).putExtra("op", op)
                .putExtra("appInfo", info), 0, 1);
    }

    /** The statuses broadcast for the package so far, progress (4) left out. */
    private String statuses(String pkg) {
        List<Integer> list = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Keeps only status changes for this package, leaving out progress (4), so the result
            // reads as, for example, "[2, 9]".
            if (DownloadService1.DOWNLOAD_STATUS_CHANAGED.equals(intent.getAction())
                    && pkg.equals(intent.getStringExtra("packageName"))
                    && intent.getIntExtra("downloadStatus", 0) != 4) {
                list.add(intent.getIntExtra("downloadStatus", 0));
            }
        }
        return list.toString();
    }

    /** Runs the main looper (DownloadHandler) until the package's statuses are as expected. */
    private void awaitStatuses(String pkg, String expected, long seconds) throws InterruptedException {
        // Uses a wall-clock deadline because the download thread runs in real time.
        long deadline = System.currentTimeMillis() + seconds * 1000;
        while (!expected.equals(statuses(pkg)) && System.currentTimeMillis() < deadline) {
            // Sleeping lets the download thread progress, and idling then delivers what it posted
            // to the main looper.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On timeout, the assertion shows the statuses actually seen.
        assertEquals(expected, statuses(pkg));
    }

    private int rowStatus(String pkg) {
        return DownloadDBManager.getInstance().getOneTask(pkg).getDownloadStatus();
    }

    private int fileRequests() {
        int count = 0;
        for (String request : server.requests) {
            // Each GET under /files/ is one download attempt from the server.
            count += request.startsWith("GET /files/") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void downloadsReportsInstallsAndDoesNotFetchAMatchingApkAgain() throws Exception {
        AppInfo game = app("com.example.game", apk.length);
        // Package archive info at the APK path with this package and version is what lets the
        // second send skip fetching.
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.example.game";
        archive.versionName = "1.3";
        archive.versionCode = 3;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(game.getApkPath(), archive);

        send(11, game);
        // The row already holds 4 while the only broadcast so far is 2.
        assertEquals(4, rowStatus("com.example.game"));
        assertEquals("[2]", statuses("com.example.game"));
        assertEquals("正在下载 Game", shadowOf(notifications.getNotification(DownloadService1.NOTIFICATION_DOWNLOAD))
                .getContentTitle());
        awaitStatuses("com.example.game", "[2, 9]", 20);

        assertArrayEquals(apk, Files.readAllBytes(new File(game.getApkPath()).toPath()));
        // The part file is gone once the APK is complete.
        assertFalse(new File(game.getTempPath()).exists());
        // A finished download leaves no database row.
        assertNull(DownloadDBManager.getInstance().getOneTask("com.example.game"));
        // the last progress broadcast: 100, or a value within 3 of it (smaller steps are not sent)
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The broadcast just before the final 9 is the last progress broadcast.
        Intent progress = broadcasts.get(broadcasts.size() - 2);
        assertEquals(4, progress.getIntExtra("downloadStatus", 0));
        assertTrue(progress.getIntExtra("downloadProgress", 0) >= 97);
        assertEquals("\"Game\"下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file name is the package name with dots replaced by dashes: com.example.game becomes
        // com-example-game.apk.
        assertEquals("file:///sdcard/u360/apk/com-example-game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download notification is replaced by one install notification titled with the app's
        // name.
        assertNull(notifications.getNotification(DownloadService1.NOTIFICATION_DOWNLOAD));
        assertEquals(1, notifications.size());
        assertEquals("Game", shadowOf(notifications.getAllNotifications().get(0)).getContentTitle());
        assertEquals("com.example.game", TestHost.storedEvents("360ad_down_start").get(0).getString("packName"));
        JSONObject finish = TestHost.storedEvents("360ad_down_finish").get(0);
        assertEquals("5", finish.getString("credit"));
        assertEquals("3", finish.getString("cvc"));
        assertEquals("1.3", finish.getString("cvn"));
        assertEquals(String.valueOf(apk.length), finish.getString("appSize"));
        assertTrue(AdDownloadManager.isAdDownload("com.example.game"));

        // opening the app (op 20) takes the install notification away
        service.get().onStartCommand(new Intent(app, DownloadService1.class).putExtra("op", 20)
                .putExtra("packageName", "com.example.game"), 0, 2);
        assertEquals(0, notifications.size());

        // the APK is there and matches: it is not fetched again
        send(11, game);
        // Statuses accumulate over the whole test, so the second run appends another 2 and 9.
        awaitStatuses("com.example.game", "[2, 9, 2, 9]", 20);
        assertEquals(1, fileRequests());
        // A finish event is stored again even though nothing was fetched.
        assertEquals(2, TestHost.storedEvents("360ad_down_finish").size());
    }

    @Test
    public void oneDownloadAtATimeTheOthersQueuedOrDeleted() throws Exception {
        AppInfo first = app("com.example.first", apk.length);
        AppInfo second = app("com.example.second", apk.length);
        AppInfo third = app("com.example.third", apk.length);
        // The first app starts running at once, and the second, sent while the first is busy, is
        // queued.
        send(11, first);
        send(11, second);
        // Op 12 also queues the app while another download is running.
        send(12, third);
        assertEquals(1, rowStatus("com.example.second"));
        assertEquals(1, rowStatus("com.example.third"));
        assertEquals("[1]", statuses("com.example.second"));
        assertEquals("[1]", statuses("com.example.third"));

        // deleting a queued app takes its row and its part file away
        File part = new File(third.getTempPath());
        // A 10-byte part file for the queued app.
        Files.write(part.toPath(), new byte[10]);
        // Op 15 deletes the app's task.
        send(15, third);
        assertNull(DownloadDBManager.getInstance().getOneTask("com.example.third"));
        assertFalse(part.exists());
        assertEquals("[1, 7]", statuses("com.example.third"));
        // pausing a queued app leaves the running download alone and starts no other
        AppInfo fourth = app("com.example.fourth", apk.length);
        send(12, fourth);
        // Op 13 pauses the app, leaving its row at 5.
        send(13, fourth);
        assertEquals(5, rowStatus("com.example.fourth"));
        assertEquals("[1]", statuses("com.example.second"));

        // The queued second app starts only after the first finishes.
        awaitStatuses("com.example.second", "[1, 2, 9]", 20);
        assertEquals("[2, 9]", statuses("com.example.first"));
        assertArrayEquals(apk, Files.readAllBytes(new File(first.getApkPath()).toPath()));
        assertArrayEquals(apk, Files.readAllBytes(new File(second.getApkPath()).toPath()));
        assertFalse(new File(third.getApkPath()).exists());
        // Two requests: the first app and the second; the deleted and paused apps fetched nothing.
        assertEquals(2, fileRequests());
    }

    @Test
    public void aPausedDownloadResumesFromItsPartFile() throws Exception {
        AppInfo game = app("com.example.game", apk.length);
        send(11, game);
        // Pausing right after the start broadcasts 5, removes the download notification, and
        // records a fail event.
        send(13, game);
        assertEquals(5, rowStatus("com.example.game"));
        assertEquals("[2, 5]", statuses("com.example.game"));
        assertNull(notifications.getNotification(DownloadService1.NOTIFICATION_DOWNLOAD));
        assertEquals("com.example.game", TestHost.storedEvents("360ad_down_fail").get(0).getString("packName"));
        // Waits for the paused task to end; the statuses stay unchanged, so its end sends no
        // further broadcast.
        TestHost.drainDownloads();
        assertEquals("[2, 5]", statuses("com.example.game"));

        // a part file of bytes unlike the served ones: only a Range request keeps them
        new File(game.getApkPath()).delete();
        // A part file of 102,400 zero bytes, half of the APK.
        byte[] part = new byte[apk.length / 2];
        Files.write(new File(game.getTempPath()).toPath(), part);
        send(12, game);
        // Op 12 resumes the download, which broadcasts 2, then 3, then 9.
        awaitStatuses("com.example.game", "[2, 5, 2, 3, 9]", 20);
        byte[] expected = apk.clone();
        // The first 102,400 bytes stay the zeros from the part file, and the rest is what the
        // Range answer served.
        Arrays.fill(expected, 0, part.length, (byte) 0);
        assertArrayEquals(expected, Files.readAllBytes(new File(game.getApkPath()).toPath()));

        // a host that ignores the range sends the whole file, which replaces the part file
        AppInfo plain = app("com.example.plain", apk.length);
        // Port 0 picks any free port.
        plain.setDownloadUrl("http://localhost:" + TestHost.sameAnswerHost(0, apk).getAddress().getPort() + "/game.apk");
        Files.write(new File(plain.getTempPath()).toPath(), part);
        send(11, plain);
        awaitStatuses("com.example.plain", "[2, 9]", 20);
        // No zeros are left, so the whole answer replaced the part file.
        assertArrayEquals(apk, Files.readAllBytes(new File(plain.getApkPath()).toPath()));
    }

    @Test
    public void tooLittleStorageOrASizeThatNeverMatchesFails() throws Exception {
        // Too few free blocks for the APK.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
        send(11, app("com.example.game", apk.length));
        awaitStatuses("com.example.game", "[2, 5]", 20);
        assertEquals("下载失败，SD卡存储空间不足", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rowStatus("com.example.game"));
        // The service fails before it makes any request.
        assertEquals(0, fileRequests());

        // five tries 1+4+9+16+25 s apart
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // A size 1,000 bytes larger than what is served never matches, so every try fails.
        send(11, app("com.example.other", apk.length + 1000));
        // The waits add up to 1 + 4 + 9 + 16 + 25 = 55 s, within the 90 s allowed.
        awaitStatuses("com.example.other", "[2, 5]", 90);
        assertEquals("\"Game\"下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(5, rowStatus("com.example.other"));
        // One request per try, five in all.
        assertEquals(5, fileRequests());
        assertFalse(new File(app("com.example.other", 0).getApkPath()).exists());
        List<JSONObject> failures = TestHost.storedEvents("360ad_down_fail");
        // One fail event for the storage case and one for the size case.
        assertEquals(2, failures.size());
        assertEquals("com.example.other", failures.get(1).getString("packName"));
    }
}

/*
 * Drives DownloadService under Robolectric against a local stub server that serves a random 200 KB
 * apk. Each test checks the file the service writes, its status broadcasts, its download database
 * and the events it hands to QEventService. setUp writes the apk into stub-files, resets the
 * download database and deletes any apk or part file left from an earlier test. Each test then
 * sends ops by intent and polls the broadcasts until the expected status appears.
 */
package com.qihoo.gamead.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.common.model.AdDownloadRecord;
import com.qihoo.gamead1.common.util.AdDownloadManager;
import com.qihoo.gamead1.event.QEventService;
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
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private Application app;
    private StubServer server;
    private final byte[] apk = new byte[200 * 1024];
    private AppInfo info;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The fixed seed 7 gives the same bytes on every run, and these bytes are compared with
        // the downloaded file.
        new Random(7).nextBytes(apk);
        File files = new File("stub-files");
        files.mkdirs();
        Files.write(new File(files, "game.apk").toPath(), apk);
        server = StubServer.start(files);
        // Gives the external storage directory 100000 blocks in total, free and available, so
        // StatFs there does not report zero space.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // the host's web view opens the download database before the service runs
        TestHost.setStatic(DownloadDBManager.class, "dbHelper", null);
        DownloadDBManager.getInstance().init(app);
        // apk_size equals the served byte count, and the finish event's appSize and the stored
        // record are checked against it.
        info = AppInfo.parseFromString("{\"soft_id\":\"1\",\"soft_name\":\"Game\",\"pname\":\"com.example.game\","
                + "\"version_code\":3,\"version_name\":\"1.3\",\"apk_size\":" + apk.length
                + ",\"credit\":5,\"download_url\":\"http://dl.example/files/game.apk\"}");
        // Deleting both paths keeps a file from an earlier test from being taken as a finished or
        // partial download.
        new File(info.getApkPath()).delete();
        new File(info.getTempPath()).delete();
    }

    @After
    public void tearDown() {
        // QEventService keeps its context in a static field, so it is cleared here before the next
        // test.
        QEventService.appContext = null;
        server.stop();
    }

    /**
     * With no service, this builds and creates one and starts it with start id 1. Otherwise it
     * delivers the intent to the running controller with start id 2. Unlike start below, this goes
     * through the controller.
     */
    private ServiceController<DownloadService> send(ServiceController<DownloadService> service, int op) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("op", op).putExtra("appInfo", info);
        if (service == null) {
            return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        }
        return service.withIntent(intent).startCommand(0, 2);
    }

    /** The download statuses broadcast so far, in order. */
    private List<Integer> statuses() {
        List<Integer> list = new ArrayList<Integer>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED".equals(intent.getAction())) {
                list.add(intent.getIntExtra("downloadStatus", 0));
            }
        }
        return list;
    }

    /**
     * Polls for up to 20 s, idling the main looper every 50 ms so queued broadcasts are delivered.
     * It then asserts the exact count, so awaitStatus(9, 2) fails if a third 9 has already
     * arrived.
     */
    private void awaitStatus(int status, int times) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (Collections.frequency(statuses(), status) < times && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("status " + status + " in " + statuses(), times, Collections.frequency(statuses(), status));
    }

    /** Starts the running service with the op, leaving the main looper alone. */
    private void start(ServiceController<DownloadService> service, int op, AppInfo task) {
        // Calls onStartCommand directly with start id 3, so nothing queued on the main looper
        // runs.
        service.get().onStartCommand(new Intent(app, DownloadService.class).putExtra("op", op)
                .putExtra("appInfo", task), 0, 3);
    }

    /** Runs the event-service starts that the download service asked for in one service; returns how many. */
    private int runEventService() {
        // A single created service receives every QEventService start, with start ids counted from
        // 0. Starts of other services are consumed and ignored.
        ServiceController<QEventService> service = Robolectric.buildService(QEventService.class).create();
        int starts = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (QEventService.class.getName().equals(intent.getComponent().getClassName())) {
                service.withIntent(intent).startCommand(0, starts++);
            }
        }
        return starts;
    }

    @Test
    public void downloadsTheAppFromTheHostReportsAndOffersTheInstall() throws Exception {
        send(null, 11);
        awaitStatus(9, 1);

        // The first broadcast is status 2, and it arrives before the awaited status 9.
        assertEquals(2, (int) statuses().get(0));
        assertArrayEquals(apk, Files.readAllBytes(new File(info.getApkPath()).toPath()));
        // Once the file is complete, the task is gone from the download database.
        assertNull(DownloadDBManager.getInstance().getTaskByPackageName("com.example.game"));
        assertEquals("\"Game\"下载完成", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // Two event-service starts, one for each of the start and finish events checked below.
        assertEquals(2, runEventService());
        assertEquals(1, TestHost.storedEvents("360ad_down_start").size());
        List<JSONObject> finishes = TestHost.storedEvents("360ad_down_finish");
        assertEquals(1, finishes.size());
        // cvc carries info's version_code of 3, and appSize carries its apk_size.
        assertEquals("3", finishes.get(0).getString("cvc"));
        assertEquals(String.valueOf(apk.length), finishes.get(0).getString("appSize"));
        AdDownloadManager.load();
        assertEquals(1, AdDownloadManager.records.size());
        assertEquals(String.valueOf(apk.length), ((AdDownloadRecord) AdDownloadManager.records.get(0)).appSize);
    }

    /** Unlike DownloadService1, every app's failure is reported, not only the exchange wall's. */
    @Test
    public void aPauseIsReportedAsAFailureAndAResumeContinuesThePartFile() throws Exception {
        // The task is stored first, so op 13 finds an entry to set to status 5.
        DownloadDBManager.getInstance().addDownloadTask(info);
        ServiceController<DownloadService> service = send(null, 13);
        assertEquals(5, DownloadDBManager.getInstance().getTaskByPackageName("com.example.game").getDownloadStatus());
        // Op 13 broadcasts status 5 alone and asks for one event-service start, which stores the
        // failure event.
        assertEquals("[5]", statuses().toString());
        assertEquals(1, runEventService());
        assertEquals(1, TestHost.storedEvents("360ad_down_fail").size());

        // Writes half the apk as the part file. The final file can only equal the whole apk if op
        // 12 continues from that part.
        new File(info.getTempPath()).getParentFile().mkdirs();
        FileOutputStream part = new FileOutputStream(info.getTempPath());
        part.write(apk, 0, apk.length / 2);
        part.close();
        start(service, 12, info);
        // pausing a queued app leaves the running download and its notification alone
        AppInfo other = AppInfo.parseFromString("{\"pname\":\"com.example.other\",\"apk_size\":10}");
        // Ops 12 and then 13 for another package go through start; the running download's
        // notification 10001 must still be posted afterwards.
        start(service, 12, other);
        start(service, 13, other);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(10001));
        awaitStatus(9, 1);
        assertArrayEquals(apk, Files.readAllBytes(new File(info.getApkPath()).toPath()));
    }

    @Test
    public void aWholeFileAnswerReplacesThePartFileAndAStopEndsTheDownloadUntilTheNextStart() throws Exception {
        info.setDownloadUrl("http://localhost:" + TestHost.sameAnswerHost(0, apk).getAddress().getPort() + "/game.apk");
        new File(info.getTempPath()).getParentFile().mkdirs();
        // The part file holds half the size in zeros, so a matching final file shows the server's
        // whole answer replaced it rather than being appended.
        Files.write(new File(info.getTempPath()).toPath(), new byte[apk.length / 2]);
        ServiceController<DownloadService> service = send(null, 11);
        awaitStatus(9, 1);
        assertArrayEquals(apk, Files.readAllBytes(new File(info.getApkPath()).toPath()));

        // With the apk deleted, op 11 followed by op -1, then drainDownloads, must leave the count
        // of status 9 at one.
        new File(info.getApkPath()).delete();
        start(service, 11, info);
        start(service, -1, info);
        TestHost.drainDownloads();
        assertEquals(1, Collections.frequency(statuses(), 9));
        // An op 1 intent without appInfo on the same service produces the second status 9.
        service.get().onStartCommand(new Intent(app, DownloadService.class).putExtra("op", 1), 0, 4);
        awaitStatus(9, 2);
    }
}

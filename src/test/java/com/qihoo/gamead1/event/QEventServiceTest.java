/*
 * Drives the event service through intents, broadcasts and a faked foreground task, then reads the
 * events it stored through TestHost. A shared helper stores a finished ad download in the form the
 * download service reports it. The install and activation tests depend on that record: a later
 * package-added broadcast or the package reaching the top task is matched against it. Each test
 * builds a fresh service in setUp, and tearDown waits for every TopAppMonitor thread to end, so no
 * monitor outlives its test.
 */
package com.qihoo.gamead1.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.qihoo.gamead1.TestHost;
import com.qihoo.gamead1.common.util.AdDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QEventServiceTest {

    private Application app;
    private QEventService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app id meta-data is set before the service is built, so onCreate already finds it.
        TestHost.metaData("QHOPENSDK_APPID", "12345");
        service = Robolectric.buildService(QEventService.class).create().get();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The static context is cleared so the next test's service starts from nothing.
        QEventService.appContext = null;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // join blocks until the monitor thread ends, so a monitor that keeps running holds up
            // tearDown.
            if (thread instanceof TopAppMonitor) {
                thread.join();
            }
        }
    }

    @Test
    public void aServiceCreatedAgainKeepsOneTopAppMonitor() throws Exception {
        // Destroying and then creating a second service would briefly leave two monitors if the
        // old one were kept. The loop gives the old one up to 5 seconds, polling every 100 ms, to
        // stop, and then exactly one live monitor must remain.
        service.onDestroy();
        Robolectric.buildService(QEventService.class).create();
        long deadline = System.currentTimeMillis() + 5000;
        while (monitors() > 1 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(1, monitors());
    }

    private static long monitors() {
        // Only live threads are counted, so a monitor that has already ended does not count.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof TopAppMonitor && t.isAlive()).count();
    }

    /** A finished ad download of the package, as the download service reports it. */
    private void finishAdDownload(String packName, String appSize) {
        // credit, cvc and cvn are what the activation test later reads back: cvc 3 and cvn "1.3"
        // match the installed package's versionCode and versionName. appSize must match the length
        // of the APK on disk.
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("packName", packName);
        data.put("credit", "5");
        data.put("cvc", "3");
        data.put("cvn", "1.3");
        data.put("appSize", appSize);
        com.qihoo.gamead1.common.report.AdReporter.sendEvent(app, "360ad_down_finish", data);
    }

    @Test
    public void anIntentIsReportedAsItsEventWithTheOtherExtrasAsData() throws Exception {
        Intent intent = new Intent(app, QEventService.class);
        intent.putExtra("qhId", "360ad_custom");
        intent.putExtra("packName", "com.example.game");
        // The int 7 comes back as the string "7", and the data holds 2 keys, so qhId names the
        // event and is not part of its data.
        intent.putExtra("credit", 7);
        service.onStartCommand(intent, 0, 1);
        List<JSONObject> events = TestHost.storedEvents("360ad_custom");
        assertEquals(1, events.size());
        assertEquals("com.example.game", events.get(0).getString("packName"));
        assertEquals("7", events.get(0).getString("credit"));
        assertEquals(2, events.get(0).length());
    }

    @Test
    public void theInstallOfAnAdDownloadIsReportedAndNoOther() throws Exception {
        finishAdDownload("com.example.ad", "1000");
        for (String pack : new String[] {"com.example.ad", "com.example.other"}) {
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pack)));
        }
        // Idling the main looper runs the package receivers. Only the package that has a
        // finished-download record gets a "360ad_down_install" event.
        shadowOf(Looper.getMainLooper()).idle();
        List<JSONObject> installs = TestHost.storedEvents("360ad_down_install");
        assertEquals(1, installs.size());
        assertEquals("com.example.ad", installs.get(0).getString("packName"));
    }

    @Test
    public void theFirstStartOfAnAdDownloadWithItsSizeIsReportedThenForgotten() throws Exception {
        File apk = new File(app.getCacheDir(), "ad.apk");
        FileOutputStream out = new FileOutputStream(apk);
        // 1000 zero bytes, so the file length matches the appSize of "1000" in the download
        // record.
        out.write(new byte[1000]);
        out.close();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.ad";
        installed.versionCode = 3;
        installed.versionName = "1.3";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = "com.example.ad";
        installed.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(installed);
        finishAdDownload("com.example.ad", "1000");
        finishAdDownload("com.example.ad", "1000"); // op 11 again for the APK already there

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName("com.example.ad", "com.example.ad.Main");
        // Making the package the top activity is what the running TopAppMonitor polls for.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));

        // The monitor works on its own thread, so the test polls every 200 ms for up to 10 seconds
        // until an activation event appears.
        long deadline = System.currentTimeMillis() + 10000;
        List<JSONObject> actives = TestHost.storedEvents("360ad_down_active");
        while (actives.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            actives = TestHost.storedEvents("360ad_down_active");
        }
        // One event despite two finish records. Its cvn and credit are copied from the record.
        assertEquals(1, actives.size());
        assertEquals("1.3", actives.get(0).getString("cvn"));
        assertEquals("5", actives.get(0).getString("credit"));
        // Reloading the records from storage shows that the activated download was removed, not
        // just hidden in memory.
        AdDownloadManager.load();
        assertTrue(AdDownloadManager.records.isEmpty());
    }
}

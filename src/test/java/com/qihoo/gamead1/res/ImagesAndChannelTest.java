/*
 * Checks two resource paths: .dat images scaled from a 240 dpi base to the screen density, and the
 * channel read from the host APK. writeApk builds a minimal zip so that the channel entry can be
 * present, changed or absent. The channel tests point the application's sourceDir at that file
 * before they ask AndroidUtils.
 */
package com.qihoo.gamead1.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.graphics.Bitmap;

import com.qihoo.gamead1.util.AndroidUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ImagesAndChannelTest {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void datImagesAreScaledFrom240DpiToTheScreen() {
        DrawableManager manager = DrawableManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        Bitmap icon = manager.getImageFromSrcFile("suspend_icon.dat");
        assertNotNull(icon);
        // At xxhdpi (480 dpi), a 48 px wide source image becomes 48 * 480 / 240 = 96 px.
        assertEquals(48 * 480 / 240, icon.getWidth());
        // A name with no file behind it gives null, not an exception.
        assertNull(manager.getImageFromSrcFile("missing.dat"));
    }

    private static void writeApk(File apk, String channel) throws Exception {
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.write(new byte[] {1, 2, 3});
        if (channel != null) {
            // The channel is the whole UTF-8 content of the META-INF/channel entry.
            zip.putNextEntry(new ZipEntry("META-INF/channel"));
            zip.write(channel.getBytes("UTF-8"));
        }
        zip.close();
    }

    @Test
    public void theApkChannelIsReadOnceAndKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "host.apk");
        writeApk(apk, "store_42");
        app.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals("store_42", AndroidUtils.getApkChannel(app));
        // Rewriting the APK with another channel does not change the result, so the first value
        // read is cached.
        writeApk(apk, "store_43");
        assertEquals("store_42", AndroidUtils.getApkChannel(app));
    }

    @Test
    public void anApkWithoutChannelGivesTheDefaultWithTheErrorCode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "plain.apk");
        writeApk(apk, null);
        app.getApplicationInfo().sourceDir = apk.getPath();
        // With no channel entry, the default value "qch_default2" comes back.
        assertEquals("qch_default2", AndroidUtils.getApkChannel(app));
    }
}

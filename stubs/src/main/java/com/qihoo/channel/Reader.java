/*
 * Stand-in for the outside channel-reader library, which can't be had here. It reads the channel
 * that a build writes into an APK as the text of the entry META-INF/channel. A failure answers
 * "err" and a code: err1 the file can't be read, err2 it holds no channel.
 */
package com.qihoo.channel;

import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class Reader {

    public static String loadChannel(String apkSourceDir) {
        try (ZipFile apk = new ZipFile(apkSourceDir)) {
            ZipEntry entry = apk.getEntry("META-INF/channel");
            if (entry == null) {
                return "err2";
            }
            try (InputStream in = apk.getInputStream(entry)) {
                String channel = new String(in.readAllBytes(), "UTF-8").trim();
                return channel.isEmpty() ? "err2" : channel;
            }
        } catch (Exception e) {
            return "err1";
        }
    }
}

package com.qihoo.gamead1.common.util;

import android.content.Context;

import com.qihoo.gamead1.common.model.AdDownloadRecord;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The apps downloaded through ads, kept in the app's private storage so that their install and
 * first start can be reported later, also after a restart.
 */
public class AdDownloadManager {

    private static final String FILE_NAME = "ad_downloads";

    public static List records = new ArrayList();

    public static boolean isAdDownload(String packName) {
        for (int i = 0; i < records.size(); i++) {
            if (((AdDownloadRecord) records.get(i)).packName.equals(packName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the records in memory with the kept ones; with none kept the list is empty.
     */
    public static void load() {
        List loaded = new ArrayList();
        File file = new File(AdConfig.context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(AdConfig.context.openFileInput(FILE_NAME));
                loaded = (List) in.readObject();
                in.close();
            } catch (Exception e) {
                LogUtil.logError("AdDownloadManager", e);
            }
        }
        records = loaded;
    }

    public static void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(
                    AdConfig.context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            out.writeObject(new ArrayList(records));
            out.close();
        } catch (Exception e) {
            LogUtil.logError("AdDownloadManager", e);
        }
    }
}

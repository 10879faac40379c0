/*
 * Android started service that runs at most one download at a time and keeps the queue as rows in
 * DownloadDBManager, tagged with status codes. Each intent carries an "op" code and usually an
 * AppInfo. The handler stores the new state, acts on the single in-memory DownloadTask and sends a
 * broadcast with the package name and a status code. When a download finishes, fails, is paused or
 * is cancelled, startNextOrStop picks the next waiting row or stops the service. One ongoing
 * notification with a fixed id shows progress. Install notices get their own ids, tracked per
 * package in a static map.
 */
package com.qihoo.gamead1.download;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamead1.activity.ExchangeAppActivity;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.util.AndroidUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

/**
 * 下载的管理服务
 * <p/>
 * 管理逻辑是 下载中的只有一个，其它的都是在队列中等待
 */
public class DownloadService1 extends Service {
    /**
     * Maps a package name to the id of its install notification. It is static, so entries outlive
     * a single service instance in the process. showInstallNotification fills it and
     * cancelInstallNotification empties it.
     */
    private static HashMap notifyIds = new HashMap();
    /**
     * Only ever grows, so each install notification gets a fresh id: 11001, then 11002, and so on.
     */
    private static int notifyCounter = 1;

    private static HashMap pendingMap = new HashMap();

    private NotificationManager notificationManager;

    /**
     * Builder of the live progress notification. It is null when no download is shown, and
     * updateProgressNotification then skips the notification update.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The single active download; null means idle. doDownloadStart creates a task only while this
     * is null, and clearNotificationState resets it.
     */
    private DownloadTask downloadTask;

    /**
     * 继续下载
     */
    private void resumePending() {
        // Runs for INTO_INIT. When nothing is running in memory, a stored row still marked 4 is
        // set back to 1, both in the database and in the object. It is then restarted through
        // startDownload, which starts it only if it has a positive size and a package name.
        if (Config.debugLog) {
            LogUtil.debug("DownloadService", "downloadInit");
        }

        if (downloadTask == null) {
            // 4：正在下载，1：等待下载
            AppInfo info = DownloadDBManager.getInstance().getNextSameStatusTask(4);
            if (info != null) {
                info.setDownloadStatus(1);
                DownloadDBManager.getInstance().updateTaskStatus(info.getPackageName(), 1, info.getDownloadProgress());
                startDownload(info);
            }
        }
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            int op = intent.getIntExtra("op", 0);
            if (Config.debugLog) {
                LogUtil.debug("DownloadService", "onStartCommand op = " + op);
            }

            Serializable object = intent.getSerializableExtra("appInfo");
            if (object != null && object instanceof AppInfo) {
                AppInfo appInfo = (AppInfo) object;

                //处理一些基本操作，如开始，删除，暂停等
                switch (op) {
                    case DOWNLOAD_START:
                        startDownload(appInfo);
                        break;
                    case DOWNLOAD_PENDING:
                        queueDownload(appInfo);
                        break;
                    case DOWNLOAD_PAUSE:
                        onDownloadPaused(appInfo);
                        break;
                    case DOWNLOAD_DELETE:
                        onDownloadDeleted(appInfo);
                        break;
                    case DOWNLOAD_CANCEL:
                        onDownloadCanceled(appInfo);
                        break;
                    case FLAG_FINISH:
                        // Cancels the running task, removes the progress notification, clears the
                        // state and stops the service. Queued rows stay in the database.
                        if (downloadTask != null) {
                            downloadTask.cancel();
                        }
                        clearNotificationState();
                        this.stopSelf();
                        break;
                }
            } else {
                switch (op) {
                    case INTO_INIT:
                        resumePending();
                        break;
                    case START_APP:

                        // 点击app 取消安装的提示
                        cancelInstallNotification(intent.getStringExtra("packageName"));
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressLint("HandlerLeak")
    private Handler downloadHandler = new DownloadHandler(this);

    /**
     * 更新下载进度
     */
    void updateProgressNotification(int progress) {
        // progress is a percentage matching the maximum of 100 set on the bar; 37 shows a bar at
        // 37 and the text "37%".
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setContentText(progress + "%");
            notificationManager.notify(NOTIFICATION_DOWNLOAD, notificationBuilder.build());
        }

        // The status-4 broadcast with progress goes out whenever a task exists, even if no
        // notification builder does.
        if (null != downloadTask) {
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("downloadProgress", progress);
            intent.putExtra("packageName", downloadTask.getPackageName());
            intent.putExtra("downloadStatus", 4);
            sendBroadcast(intent);
        }
    }

    /**
     * 处理开始下载逻辑
     */
    private void startDownload(AppInfo appInfo) {
        // Entries with a size of 0 or less, or with no package name, are ignored. A valid entry is
        // stored and handed to doDownloadStart, which starts it or, if another task is running,
        // only broadcasts status 1.
        if (Config.debugLog) {
            LogUtil.debug("DownloadService", "downloadStart : " + (appInfo == null));
        }
        if (appInfo != null) {
            Log.d("DownloadService", "info.getApkSize()" + appInfo.getApkSize() + " info.getPackageName() = " + appInfo.getPackageName());
            if (appInfo.getApkSize() > 0 && !TextUtils.isEmpty(appInfo.getPackageName())) {
                DownloadDBManager.getInstance().addDownloadTask(appInfo);

                doDownloadStart(appInfo);
            }
        }
    }

    void notifyDownloadFailed(AppInfo appInfo, boolean notifyUser) {
        // Also called by onDownloadPaused with notifyUser false, so a pause is stored with the
        // same status 5 as a failure, only without the toast. The stored progress is the one
        // carried by appInfo.
        if (appInfo != null) {
            if (notifyUser) {
                AndroidUtils.showToast(this, String.format("\"%s\"下载失败，请稍后重试", appInfo.getSoftName()));
            }
            if (Config.warnLog) {
                Log.w("DownloadService", "downloadFailed");
            }
            if (isExchangeApp(appInfo)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("packName", appInfo.getPackageName());
                map.put("credit", String.valueOf(appInfo.getCredit()));
                AdReporter.sendEvent(this, "360ad_down_fail", map);
            }

            DownloadDBManager.getInstance().updateTaskStatus(appInfo.getPackageName(), 5, appInfo.getDownloadProgress());
            // 暂停的是等待中的应用时，正在下载的继续
            if (downloadTask == null || appInfo.getPackageName().equals(downloadTask.getPackageName())) {
                this.startNextOrStop();
            }

            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", appInfo.getPackageName());
            intent.putExtra("downloadStatus", 5);
            sendBroadcast(intent);
        }
    }

    /**
     * 取消安装提示
     *
     * @param packageName 应用包名
     */
    void cancelInstallNotification(String packageName) {
        // Looks up the id that showInstallNotification recorded for this package. An empty or
        // unknown package does nothing.
        if (!TextUtils.isEmpty(packageName)) {
            if (Config.warnLog) {
                Log.w("DownloadService", "cancelInstallNotification");
            }
            if (notifyIds != null && notifyIds.size() > 0 && notifyIds.containsKey(packageName)) {
                if (notificationManager != null) {
                    notificationManager.cancel(((Integer) notifyIds.get(packageName)).intValue());
                }
                notifyIds.remove(packageName);
            }
        }
    }

    private void showDownloadNotification(String tag, long size, int progress) {
        // Always posts under NOTIFICATION_DOWNLOAD, so starting a new download replaces the
        // previous progress notice. The notice is ongoing and not auto-cancelled, so only
        // clearNotificationState removes it. Tapping it opens ExchangeAppActivity.
        Intent intent = new Intent(this, ExchangeAppActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载 " + tag)
                .setContentText(progress + "%")
                .setProgress(100, progress, false)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(contentIntent);
        notificationManager.notify(NOTIFICATION_DOWNLOAD, notificationBuilder.build());
    }

    public static boolean isApkMatching(Context ctx, AppInfo info) {

        // True only when the file at the entry's apk path passes matchesApkSize (the exact size or
        // up to 68 bytes more) and parses as an archive with the same package name, version name
        // and version code.
        boolean matching = false;
        if ((info != null) && (info.getApkPath() != null)) {
            File apk = new File(info.getApkPath());
            if (info.matchesApkSize(apk.length())) {
                PackageManager pm = ctx.getPackageManager();
                PackageInfo packageInfo = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    String packageName = packageInfo.packageName;
                    String versionName = packageInfo.versionName;
                    int versionCode = packageInfo.versionCode;
                    if (info.getPackageName().equals(packageName)
                            && info.getVersionName().equals(versionName)
                            && info.getVersionCode() == versionCode) {
                        matching = true;
                    }
                }
            }
        }
        return matching;
    }

    /**
     * 开始下一个未开始下载的或者是停止下载
     */
    private void startNextOrStop() {
        // 检查是否有其它等待下载的，有则开始下载，无则停止该Service
        clearNotificationState();
        // clearNotificationState has just nulled downloadTask, so doDownloadStart really starts
        // this waiting (status 1) row. Without that step it would only broadcast status 1 and the
        // queue would stall.
        AppInfo appInfo = DownloadDBManager.getInstance().getNextSameStatusTask(1);
        if (appInfo != null) {
            doDownloadStart(appInfo);
        } else {
            // No row is waiting: leave the foreground state, removing its notification, and stop
            // the service.
            stopForeground(true);
            this.stopSelf();
        }
    }

    /**
     * 进行开始下载的具体操作
     */
    private void doDownloadStart(AppInfo appInfo) {
        // Starts only when no task is running. The row is marked 4 before the task executes, the
        // notification opens at the stored progress, and status 2 is broadcast. If a task is
        // already running, nothing starts and status 1 is broadcast instead.
        if (appInfo != null) {
            if (Config.warnLog) {
                Log.w("DownloadService", "doDownloadStart >>> " + appInfo.toString());
            }
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", appInfo.getPackageName());
            if (downloadTask == null) {
                // 下载开始，更新数据库中下载的状态信息，状态为正在下载
                DownloadDBManager.getInstance().updateTaskStatus(appInfo.getPackageName(), 4, appInfo.getDownloadProgress());
                downloadTask = new DownloadTask(this, appInfo, downloadHandler);
                // 开始下载，或者重新下载
                downloadTask.execute();
                if (Config.warnLog) {
                    Log.w("DownloadService", "doDownloadStart >>> " + appInfo.getSoftName());
                }
                // 启动在通知栏通知下载中的状态
                showDownloadNotification(appInfo.getSoftName(), appInfo.getApkSize(), appInfo.getDownloadProgress());
                intent.putExtra("downloadStatus", 2);
                // Only entries whose exchange type is "exchange" are reported, each with its
                // package name and credit.
                if (isExchangeApp(appInfo)) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("packName", appInfo.getPackageName());
                    map.put("credit", String.valueOf(appInfo.getCredit()));
                    AdReporter.sendEvent(this, "360ad_down_start", map);
                }
            } else {
                intent.putExtra("downloadStatus", 1);
            }

            sendBroadcast(intent);
        }
    }

    /**
     * 清除Service所有的状态
     */
    private void clearNotificationState() {
        // Forgets the task but does not stop it. Callers that must end the transfer call cancel()
        // first.
        notificationManager.cancel(NOTIFICATION_DOWNLOAD);
        notificationBuilder = null;
        downloadTask = null;
    }

    private void notifyDownloadRemoved(String packageName) {
        Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
        intent.putExtra("packageName", packageName);
        intent.putExtra("downloadStatus", -1);
        sendBroadcast(intent);
    }

    /**
     * 显示安装的提示
     */
    private void showInstallNotification(AppInfo appInfo) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file:///" + appInfo.getApkPath()), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(appInfo.getSoftName())
                .setContentText("下载成功，点此安装")
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Ids start at NOTIFICATION_FINISHED + 1, clear of NOTIFICATION_DOWNLOAD. With the counter
        // at 3 the id is 11003.
        int notifyId = NOTIFICATION_FINISHED + notifyCounter;
        notificationManager.notify(notifyId, builder.build());

        // A later install notice for the same package overwrites this entry.
        notifyIds.put(appInfo.getPackageName(), notifyId);
        notifyCounter++;
    }

    private boolean isExchangeApp(AppInfo appInfo) {
        return "exchange".equals(appInfo.getExchangeType());
    }

    private void queueDownload(AppInfo app) {
        // Stores the entry, then looks for a row marked 4. If there is none, the entry starts at
        // once and status 3 is broadcast. Otherwise status 1 is broadcast and startNextOrStop
        // later picks up the waiting row.
        if (app != null) {
            DownloadDBManager.getInstance().addDownloadTask(app);
            AppInfo taskRunning = DownloadDBManager.getInstance().getNextSameStatusTask(4);
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", app.getPackageName());
            if (taskRunning == null) {
                doDownloadStart(app);   // 没有正在下载的任务，直接开始
                intent.putExtra("downloadStatus", 3);
            } else {
                intent.putExtra("downloadStatus", 1);
            }
            sendBroadcast(intent);
        }
    }

    final void onDownloadSuccess(AppInfo appInfo) {
        // The row is deleted first, so startNextOrStop cannot pick this entry again. The steps
        // then run in order: report, start the next download or stop, broadcast 9, toast, install
        // right away when toInstall is 1, and show the install notice, which appears even after an
        // auto-install.
        if (appInfo != null) {
            if (Config.warnLog) {
                Log.w("DownloadService", "downloadSuccess");
            }
            DownloadDBManager.getInstance().deleteTask(appInfo.getPackageName());

            if (isExchangeApp(appInfo)) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("packName", appInfo.getPackageName());
                map.put("credit", String.valueOf(appInfo.getCredit()));
                map.put("cvc", String.valueOf(appInfo.getVersionCode()));
                map.put("cvn", appInfo.getVersionName());
                // The apk size goes into the report only when the file exists at getApkPath.
                File apk = new File(appInfo.getApkPath());
                if (apk.exists()) {
                    map.put("appSize", String.valueOf(apk.length()));
                }
                AdReporter.sendEvent(this, "360ad_down_finish", map);
            }

            this.startNextOrStop();

            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", appInfo.getPackageName());
            intent.putExtra("downloadStatus", 9);
            sendBroadcast(intent);

            AndroidUtils.showToast(this, String.format("\"%s\"下载完成", appInfo.getSoftName()));

            if (appInfo.getToInstall() == 1) {
                AndroidUtils.installApk(this, appInfo.getApkPath());
            }
            showInstallNotification(appInfo);
        }
    }

    private void onDownloadCanceled(AppInfo app) {
        // Deleting the row drops a waiting entry from the queue. Only when this is the running
        // entry is the task cancelled and the queue advanced. Status 6 is broadcast either way,
        // and the partial temp file is kept.
        if (app != null) {
            DownloadDBManager.getInstance().deleteTask(app.getPackageName());
            // 删除正在下载的
            if ((downloadTask != null) && app.getPackageName().equals(downloadTask.getPackageName())) {
                // 取消正在下载的 并继续其他下载
                downloadTask.cancel();
                this.startNextOrStop();
            }

            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", app.getPackageName());
            intent.putExtra("downloadStatus", 6);
            sendBroadcast(intent);
        }
    }

    /**
     * 处理删除下载逻辑
     */
    private void onDownloadDeleted(AppInfo app) {
        // Works like a cancel but also removes the partial file named by getTempPath and
        // broadcasts 7.
        if (app != null) {
            DownloadDBManager.getInstance().deleteTask(app.getPackageName());
            // 删除正在下载的
            if ((downloadTask != null) && app.getPackageName().equals(downloadTask.getPackageName())) {
                // 取消正在下载的 并继续其他下载
                downloadTask.cancel();
                this.startNextOrStop();
            }
            File tempFile = new File(app.getTempPath());
            if (tempFile.exists()) {
                tempFile.delete();
            }
            Intent intent = new Intent(DOWNLOAD_STATUS_CHANAGED);
            intent.putExtra("packageName", app.getPackageName());
            intent.putExtra("downloadStatus", 7);
            sendBroadcast(intent);
        }
    }

    /**
     * 暂停下载逻辑处理
     */
    private void onDownloadPaused(AppInfo app) {
        // The row is kept: notifyDownloadFailed stores it as 5 with its progress, so it can be
        // started again later.
        if (app != null) {
            if (Config.warnLog) {
                Log.w("DownloadService", "downloadPause");
            }
            if ((downloadTask != null) && app.getPackageName().equals(downloadTask.getPackageName())) {
                downloadTask.cancel();
            }
            notifyDownloadFailed(app, false);
        }
    }

    // 进行初始化
    public static final int INTO_INIT = 1;
    /**
     * Values of the "op" extra: 11 start, 12 queue, 13 pause, 14 cancel, 15 delete, 20 clear an
     * install notice, -1 finish, and INTO_INIT resume.
     */
    public static final int DOWNLOAD_START = 0xb;
    public static final int DOWNLOAD_PENDING = 0xc;
    public static final int DOWNLOAD_PAUSE = 0xd;
    public static final int DOWNLOAD_CANCEL = 0xe;
    public static final int DOWNLOAD_DELETE = 0xf;
    public static final int START_APP = 0x14;
    public static final int FLAG_FINISH = -1;

    // 通知 ID
    public static final int NOTIFICATION_DOWNLOAD = 10001;
    /**
     * Base for install-notification ids; notifyCounter is added to it.
     */
    public static final int NOTIFICATION_FINISHED = 11000;

    /**
     * Action of every status broadcast. Status codes: 1 waiting, 2 started, 3 queued and started,
     * 4 in progress (with downloadProgress), 5 failed or paused, 6 cancelled, 7 deleted, 9
     * finished, -1 removed.
     */
    public static final String DOWNLOAD_STATUS_CHANAGED = "cn.u360.lightapp" + ".DOWNLOAD_STATUS_CHANAGED";

}

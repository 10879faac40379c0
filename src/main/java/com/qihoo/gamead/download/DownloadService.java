/*
 * A started Android service that runs app downloads one at a time and keeps a database queue of
 * the rest. onStartCommand reads an "op" code from the intent and sends it to the start, queue,
 * pause, cancel, delete or init paths; the codes 11 to 15 and -1 need an AppInfo extra, while 1
 * and 20 run only without one. At most one DownloadTask runs at a time, held in downloadTask, and
 * it reports back through the handler to updateProgress, onDownloadSuccess and onDownloadFailed.
 * Each path that ends the running task calls startNextOrStop, which clears the shared state and
 * then starts the next queued row or stops the service. Every state change is sent out as a
 * DOWNLOAD_STATUS_CHANAGED broadcast that carries a package name and a status code.
 */
package com.qihoo.gamead.download;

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

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.util.AndroidUtils;
import com.qihoo.gamead1.activity.ExchangeAppActivity;
import com.qihoo.gamead1.event.QEventService;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class DownloadService extends Service {
    
    private static final String TAG = "DownloadService";
    /**
     * Fixed id for the single progress notification, so each progress update replaces the same
     * notification instead of adding a new one.
     */
    private static final int NOTIFY_ID_ON_GOING = 10001;
    /**
     * Counter for install notification ids; it is static, so it is shared across service instances
     * in the same process.
     */
    private static int notificationId = 1;
    /**
     * Maps a package name to the id of its install notification, so op 20 can later remove that
     * notification by package.
     */
    private static HashMap notificationIds = new HashMap();
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new DownloadMessageHandler(this);
    /**
     * Non-null only while a download is running; doDownloadStart checks it to decide between
     * starting now and only reporting that the task is queued.
     */
    private DownloadTask downloadTask;
    
    /**
     * Built by showDownloadNotification and set to null by clearDownloadState; updateProgress only
     * touches the notification while this is set.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system restart the service with a null intent, so a null
        // intent is ignored here.
        if(intent != null){
            int op = intent.getIntExtra("op", 0);
            if (Config.debugLog) {
                LogUtil.debug(TAG, "onStartCommand op = " + op);
            }
            
            AppInfo task = null;
            Serializable obj = intent.getSerializableExtra("appInfo");
            if (obj != null && obj instanceof AppInfo) {
                task = (AppInfo) obj;
                // These ops run only when a valid AppInfo came with the intent; an unknown code is
                // silently dropped.
                switch (op) {
                case 11:
                    startDownload(task);
                    break;
                case 12:
                    queueDownload(task);
                    break;
                case 13:
                    pauseDownload(task);
                    break;
                case 14:
                    cancelDownload(task);
                    break;
                case 15:
                    deleteDownload(task);
                    break;
                // Stops everything without moving to the next queued task: cancels the running
                // task, clears state and ends the service.
                case -1:
                    if (downloadTask != null) {
                        downloadTask.cancel();
                    }
                    clearDownloadState();
                    stopSelf();
                    break;
                default:
                    break;
                }
            } else {
                // Without an AppInfo, only op 1 (resume from the database) and op 20 (remove an
                // install notification) do anything.
                switch (op) {
                case 1:
                    initDownload();
                    break;
                case 20:
                    String packageName = intent.getStringExtra("packageName");
                    cancelInstallNotification(packageName);
                    break;
                default:
                    break;
                }
            }
        }
        return START_STICKY;
    }
    
    private void initDownload() {
        if (Config.debugLog) {
            LogUtil.debug(TAG, "downloadInit");
        }
        
        // Runs only when nothing is downloading. It takes a row still marked with status 4, the
        // status doDownloadStart writes for the running task, resets it to 1 and restarts it.
        // startDownload then re-adds it and sets it back to 4.
        if (downloadTask == null) {
            AppInfo task = DownloadDBManager.getInstance().getNextTaskByStatus(4);
            if (task != null) {
                task.setDownloadStatus(1);
                DownloadDBManager.getInstance().updateTaskStatus(task.getPackageName(), 1, task.getDownloadProgress());
                startDownload(task);
            }
        }
    }
    
    void updateProgress(int progress){
        // Once clearDownloadState has run, late progress reports leave the notification alone but
        // can still broadcast while a new task is set.
        if (notificationBuilder != null) {
            notificationBuilder.setProgress(100, progress, false);
            notificationBuilder.setContentText(progress + "%");
            notificationManager.notify(NOTIFY_ID_ON_GOING, notificationBuilder.build());
        }
        if (downloadTask != null) {
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("downloadProgress", progress);
            intent.putExtra("packageName", downloadTask.getPackageName());
            // Progress broadcasts always carry status 4, the same code stored in the database for
            // the running task.
            intent.putExtra("downloadStatus", 4);
            sendBroadcast(intent);
        }
    }
    
    private void startDownload(AppInfo task) {
        if (Config.debugLog) {
            LogUtil.debug(TAG, "downloadStart : " + (task == null));
        }
        // A task with no positive APK size or with an empty package name is ignored without any
        // broadcast.
        if(task != null && task.getApkSize() > 0 && !TextUtils.isEmpty(task.getPackageName())) {
            DownloadDBManager.getInstance().addDownloadTask(task);
            doDownloadStart(task);
        }
    }
    
    private void doDownloadStart(AppInfo task){
        if(task != null){
            if (Config.warnLog) {
                Log.w(TAG, "doDownloadStart >>> " + task.toString());
            }
            
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            
            // When another download is running, the task only stays in the database as added by
            // the caller, and the broadcast reports status 1.
            if(downloadTask == null){
                // Marks the row as running (4) before the task starts, so queueDownload's lookup
                // of status 4 finds it.
                DownloadDBManager.getInstance().updateTaskStatus(task.getPackageName(), 4, task.getDownloadProgress());
                downloadTask = new DownloadTask(this, task, handler);
                // Runs the task with an empty argument array, so it needs no arguments.
                downloadTask.execute(new String[] { });
                
                if (Config.warnLog) {
                    Log.w(TAG, "doDownloadStart >>> " + task.getSoftName());
                }
                showDownloadNotification(task.getSoftName(), task.getApkSize(), task.getDownloadProgress());
                
                intent.putExtra("downloadStatus", 2);
                
                HashMap<String, String> props = new HashMap<String, String>();
                props.put("packName", task.getPackageName());
                props.put("credit", String.valueOf(task.getCredit()));
                // The start is reported twice, once through the event service and once through the
                // ad reporter with package name and credit.
                QEventService.sendDownloadStatus(this, "360ad_down_start", task.getPackageName(), String.valueOf(task.getCredit()));
                AdReporter.sendEvent(this , "360ad_down_start", props);
            }else{
                intent.putExtra("downloadStatus", 1);
            }
            sendBroadcast(intent);
        }
    }
    
    private void queueDownload(AppInfo task){
        if (task != null) {
            DownloadDBManager.getInstance().addDownloadTask(task);
            // Checks the database, not downloadTask, for a running row. With none found the task
            // starts at once, and listeners get doDownloadStart's own broadcast first, then status
            // 3 here.
            AppInfo downingTask = DownloadDBManager.getInstance().getNextTaskByStatus(4);
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            if (downingTask == null) {
                // start download immediately
                doDownloadStart(task);
                intent.putExtra("downloadStatus", 3);
            } else {
                intent.putExtra("downloadStatus", 1);
            }
            sendBroadcast(intent);
        }
    }
    
    private void pauseDownload(AppInfo pauseTask){
        if(pauseTask != null){
            if (Config.warnLog) {
                Log.w(TAG, "downloadPause");
            }
            // Only the running task needs cancelling; a queued task is just marked failed.
            // onDownloadFailed without a toast then records status 5 and, if this was the running
            // task, moves the queue on.
            if (downloadTask != null
                    && pauseTask.getPackageName().equals(downloadTask.getPackageName())) {
                downloadTask.cancel();
            }
            onDownloadFailed(pauseTask, false);
        }
    }
    
    private void cancelDownload(AppInfo task){
        if (task != null) {
            // The row is removed before the queue advances, so the cancelled package is no longer
            // in the database when the next task is looked up.
            DownloadDBManager.getInstance().deleteTask(task.getPackageName());
            if (downloadTask != null
                    && task.getPackageName().equals(downloadTask.getPackageName())) {
                // Cancelling the running task alone would leave downloadTask set and block all
                // later starts; startNextOrStop clears it.
                downloadTask.cancel();
                startNextOrStop();
            }
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            intent.putExtra("downloadStatus", 6);
            sendBroadcast(intent);
        }
    }
    
    private void deleteDownload(AppInfo task){
        if (task != null) {
            DownloadDBManager.getInstance().deleteTask(task.getPackageName());
            if (downloadTask != null
                    && task.getPackageName().equals(downloadTask.getPackageName())) {
                downloadTask.cancel();
                startNextOrStop();
            }
            // Unlike cancel, delete also removes the partial download file at the task's temp
            // path, and it broadcasts status 7 instead of 6.
            String tempPath = task.getTempPath();
            File temp = new File(tempPath);
            if (temp.exists()) {
                temp.delete();
            }
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            intent.putExtra("downloadStatus", 7);
            sendBroadcast(intent);
        }
    }
    
    final void onDownloadSuccess(AppInfo task) {
        if (task != null) {
            if (Config.warnLog) {
                Log.w(TAG, "downloadSuccess");
            }
            // The row is deleted before startNextOrStop so the finished package is no longer in
            // the database when the next task is looked up.
            DownloadDBManager.getInstance().deleteTask(task.getPackageName());
            
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("packName", task.getPackageName());
            props.put("credit", String.valueOf(task.getCredit()));
            props.put("cvc", String.valueOf(task.getVersionCode()));
            props.put("cvn", task.getVersionName());
            File app = new File(task.getApkPath());
            // The app size is added to the report only when the APK file exists at the recorded
            // path.
            if (app.exists()) {
                props.put("appSize", String.valueOf(app.length()));
            }
            QEventService.sendDownloadStatus(this, "360ad_down_finish", task.getPackageName(), String.valueOf(task.getCredit()));
            AdReporter.sendEvent(this , "360ad_down_finish", props);
            
            startNextOrStop();
            
            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            intent.putExtra("downloadStatus", 9);
            sendBroadcast(intent);
            
            AndroidUtils.showToast(this, String.format("\"%s\"下载完成", task.getSoftName()));
            
            // Installs automatically only when the task's toInstall flag is 1; the install
            // notification is posted either way.
            if (task.getToInstall() == 1) {
                AndroidUtils.installApk(this, task.getApkPath());
            }
            
            showInstallNotification(task);
        }
    }
    
    /**
     * Shared by real failures (toast shown) and by pauseDownload (no toast). Both paths keep the
     * row with status 5 and report a fail event.
     */
    void onDownloadFailed(AppInfo task, boolean showToast) {
        if (task != null) {
            if (showToast) {
                AndroidUtils.showToast(this, String.format("\"%s\"下载失败，请稍后重试", task.getSoftName()));
            }
            if (Config.warnLog) {
                Log.w(TAG, "downloadFailed");
            }
            HashMap<String, String> props = new HashMap<String, String>();
            props.put("packName", task.getPackageName());
            props.put("credit", String.valueOf(task.getCredit()));
            QEventService.sendDownloadStatus(this, "360ad_down_fail", task.getPackageName(), String.valueOf(task.getCredit()));
            AdReporter.sendEvent(this, "360ad_down_fail", props);
            
            DownloadDBManager.getInstance().updateTaskStatus(task.getPackageName(), 5, task.getDownloadProgress());
            // a queued task that stops leaves the running download alone
            if (downloadTask == null || task.getPackageName().equals(downloadTask.getPackageName())) {
                startNextOrStop();
            }

            Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
            intent.putExtra("packageName", task.getPackageName());
            intent.putExtra("downloadStatus", 5);
            sendBroadcast(intent);
        }
    }
    
    /**
     * Resets the in-memory download state so the next doDownloadStart sees no running task and
     * really starts one.
     */
    private void clearDownloadState() {
        notificationManager.cancel(NOTIFY_ID_ON_GOING);
        notificationBuilder = null;
        downloadTask = null;
    }
    
    private void startNextOrStop() {
        // Clearing must come first; otherwise doDownloadStart would find the old downloadTask and
        // only broadcast status 1 for the next task.
        clearDownloadState();
        // Only rows in status 1 are picked next; failed or paused rows (5) stay until started
        // again.
        AppInfo nextTask = DownloadDBManager.getInstance().getNextTaskByStatus(1);
        if (nextTask != null) {
            doDownloadStart(nextTask);
        } else {
            stopForeground(true);
            stopSelf();
        }
    }
    
    // notification
    // ////////////////////////////////////////////////////////////////////
    
    private void cancelInstallNotification(String packageName){
        if(TextUtils.isEmpty(packageName)){
            return;
        }
        if (Config.warnLog) {
            Log.w(TAG, "cancelInstallNotification");
        }
        // Removes nothing when the package has no recorded install notification; the mapping is
        // dropped even if no notification manager exists.
        if (notificationIds != null && notificationIds.size() > 0 && notificationIds.containsKey(packageName)) {
            if (notificationManager != null) {
                notificationManager.cancel(((Integer) notificationIds.get(packageName)).intValue());
            }
            notificationIds.remove(packageName);
        }
    }
    
    private void showDownloadNotification(String title, long totalSize, int progress){
        Intent intent = new Intent(this, ExchangeAppActivity.class);
        // Tapping the progress notification opens ExchangeAppActivity; request code 0 with
        // FLAG_UPDATE_CURRENT reuses one pending intent for every download.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("正在下载 " + title).setContentText(progress + "%")
                .setProgress(100, progress, false).setWhen(System.currentTimeMillis())
                .setAutoCancel(false).setOngoing(true).setContentIntent(pendingintent);
        notificationManager.notify(NOTIFY_ID_ON_GOING, notificationBuilder.build());
    }
    
    private void showInstallNotification(AppInfo task) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the package-archive MIME type, so tapping the notification opens the
        // system installer for the downloaded APK.
        intent.setDataAndType(Uri.parse("file:///" + task.getApkPath()), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(task.getSoftName()).setContentText("下载成功，点此安装")
                .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                .setContentIntent(pendingintent);
        // Ids start above the progress id range: the first call uses 1 + 11000 = 11001, the next
        // 11002, so each success gets its own notification.
        int id = notificationId + 11000;
        notificationManager.notify(id, notificationBuilder.build());
        // If the same package finishes again, its map entry is overwritten with the new id.
        notificationIds.put(task.getPackageName(), id);
        notificationId++;
    }
    
    public static boolean isApkValid(Context context, AppInfo task){
        boolean isValid = false;
        File app = new File(task.getApkPath());
        // A size mismatch rejects the file before it is parsed; otherwise the archive must also
        // parse and match the task's package name, version name and version code exactly.
        if (task.matchesApkSize(app.length())) {
            PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(app.getPath(),
                    PackageManager.GET_ACTIVITIES);
            // An archive the package manager cannot parse gives null here, and the result stays
            // false.
            if (pkgInfo != null) {
                String packageName = pkgInfo.packageName;
                String versionName = pkgInfo.versionName;
                int versionCode = pkgInfo.versionCode;
                isValid = task.getPackageName().equals(packageName)
                        && task.getVersionName().equals(versionName)
                        && task.getVersionCode() == versionCode;
            }
        }
        return isValid;
    }
    
    /**
     * Sends status -1 for a package, a code no other path in this service uses.
     */
    void broadcastUnknownStatus(String packageName){
        Intent intent = new Intent("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
        intent.putExtra("packageName", packageName);
        intent.putExtra("downloadStatus", -1);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
    }
}

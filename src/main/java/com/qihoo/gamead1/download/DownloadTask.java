/*
 * Downloads one APK on an AsyncTask worker thread into a temp file, resuming from the temp file's
 * length, and renames it to the APK path once its size matches. Progress and the result go to the
 * Handler as messages with what 4, 8 and 9, which DownloadHandler turns into service calls.
 * doInBackground runs downloadApk, and onProgressUpdate and onPostExecute forward to the reporting
 * methods on the main thread. cancel() sets a volatile flag that stops the read loop and retries
 * and silences all later messages except the storage failure.
 */
package com.qihoo.gamead1.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.util.AndroidUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String>
{

  private Context context;
  private AppInfo taskInfo;
  private Handler handler;
  /**
   * Last progress sent to the handler; it is written on the main thread and read by the worker
   * loop to throttle updates.
   */
  private int lastProgress;
  private volatile boolean cancelled = false;
  /**
   * Set by the worker when free space is too low and read, then cleared, when the result is
   * reported.
   */
  private boolean storageInsufficient = false;

  public DownloadTask(Context context, AppInfo taskInfo, Handler handler)
  {
    this.context = context;
    this.handler = handler;
    this.taskInfo = taskInfo;
    cancelled = false;
    lastProgress = 0;
  }

  /**
   * Returns the complete APK's path, or null when the input is unusable, space is short, all five
   * attempts fail or the task is cancelled.
   */
  protected String downloadApk(String[] params) {
    long apkSize = taskInfo.getApkSize();

    if (Config.statsEnabled) Log.e("DownloadTask", "startNewTask =========== ");

    // A zero size also guards the progress divisions below.
    if ((TextUtils.isEmpty(taskInfo.getDownloadUrl())) || (apkSize == 0L))
    {
      return null;
    }

    //创建保存文件夹
    File folder = new File("sdcard/u360/apk/");
    if (!(folder.exists())) {
      folder.mkdirs();
    }
    String apkFilePath = taskInfo.getApkPath();
    File apkFile = new File(apkFilePath);

    if (Config.debugLog) {
        LogUtil.debug("DownloadTask", "apkFilePath = " + apkFilePath);
    }

    // An already present matching APK is returned at once with no download.
    if (DownloadService1.isApkMatching(this.context, taskInfo))
    {
      return apkFilePath;
    }
    // Requires more than the APK size plus 5 MiB free; a 20 MiB APK needs over 26,214,400 bytes,
    // or the task fails with arg1 0.
    if (AndroidUtils.getAvailableStorageSize() <= (5 * 1024 * 1024 + apkSize))
    {
      this.storageInsufficient = true;
      return null;
    }
    String tempFilePath = taskInfo.getTempPath();
    File tempFile = new File(tempFilePath);
    if (Config.debugLog) {
        LogUtil.debug("DownloadTask", "tempFilePath = " + tempFilePath);
    }

    int retryTimes = 0;
    String resultApkFilePath = null;
    long resumePosition=0;

    // Each attempt starts again from whatever the temp file already holds.
    while ((!(cancelled)) && (retryTimes < 5))
    {
      HttpURLConnection httpUrlConnection = null;

      boolean useRangeStartPos = false;
      DataInputStream dataStream = null;
      FileOutputStream writeStream = null;

      int currProgress = 0;
      try {
        resumePosition = tempFile.length();
        byte[] data = new byte[30 * 1024];

        if ((tempFile.exists()) && (resumePosition > 0L)) {
          useRangeStartPos = true;

          // Example: 3,000,000 bytes already saved of 10,000,000 gives 30; the clamp keeps a temp
          // file larger than the APK from reporting over 100.
          currProgress = (int)(resumePosition * 100L / apkSize);
          if (currProgress < 0)
            currProgress = 0;
          else if (currProgress > 100) {
            currProgress = 100;
          }
        }

        if (Config.debugLog) {
          LogUtil.debug("DownloadTask", "currProgress = " + currProgress + "  fileLength : " + resumePosition + "  apkSize = " + apkSize);
        }

        publishProgress(currProgress);

        URL url = new URL(taskInfo.getDownloadUrl());
        httpUrlConnection = (HttpURLConnection)url.openConnection();
        httpUrlConnection.setConnectTimeout(5000);
        httpUrlConnection.setRequestMethod("GET");
        if (useRangeStartPos)
        {
          // resume the partial download
          httpUrlConnection.setRequestProperty("Range", "bytes=" + resumePosition + "-");
        }

        dataStream = new DataInputStream(httpUrlConnection.getInputStream());
        // a server that ignores the range sends the whole file: write it from the start
        if (useRangeStartPos && httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
          useRangeStartPos = false;
          resumePosition = 0L;
        }
        // Appends only while the server honours the range; otherwise the temp file is truncated
        // and written from byte zero.
        writeStream = new FileOutputStream(tempFile, useRangeStartPos);

        while (!(cancelled))
        {
          int readLength = dataStream.read(data, 0, data.length);

          if (readLength == -1) break;
          writeStream.write(data, 0, readLength);
          resumePosition += readLength;
          currProgress = (int)(resumePosition * 100L / apkSize);
          // Sends progress only after it passes the last reported value by more than 3, e.g. from
          // 30 the next update is 34. lastProgress is updated later on the main thread, so a few
          // values can be sent before it changes.
          if (currProgress > (this.lastProgress + 3))
          {
            publishProgress(currProgress);
          }
        }

        dataStream.close();
        writeStream.close();
        System.gc();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (dataStream != null) dataStream.close();
        } catch (Exception e) {
        }
        try {
          if (writeStream != null) writeStream.close();
        } catch (Exception e) {
        }
        if (httpUrlConnection != null) httpUrlConnection.disconnect();
      }
      long fileLength = tempFile.length();

      // Success requires the temp length to pass matchesApkSize; a short or cancelled download
      // keeps its temp file.
      if (taskInfo.matchesApkSize(fileLength)) {
        tempFile.renameTo(apkFile);
        resultApkFilePath = apkFilePath;
        break;
      }
      if (Config.warnLog) {
        Log.w("DownloadTask", "retry =========== " + (retryTimes + 1));
      }
      retryTimes++;
      try
      {
        // Waits retryTimes squared seconds: 1, 4, 9, 16 and 25, including after the fifth failure
        // just before the loop ends.
        Thread.sleep(retryTimes * retryTimes * 1000);
      }
      catch (Exception e)
      {
      }

    }

    return resultApkFilePath;
  }

  /**
   * Only sets the flag; the read in progress completes, and a retry sleep is not interrupted.
   */
  public void cancel() {
    this.cancelled = true;
  }

  /**
   * The storage case is reported even after cancel. Otherwise nothing is sent when cancelled, and
   * a missing result file sends 8 with arg1 1.
   */
  protected void onDownloadFinished(String result) {
    if (this.storageInsufficient)
    {
      AndroidUtils.showToast(this.context, "下载失败，SD卡存储空间不足");
      this.storageInsufficient = false;
      Message msg = this.handler.obtainMessage(8);
      msg.obj = this.taskInfo;
      msg.arg1 = 0;
      this.handler.sendMessage(msg);
    }

    else if (!(this.cancelled)) {
      if ((TextUtils.isEmpty(result)) || (!(new File(result).exists())))
      {
        Message msg = this.handler.obtainMessage(8);
        msg.obj = this.taskInfo;
        msg.arg1 = 1;
        this.handler.sendMessage(msg);
      } else {
        Message msg = this.handler.obtainMessage(9);
        msg.obj = this.taskInfo;
        this.handler.sendMessage(msg);
      }
    }
  }

  /**
   * Stores the value in lastProgress and in the task's AppInfo, and sends it as message 4.
   */
  protected void onDownloadProgress(Integer[] values)
  {
    if (!(this.cancelled)) {
      Message msg = this.handler.obtainMessage(4);
      msg.arg1 = (this.lastProgress = values[0]);
      this.handler.sendMessage(msg);

      this.taskInfo.setDownloadProgress(this.lastProgress);
    }
  }

  public String getPackageName()
  {
    return this.taskInfo.getPackageName();
  }

  @Override
  protected String doInBackground(String[] params)
  {
    return downloadApk(params);
  }

  @Override
  protected void onPostExecute(String result)
  {
    onDownloadFinished(result);
  }

  @Override
  protected void onProgressUpdate(Integer[] values)
  {
    onDownloadProgress(values);
  }
}

/*
 * Downloads one apk on a background thread through AsyncTask into a temporary file, resuming a
 * partial file with an HTTP Range request. It makes up to five attempts with growing pauses, and
 * once the file size matches it renames the file to the final apk path. Progress goes through
 * publishProgress and onProgressResult to the handler as code 4. The outcome is sent from
 * onPostExecute as code 9 for success or code 8 for failure. cancel only sets a flag that the
 * retry loop and the read loop check between steps.
 */
package com.qihoo.gamead.download;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.util.AndroidUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask
{
	private Context context = null;
	private Handler handler = null;
	private AppInfo taskInfo = null;
	/**
	 * Volatile because cancel runs on the caller's thread while the download loop reads the flag
	 * on the background thread.
	 */
	private volatile boolean cancelled = false;
	/**
	 * The last progress value sent to the handler; the read loop compares against it to limit how
	 * many updates are posted.
	 */
	private int progress = 0;
	/**
	 * Set on the background thread when storage is short and read in onDownloadFinished to send
	 * the no-space failure.
	 */
	private boolean noSpace = false;
	
	public DownloadTask(Context context, AppInfo taskInfo, Handler handler)
	{
		this.context = context;
		this.handler = handler;
		this.taskInfo = taskInfo;
		this.cancelled = false;
		this.progress = 0;
	}
	
	protected String downloadApk(String... url)
	{
		String path = null;
		long softSize = taskInfo.getApkSize();
		if(Config.statsEnabled) {
			Log.e("DownloadTask", "startNewTask =========== ");
		}
		
		// With no URL or a zero size, nothing is attempted, path stays null, and the task ends
		// with failure code 8 and arg1 set to 1.
		if(!TextUtils.isEmpty(taskInfo.getDownloadUrl()) && softSize != 0L) {
			
			File file = new File("sdcard/u360/apk/");
			if(!file.exists()){
				file.mkdirs();
			}
			
			String apkFilePath = taskInfo.getApkPath();
			File apkFile = new File(apkFilePath);
			if(Config.debugLog) {
				LogUtil.log("DownloadTask", "apkFilePath = " + apkFilePath);
			}
			// If a valid apk is already present, the download is skipped and its path is returned
			// directly.
			if (!DownloadService.isApkValid(context, taskInfo)) {
				long sizeT = AndroidUtils.getAvailableStorageSize();
				// Requires the apk size plus a 5 MiB margin; a 20 MiB apk needs more than 26214400
				// bytes free.
				if (sizeT > softSize + 5*1024*1024) {
					String tempFilePath = taskInfo.getTempPath();
					File tempFile = new File(tempFilePath);
					if(Config.debugLog) {
						LogUtil.log("DownloadTask", "tempFilePath = " + tempFilePath);
					}
					
					// Up to five attempts, stopping early once cancel has been called.
					for (int i = 0; i < 5 && !cancelled; i++) {
						boolean isFileExist = tempFile.exists();
						HttpURLConnection urlCon = null;
						DataInputStream inStream = null;
						FileOutputStream outStream = null;
						try {
							boolean fileResume = false;
							long fileLength = tempFile.length();
							byte buffer[] = new byte[30 * 1024];
							int currProgress = 0;
							
							if(isFileExist && fileLength > 0) {
								fileResume = true;
								// Resumed progress is the share already on disk: 3 MB of a 10 MB
								// apk gives 30. It is clamped to 0..100 because the temporary file
								// can be longer than the expected size.
								currProgress = (int)(100L * fileLength / softSize);
								if (currProgress < 0) {
									currProgress = 0;
								} else if (currProgress > 100) {
									currProgress = 100;
								}
							}
							if(Config.debugLog) {
								LogUtil.log("DownloadTask", "currProgress = " + currProgress + "  fileLength : " + fileLength + "  apkSize = " + softSize);
							}
							
							publishProgress(new Integer[] {
									currProgress
							});
							
							URL urlTemp = new URL(taskInfo.getDownloadUrl());
							urlCon = (HttpURLConnection) urlTemp.openConnection();
							urlCon.setConnectTimeout(5000);
							urlCon.setRequestMethod("GET");
							if(fileResume) {
								// Asks the server only for bytes from the current file length
								// onward, so the new data is appended.
								urlCon.setRequestProperty("Range", "bytes=" + fileLength + "-");
							}
							
							inStream = new DataInputStream(urlCon.getInputStream());
							// a server that ignores the range sends the whole file: write it from the start
							if (fileResume && urlCon.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
								fileResume = false;
								fileLength = 0;
							}
							outStream = new FileOutputStream(tempFile, fileResume);
	
							while (true) {
								if (cancelled) {
									break;
								}
								int readByte = inStream.read(buffer, 0, buffer.length);
								if (readByte == -1) {
									break;
								}
								outStream.write(buffer, 0, readByte);
								fileLength += readByte;
								
								int newProgress = (int) (fileLength * 100 / softSize);
								// An update is published only when progress is more than 3 points
								// above the last one sent: with progress at 10, a value of 14 is
								// published and 13 is not.
								if (newProgress > progress + 3) {
									publishProgress(new Integer[] {
											newProgress
									});
								}
							}
							inStream.close();
							outStream.close();
							System.gc();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							try {
								if (inStream != null) inStream.close();
							} catch (Exception e) {
							}
							try {
								if (outStream != null) outStream.close();
							} catch (Exception e) {
							}
							if (urlCon != null) urlCon.disconnect();
						}
						// Checked after every attempt, including a failed or cancelled one, so a
						// temporary file that already has the full size is accepted without
						// another download.
						if (taskInfo.matchesApkSize(tempFile.length())) {
							tempFile.renameTo(apkFile);
							path = apkFilePath;
							break;
						}
						if (Config.warnLog) {
							Log.w("DownloadTask", "retry =========== " + (i+1));
						}
						try {
							// The pause grows quadratically: 1, 4, 9, 16 and 25 seconds after
							// attempts one through five.
							Thread.sleep((i+1) * (i+1) * 1000);
						} catch (Exception e) {
							
						}
					}
				} else {
					noSpace = true;
				}
			} else {
				// The apk is already there and valid
				path = apkFilePath;
			}
		}
		return path;
	}
	
	// Cancel the download
	public void cancel()
	{
		this.cancelled = true;
	}
	
	// To be performed when the task is finished.
	protected void onDownloadFinished(String result)
	{
		// Runs on the UI thread after the download finishes. The no-space case reports failure
		// even after a cancel, while any other outcome of a cancelled task sends no message.
		if (noSpace) {
			AndroidUtils.showToast(context, "下载失败，SD卡存储空间不足");
			noSpace = false;
			// Not enough storage space available
			Message msg = handler.obtainMessage(8);
			msg.obj = taskInfo;
			msg.arg1 = 0;
			handler.sendMessage(msg);
		} else {
			if (!cancelled) {
				// Success requires that the returned path names a file that exists.
				if (!TextUtils.isEmpty(result) && ((new File(result)).exists())) {
					Message msg = handler.obtainMessage(9);
					msg.obj = taskInfo;
					handler.sendMessage(msg);
				} else {
					// Downloading has failed
					Message msg = handler.obtainMessage(8);
					msg.obj = taskInfo;
					msg.arg1 = 1;
					handler.sendMessage(msg);
				}
			}
		}
	}
	
	/**
	 * Runs on the UI thread, records the value as the new throttle baseline and copies it into
	 * taskInfo.
	 */
	protected void onProgressResult(Integer... value)
	{
		if (!cancelled) {
			Message msg = handler.obtainMessage(4);
			msg.arg1 = value[0];
			progress = msg.arg1;
			handler.sendMessage(msg);
			
			taskInfo.setDownloadProgress(progress);
		}
	}
	
	public String getPackageName()
	{
		return taskInfo.getPackageName();
	}
	
	/**
	 * downloadApk ignores its arguments and takes the URL from taskInfo.
	 */
	@Override
	protected Object doInBackground(Object... params)
	{
		return downloadApk((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object result)
	{
		onDownloadFinished((String)result);
	}
	
	@Override
	protected void onProgressUpdate(Object... values) {
		onProgressResult((Integer[])values);
	}
}

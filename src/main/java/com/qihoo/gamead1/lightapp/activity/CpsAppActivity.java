/*
 * Shows either an app detail view or, after fetching tab URLs, an action-bar view with tabs.
 * onCreate prepares storage directories, the drawable and download-database managers and the
 * download service, then chooses a view from the intent's AppInfo extra. When any of the four
 * TabUrls is empty, TabLoaderThread calls requestTabs off the main thread, and the reply passes
 * through handleServerResponse. Results reach the UI only as messages to ActivityHandler, where 1
 * shows the action bar and 2 closes the activity. TabUrls is static, so fetched URLs carry over to
 * later instances.
 */
package com.qihoo.gamead1.lightapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamead1.activity.widget.ActionBarView;
import com.qihoo.gamead1.activity.widget.AdContentView;
import com.qihoo.gamead1.config.TabUrls;
import com.qihoo.gamead1.download.DownloadDBManager;
import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.StatusView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CpsAppActivity extends Activity {
	/**
	 * Static, so tab requests from every instance of this activity run one at a time.
	 */
	private static Object lock = new Object();
	private ActionBarView actionBar = null;
	private AdContentView adView = null;
	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * run there and the background request can safely trigger view changes through it.
	 */
	private Handler handler = new ActivityHandler(this);

	public static void ensureDirectories() {
		File apkDirectory = new File("sdcard/u360/apk/");
		if (!apkDirectory.exists()) {
			apkDirectory.mkdirs();
		}
		File iconDirectory = new File("sdcard/u360/icon/");
		if (!iconDirectory.exists()) {
			iconDirectory.mkdirs();
		}
	}

	/**
	 * Runs on the loader thread and never touches views directly; every outcome ends in message 1
	 * (tabs stored) or 2 (close the activity).
	 */
	private void handleServerResponse(String strResult) {
		LogUtil.log("LightAppActivity", "strResult:" + strResult);
		if (strResult == null || "".equals(strResult.trim())) {
			handler.sendEmptyMessage(2);
		} else {
			try {
				JSONObject data = new JSONObject(strResult);

				int errno = data.optInt("errno");
				String error = data.optString("error");
				// A nonzero errno aborts before any tab is stored; the error text rides along as
				// the message object.
				if (errno != 0) {
					if (error != null) {
						handler.obtainMessage(2, error).sendToTarget();
					} else {
						handler.sendEmptyMessage(2);
					}
					return;
				}
				
		
				// A missing "data", "tabs" or "tab_url" throws JSONException and is handled as a
				// failure below.
				JSONObject jObData = data.getJSONObject("data");
				JSONArray jsonArray = jObData.getJSONArray("tabs");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jObj = jsonArray.getJSONObject(i);
					String urlTab = jObj.getString("tab_url");
					// Only the first four tabs are kept; extra entries are skipped, and with fewer
					// than four the remaining TabUrls fields keep their old values, so the next
					// loadTabs fetches again.
					switch (i) {
					case 0:
						TabUrls.firstTabUrl = urlTab;
						break;
					case 1:
						TabUrls.secondTabUrl = urlTab;
						break;
					case 2:
						TabUrls.thirdTabUrl = urlTab;
						break;
					case 3:
						TabUrls.fourthTabUrl = urlTab;
						break;
					}
				}

			} catch (JSONException e) {
				handler.sendEmptyMessage(2);
				e.printStackTrace();
				return;
			}

			// Sent only after the loop finishes without a JSON error.
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Fills the placeholders in order: type "3", package name, screen size, user id, mode "cps",
	 * this app's versionCode, control 1, and the QHCPS_CHANNEL meta-data; returns null if any step
	 * throws.
	 */
	private String buildRequestUrl(String format) {
		String userId = AppInfoUtil.getUserId(this);
		String result = null;
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			result = String.format(format, "3", AppInfoUtil.getPackageName(this), ""
					+ getScreenSize(), userId, "cps", packageInfo.versionCode,
					1, AppInfoUtil.getMetaData(this, "QHCPS_CHANNEL"));

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	private void showLoadingView(Context context) {
		setContentView(new StatusView(context));
	}

	private void startDownloadService() {
		Intent intent = new Intent(this, DownloadService1.class);
		intent.putExtra("op", DownloadService1.INTO_INIT);
		startService(intent);
	}
	
	private void loadTabs() {
		// All four URLs must be non-empty to skip the network; one empty slot triggers a full
		// reload.
		boolean hasTabs = !(TextUtils.isEmpty(TabUrls.firstTabUrl) || TextUtils.isEmpty(TabUrls.secondTabUrl)
				|| TextUtils.isEmpty(TabUrls.thirdTabUrl) || TextUtils.isEmpty(TabUrls.fourthTabUrl));
		if (!hasTabs) {
			Thread loadTabThread = new TabLoaderThread(this);
			loadTabThread.start();
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	protected void requestTabs() {
		// Blocks on the network, so it must only be called off the main thread, as TabLoaderThread
		// does.
		synchronized (lock) {
			HttpClient httpClient = new DefaultHttpClient();

			// Both the connect and read timeouts are 3000 ms, so a stalled server ends in the
			// failure path within seconds.
			httpClient.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 3000);
			httpClient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 3000);
			HttpPost httpPost = new HttpPost(buildRequestUrl("http://ads.example/exad/get?type=%s&pname=%s&screen=%s&userid=%s&mode=%s&version=%s&control=%s&channel=%s"));
			try {
				HttpResponse httpResponse = httpClient.execute(httpPost);
				// Any status other than 200, or a null response, is treated the same as an empty
				// reply.
				if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					handleServerResponse(EntityUtils.toString(httpResponse.getEntity()));
				} else {
					handleServerResponse(null);
				}
			} catch (IOException e) {
				handleServerResponse(null);
				e.printStackTrace();
			} finally {
				// Runs on success and failure alike, releasing this one-off client's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	private String getScreenSize() {
		// Height comes first, so a 1920-high, 1080-wide screen gives "1920x1080".
		return UIConstants1.Params.getScreenHeight() + "x" + UIConstants1.Params.getScreenWidth();
	}

	public void showActionBarView(Context context) {
		actionBar = new ActionBarView(this, "cps", 1);
		actionBar.setOnActionBackClickListener(new ActionBarBackListener(this));
		setContentView(actionBar);
	}

	public void showAppDetail(AppInfo appInfo) {
		adView = new AdContentView(this, appInfo);
		setContentView(adView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup order matters: the database manager must be initialised before getOneTask is
		// queried below and before the download service starts.
		ensureDirectories();
		DrawableManager.getInstance().init(getApplicationContext());
		DownloadDBManager.getInstance().init(this);
		startDownloadService();
		Intent intent = getIntent();
		if (intent != null) {
			Serializable info = intent.getSerializableExtra("appInfo");
			if (info != null && info instanceof AppInfo) {
				AppInfo appInfo = (AppInfo) info;
				String viewUrl = appInfo.getViewUrl();
				// A non-empty view URL always shows the detail view; with no view URL, only an
				// AppInfo that is not invalid is considered further.
				if (!TextUtils.isEmpty(viewUrl) || !appInfo.isInvalid()) {
					if (!TextUtils.isEmpty(viewUrl)) {
						showAppDetail(appInfo);
						return;
					} else {
						AppInfo queryInfo = DownloadDBManager.getInstance().getOneTask(appInfo.getPackageName());
						// If the download database already holds this package at the same
						// versionCode, the detail view is skipped and control falls through to the
						// tab loading path.
						if (queryInfo != null && queryInfo.getVersionCode() == appInfo.getVersionCode()) {

						} else {
							showAppDetail(appInfo);
							return;
						}
					}
				}
			}
		}
		// Reached when there is no usable AppInfo extra: shows a status view until tabs arrive or
		// the activity closes.
		showLoadingView(this);
		loadTabs();
	}

	@Override
	protected void onDestroy() {
		// Either view may still be null if its show method never ran.
		if (actionBar != null) {
			actionBar.release();
		}
		if (adView != null) {
			adView.release();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}

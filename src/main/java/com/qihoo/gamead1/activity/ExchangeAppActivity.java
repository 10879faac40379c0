/*
 * Hosts either the exchange ad wall or a single app's detail view. Startup prepares download
 * folders, drawables and the download database, and starts the download service. An app passed in
 * the intent may then take the detail path. Otherwise a package-finish receiver is registered, a
 * loading view is shown, and cached tab URLs are used, or fetched on a FetchTabsThread. Results
 * reach the handler: message 1 shows the wall, and message 2 closes the activity. onDestroy
 * unregisters the receiver and releases whichever view was built.
 */
package com.qihoo.gamead1.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.qihoo.gamead1.activity.widget.ActionBarView;
import com.qihoo.gamead1.activity.widget.AdContentView;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.download.DownloadDBManager;
import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.common.util.ParamEncoder;
import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.StatusView;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeAppActivity extends Activity {

	/**
	 * Static, so every instance shares it, and at most one tab fetch runs at a time in the
	 * process.
	 */
	private static Object LOCK = new Object();

	private ActionBarView wallView = null;
	private AdContentView appDetailView = null;

	private BroadcastReceiver packageReceiver = null;

	// Message 1: tabs are ready, message 2: loading failed.
	private Handler handler = new MessageHandler(this);

	/**
	 * Fills the eight placeholders in order: type "3", package name, screen size, user id, mode
	 * "exchange", installed version code, control 1, and the encoded request type. Returns null if
	 * the lookup or formatting throws.
	 */
	private String buildRequestUrl(String url) {
		String id = AppInfoUtil.getUserId(this);

		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			return String.format(url, "3", AppInfoUtil.getPackageName(this), getScreenSize(), id, "exchange",
					packageInfo.versionCode, 1,
					ParamEncoder.encode(this, getRequestType()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void createDirs() {
		File df = new File("sdcard/u360/apk/");
		if (!df.exists()) {
			df.mkdirs();
		}
		File icondf = new File("sdcard/u360/icon/");
		if (!icondf.exists()) {
			icondf.mkdirs();
		}
	}

	/**
	 * The receiver is built once and reused. onDestroy unregisters it, and the null check there
	 * covers the detail path, which never registers one.
	 */
	private void registerPackageReceiver() {
		if (packageReceiver == null)
			packageReceiver = new PackageFinishReceiver(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("cn.u360.lightapp.PACKAGE_FINISH");
		registerReceiver(packageReceiver, intentFilter);
	}

	private void showLoading(Context context) {
		StatusView loadView = new StatusView(context);
		setContentView(loadView);
	}

	/**
	 * Sends exactly one outcome to the handler. Message 2 means null or blank input, a nonzero
	 * errno (with the error text attached), or a JSON error such as a missing data, tabs or
	 * tab_url. Message 1 is sent only after every tab parses.
	 */
	private void parseTabs(String syncStr) {
		if ((syncStr == null) || ("".equals(syncStr.trim()))) {
			handler.sendEmptyMessage(2);
			return;
		}
		LogUtil.log("LightAppActivity", "strResult:" + syncStr);
		try {
			JSONObject json = new JSONObject(syncStr);
			int errorNum = json.optInt("errno");
			String errorMsg = json.optString("error");

			if (errorNum != 0) {
				if (errorMsg != null) {
					handler.obtainMessage(2, errorMsg).sendToTarget();
				} else {
					handler.sendEmptyMessage(2);
				}
				return;
			}
			// The first four tab URLs are stored by position.
			JSONArray tabArray = json.getJSONObject("data").getJSONArray("tabs");
			// Only the first four entries are stored. A two-entry array, for example, sets the
			// first and second URLs and leaves the third and fourth with their old values.
			for (int i = 0; i < tabArray.length(); i++) {
				JSONObject tab = tabArray.getJSONObject(i);
				String tab_url = tab.getString("tab_url");
				switch (i) {
				case 0:
					Config.firstTabUrl = tab_url;
					break;
				case 1:
					Config.secondTabUrl = tab_url;
					break;
				case 2:
					Config.thirdTabUrl = tab_url;
					break;
				case 3:
					Config.fourthTabUrl = tab_url;
					break;

				default:
					break;
				}
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(2);
			e.printStackTrace();
			return;
		}
		handler.sendEmptyMessage(1);

	}

	private void unregisterPackageReceiver() {
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
	}

	private void startDownloadService() {
		Intent i = new Intent(this, DownloadService1.class);
		i.putExtra("op", DownloadService1.INTO_INIT);
		startService(i);
	}

	// Fetches the tab URLs only when the ones needed for the current mode are missing.
	private void checkTabsAndLoad() {
		boolean fetchAdTabInfo = false;
		// Mode 1 needs only the first tab URL, and mode 2 only the second. Any other mode needs
		// both the third and fourth, so mode 3 with the fourth empty fetches.
		switch (AdConfig.mode) {
		case 1:
			if (TextUtils.isEmpty(Config.firstTabUrl)) {
				fetchAdTabInfo = true;
			}
			break;
		case 2:
			if (TextUtils.isEmpty(Config.secondTabUrl)) {
				fetchAdTabInfo = true;
			}
			break;

		default:
			if (TextUtils.isEmpty(Config.thirdTabUrl) || TextUtils.isEmpty(Config.fourthTabUrl)) {
				fetchAdTabInfo = true;
			}
			break;
		}
		if (fetchAdTabInfo) {
			new FetchTabsThread(this).start();
		} else {
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * Runs on FetchTabsThread. Each call builds its own client with 3000 ms connect and read
	 * timeouts. An IOException, a non-200 status or an unreadable body all become parseTabs(null),
	 * and the connection manager is shut down afterwards.
	 */
	final void fetchTabs() {
		HttpResponse httpResponse = null;
		synchronized (LOCK) {
			HttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setIntParameter("http.connection.timeout", 3000);
			httpClient.getParams().setIntParameter("http.socket.timeout", 3000);
			HttpPost httpPost = new HttpPost(buildRequestUrl("http://api.example/exad/get?type=%s&pname=%s&screen=%s&userid=%s&mode=%s&version=%s&control=%s&channel=%s"));
			try {
				httpResponse = httpClient.execute(httpPost);
			} catch (IOException e) {
				// no response: answered as such below
				e.printStackTrace();
			}
			if ((httpResponse == null) || (httpResponse.getStatusLine().getStatusCode() != 200)) {
				parseTabs(null);
			} else {
				try {
					HttpEntity entity = httpResponse.getEntity();
					String str = EntityUtils.toString(entity);
					parseTabs(str);
				} catch (Exception e) {
					parseTabs(null);
				}
			}
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Mode 1 gives 1, mode 2 gives 2, and every other mode gives 6. The value is encoded into the
	 * last URL parameter.
	 */
	private int getRequestType() {
		int requestType = 6;
		switch (AdConfig.mode) {
		case 1:
			requestType = 1;
			break;
		case 2:
			requestType = 2;
			break;
		}
		return requestType;
	}

	/**
	 * Height comes first, so a screen 1920 high and 1080 wide gives "1920x1080".
	 */
	private String getScreenSize() {
		return UIConstants1.Params.getScreenHeight() + "x" + UIConstants1.Params.getScreenWidth();
	}

	/**
	 * Sends the wall-load event on each call and replaces the loading view with the wall.
	 */
	public void showWall(Context context) {
		AdReporter.sendEvent(context, "360ad_wall_load", null);
		wallView = new ActionBarView(this, "exchange");
		wallView.setOnActionBackClickListener(new ExchangeFinishListener(this));
		setContentView(wallView);
	}

	public void showAppDetail(AppInfo appInfo) {
		appDetailView = new AdContentView(this, appInfo);
		setContentView(appDetailView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createDirs();
		DrawableManager.getInstance().init(getApplicationContext());
		DownloadDBManager.getInstance().init(this);
		startDownloadService();
		// An app passed in the intent opens its detail view instead of the wall.
		Intent intent = getIntent();
		if (intent != null) {
			Serializable appInfoObj = intent.getSerializableExtra("appInfo");
			if (appInfoObj != null && appInfoObj instanceof AppInfo) {
				AppInfo appInfo = (AppInfo) appInfoObj;
				if (!TextUtils.isEmpty(appInfo.getViewUrl())) {
					showAppDetail(appInfo);
					return;
				}
				// A valid app shows its detail unless the download database already holds a task
				// for its package at the same version code. With version 5 stored and 6 passed,
				// the detail opens. A match falls through to the wall.
				if (!appInfo.isInvalid()) {
					AppInfo dbInfo = DownloadDBManager.getInstance().getOneTask(appInfo.getPackageName());
					if (dbInfo == null || dbInfo.getVersionCode() != appInfo.getVersionCode()) {
						showAppDetail(appInfo);
						return;
					}
				}
			}
		}
		registerPackageReceiver();
		showLoading(this);
		checkTabsAndLoad();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterPackageReceiver();
		if (wallView != null) {
			wallView.release();
		}
		if (appDetailView != null) {
			appDetailView.release();
		}
		super.onDestroy();
	}
}

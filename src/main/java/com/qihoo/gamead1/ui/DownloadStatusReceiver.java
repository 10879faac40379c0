/*
 * Turns download-status numbers into the page's status words and hands them to OnlineWebAdView.
 * pageStatuses builds the initial package-to-status map for InitThread. onReceive forwards each
 * broadcast change to the page, and refreshes the control panel when it shows that app.
 */
package com.qihoo.gamead1.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.gamead1.info.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 把下载服务广播的状态告诉网页，控制面板显示的正是该应用时更新按钮
 */
public class DownloadStatusReceiver extends BroadcastReceiver {
	final OnlineWebAdView owner;

	DownloadStatusReceiver(OnlineWebAdView owner) {
		this.owner = owner;
	}

	/**
	 * 下载状态（数据库与广播中的数字）对应的网页状态，无对应时为 null
	 */
	public static String toPageStatus(int downloadStatus) {
		// Several numbers share one word; for example 2, 3 and 4 all give DOWNLOADING. Any
		// unlisted number gives null.
		switch (downloadStatus) {
		case 1: // 等待下载
			return "CREATED";
		case 2: // 开始下载
		case 3:
		case 4: // 下载中
			return "DOWNLOADING";
		case 5: // 暂停或失败
			return "PAUSE";
		case 9: // 下载完成
			return "DOWNLOADED";
		case 6: // 取消
		case 7: // 删除
		case -1:
			return "DEFAULT";
		default:
			return null;
		}
	}

	/**
	 * The page status of each download task, by package name (InitThread of both web views).
	 */
	public static JSONObject pageStatuses(List tasks) {
		JSONObject statuses = new JSONObject();
		try {
			for (Object task : tasks) {
				AppInfo appInfo = (AppInfo) task;
				String status = toPageStatus(appInfo.getDownloadStatus());
				// Tasks whose status has no page word are left out of the map, not stored as null.
				if (status != null) {
					statuses.put(appInfo.getPackageName(), status);
				}
			}
		} catch (JSONException e) {
		}
		return statuses;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String packageName = intent.getStringExtra("packageName");
		String status = toPageStatus(intent.getIntExtra("downloadStatus", 0));
		// A broadcast without a downloadStatus extra reads as 0, which maps to null, so it is
		// dropped here.
		if (status == null) {
			return;
		}
		owner.notifyAppStatus(packageName, status);
		if (owner.appInfo != null && owner.appInfo.getPackageName().equals(packageName)) {
			owner.setControlPanelStatus(owner.appInfo);
		}
	}
}

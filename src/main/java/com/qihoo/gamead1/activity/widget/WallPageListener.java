package com.qihoo.gamead1.activity.widget;

import android.content.Context;
import android.content.Intent;

import com.qihoo.gamead1.activity.AppDetailActivity;
import com.qihoo.gamead1.ui.WebViewEventListener;

/**
 * Listens to the web ad views of the walls and of the app's content view: a link followed in
 * their page opens in the app detail page.
 */
class WallPageListener implements WebViewEventListener {

	final Context context;

	WallPageListener(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onPageLoaded(String url) {
	}

	@Override
	public void onError(String url) {
	}

	@Override
	public void onLoadUrl(String url) {
		Intent intent = new Intent(context, AppDetailActivity.class);
		intent.putExtra("url", url);
		context.startActivity(intent);
	}

	@Override
	public void onDownloadStarted() {
	}

	@Override
	public void onShowApp(String softName) {
	}

	@Override
	public void onWebMessage(String msg) {
	}
}

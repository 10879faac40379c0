/*
 * Shows an ad page from the "url" extra: a title bar whose back action finishes the activity,
 * above a full-size web ad view. A URL the view asks to open is loaded in that same view. A
 * successful result for request code 0 refreshes the app shown, and destroy releases the web view.
 */
package com.qihoo.gamead1.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;

import com.qihoo.gamead1.activity.widget.TitleBar;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.OnlineWebAdView;

public class AppDetailActivity extends Activity {

	private TitleBar titleBar;
	OnlineWebAdView webView;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 0 with RESULT_OK triggers a refresh. Any other result is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			webView.refreshApp();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = "";

		Intent intent = getIntent();
		if (intent != null) {
			url = intent.getStringExtra("url");
		}

		// A missing intent, missing extra or empty URL finishes at once, before any view is built,
		// so webView stays null. The null check in onDestroy covers this case.
		if (TextUtils.isEmpty(url)) {
			finish();
			return;
		}

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		titleBar = new TitleBar(this);
		titleBar.setOnActionBackClickListener(new FinishListener(this));
		layout.addView(titleBar);
		webView = new OnlineWebAdView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		webView.setMinimumWidth(UIConstants1.Params.getmWebviewMinW());
		webView.setMinimumHeight(UIConstants1.Params.getmWebviewMinH());
		webView.setOnWebViewEnvetListener(new WebViewListenerImpl(this));
		webView.loadUrl(url);
		layout.addView(webView);
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
		super.onDestroy();

	}

}

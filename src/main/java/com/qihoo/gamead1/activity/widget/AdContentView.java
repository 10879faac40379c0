/*
 * The constructor picks one of two layouts by whether the app has a view URL. It then adds the
 * close control last, at the top right, so it sits over either layout. One onClick serves both the
 * close control and the download button and tells them apart by identity. release destroys the web
 * view of the URL layout; the other layout has nothing to tear down.
 */
package com.qihoo.gamead1.activity.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.lightapp.activity.CpsAppActivity;
import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.OnlineWebAdView;

/**
 * Detail view of one app: its view URL in a web ad view, or else its logo, name, size and a
 * download button; the close control finishes the activity. Its downloads carry the ad type of the
 * wall that shows it ("cps" in CpsAppActivity, else "exchange").
 */
public class AdContentView extends RelativeLayout implements View.OnClickListener {

	private final AppInfo appInfo;
	private final String adType;
	private final ImageView closeView;
	/**
	 * Null in the layout without a view URL, and after release.
	 */
	private OnlineWebAdView webView;

	public AdContentView(Context context, AppInfo appInfo) {
		super(context);
		this.appInfo = appInfo;
		// Fixed once at construction, from the context's class.
		adType = context instanceof CpsAppActivity ? "cps" : "exchange";
		setBackgroundColor(Color.parseColor(UIConstants1.Colors.DIALOG_BACKGROUND));
		// isEmpty treats null and an empty string alike, so either one gives the logo layout.
		if (!TextUtils.isEmpty(appInfo.getViewUrl())) {
			webView = new OnlineWebAdView(context);
			webView.setAdType(adType);
			webView.setOnWebViewEnvetListener(new WallPageListener(context));
			webView.setMinimumWidth(UIConstants1.Params.getmWebviewMinW());
			webView.setMinimumHeight(UIConstants1.Params.getmWebviewMinH());
			webView.loadUrl(appInfo.getViewUrl());
			addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			LinearLayout panel = new LinearLayout(context);
			panel.setOrientation(LinearLayout.VERTICAL);
			panel.setGravity(Gravity.CENTER_HORIZONTAL);
			panel.setBackgroundDrawable(DrawableManager.createProgressShape(UIConstants1.Colors.COLOR_C1C1C1,
					UIConstants1.Colors.BACKGROUND_COLOR, 0));
			int padding = UIConstants1.Params.getmLoadingProgressPaddingW();
			panel.setPadding(padding, padding, padding, padding);
			ImageView logo = new ImageView(context);
			// Without a local logo path, the image view is added empty.
			if (appInfo.getLocalLogoPath() != null) {
				logo.setImageBitmap(BitmapFactory.decodeFile(appInfo.getLocalLogoPath()));
			}
			panel.addView(logo);
			panel.addView(newText(context, appInfo.getSoftName()));
			// The byte count is divided by 1048576 as a float and shown with two decimals, so
			// 262144 bytes gives 0.25M. String.format uses the default locale, so the separator
			// can be a comma.
			panel.addView(newText(context, String.format("%.2fM", appInfo.getApkSize() / 1048576f)));
			Button download = new Button(context);
			download.setText(UIConstants1.Strings.startDownload_text);
			download.setOnClickListener(this);
			panel.addView(download);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_IN_PARENT);
			addView(panel, params);
		}
		closeView = new ImageView(context);
		closeView.setImageBitmap(DrawableManager.getInstance().getImageFromSrcFile(UIConstants1.Paths.POPUP_CLOSE_FILENAME));
		closeView.setOnClickListener(this);
		LayoutParams closeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(ALIGN_PARENT_RIGHT);
		closeParams.addRule(ALIGN_PARENT_TOP);
		addView(closeView, closeParams);
	}

	private static TextView newText(Context context, String text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(UIConstants1.Params.TextSize14);
		view.setTextColor(Color.parseColor(UIConstants1.Colors.DIALOG_TEXT_COLOR));
		return view;
	}

	@Override
	public void onClick(View v) {
		// Only the close control and the download button use this listener, so any other view here
		// is the download button. The cast below needs the context to be an Activity.
		if (v == closeView) {
			((Activity) getContext()).finish();
		} else {
			// Op 11 starts the download of the app.
			appInfo.setExchangeType(adType);
			Intent intent = new Intent(getContext(), DownloadService1.class);
			// The ad type was set on appInfo just before this, so the intent carries the wall's
			// type to the service.
			intent.putExtra("appInfo", appInfo);
			intent.putExtra("op", DownloadService1.DOWNLOAD_START);
			getContext().startService(intent);
		}
	}

	/**
	 * Tears down the web ad view, if any.
	 */
	public void release() {
		// Clears the field after destroying the web view, so a second call does nothing.
		if (webView != null) {
			webView.destroy();
			webView = null;
		}
	}
}

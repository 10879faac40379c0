/*
 * Stacks two full-size panels in a RelativeLayout. The loading panel holds a LoadingView and is
 * visible at start. The error panel is added after it and starts GONE, so when shown it draws over
 * the loading panel. The error panel centres a clickable column with an image and two tip texts.
 * That image gets no bitmap here: getNoNetworkBitmap loads it on first use and release recycles
 * it.
 */
package com.qihoo.gamead1.activity.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.LoadingView;

/**
 * 状态面板：加载中（32793 内的 LoadingView 32787）与网络错误（32788，可点击重试的 32789，
 * 图片 32790，文字 32791、32792）
 */
public class StatusLayout extends RelativeLayout {
	/**
	 * Loaded lazily. Once release has recycled it, it must not be drawn any more.
	 */
	private Bitmap noNetworkBitmap;

	public StatusLayout(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout loadingPanel = new RelativeLayout(context);
		loadingPanel.setId(UIConstants1.Ids.LOADING_RETRY_BORDER);
		loadingPanel.setBackgroundColor(Color.parseColor(UIConstants1.Colors.LOADING_PROGRESS_BG));
		LoadingView loadingView = new LoadingView(context);
		loadingView.setId(UIConstants1.Ids.LOADING_PROGRESS_VIEW);
		loadingPanel.addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(loadingPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout errorPanel = new RelativeLayout(context);
		errorPanel.setId(UIConstants1.Ids.LOADING_RELOAD_VIEW);
		errorPanel.setBackgroundColor(Color.parseColor(UIConstants1.Colors.LOADING_RETRY_BG_COLOR));
		errorPanel.setVisibility(View.GONE);
		LinearLayout retryView = new LinearLayout(context);
		retryView.setId(UIConstants1.Ids.LOADING_RETRY_VIEW);
		retryView.setOrientation(LinearLayout.VERTICAL);
		retryView.setGravity(Gravity.CENTER);
		// Clickable, so taps on the centred column are taken by it rather than passing through to
		// the panels below.
		retryView.setClickable(true);
		ImageView image = new ImageView(context);
		image.setId(UIConstants1.Ids.LOADING_RETRY_IMG);
		retryView.addView(image, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		retryView.addView(newText(context, UIConstants1.Ids.LOADING_RETRY_TIPS, UIConstants1.Strings.LOADING_ERR_TIPS1_TEXT));
		retryView.addView(newText(context, UIConstants1.Ids.LOADING_RETRY_TIPS2, UIConstants1.Strings.LOADING_ERR_TIPS2_TEXT));
		LayoutParams retryParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		retryParams.addRule(CENTER_IN_PARENT);
		errorPanel.addView(retryView, retryParams);
		addView(errorPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Both tip texts share this style: centred, size 14, the loading text colour and
	 * getDimensions(5) of top padding.
	 */
	private static TextView newText(Context context, int id, String text) {
		TextView view = new TextView(context);
		view.setId(id);
		view.setText(text);
		view.setTextColor(Color.parseColor(UIConstants1.Colors.LOADING_TEXT_COLOR));
		view.setTextSize(UIConstants1.Params.TextSize14);
		view.setGravity(Gravity.CENTER);
		view.setPadding(0, UIConstants1.Params.getDimensions(5), 0, 0);
		view.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return view;
	}

	/**
	 * 网络错误时显示的图片，首次调用时读取
	 */
	public Bitmap getNoNetworkBitmap() {
		// If the loader returns null, the field stays null and the next call tries again.
		if (noNetworkBitmap == null) {
			noNetworkBitmap = DrawableManager.getInstance().getImageFromSrcFile(UIConstants1.Paths.ONLINE_LOADING_NO_NETWORK_IMG_FILENAME);
		}
		return noNetworkBitmap;
	}

	/**
	 * Recycles the bitmap at most once. Afterwards the field is null, so a later
	 * getNoNetworkBitmap loads a fresh bitmap.
	 */
	public void release() {
		if (noNetworkBitmap != null && !noNetworkBitmap.isRecycled()) {
			noNetworkBitmap.recycle();
		}
		noNetworkBitmap = null;
	}
}

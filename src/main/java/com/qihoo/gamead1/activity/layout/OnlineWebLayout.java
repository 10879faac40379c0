/*
 * Lays out an ad page in a RelativeLayout. A control panel holding one button is pinned to the
 * bottom, and the web view sits above it. A status view also sits above the panel and is added
 * last, so it draws over the web view. showControlPanel and hideControlPanel toggle the panel, and
 * release passes on to the status view.
 */
package com.qihoo.gamead1.activity.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.StatusView;
import com.qihoo.gamead1.ui.webview.AdWebView;

/**
 * 网页广告视图：网页（32802），其上的状态面板（32803），底部的控制面板（32800）和其中的按钮（32801）
 */
public class OnlineWebLayout extends RelativeLayout {
	/**
	 * Kept so that the show and hide methods reach the panel without a lookup.
	 */
	private View controlPanel;
	private StatusView statusView;

	public OnlineWebLayout(Context context) {
		super(context);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		RelativeLayout panel = new RelativeLayout(context);
		// The id is set before the web view and status view are added, because their ABOVE rules
		// point at it.
		panel.setId(UIConstants1.Ids.WEBVIEW_CTRL_PANNEL);
		panel.setBackgroundColor(Color.parseColor(UIConstants1.Colors.COLOR_F1F1F1));
		int padding = UIConstants1.Params.getDimensions(6);
		panel.setPadding(padding, padding, padding, padding);
		panel.setVisibility(View.GONE);
		Button button = new Button(context);
		button.setId(UIConstants1.Ids.WEBVIEW_BTN_CONTROL);
		button.setTextColor(Color.parseColor(UIConstants1.Colors.BACKGROUND_COLOR));
		button.setTextSize(UIConstants1.Params.TabTextDimens);
		button.setGravity(Gravity.CENTER);
		button.setBackgroundDrawable(DrawableManager.createProgressShape(UIConstants1.Colors.TAB_SELECTED_COLOR,
				UIConstants1.Colors.TAB_SELECTED_COLOR, 0));
		// The button fills the panel's width. With the panel's getDimensions(6) padding on every
		// side, it sits inset from the edges.
		panel.addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		LayoutParams panelParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		panelParams.addRule(ALIGN_PARENT_BOTTOM);
		addView(panel, panelParams);
		controlPanel = panel;

		AdWebView webView = new AdWebView(context);
		webView.setId(UIConstants1.Ids.WEBVIEW_WV_CONTENT);
		LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webParams.addRule(ABOVE, UIConstants1.Ids.WEBVIEW_CTRL_PANNEL);
		addView(webView, webParams);

		statusView = new StatusView(context);
		statusView.setId(UIConstants1.Ids.WEBVIEW_ONLINE_LOADING_VIEW);
		LayoutParams statusParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		statusParams.addRule(ABOVE, UIConstants1.Ids.WEBVIEW_CTRL_PANNEL);
		addView(statusView, statusParams);
	}

	public void showControlPanel() {
		controlPanel.setVisibility(View.VISIBLE);
	}

	public void hideControlPanel() {
		controlPanel.setVisibility(View.GONE);
	}

	public void release() {
		statusView.release();
	}
}

/*
 * Stacks a title bar, a tab strip, a thin indicator line and a ViewPager that takes the remaining
 * height. The constructor picks one tab set. Each addTab call adds a strip label, a divider before
 * every label but the first, and the matching page, so tab i and page i share an index. Tab clicks
 * move the pager, and page changes come back through onPageSelected to recolour the labels.
 * release destroys every page.
 */
package com.qihoo.gamead1.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamead1.common.util.AdConfig;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.config.TabUrls;
import com.qihoo.gamead1.pager.ViewPagerAdapter;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.OnlineWebAdView;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad wall: title bar, tab strip and one web ad view per tab in a ViewPager.
 */
public class ActionBarView extends LinearLayout {

	private final TitleBar titleBar;
	private final LinearLayout tabStrip;
	private final ViewPager viewPager;
	/**
	 * Holds the pages in the order they were added, which is also the pager's order.
	 */
	private final ViewPagerAdapter adapter = new ViewPagerAdapter();
	private final List<TextView> tabs = new ArrayList<TextView>();
	/**
	 * Passed to every page this view creates.
	 */
	private final String adType;

	public ActionBarView(Context context, String adType) {
		this(context, adType, 0);
	}

	/**
	 * @param tabSet 1: the CPS wall's four light tabs (TabUrls); else the exchange tabs (Config, by AdConfig.mode).
	 */
	public ActionBarView(Context context, String adType, int tabSet) {
		super(context);
		this.adType = adType;
		setOrientation(VERTICAL);
		setBackgroundColor(Color.parseColor(UIConstants1.Colors.BACKGROUND_COLOR));
		titleBar = new TitleBar(context);
		addView(titleBar);
		tabStrip = new LinearLayout(context);
		addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, UIConstants1.Params.getmTabBarH()));
		View line = new View(context);
		line.setBackgroundColor(Color.parseColor(UIConstants1.Colors.TAB_INDICATOR_COLOR));
		addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, UIConstants1.Params.getmIndicatorH()));
		viewPager = new ViewPager(context);
		// Height 0 with weight 1 lets the pager take whatever height the bars above leave free.
		addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

		// For example, tabSet 1 gives four tabs and four pages. Otherwise, mode 2 gives one page
		// on Config.secondTabUrl and no labels, so selectTab has nothing to colour, and any mode
		// besides 1 and 2 gives two tabs.
		if (tabSet == 1) {
			addTab(UIConstants1.Ids.LIGHT_ID_RECOMM, UIConstants1.Strings.LIGHT_TAB_RECO_STRING, TabUrls.firstTabUrl);
			addTab(UIConstants1.Ids.LIGHT_ID_SINGLE, UIConstants1.Strings.LIGHT_TAB_SINGLE_STRING, TabUrls.secondTabUrl);
			addTab(UIConstants1.Ids.LIGHT_ID_NETGAME, UIConstants1.Strings.LIGHT_TAB_NETGAME_STRING, TabUrls.thirdTabUrl);
			addTab(UIConstants1.Ids.LIGHT_ID_TOP, UIConstants1.Strings.LIGHT_TAB_TOPGAME_STRING, TabUrls.fourthTabUrl);
		} else if (AdConfig.mode == 1 || AdConfig.mode == 2) {
			// A single page, no tab strip.
			addPage(AdConfig.mode == 1 ? Config.firstTabUrl : Config.secondTabUrl);
			tabStrip.setVisibility(GONE);
		} else {
			addTab(UIConstants1.Ids.CHANNEL_ID_RECOMMAND, UIConstants1.Strings.TAB_RECO_STRING, Config.thirdTabUrl);
			addTab(UIConstants1.Ids.CHANNEL_ID_HOT, UIConstants1.Strings.TAB_SINGLE_STRING, Config.fourthTabUrl);
		}
		// Keep every tab's page attached, so each loads its URL at once.
		viewPager.setOffscreenPageLimit(adapter.getCount());
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Colours the first label as selected, to match the first page the pager shows at start.
		selectTab(0);
	}

	private void addTab(int id, String text, String url) {
		// The index taken before adding is both this label's place in tabs and its page's place in
		// the adapter. Dividers go only into the strip, so the strip's child indices differ from
		// it.
		final int position = tabs.size();
		if (position > 0) {
			View divider = new View(getContext());
			divider.setBackgroundColor(Color.parseColor(UIConstants1.Colors.TAB_INDICATOR_COLOR));
			LayoutParams params = new LayoutParams(UIConstants1.Params.getmDividerW(), UIConstants1.Params.getmDividerH());
			params.gravity = Gravity.CENTER_VERTICAL;
			tabStrip.addView(divider, params);
		}
		TextView tab = new TextView(getContext());
		tab.setId(id);
		tab.setText(text);
		tab.setTextSize(UIConstants1.Params.TabTextDimens);
		tab.setGravity(Gravity.CENTER);
		tab.setPadding(UIConstants1.Params.getmTabPaddingL(), 0, UIConstants1.Params.getmTabPaddingL(), 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When this changes the page, onPageSelected runs and recolours the labels.
				viewPager.setCurrentItem(position);
			}
		});
		// Width 0 with weight 1 gives every label an equal share of the strip.
		tabStrip.addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		tabs.add(tab);
		addPage(url);
	}

	/**
	 * Each page gets its own WallPageListener and starts loading its URL before the adapter holds
	 * it.
	 */
	private void addPage(String url) {
		OnlineWebAdView page = new OnlineWebAdView(getContext());
		page.setAdType(adType);
		page.setOnWebViewEnvetListener(new WallPageListener(getContext()));
		page.setMinimumWidth(UIConstants1.Params.getmWebviewMinW());
		page.setMinimumHeight(UIConstants1.Params.getmWebviewMinH());
		page.loadUrl(url);
		adapter.addView(page);
	}

	/**
	 * A position with no label, such as -1, leaves every label in the plain colour.
	 */
	private void selectTab(int position) {
		for (int i = 0; i < tabs.size(); i++) {
			tabs.get(i).setTextColor(Color.parseColor(i == position ? UIConstants1.Colors.TAB_SELECTED_COLOR
					: UIConstants1.Colors.TAB_TEXT_COLOR));
		}
	}

	public void setOnActionBackClickListener(ActionBarCallback callback) {
		titleBar.setOnActionBackClickListener(callback);
	}

	/**
	 * Tears down the web ad views.
	 */
	public void release() {
		for (Object page : adapter.views) {
			((OnlineWebAdView) page).destroy();
		}
	}
}

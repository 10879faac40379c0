/*
 * Builds a centred vertical column, filling its parent, with a loading icon above a tip text. The
 * icon's bitmap is held in a field so release can recycle it.
 */
package com.qihoo.gamead1.activity.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;

/**
 * 加载中提示：转动的图标（32785）和提示文字（32786）
 */
public class LoadingLayout extends LinearLayout {
	/**
	 * Null when the image file could not be loaded, and after release.
	 */
	private Bitmap loadingBitmap;

	public LoadingLayout(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		ImageView icon = new ImageView(context);
		icon.setId(UIConstants1.Ids.LOADING_PROGRESS_IMG);
		loadingBitmap = DrawableManager.getInstance().getImageFromSrcFile(UIConstants1.Paths.ONLINE_LOADING_IMG_FILENAME);
		// If loading fails, the icon is still added but stays empty, which keeps the text's place
		// in the column.
		if (loadingBitmap != null) {
			icon.setImageBitmap(loadingBitmap);
		}
		addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView tips = new TextView(context);
		tips.setId(UIConstants1.Ids.LOADING_PROGRESS_TIPS);
		tips.setText(UIConstants1.Strings.LOADING_PROGRESS_TEXT);
		tips.setTextColor(Color.parseColor(UIConstants1.Colors.LOADING_TEXT_COLOR));
		tips.setTextSize(UIConstants1.Params.LoadingProgressTextDimens);
		tips.setGravity(Gravity.CENTER);
		// The sides get getmLoadingProgressPaddingW, the top gets getDimensions(10) and the bottom
		// gets none, which sets the text apart from the icon.
		tips.setPadding(UIConstants1.Params.getmLoadingProgressPaddingW(), UIConstants1.Params.getDimensions(10),
				UIConstants1.Params.getmLoadingProgressPaddingW(), 0);
		addView(tips, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Recycles the bitmap only if it is not recycled yet, then clears the field, so a second call
	 * does nothing.
	 */
	public void release() {
		if (loadingBitmap != null && !loadingBitmap.isRecycled()) {
			loadingBitmap.recycle();
		}
		loadingBitmap = null;
	}
}

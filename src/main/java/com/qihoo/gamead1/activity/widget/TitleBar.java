/*
 * Builds a fixed-height title bar with a tappable back row on the left and the host app's label
 * centred. A tap anywhere on the back row calls the registered ActionBarCallback's onBack. Until
 * setOnActionBackClickListener has set a callback, taps do nothing.
 */
package com.qihoo.gamead1.activity.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;

/**
 * Title bar: the back control (image and 返回) on the left, the host app's name in the middle.
 */
public class TitleBar extends RelativeLayout implements View.OnClickListener {

	private ActionBarCallback callback;

	public TitleBar(Context context) {
		super(context);
		// These are LinearLayout.LayoutParams, so the bar expects a LinearLayout parent; its
		// height comes from UIConstants1.
		setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, UIConstants1.Params.getmTitleH()));
		setBackgroundColor(Color.parseColor(UIConstants1.Colors.COLOR_F1F1F1));

		LinearLayout back = new LinearLayout(context);
		back.setGravity(Gravity.CENTER_VERTICAL);
		// The listener is on the whole row rather than on the image, so the 返回 text is tappable
		// too.
		back.setOnClickListener(this);
		ImageView backImage = new ImageView(context);
		backImage.setImageBitmap(DrawableManager.getInstance().getImageFromSrcFile(
				UIConstants1.Paths.TITLE_BACKUP_IMG_FILENAME));
		back.addView(backImage);
		back.addView(newText(context, UIConstants1.Strings.BACK_STRING));
		RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		backParams.addRule(ALIGN_PARENT_LEFT);
		addView(back, backParams);

		// The label is read from the context's application info, so it shows the embedding app's
		// name, not a fixed string.
		TextView title = newText(context, context.getApplicationInfo().loadLabel(context.getPackageManager()));
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		titleParams.addRule(CENTER_IN_PARENT);
		addView(title, titleParams);
	}

	/**
	 * Both texts share this styling: the same size and black colour.
	 */
	private static TextView newText(Context context, CharSequence text) {
		TextView view = new TextView(context);
		view.setText(text);
		view.setTextSize(UIConstants1.Params.TabTextDimens);
		view.setTextColor(Color.parseColor(UIConstants1.Colors.COLOR_BLACK));
		return view;
	}

	public void setOnActionBackClickListener(ActionBarCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		// With no callback set, a back tap is simply ignored.
		if (callback != null) {
			callback.onBack();
		}
	}
}

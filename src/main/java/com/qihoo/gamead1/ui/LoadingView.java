/*
 * Shows a spinning progress icon with an optional tip text inside an inflated LoadingLayout; show
 * restarts the spin and makes the view visible, hide stops it and sets the view GONE, and destroy
 * releases the layout.
 */
package com.qihoo.gamead1.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamead1.activity.layout.LoadingLayout;
import com.qihoo.gamead1.res.UIConstants1;

public class LoadingView extends RelativeLayout {

  private Context context;

  private View iconView;

  private TextView tipView;

  private Animation rotateAnimation;

  public LoadingView(Context context) {
    this(context, null);
  }

  public LoadingView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public LoadingView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // In a layout editor init is skipped, leaving the child views and the animation null.
    if (!isInEditMode()) {
      init(context);
    }
  }

  private void init(Context context) {
    this.context = context;
    layout = new LoadingLayout(this.context);
    this.addView(layout);
    iconView = layout.findViewById(UIConstants1.Ids.LOADING_PROGRESS_IMG);
    tipView = (TextView) layout.findViewById(UIConstants1.Ids.LOADING_PROGRESS_TIPS);
    // Rotates from 360 to 0 degrees about the icon's centre, so the spin runs counter-clockwise,
    // one full turn every 500 ms, repeating until cleared.
    rotateAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
        RotateAnimation.RELATIVE_TO_SELF, 0.5f);
    rotateAnimation.setDuration(500);
    rotateAnimation.setInterpolator(new LinearInterpolator());
    rotateAnimation.setRepeatCount(Animation.INFINITE);
  }

  LoadingLayout layout;

  public void destroy() {
    if (layout != null) {
      layout.release();
    }
  }

  public void show(String title) {
    if (title != null) {
      tipView.setText(title);
    }
    // Resetting and clearing before starting makes the spin begin again from the start even if
    // show is called while it is already running.
    rotateAnimation.reset();
    iconView.clearAnimation();
    iconView.startAnimation(rotateAnimation);
    this.setVisibility(View.VISIBLE);
  }

  public void hide() {
    rotateAnimation.reset();
    iconView.clearAnimation();
    this.setVisibility(View.GONE);
  }
}

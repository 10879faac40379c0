/*
 * Overlay that switches between a loading spinner and an error panel with a retry button, built
 * from an inflated StatusLayout. showLoading and showError each make the overlay visible and
 * toggle the two panels, and hide removes it. A retry button click goes to RetryClickListener,
 * which calls the RetryListener stored by setOnClickListener.
 */
package com.qihoo.gamead1.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qihoo.gamead1.activity.layout.StatusLayout;
import com.qihoo.gamead1.res.UIConstants1;

public class StatusView extends RelativeLayout {

  private LoadingView loadingView = null;

  private String loadingTip = null;

  private Bitmap noNetworkBitmap = null;

  private View errorPanel = null, retryButton = null;

  private ImageView errorImage = null;

  private TextView errorText = null;

  private View loadingPanel = null;

  public Context context = null;
  RetryListener retryListener = null;

  public StatusView(Context context) {
    this(context, null);
  }

  public StatusView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public StatusView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // In a layout editor init is skipped, leaving every child null; the null checks below then
    // skip their parts.
    if (!isInEditMode()) {
      init(context);
    }
  }

  public void init(Context context) {

    this.context = context;
    layout = new StatusLayout(this.context);

    this.addView(layout);
    loadingView = (LoadingView) layout.findViewById(UIConstants1.Ids.LOADING_PROGRESS_VIEW);
    loadingTip = "正在努力加载中......";
    errorPanel = layout.findViewById(UIConstants1.Ids.LOADING_RELOAD_VIEW);
    retryButton = layout.findViewById(UIConstants1.Ids.LOADING_RETRY_VIEW);
    loadingPanel = layout.findViewById(UIConstants1.Ids.LOADING_RETRY_BORDER);
    errorImage = (ImageView) layout.findViewById(UIConstants1.Ids.LOADING_RETRY_IMG);
    errorText = (TextView) layout.findViewById(UIConstants1.Ids.LOADING_RETRY_TIPS);
  }

  public void showLoading(boolean whiteBackground) {
    this.setVisibility(View.VISIBLE);
    if (loadingView != null) {
      // White (#ffffffff) hides the page behind the spinner; #00000000 is fully transparent,
      // leaving it visible.
      if (whiteBackground) {
        loadingView.setBackgroundColor(Color.parseColor("#ffffffff"));
      } else {
        loadingView.setBackgroundColor(Color.parseColor("#00000000"));
      }
      loadingView.setVisibility(View.VISIBLE);
      loadingView.show(loadingTip);
    }
    // The errorPanel check also covers loadingPanel, so both must be found in the layout together.
    if (errorPanel != null) {
      errorPanel.setVisibility(View.GONE);
      loadingPanel.setVisibility(View.VISIBLE);
    }
  }

  public boolean isLoading() {
    // True after showLoading until showError or hide, each of which makes the spinner GONE.
    return loadingView != null && loadingView.getVisibility() == View.VISIBLE;
  }

  /**
   * 显示错误提示
   */
  public void showError() {
    this.setVisibility(VISIBLE);
    if (loadingView != null) {
      loadingView.setVisibility(GONE);
      loadingView.hide();
    }
    if (errorPanel != null) {

      // Uses the layout's no-network bitmap as the error image when one is available; otherwise
      // the image keeps its current background.
      if (layout != null && layout.getNoNetworkBitmap() != null) {
        errorImage.setBackgroundDrawable(new BitmapDrawable(layout.getNoNetworkBitmap()));
      }
      errorText.setText("网络不给力，请稍后再试！");
      errorPanel.setVisibility(VISIBLE);
      loadingPanel.setVisibility(GONE);
      // The retry handler is wired each time the error is shown; clickListener already exists
      // because field initializers run before the constructor calls init.
      retryButton.setOnClickListener(clickListener);
    }
  }

  /**
   * 隐藏提示
   */
  public void hide() {
    this.setVisibility(GONE);
    if (loadingView != null) {
      loadingView.hide();
    }
  }

  public void release() {
    if (layout != null) {
      layout.release();
      layout = null;
    }
    if (noNetworkBitmap != null && !noNetworkBitmap.isRecycled()) {
      noNetworkBitmap.recycle();
      noNetworkBitmap = null;
    }
  }

  /**
   * 设置显示文字
   */
  public void setLoadingTip(String tipString) {
    // Only replaces the tip once init has set the default; before that the call is ignored. The
    // new tip shows on the next showLoading.
    if (loadingTip != null) {
      loadingTip = tipString;
    }
  }



  private OnClickListener clickListener = new RetryClickListener(this);
  StatusLayout layout;

  /**
   * Overload taking a RetryListener instead of a View listener: it stores the callback that
   * RetryClickListener invokes after a click, leaving the view's own click handling untouched.
   */
  public void setOnClickListener(RetryListener listener) {
    this.retryListener = listener;
  }
}

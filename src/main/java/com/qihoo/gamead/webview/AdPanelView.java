/*
 * Builds a status panel from a StatusLayout and switches it between a loading state and a
 * network-error state. The constructor calls initViews, which adds the layout and looks up its
 * children by id. showLoading, showNetworkError and hide then toggle those children's visibility,
 * and isLoading reads it back. In the error state the retry child gets a RetryClickListener, which
 * calls the RetryListener given to setListener.
 */
package com.qihoo.gamead.webview;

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
import com.qihoo.gamead1.ui.LoadingView;

/**
 * 加载中与网络错误提示面板
 */
public class AdPanelView extends RelativeLayout {

    private Bitmap backgroundBitmap = null;
    private String loadingText = null;
    private LoadingView loadingView = null;
    private View errorView = null;
    private ImageView errorImage = null;
    private TextView errorText = null;
    private View retryButton = null;
    private View resultView = null;
    StatusLayout content;
    RetryListener listener = null;
    public Context context = null;

    public AdPanelView(Context context) {
        this(context, null);
    }

    public AdPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inside a layout editor this is skipped, so every child reference stays null and the null
        // checks in the show and hide methods keep them from failing.
        if (!isInEditMode()) {
            initViews(context);
        }
    }

    public void initViews(Context context) {
        this.context = context;
        content = new StatusLayout(this.context);
        addView(content);
        // Children are looked up in the freshly added StatusLayout, not in this view; an id the
        // layout lacks leaves its field null.
        loadingView = (LoadingView) content.findViewById(UIConstants1.Ids.LOADING_PROGRESS_VIEW);
        loadingText = "正在努力加载中......";
        errorView = content.findViewById(UIConstants1.Ids.LOADING_RELOAD_VIEW);
        retryButton = content.findViewById(UIConstants1.Ids.LOADING_RETRY_VIEW);
        resultView = content.findViewById(UIConstants1.Ids.LOADING_RETRY_BORDER);
        errorImage = (ImageView) content.findViewById(UIConstants1.Ids.LOADING_RETRY_IMG);
        errorText = (TextView) content.findViewById(UIConstants1.Ids.LOADING_RETRY_TIPS);
    }

    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    public void showLoading(boolean whiteBackground) {
        setVisibility(View.VISIBLE);
        if (loadingView != null) {
            // A true flag paints the loading view opaque white so it covers what was shown before,
            // such as the error screen on a retry; false leaves it transparent over the content
            // behind.
            if (whiteBackground) {
                loadingView.setBackgroundColor(Color.parseColor("#ffffffff"));
            } else {
                loadingView.setBackgroundColor(Color.parseColor("#00000000"));
            }
            loadingView.setVisibility(View.VISIBLE);
            loadingView.show(loadingText);
        }
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
        }
    }

    public boolean isLoading() {
        // Loading counts as active only while the loading child is visible, so showNetworkError,
        // which makes it GONE, turns this false.
        return loadingView != null && loadingView.getVisibility() == VISIBLE;
    }

    public void showNetworkError() {
        setVisibility(View.VISIBLE);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
            loadingView.hide();
        }
        if (errorView != null) {
            // The no-network image is applied only when the layout supplies one; otherwise the
            // image view keeps its current background.
            if (content.getNoNetworkBitmap() != null) {
                errorImage.setBackgroundDrawable(new BitmapDrawable(content.getNoNetworkBitmap()));
            }
            errorText.setText("网络不给力，请稍后再试！");
            errorView.setVisibility(View.VISIBLE);
            resultView.setVisibility(View.GONE);
            retryButton.setOnClickListener(retryClickListener);
        }
    }

    public void hide() {
        setVisibility(View.GONE);
        if (loadingView != null) {
            loadingView.hide();
        }
    }

    public void release() {
        if (content != null) {
            content.release();
            content = null;
        }
        // The isRecycled check lets release run twice without recycling the same bitmap again.
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    private OnClickListener retryClickListener = new RetryClickListener(this);

}

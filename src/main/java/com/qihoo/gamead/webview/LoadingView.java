/*
 * Shows a spinning indicator with a message, built from a LoadingLayout whose spinner and text
 * children are looked up by id. show restarts an endless rotation on the spinner and makes the
 * view visible; hide stops the rotation and collapses the view.
 */
package com.qihoo.gamead.webview;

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

    private View spinner;
    private TextView messageText;
    private Animation rotateAnimation;
    LoadingLayout layout;
    private Context context;

    public LoadingView(Context context) {
        this(context, null);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initViews(context);
        }
    }

    private void initViews(Context context) {
        this.context = context;
        layout = new LoadingLayout(this.context);
        addView(layout);
        spinner = layout.findViewById(UIConstants1.Ids.LOADING_PROGRESS_IMG);
        messageText = (TextView) layout.findViewById(UIConstants1.Ids.LOADING_PROGRESS_TIPS);
        // Rotating from 360 to 0 degrees turns the spinner counter-clockwise around its own centre
        // (0.5, 0.5 relative to itself); with 500 ms per turn, a linear interpolator and infinite
        // repeats it spins steadily at two turns a second until cleared.
        rotateAnimation = new RotateAnimation(360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void release() {
        if (layout != null) {
            layout.release();
        }
    }

    public void show(String msg) {
        // A null message keeps the text already shown.
        if (msg != null) {
            messageText.setText(msg);
        }
        // Resetting and clearing first makes a repeated show restart the spin from its start
        // angle.
        rotateAnimation.reset();
        spinner.clearAnimation();
        spinner.startAnimation(rotateAnimation);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        rotateAnimation.reset();
        spinner.clearAnimation();
        setVisibility(View.GONE);
    }
}

package com.qihoo.gamead1.res;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The pixel getters multiply dp values by mDensity and truncate. They return 0 until setDensity
 * has run.
 */
public class UIConstants1$Params {
    /**
     * These float text sizes are public and not scaled here.
     */
    public static final float LoadingProgressTextDimens = 16.0f;
    public static final int CornerRadius = 20;
    public static final float TextSize14 = 14.0f;
    public static final float TabTextDimens = 18.0f;
    private static int mTitleH = 45;
    private static int mTabBarH = 36;
    private static int mIndicatorH = 2;
    private static int mDividerW = 1;
    private static int mTabPaddingL = 1;
    private static int mDividerH = 15;
    private static int mWebviewMinH = 100;
    private static int mWebviewMinW = 200;
    private static int mLoadingProgressPaddingW = 30;

    private static float mDensity = 0;
    private static int mScreenWidth = 0;
    private static int mScreenHeight = 0;

    /**
     * With density 1.5, size 45 gives 67, because 67.5 is truncated.
     */
    public static int getDimensions(int size) {
        return (int) (mDensity * size);
    }

    public static int getScreenHeight() {
        return mScreenHeight;
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static int getmDividerH() {
        return (int) (mDividerH * mDensity);
    }

    public static int getmDividerW() {
        return (int) (mDividerW * mDensity);
    }

    public static int getmIndicatorH() {
        return (int) (mIndicatorH * mDensity);
    }

    public static int getmLoadingProgressPaddingW() {
        return (int) (mLoadingProgressPaddingW * mDensity);
    }

    public static int getmTabBarH() {
        return (int) (mTabBarH * mDensity);
    }

    public static int getmTabPaddingL() {
        return (int) (mTabPaddingL * mDensity);
    }

    public static int getmTitleH() {
        return (int) (mTitleH * mDensity);
    }

    public static int getmWebviewMinH() {
        return (int) (mWebviewMinH * mDensity);
    }

    public static int getmWebviewMinW() {
        return (int) (mWebviewMinW * mDensity);
    }

    /**
     * Call this before any getter. It stores the screen width and height in pixels along with the
     * density.
     */
    public static void setDensity(Context context) {
        DisplayMetrics localDisplayMetrics = context.getResources()
                .getDisplayMetrics();
        mScreenWidth = localDisplayMetrics.widthPixels;
        mScreenHeight = localDisplayMetrics.heightPixels;
        mDensity = localDisplayMetrics.density;

    }
}

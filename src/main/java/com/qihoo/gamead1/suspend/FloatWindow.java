/*
 * Shows a small draggable icon in a system overlay window, kept in static fields so that one icon
 * exists at a time. show creates the icon and adds it hidden, display and hide toggle its
 * visibility, and remove takes it off the window manager. Dragging moves the window and saves its
 * position in shared preferences, where later windows start. A tap that was not a drag reports a
 * click event and opens the exchange activity, trying a cached popup description first.
 */
package com.qihoo.gamead1.suspend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qihoo.gamead1.activity.ExchangeAppActivity;
import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.util.AndroidUtils;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.res.DrawableManager;
import com.qihoo.gamead1.res.UIConstants1;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FloatWindow implements View.OnClickListener, View.OnTouchListener {
    /**
     * Set by createView. The prefs helpers and the click handler read it, so show must run before
     * any of them.
     */
    private static Context context = null;
    private static WindowManager windowManager = null;
    private static ImageView iconView = null;
    /**
     * Raw touch position at ACTION_DOWN, used to test the drag threshold.
     */
    private static int downX = 0;
    private static int downY = 0;
    /**
     * Position of the previous handled move, so each move applies only the change since then.
     */
    private static int lastX = 0;
    private static int lastY = 0;
    private WindowManager.LayoutParams layoutParams = null;
    /**
     * Set by a drag so that the click fired when the finger lifts is ignored. It is reset on each
     * ACTION_DOWN.
     */
    private boolean moved = false;

    private static WindowManager.LayoutParams createLayoutParams(Context ctx, int width, int height) {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.format = PixelFormat.RGBA_8888;
        // Width and height are swapped so that width is the short side, which puts the default
        // spot at the same portrait position in either orientation.
        if (height < width) {
            int temp = width;
            width = height;
            height = temp;
        }
        layoutParams.width = UIConstants1.Params.getDimensions(56);
        layoutParams.height = UIConstants1.Params.getDimensions(56);
        int savedX = savedX();
        int savedY = savedY();
        // Saved values default to -1. If either coordinate was saved, both saved values are used.
        if (savedX >= 0 || savedY >= 0) {
            layoutParams.x = savedX;
            layoutParams.y = savedY;
        } else {
            // The default puts the icon's bottom-right corner at four fifths across and down. For
            // example, a 1080x1920 screen with a 150px icon gives x 714 and y 1386.
            layoutParams.x = (width * 4) / 5 - layoutParams.width;
            layoutParams.y = (height * 4) / 5 - layoutParams.height;
        }
        return layoutParams;
    }

    public static void remove() {
        if (iconView != null) {
            // windowManager is set alongside iconView in createView.
            windowManager.removeView(iconView);
            iconView = null;
        }
    }

    private void moveBy(int deltaX, int deltaY) {
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) iconView.getLayoutParams();
        if (layoutParams != null) {
            // Positions are clamped at 0 so the icon cannot pass the left or top edge. The right
            // and bottom edges are not clamped.
            layoutParams.x = Math.max(layoutParams.x + deltaX, 0);
            layoutParams.y = Math.max(layoutParams.y + deltaY, 0);
            windowManager.updateViewLayout(iconView, layoutParams);
            // Every move is saved, so the last dragged spot is where the next window appears.
            savePosition(layoutParams.x, layoutParams.y);
        }
    }

    public static void show(Context ctx) {
        if (iconView == null) {
            FloatWindow window = new FloatWindow();
            window.createView(ctx);
            // New icons start invisible until display is called.
            hide();
        }
    }

    public static void display() {
        if (iconView != null) {
            iconView.setVisibility(View.VISIBLE);
        }
    }

    private static void savePosition(int x, int y) {
        SharedPreferences.Editor edit = prefs().edit();
        edit.putInt("position_x", x);
        edit.putInt("position_y", y);
        // commit writes synchronously on the calling thread.
        edit
                .commit();
    }

    public static boolean openPopupIfAny(Context context) {
        boolean opened = false;
        // The popup file lives in the app's files directory, and its JSON text decides what the
        // exchange activity shows.
        if (new File(context.getFilesDir().getPath(), "popup").exists()) {
            String jsonStr = AndroidUtils.readFileAsString(context, "popup");
            if (!TextUtils.isEmpty(jsonStr)) {
                AppInfo appInfo = AppInfo.parseFromStringWithView(jsonStr);
                // Open when there is a view url, or a downloadable app that is not installed yet and whose logo is cached
                if (appInfo != null && (!TextUtils.isEmpty(appInfo.getViewUrl())
                        || !AndroidUtils.isPackageVersionAtLeast(context, appInfo.getPackageName(), appInfo.getVersionCode())
                        && !TextUtils.isEmpty(appInfo.getDownloadUrl()) && !TextUtils.isEmpty(appInfo.getLogoUrl())
                        && new File(appInfo.getLocalLogoPath()).exists())) {
                    Intent intent = new Intent(context, ExchangeAppActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("appInfo", appInfo);
                    context.startActivity(intent);
                    opened = true;
                }
            }
        }
        // Returns false for no file, empty text, a failed parse or an unmet condition, so the
        // caller can fall back.
        return opened;
    }

    public static void hide() {
        if (iconView != null) {
            iconView.setVisibility(View.INVISIBLE);
        }
    }

    private void createView(Context ctx) {
        if (iconView == null) {
            context = ctx;
            windowManager = (WindowManager) context.getApplicationContext().getSystemService("window");
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            layoutParams = createLayoutParams(context, displayMetrics.widthPixels, displayMetrics.heightPixels);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(this.layoutParams.width, this.layoutParams.height);
            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.FIT_XY);
            iconView.setLayoutParams(layoutParams);
            // An alpha of 192 out of 255 makes the icon about 75% opaque.
            iconView.setAlpha(192);
            // A null drawable leaves the view blank, but the view is still added.
            Drawable drawable = loadIcon();
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }
            iconView.setOnClickListener(this);
            iconView.setOnTouchListener(this);
            // The window is added with the window parameters built above, not the LinearLayout
            // ones.
            windowManager.addView(iconView, this.layoutParams);
        }
    }

    /**
     * Tries these sources in order: a resource id from config, an assets path, a file path from
     * float_icon_local_path or else float_icon_path, and then the bundled suspend_icon.dat. Any
     * failure returns whatever was loaded so far, possibly null.
     */
    private Drawable loadIcon() {
        Drawable drawable = null;
        try {
            String localId = AndroidUtils.getConfig(context, "float_icon_local_id");
            if (!TextUtils.isEmpty(localId)) {
                // A non-numeric id throws, and the catch below returns null without trying the
                // other sources.
                drawable = context.getResources().getDrawable(Integer.parseInt(localId));
            } else {
                String configPath = AndroidUtils.getConfig(context, "float_icon_assets_path");
                Bitmap iconBitmap = null;
                if (!TextUtils.isEmpty(configPath)) {
                    AssetManager assetManager = context.getResources().getAssets();
                    try {
                        InputStream inputStream = assetManager.open(configPath);
                        iconBitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (iconBitmap != null) {
                        return new BitmapDrawable(context.getResources(), iconBitmap);
                    }
                }
                String floatIconPath = AndroidUtils.getConfig(context, "float_icon_local_path");
                if (TextUtils.isEmpty(floatIconPath)) {
                    floatIconPath = AndroidUtils.getConfig(context, "float_icon_path");
                }
                LogUtil.log("getFloatIconBitmap", "floatIconPath = " + floatIconPath);
                if (!TextUtils.isEmpty(floatIconPath)) {
                    File imageFile = new File(floatIconPath);
                    if (imageFile.exists()) {
                        iconBitmap = BitmapFactory.decodeFile(floatIconPath);
                    }
                }
                // The bundled image is used only when both the asset and the file path gave
                // nothing.
                if (iconBitmap == null) {
                    iconBitmap = DrawableManager.getInstance().getImageFromSrcFile("suspend_icon.dat");
                }
                if (iconBitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), iconBitmap);
                }
            }
        } catch (Exception e) {
            LogUtil.logError("QSuspendControl", e);
        } catch (Error e) {
            LogUtil.logError("QSuspendControl", e);
        }
        return drawable;
    }

    private static int savedX() {
        // -1 means no position has been saved yet.
        return prefs().getInt("position_x", -1);
    }

    private static int savedY() {
        return prefs().getInt("position_y", -1);
    }

    private static SharedPreferences prefs() {
        // Reads the static context, so createView must have set it first.
        return context.getSharedPreferences("settings_position", Context.MODE_WORLD_READABLE);
    }

    @Override
    public void onClick(View v) {
        // A tap that ends a drag is ignored because moved is still true.
        if (v == iconView && !moved) {
            AdReporter.sendEvent(context, "360ad_suspend_click", null);
            // The plain exchange activity opens only when exchange is allowed and no popup was
            // opened.
            if (AppInfoUtil.canOpenExchange(context) && !openPopupIfAny(context)) {
                Intent intent = new Intent(context, ExchangeAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false for every event lets the view still deliver the click.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                moved = false;
                downX = (int) event.getRawX();
                lastX = downX;
                downY = (int) event.getRawY();
                lastY = downY;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only start dragging once the finger moved at least 20px
                if (Math.abs(downX - event.getRawX()) >= 20.0f || Math.abs(downY - event.getRawY()) >= 20.0f) {
                    int curX = (int) event.getRawX();
                    int curY = (int) event.getRawY();
                    // lastX and lastY change only here. The first move past 20px therefore
                    // includes the distance travelled before it: from 500 down to 525 shifts the
                    // icon 25px.
                    moveBy(curX - lastX, curY - lastY);
                    lastX = curX;
                    lastY = curY;
                    moved = true;
                    break;
                }
        }
        return false;
    }
}

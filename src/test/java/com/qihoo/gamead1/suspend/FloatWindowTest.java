/*
 * Drives the floating icon through the SuspendManager handler and reads the result from the window
 * manager shadow. The handler messages show (1), remove (2), make visible (3) and hide (4) the
 * icon window. The tests observe touches, clicks, the saved position and the activities that are
 * started. setUp must set density and the static context before any message is sent. tearDown
 * always sends 2, so no icon window is left for the next test.
 */
package com.qihoo.gamead1.suspend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.qihoo.gamead1.activity.ExchangeAppActivity;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.res.UIConstants1;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Application app;
    private ShadowWindowManagerImpl windows;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        UIConstants1.Params.setDensity(app);
        SuspendManager.init(app);
        SuspendManager.context = app;
        // The shadow lists the views added to the window manager, which is how icon() finds the
        // floating window.
        windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
    }

    @After
    public void tearDown() {
        send(2);
    }

    private void send(int what) {
        SuspendManager.handler.sendEmptyMessage(what);
        // The message is handled only when the main looper idles, so assertions after send see its
        // effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View icon() {
        List<View> views = windows.getViews();
        // The newest added view is taken as the icon, and null means no window is attached.
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The event is built with x and y as given, so the move between a down and a later event
        // uses these numbers.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        event.setLocation(1, 1); // the icon follows the finger, so the touch stays on it
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void showDisplayHideAndRemove() {
        send(1);
        View icon = icon();
        assertNotNull(icon);
        // The icon is added invisible and becomes visible only on message 3.
        assertEquals(View.INVISIBLE, icon.getVisibility());
        send(3);
        assertEquals(View.VISIBLE, icon.getVisibility());
        send(4);
        assertEquals(View.INVISIBLE, icon.getVisibility());
        send(2);
        assertNull(icon());
    }

    @Test
    public void dragMovesTheIconAndTheNextShowUsesThePlace() {
        // Clearing the saved position makes the icon start at its default place.
        app.getSharedPreferences("settings_position", 0).edit().clear().commit();
        send(1);
        View icon = icon();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) icon.getLayoutParams();
        int x = params.x;
        int y = params.y;
        touch(icon, MotionEvent.ACTION_DOWN, 100, 100);
        touch(icon, MotionEvent.ACTION_MOVE, 105, 105);
        // A 5 px move leaves the window where it was. The later 50 px and 30 px move shifts params
        // by exactly that amount.
        assertEquals(x, params.x);
        touch(icon, MotionEvent.ACTION_MOVE, 150, 130);
        touch(icon, MotionEvent.ACTION_UP, 150, 130);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
        // A drag that ends in ACTION_UP starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        touch(icon, MotionEvent.ACTION_DOWN, 150, 130); // a tap after the drag opens the wall
        touch(icon, MotionEvent.ACTION_UP, 150, 130);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // Removing and showing again must restore the dragged position from the stored settings,
        // not the default.
        send(2);
        send(1);
        params = (WindowManager.LayoutParams) icon().getLayoutParams();
        assertEquals(x + 50, params.x);
        assertEquals(y + 30, params.y);
    }

    @Test
    public void clickOpensThePopupAppOrElseTheExchangeWall() throws Exception {
        // With no "popup" file, a click opens ExchangeAppActivity without an appInfo extra.
        app.deleteFile("popup");
        send(1);
        icon().performClick();
        Intent wall = shadowOf(app).getNextStartedActivity();
        assertEquals(ExchangeAppActivity.class.getName(), wall.getComponent().getClassName());
        assertFalse(wall.hasExtra("appInfo"));

        // Once a popup file with a name, an apkid and a view URL exists, the click passes that app
        // as appInfo, with the apkid as its package name.
        FileOutputStream out = app.openFileOutput("popup", 0);
        out.write("{\"name\":\"Popup Game\",\"apkid\":\"com.example.popup\",\"view_url\":\"http://portal.example/popup\"}"
                .getBytes("UTF-8"));
        out.close();
        icon().performClick();
        AppInfo popup = (AppInfo) shadowOf(app).getNextStartedActivity().getSerializableExtra("appInfo");
        assertEquals("com.example.popup", popup.getPackageName());
        assertTrue(popup.getViewUrl().endsWith("/popup"));
    }
}

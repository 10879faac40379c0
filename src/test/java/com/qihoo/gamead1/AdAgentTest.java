/*
 * Tests how the SDK starts up under Robolectric when the host's manifest meta-data is set through
 * TestHost before each init call. AnmobAgent.init picks its path by ANMOB_MODE, and AdAgent.init
 * by whether QHOPENSDK_APPID is valid. Each test checks the outcome four ways: which service was
 * started, whether a screen density was set (getDimensions(10) is nonzero), what was logged or
 * toasted, and which statistics events were stored. setUp clears the static fields that these
 * calls leave behind, so every test sees a first start no matter what ran before it.
 */
package com.qihoo.gamead1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.qihoo.gamead1.agent.AnmobAgent;
import com.qihoo.gamead1.event.QEventService;
import com.qihoo.gamead1.res.UIConstants1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdAgentTest {

    /**
     * The toast text that AdAgent.init shows for both the empty app id and the non-numeric one.
     */
    private static final String APP_ID_TOAST = "请到Example开放平台获取您应用的有效appid";

    private Application app;

    @Before
    public void setUp() {
        // AdAgent keeps appContext and lastLoadTime in static fields, and UIConstants1.Params
        // keeps mDensity, so all three would otherwise carry over from earlier tests in the same
        // JVM.
        app = RuntimeEnvironment.getApplication();
        TestHost.setStatic(AdAgent.class, "appContext", null);
        TestHost.setStatic(AdAgent.class, "lastLoadTime", 0L);
        // With mDensity at 0, getDimensions(10) returns 0 until some init sets the density, which
        // is what assertNothingStarted relies on.
        TestHost.setStatic(UIConstants1.Params.class, "mDensity", 0f);
    }

    /**
     * Passes only if no service was started and the density was never set.
     */
    private void assertNothingStarted() {
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, UIConstants1.Params.getDimensions(10));
    }

    @Test
    public void exchangeModeStartsTheAdAgent() {
        // Exchange mode is given an app id as well.
        TestHost.metaData("ANMOB_MODE", "exchange", "QHOPENSDK_APPID", "12345");
        AnmobAgent.init(app);
        // getNextStartedService returns null when nothing was started, so the call on the next
        // line also fails if no service started.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(QEventService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void cpsModeSetsTheDensityOnly() {
        // Without an app id, cps mode still sets the density: at a density of 1.5,
        // getDimensions(10) would be (int) (10 * 1.5) = 15.
        TestHost.metaData("ANMOB_MODE", "cps");
        AnmobAgent.init(app);
        assertEquals((int) (10 * app.getResources().getDisplayMetrics().density),
                UIConstants1.Params.getDimensions(10));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void otherModesLogAnErrorAndStartNothing() {
        // Each of these modes must log an error under the AnmobAgent tag and start nothing.
        for (String mode : new String[] {"mediav", "all", "banner"}) {
            // Clearing the log makes get(0) refer to this mode's first entry rather than to one
            // from the previous loop pass.
            ShadowLog.clear();
            TestHost.metaData("ANMOB_MODE", mode, "QHOPENSDK_APPID", "12345");
            AnmobAgent.init(app);
            assertEquals(Log.ERROR, ShadowLog.getLogsForTag("AnmobAgent").get(0).type);
            assertNothingStarted();
        }
    }

    @Test
    public void anEmptyOrInvalidAppIdShowsTheToastAndNothingElse() {
        // Covers an empty id and one that contains letters.
        for (String appId : new String[] {"", "12ab"}) {
            TestHost.metaData("QHOPENSDK_APPID", appId);
            AdAgent.init(app);
            assertEquals(APP_ID_TOAST, ShadowToast.getTextOfLatestToast());
            assertNothingStarted();
        }
    }

    @Test
    public void aValidAppIdStartsTheSdkAndReportsTheLoadAtMostEvery30Minutes() throws Exception {
        TestHost.metaData("QHOPENSDK_APPID", "12345");
        // A second init right after the first starts no second service and stores no second load
        // event.
        AdAgent.init(app);
        AdAgent.init(app);
        assertEquals(QEventService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals((int) (10 * app.getResources().getDisplayMetrics().density),
                UIConstants1.Params.getDimensions(10));
        // storedEvents first waits until the statistics agent's work handler has drained its
        // queue, so the stored count is final.
        assertEquals(1, TestHost.storedEvents("360ad_app_load").size());

        // Setting lastLoadTime to 31 minutes ago (now minus 1,860,000 ms) goes past the 30-minute
        // window of 1,800,000 ms, so the next init reports a load again.
        TestHost.setStatic(AdAgent.class, "lastLoadTime", System.currentTimeMillis() - 31 * 60 * 1000L);
        AdAgent.init(app);
        assertEquals(2, TestHost.storedEvents("360ad_app_load").size());
    }
}

/*
 * Keeps the passed context in a static field and passes its application context to
 * UIConstants1.Params.setDensity, so init must run before code that relies on that density setup.
 */
package com.qihoo.gamead1.lightapp;

import android.content.Context;

import com.qihoo.gamead1.res.UIConstants1;

public class LightAppInitializer {

    private static String adType = "cps";

    private static Context appContext;

    public static void init(Context context) {
        appContext = context;

        UIConstants1.Params.setDensity(appContext.getApplicationContext());
    }
}

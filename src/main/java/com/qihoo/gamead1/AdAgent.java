/*
 * Initializes the ad SDK. The manifest app id must be present and pass validation, or a long toast
 * asks for a valid id and nothing else runs. The first accepted call keeps the context,
 * initializes the reporter and starts the event service. Every accepted call then refreshes
 * display density and the suspend manager from the application context, and may send a load event.
 * Any exception is logged, not thrown.
 */
package com.qihoo.gamead1;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.qihoo.gamead1.common.report.AdReporter;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.event.QEventService;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.suspend.SuspendManager;

import java.util.Date;

public class AdAgent {

    private static String TAG = "GameAdAgent";

    private static Context appContext = null;

    private static long lastLoadTime = 0;

    public static void init(Context context) {

        try {
            String appId = AppInfoUtil.getMetaData(context, "QHOPENSDK_APPID");
            if (TextUtils.isEmpty(appId) || !AppInfoUtil.isValidAppId(appId)) {
                Toast.makeText(context, "请到Example开放平台获取您应用的有效appid",
                        Toast.LENGTH_LONG).show();
                return;
            }
            if(appContext == null){
                appContext = context;
                AdReporter.init(appContext);
                appContext.startService(new Intent(appContext,QEventService.class));
            }

            UIConstants1.Params.setDensity(context.getApplicationContext());
            SuspendManager.init(context.getApplicationContext());

            // Report the load event at most once every 30 minutes.
            long time = new Date().getTime();
            // The window is 1,800,000 ms. lastLoadTime starts at 0, so the first accepted call
            // reports, and a call 10 minutes later does not.
            if (time - lastLoadTime > 30 * 60 * 1000) {
                lastLoadTime = time;
                AdReporter.sendEvent(context, "360ad_app_load", null);
            }

        } catch (Exception e) {
            LogUtil.logError(TAG, e);
        }

    }

}

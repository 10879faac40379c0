/*
 * Initializes the ad component in the mode named by the app's ANMOB_MODE metadata: "exchange"
 * hands off to AdAgent and "cps" to LightAppInitializer. init wraps the work so that any
 * exception, including the IllegalArgumentException thrown for the other modes, is only logged and
 * never reaches the caller.
 */
package com.qihoo.gamead1.agent;

import android.content.Context;

import com.qihoo.gamead1.AdAgent;
import com.qihoo.gamead1.common.util.AppInfoUtil;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.lightapp.LightAppInitializer;

/**
 * 广告入口类
 *
 */
public class AnmobAgent {

    public static String mode = "all";

    /**
     * 按 ANMOB_MODE 配置初始化对应的模式，出错时只记录日志
     *
     * @param context 上下文
     */
    public static void init(Context context) {
        try {
            initWithConfig(context);
        } catch (Exception e) {
            LogUtil.logError("AnmobAgent", e);
        }
    }

    private static void initWithConfig(Context context) {
        // mode holds "all" only until this line runs. From then on it holds whatever getMetaData
        // returned, even when the branches below throw.
        mode = AppInfoUtil.getMetaData(context, "ANMOB_MODE");
        if ("exchange".equals(mode)) {
            AdAgent.init(context);
        } else if ("cps".equals(mode)) {
            LightAppInitializer.init(context);
        } else if ("mediav".equals(mode)) {
            throw new IllegalArgumentException("暂不支持此mode");
        } else if ("all".equals(mode)) {
            throw new IllegalArgumentException("暂不支持此mode");
        } else {
            throw new IllegalArgumentException("ANMOB_MODE配置有误");
        }
    }
}

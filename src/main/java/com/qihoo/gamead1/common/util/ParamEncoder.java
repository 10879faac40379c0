package com.qihoo.gamead1.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamead1.util.AndroidUtils;

import java.net.URLEncoder;

public class ParamEncoder {

    /**
     * The channel value of an exchange request: the host's QHOPENSDK_CHANNEL, else the channel
     * written into the host's APK, joined with the request type and URL-encoded.
     */
    public static String encode(Context context, int requestType) {
        String channel = AppInfoUtil.getMetaData(context, "QHOPENSDK_CHANNEL");
        if (TextUtils.isEmpty(channel)) {
            channel = AndroidUtils.getApkChannel(context);
        }
        try {
            return URLEncoder.encode(channel + "_" + requestType, "UTF-8");
        } catch (Exception e) {
            return channel + "_" + requestType;
        }
    }
}

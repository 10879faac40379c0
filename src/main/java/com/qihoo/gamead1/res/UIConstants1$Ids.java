package com.qihoo.gamead1.res;

/**
 * The ids start at 32768 (0x8000) and are grouped by screen: channels from 32768, light tabs from
 * 32774, loading from 32785, webview from 32800. Values must stay distinct.
 */
public class UIConstants1$Ids {
    public static final int CHANNEL_ID_GAME = 32773;
    public static final int CHANNEL_ID_HOT = 32769;
    public static final int CHANNEL_ID_NORMAL = 32772;
    public static final int CHANNEL_ID_POINTS = 32771;
    public static final int CHANNEL_ID_RECOMMAND = 32768;
    public static final int CHANNEL_ID_SEARCH = 32770;
    public static final int LIGHT_ID_NETGAME = 32776;
    public static final int LIGHT_ID_RECOMM = 32774;
    public static final int LIGHT_ID_SINGLE = 32775;
    public static final int LIGHT_ID_TOP = 32777;
    /**
     * Loading ids run from 32785 to 32793. New ones must stay below 32800.
     */
    public static final int LOADING_PROGRESS_IMG = 32785;
    public static final int LOADING_PROGRESS_TIPS = 32786;
    public static final int LOADING_PROGRESS_VIEW = 32787;
    public static final int LOADING_RELOAD_VIEW = 32788;
    public static final int LOADING_RETRY_BORDER = 32793;
    public static final int LOADING_RETRY_IMG = 32790;
    public static final int LOADING_RETRY_TIPS = 32791;
    public static final int LOADING_RETRY_TIPS2 = 32792;
    public static final int LOADING_RETRY_VIEW = 32789;
    public static final int WEBVIEW_BTN_CONTROL = 32801;
    public static final int WEBVIEW_CTRL_PANNEL = 32800;
    public static final int WEBVIEW_ONLINE_LOADING_VIEW = 32803;
    public static final int WEBVIEW_WV_CONTENT = 32802;

}

package com.qihoo.gamead1.res;

/**
 * These are resource names. Class.getResourceAsStream resolves a name without a leading slash
 * relative to this package.
 */
public class UIConstants1$Paths {
    public static final String DOWNLOAD_SMILE_FACE_FILENAME = "smile_face.dat";
    public static final String INSERT_AD_CLOSE = "close.dat";
    public static final String ONLINE_LOADING_IMG_FILENAME = "loading.dat";
    public static final String ONLINE_LOADING_NO_NETWORK_IMG_FILENAME = "no_network.dat";
    public static final String POPUP_CLOSE_FILENAME = "popup_close.dat";
    public static final String SUSPEND_ICON_FILENAME = "suspend_icon.dat";
    public static final String TITLE_BACKUP_IMG_FILENAME = "titlebar_back_normal.dat";
    
}

package com.qihoo.gamead.webview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qihoo.gamead.Config;
import com.qihoo.gamead.DownloadInfo;
import com.qihoo.gamead.Logger;
import com.qihoo.gamead.SystemUtils;
import com.qihoo.gamead.WebLayout;
import com.qihoo.gamead.download.DownloadDBManager;
import com.qihoo.gamead.download.DownloadService;
import com.qihoo.gamead.webview.js.BaseWebChromeClient;
import com.qihoo.gamead.webview.js.BaseWebViewClient;
import com.qihoo.gamead.webview.js.JsBridge;
import com.qihoo.gamead.webview.js.JsInterface;
import com.qihoo.gamead.webview.js.JsWebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内嵌网页视图，处理网页发来的应用下载相关消息
 */
public class OnlineWebView extends RelativeLayout {

    Context context;
    JsWebView webView;
    PageListener pageListener;
    public JsBridge jsBridge;
    DownloadInfo currentApp;
    boolean loadFailed = false;
    boolean pageLoaded = false;
    private String url;
    Button actionButton;
    WebLayout containerView;
    JSONObject appStatuses = null;
    protected AdPanelView adView = null;

    /**
     * 接收下载状态变化的广播
     */
    private BroadcastReceiver downloadReceiver = null;
    /**
     * 接收应用安装或卸载的广播
     */
    private BroadcastReceiver packageReceiver = null;
    /**
     * 处理web页面发来的消息
     */
    private Handler messageHandler = new WebMessageHandler(this);
    /**
     * chrome客户端
     */
    private BaseWebChromeClient chromeClient = new OnlineWebChromeClient(this);
    /**
     * webView客户端
     */
    private BaseWebViewClient viewClient = new OnlineWebViewClient(this);
    private Thread initThread = new InitThread(this);


    public OnlineWebView(Context context) {
        this(context, null);
    }

    public OnlineWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnlineWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            initView(context);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context) {
        if (Config.LOG_ENABLED) {
            Logger.log("OnlineWebView", "OnlineWebView init ");
        }
        this.context = context;
        DownloadDBManager.getInstance().init(this.context);
        containerView = new WebLayout(this.context);
        addView(containerView);
        webView = (JsWebView) containerView.findViewById(32802);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        JsInterface jsInterface = new JsInterface(webView.getContext(), messageHandler);
        webView.addJavascriptInterface(jsInterface, "webview");
        jsBridge = new JsBridge(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = this.context.getDir("webAppCache", 0).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        String databasePath = this.context.getDir("webDatabases", 0).getPath();
        webSettings.setDatabasePath(databasePath);
        actionButton = (Button) containerView.findViewById(32801);
        actionButton.setOnClickListener(new ActionButtonClickListener(this));
        //初始化广告界面
        adView = (AdPanelView) containerView.findViewById(32803);
        adView.setListener(new AdRetryListener(this));
        initThread.start();
        //注册广播接收器
        registerReceivers();
    }

    void showDownloadButton(int gravity, Object obj) {
        if (Config.DEBUG) {
            Log.w("OnlineWebView", "onShowDownloadBtn : type : " + gravity + "\nobj ： " + obj);
        }
        if (gravity != 0 && obj != null && obj instanceof String) {
            currentApp = DownloadInfo.fromJson((String) obj);
            currentApp.setReferer(url);
            if (currentApp != null) {
                containerView.showButton();
                pageListener.setTitle(currentApp.getDetailUrl());
                updateButtonState(currentApp);
            } else {
                containerView.hideButton();
            }
        } else {
            containerView.hideButton();
        }
    }

    void updateButtonState(DownloadInfo appInfo) {
        if (SystemUtils.isAppInstalled(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
            setButtonText("打开");
        } else if (DownloadService.isApkValid(context, appInfo)) {
            setButtonText("安装");
        } else {
            DownloadInfo taskInfo = DownloadDBManager.getInstance().getTaskByPackageName(appInfo.getPackageName());
            if (taskInfo == null) {
                setButtonText("下载");
            } else {
                int status = taskInfo.getStatus();
                switch (status) {
                    case 1:
                        setButtonText("待下载");
                        break;
                    case 4:
                        setButtonText("暂停");
                        break;
                    case 5:
                        setButtonText("继续");
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updateProgress(DownloadInfo info, int status) {
        info.setStatus(status);
        info.setProgress(getDownloadPercent(info));
        info.setProgress(0);
    }

    void startDownload(Object obj) {
        if (isNetworkAvailable() && obj != null && obj instanceof String) {
            DownloadInfo appInfo = DownloadInfo.fromJson((String) obj);
            appInfo.setPageUrl(url + "?");//页面地址后面默认加上?
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "onStartDownloadApp : " + appInfo.toString());
            }
            if (SystemUtils.isAppInstalled(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                SystemUtils.launchApp(context, appInfo.getPackageName());
            } else if (!SystemUtils.isSdCardAvailable()) {
                SystemUtils.showToast(context, "存储卡不可用");
            } else {
                if (appInfo.isInvalid()) {
                    Toast.makeText(context, "应用信息有误，无法下载！", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendDownloadOp(appInfo, 11);
                reportAppStatus(appInfo.getPackageName(), "CREATED");
            }
        }
    }

    void sendOpToService(String packageName, int op) {
        if (!TextUtils.isEmpty(packageName)) {
            Intent i = new Intent(context, DownloadService.class);
            i.putExtra("packageName", packageName);
            i.putExtra("op", op);
            context.startService(i);
        }
    }

    void reportAppStatus(String packageName, String status) {
        try {
            appStatuses.put(packageName, status);
            JSONObject obj = new JSONObject();
            obj.put(packageName, status);
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "clientAppStatusChange : " + packageName + " : " + status);
            }
            jsBridge.dispatch(obj.toString());
        } catch (Exception e) {

        }
    }

    private int getDownloadPercent(DownloadInfo detail) {
        int downloadPercent = 0;
        File temp = new File(detail.getTempPath());
        if (temp.exists()) {
            downloadPercent = (int) (temp.length() * 100 / detail.getFileSize());
            if (downloadPercent < 0) {
                downloadPercent = 0;
            } else if (downloadPercent > 100) {
                downloadPercent = 100;
            }
        }
        return downloadPercent;
    }

    final void sendDownloadOp(DownloadInfo appInfo, int op) {
        if (appInfo != null) {
            Intent i = new Intent(context, DownloadService.class);
            i.putExtra("appInfo", appInfo);
            i.putExtra("op", op);
            context.startService(i);
        }
    }

    void pauseDownload(Object obj) {
        if (obj != null && obj instanceof String) {
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "onPauseDownloadApp");
            }
            DownloadInfo appInfo = DownloadInfo.fromJson((String) obj);
            updateProgress(appInfo, 4);
            sendDownloadOp(appInfo, 13);
            reportAppStatus(appInfo.getPackageName(), "PAUSE");
        }
    }

    private void goNextPage(String strUrl) {
        if (webView != null && !TextUtils.isEmpty(strUrl)) {
            if (Config.LOG_ENABLED) {
                Logger.log("OnlineWebView", "goNextPage strUrl = " + strUrl);
            }
            showLoading(loadFailed);
            loadFailed = false;
            currentApp = null;
            webView.post(new GoNextPageRunnable(this, strUrl));
        } else {
            hideAd();
        }
    }

    void downloadApp(Object obj) {
        if (isNetworkAvailable() && obj != null && obj instanceof String) {
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "onDownloadApp");
            }
            DownloadInfo appInfo = DownloadInfo.fromJson((String) obj);
            if (!SystemUtils.isSdCardAvailable()) {
                SystemUtils.showToast(context, "存储卡不可用");
            } else {
                updateProgress(appInfo, 5);
                sendDownloadOp(appInfo, 12);
                reportAppStatus(appInfo.getPackageName(), "DOWNLOADING");
            }
        }
    }

    void setButtonText(String str) {
        actionButton.setVisibility(VISIBLE);
        actionButton.setText(str);
    }

    final void downloadAppArray(Object obj) {
        if (isNetworkAvailable() && obj != null && obj instanceof String) {
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "onDownloadAppArray");
            }
            if (!SystemUtils.isSdCardAvailable()) {
                SystemUtils.showToast(context, "存储卡不可用");
            } else {
                try {
                    JSONArray jsonArray = new JSONArray((String) obj);
                    if (Config.DEBUG) {
                        Log.w("OnlineWebView", "onDownloadAppArray : " + jsonArray.length());
                    }
                    DownloadInfo app;
                    PackageManager pm = context.getPackageManager();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        app = DownloadInfo.fromJson(jsonArray.getJSONObject(i));
                        PackageInfo pi = pm.getPackageInfo(app.getPackageName(), 0); // 获取packageinfo
                        if (pi != null && app.getPackageName().equalsIgnoreCase(pi.packageName)
                                && app.getVersionCode() > pi.versionCode) {
                            File f = new File(app.getFilePath());
                            if (f.exists()) {
                                appStatuses.put(app.getPackageName(), "DOWNLOADED");
                            } else {
                                appStatuses.put(app.getPackageName(), "UPGRADE");
                            }
                        }
                        if (appStatuses.has(app.getPackageName())) {
                            reportAppStatus(app.getPackageName(), appStatuses.getString(app.getPackageName()));
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    final void openApp(Object obj) {
        if (obj != null && obj instanceof String) {
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "onOpenApp : " + obj);
            }
            DownloadInfo appInfo = DownloadInfo.fromJson((String) obj);
            if (SystemUtils.isAppInstalled(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                SystemUtils.launchApp(context, appInfo.getPackageName());
            } else if (DownloadService.isApkValid(context, appInfo)) {
                SystemUtils.installApk(context, appInfo.getFilePath());
            } else {
                sendDownloadOp(appInfo, 11);
            }
        }

    }

    private void registerReceivers() {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadStatusReceiver(this);
        }
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
        context.registerReceiver(downloadReceiver, downloadFilter);

        if (packageReceiver == null) {
            packageReceiver = new PackageReceiver(this);
        }
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addDataScheme("package");
        context.registerReceiver(packageReceiver, packageFilter);
    }

    private void unregisterReceivers() {
        if (context != null && downloadReceiver != null) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (context != null && packageReceiver != null) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    final void flushAppStatus() {
        if (pageLoaded && appStatuses != null) {
            if (Config.DEBUG) {
                Log.w("OnlineWebView", "clientAppStatusChange : " + appStatuses);
            }
            jsBridge.dispatch(appStatuses.toString());
            pageLoaded = false;
        }
    }

    final void markPageReady() {
        pageLoaded = true;
        flushAppStatus();
    }

    final boolean isNetworkAvailable() {
        boolean isConnected = SystemUtils.isNetworkConnected(context);
        if (!isConnected) {
            SystemUtils.showToast(context, "当前网络连接不可用");
        }
        return isConnected;
    }

    final void reloadPage() {
        loadFailed = true;

        if (url.startsWith(Config.APP_URL_PREFIX)) {
            loadUrl(url);
        } else {
            showNetworkError();
        }

    }

    public void destroy() {
        unregisterReceivers();
        if (webView != null) {
            ViewGroup vg = (ViewGroup) webView.getParent();
            if (vg != null) {
                vg.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        appStatuses = null;
        if (containerView != null) {
            containerView.destroy();
        }
    }

    public void setPageListener(PageListener listener) {
        this.pageListener = listener;
    }

    public void loadUrl(String url) {
        this.url = url;
        if (isNetworkAvailable()) {
            goNextPage(this.url);
        } else {
            showNetworkError();
        }
    }

    protected void showLoading(boolean isGame) {
        if (adView != null) {
            adView.showLoading(isGame);
        }
    }

    public void sendCurrentAppOp() {
        sendDownloadOp(currentApp, 15);
    }

    public void resetBridge() {
        jsBridge.reset();
    }

    protected void hideAd() {
        if (adView != null) {
            adView.hide();
        }
    }

    protected void showNetworkError() {
        if (adView != null) {
            adView.showNetworkError();
        }
    }

    protected boolean isLoading() {
        if (adView != null) {
            return adView.isLoading();
        }
        return false;
    }
}

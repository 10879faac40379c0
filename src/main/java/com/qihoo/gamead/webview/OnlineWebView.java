/*
 * Hosts a WebView whose page drives app downloads: its JavaScript calls reach WebMessageHandler,
 * which dispatches them to the open, download, pause and button methods here. Those methods parse
 * an AppInfo from the message text, start DownloadService with an Intent and push each app's new
 * state back to the page through the ClientCallWebViewInterface bridge. appStatuses holds the
 * per-package state that flushAppStatus sends once pageLoaded is set. Navigation goes through
 * loadUrl, and destroy unregisters the broadcast receivers and tears the WebView down.
 */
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

import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.util.AndroidUtils;
import com.qihoo.gamead1.activity.layout.OnlineWebLayout;
import com.qihoo.gamead.download.DownloadDBManager;
import com.qihoo.gamead.download.DownloadService;
import com.qihoo.gamead1.ui.webview.AdWebChromeClient;
import com.qihoo.gamead1.ui.webview.AdWebViewClient;
import com.qihoo.gamead1.ui.webview.ClientCallWebViewInterface;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;
import com.qihoo.gamead1.ui.webview.AdWebView;
import com.qihoo.gamead1.ui.StatusView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 内嵌网页视图，处理网页发来的应用下载相关消息
 */
public class OnlineWebView extends RelativeLayout {

    Context context;
    AdWebView webView;
    PageListener pageListener;
    public ClientCallWebViewInterface jsBridge;
    AppInfo currentApp;
    /**
     * Set by a failed load or a retry; while true, the web view client shows the error panel
     * instead of flushing status, and goNextPage uses it to pick the loading background before
     * clearing it.
     */
    boolean loadFailed = false;
    /**
     * True between a page becoming ready and the next flush; flushAppStatus clears it, so each
     * ready page gets the full status map once.
     */
    boolean pageLoaded = false;
    private String url;
    Button actionButton;
    OnlineWebLayout containerView;
    /**
     * Maps package name to status text; it starts null, destroy sets it back to null, and
     * flushAppStatus skips while it is null.
     */
    JSONObject appStatuses = null;
    protected StatusView adView = null;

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
    private AdWebChromeClient chromeClient = new OnlineWebChromeClient(this);
    /**
     * webView客户端
     */
    private AdWebViewClient viewClient = new OnlineWebViewClient(this);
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
        if (Config.debugLog) {
            LogUtil.log("OnlineWebView", "OnlineWebView init ");
        }
        this.context = context;
        DownloadDBManager.getInstance().init(this.context);
        containerView = new OnlineWebLayout(this.context);
        addView(containerView);
        webView = (AdWebView) containerView.findViewById(UIConstants1.Ids.WEBVIEW_WV_CONTENT);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        WebViewCallClientInterface jsInterface = new WebViewCallClientInterface(webView.getContext(), messageHandler);
        // Pages reach the interface as the global object named webview.
        webView.addJavascriptInterface(jsInterface, "webview");
        jsBridge = new ClientCallWebViewInterface(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // App cache is capped at 8 * 1024 * 1024 = 8,388,608 bytes in a private webAppCache
        // directory, and databases go to a separate private webDatabases directory.
        webSettings.setAppCacheMaxSize(8 * 1024 * 1024);
        String appCachePath = this.context.getDir("webAppCache", Context.MODE_PRIVATE).getPath();
        webSettings.setAppCachePath(appCachePath);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        String databasePath = this.context.getDir("webDatabases", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);
        actionButton = (Button) containerView.findViewById(UIConstants1.Ids.WEBVIEW_BTN_CONTROL);
        actionButton.setOnClickListener(new ActionButtonClickListener(this));
        //初始化广告界面
        adView = (StatusView) containerView.findViewById(UIConstants1.Ids.WEBVIEW_ONLINE_LOADING_VIEW);
        adView.setOnClickListener(new AdRetryListener(this));
        initThread.start();
        //注册广播接收器
        registerReceivers();
    }

    void showDownloadButton(int type, Object obj) {
        if (Config.warnLog) {
            Log.w("OnlineWebView", "onShowDownloadBtn : type : " + type + "\nobj ： " + obj);
        }
        // The control panel is shown only for a non-zero type with a String payload that parses
        // into an AppInfo; every other case hides it. The parsed app becomes currentApp, takes the
        // current page url as its detail, sets the page title to its name and gets its label from
        // updateButtonState.
        if (type != 0 && obj != null && obj instanceof String) {
            currentApp = AppInfo.parseFromString((String) obj);
            if (currentApp != null) {
                currentApp.setDetail(url);
                containerView.showControlPanel();
                pageListener.setTitle(currentApp.getSoftName());
                updateButtonState(currentApp);
            } else {
                containerView.hideControlPanel();
            }
        } else {
            containerView.hideControlPanel();
        }
    }

    /**
     * Picks the label in a fixed order: an installed package with the matching version code gives
     * the open label, a valid downloaded APK the install label, and only then is the download
     * database read. No task gives the download label; task status 1, 4 and 5 map to their own
     * labels, and any other status, e.g. 3, leaves the previous text.
     */
    void updateButtonState(AppInfo appInfo) {
        if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
            setButtonText("打开");
        } else if (DownloadService.isApkValid(context, appInfo)) {
            setButtonText("安装");
        } else {
            AppInfo taskInfo = DownloadDBManager.getInstance().getTaskByPackageName(appInfo.getPackageName());
            if (taskInfo == null) {
                setButtonText("下载");
            } else {
                int status = taskInfo.getDownloadStatus();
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

    /**
     * Stamps the new status on the parsed AppInfo and recomputes its percentage from the partial
     * file, so the object sent to the service carries both.
     */
    private void updateProgress(AppInfo info, int status) {
        info.setDownloadStatus(status);
        info.setDownloadProgress(getDownloadPercent(info));
    }

    void startDownload(Object obj) {
        // isNetworkAvailable runs first and shows its own toast, so an offline call does nothing
        // more; a payload that is not a String or does not parse is dropped without a message.
        if (isNetworkAvailable() && obj != null && obj instanceof String) {
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null) {
                return;
            }
            appInfo.setViewUrl(url + "?");//页面地址后面默认加上?
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onStartDownloadApp : " + appInfo.toString());
            }
            // An installed matching version is launched instead of downloaded, and a missing SD
            // card or invalid app info stops with a toast before any Intent is sent; only a new
            // task reports CREATED.
            if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                AndroidUtils.launchApp(context, appInfo.getPackageName());
            } else if (!AndroidUtils.isSdCardMounted()) {
                AndroidUtils.showToast(context, "存储卡不可用");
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
        // Stores the status in the shared map so a later full flush repeats it, then sends just
        // this package as a one-entry object, e.g. {"com.example.game":"PAUSE"}. Any exception is
        // dropped and the caller goes on.
        try {
            appStatuses.put(packageName, status);
            JSONObject obj = new JSONObject();
            obj.put(packageName, status);
            if (Config.warnLog) {
                Log.w("OnlineWebView", "clientAppStatusChange : " + packageName + " : " + status);
            }
            jsBridge.clientAppStatusChange(obj.toString());
        } catch (Exception e) {

        }
    }

    private int getDownloadPercent(AppInfo detail) {
        // The partial file's length times 100 is divided by the APK size in long arithmetic, e.g.
        // 3,145,728 of 12,582,912 bytes gives 25. With no temp file or a size of zero or less the
        // result is 0, and it is clamped to 0..100, so a file longer than the stated size reports
        // 100.
        int downloadPercent = 0;
        File temp = new File(detail.getTempPath());
        if (temp.exists() && detail.getApkSize() > 0) {
            downloadPercent = (int) (temp.length() * 100 / detail.getApkSize());
            if (downloadPercent < 0) {
                downloadPercent = 0;
            } else if (downloadPercent > 100) {
                downloadPercent = 100;
            }
        }
        return downloadPercent;
    }

    final void sendDownloadOp(AppInfo appInfo, int op) {
        // A null AppInfo sends nothing, so sendCurrentAppOp does nothing while no app is shown.
        if (appInfo != null) {
            Intent i = new Intent(context, DownloadService.class);
            i.putExtra("appInfo", appInfo);
            i.putExtra("op", op);
            context.startService(i);
        }
    }

    void pauseDownload(Object obj) {
        if (obj != null && obj instanceof String) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onPauseDownloadApp");
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null) {
                return;
            }
            // Unlike startDownload this needs no network; it stamps status 4, the value
            // updateButtonState maps to its pause label, before sending the op and reporting
            // PAUSE.
            updateProgress(appInfo, 4);
            sendDownloadOp(appInfo, 13);
            reportAppStatus(appInfo.getPackageName(), "PAUSE");
        }
    }

    private void goNextPage(String strUrl) {
        if (webView != null && !TextUtils.isEmpty(strUrl)) {
            if (Config.debugLog) {
                LogUtil.log("OnlineWebView", "goNextPage strUrl = " + strUrl);
            }
            // A failed previous load asks for an opaque loading background; the flag and current
            // app are then cleared so the new page starts fresh, and the navigation is posted to
            // the WebView's queue. An empty url or missing WebView only hides the panel.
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
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onDownloadApp");
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null) {
                return;
            }
            if (!AndroidUtils.isSdCardMounted()) {
                AndroidUtils.showToast(context, "存储卡不可用");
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
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onDownloadAppArray");
            }
            if (!AndroidUtils.isSdCardMounted()) {
                AndroidUtils.showToast(context, "存储卡不可用");
            } else {
                // The payload is a JSON array of app entries, each re-checked against the
                // installed package and reported on its own; one try covers the whole loop, so an
                // exception on any entry leaves the later entries unreported.
                try {
                    JSONArray jsonArray = new JSONArray((String) obj);
                    if (Config.warnLog) {
                        Log.w("OnlineWebView", "onDownloadAppArray : " + jsonArray.length());
                    }
                    AppInfo app;
                    PackageManager pm = context.getPackageManager();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        app = AppInfo.parseFromJson(jsonArray.getJSONObject(i));
                        PackageInfo pi = null;
                        try {
                            pi = pm.getPackageInfo(app.getPackageName(), 0); // 获取packageinfo
                        } catch (PackageManager.NameNotFoundException e) {
                            // not installed: keep reporting its known status
                        }
                        // An installed package older than the entry becomes DOWNLOADED when its
                        // APK file is on disk and UPGRADE otherwise, e.g. installed 10 and offered
                        // 12 with the file present gives DOWNLOADED. A package that is not
                        // installed, or is installed at the same or a newer version, keeps its
                        // stored status, and only packages with a stored status are reported.
                        if (pi != null && app.getPackageName().equalsIgnoreCase(pi.packageName)
                                && app.getVersionCode() > pi.versionCode) {
                            File f = new File(app.getApkPath());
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
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onOpenApp : " + obj);
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null) {
                return;
            }
            // Follows the same launch-or-install order as updateButtonState, but with no network
            // or SD card check and no status report; only the last branch starts the service.
            if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                AndroidUtils.launchApp(context, appInfo.getPackageName());
            } else if (DownloadService.isApkValid(context, appInfo)) {
                AndroidUtils.installApk(context, appInfo.getApkPath());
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
        // Download status changes arrive on a custom action; package adds and removals need the
        // package data scheme because those broadcasts carry package: URIs.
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
        // Nulling each receiver after unregistering makes a second call do nothing.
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
        // The whole map goes out once per ready page: the flag is cleared after sending, so later
        // triggers from the web view client, markPageReady or message 208 do nothing until
        // pageLoaded is set again.
        if (pageLoaded && appStatuses != null) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "clientAppStatusChange : " + appStatuses);
            }
            jsBridge.clientAppStatusChange(appStatuses.toString());
            pageLoaded = false;
        }
    }

    final void markPageReady() {
        pageLoaded = true;
        flushAppStatus();
    }

    final boolean isNetworkAvailable() {
        boolean isConnected = AndroidUtils.isNetworkAvailable(context);
        if (!isConnected) {
            AndroidUtils.showToast(context, "当前网络连接不可用");
        }
        return isConnected;
    }

    final void reloadPage() {
        // Setting the flag first makes goNextPage show an opaque loading background; when offline
        // or the url is not http(s), the flag stays true and the error panel is shown instead.
        loadFailed = true;

        if (url.startsWith("http://") || url.startsWith("https://")) {
            loadUrl(url);
        } else {
            showNetworkError();
        }

    }

    public void destroy() {
        // Receivers go first so no broadcast reaches a view being torn down; the WebView is
        // detached before destroy, and dropping the map makes later flushes send nothing.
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
            containerView.release();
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

    protected void showLoading(boolean whiteBackground) {
        if (adView != null) {
            adView.showLoading(whiteBackground);
        }
    }

    public void sendCurrentAppOp() {
        sendDownloadOp(currentApp, 15);
    }

    public void resetBridge() {
        jsBridge.getAppInfos();
    }

    protected void hideAd() {
        if (adView != null) {
            adView.hide();
        }
    }

    protected void showNetworkError() {
        if (adView != null) {
            adView.showError();
        }
    }

    protected boolean isLoading() {
        // Without the status view this reports false, so the progress and page-finished callbacks
        // hide nothing.
        if (adView != null) {
            return adView.isLoading();
        }
        return false;
    }
}

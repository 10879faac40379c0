/*
 * Hosts an ad web page in a WebView and bridges it to the app download service. Page scripts call
 * the JavaScript interface registered as "webview", which posts messages to MessageHandler; those
 * land in methods here that parse an AppInfo from the message string, start DownloadService1 with
 * an intent carrying the AppInfo and an op code, and report status labels back to the page through
 * clientInterface. The appStatuses JSON object maps package names to those labels and is shared by
 * single-app notifications and the whole-map flush. init registers broadcast receivers, so destroy
 * must be called to unregister them.
 */
package com.qihoo.gamead1.ui;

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
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.qihoo.gamead1.activity.layout.OnlineWebLayout;
import com.qihoo.gamead1.common.util.LogUtil;
import com.qihoo.gamead1.config.Config;
import com.qihoo.gamead1.download.DownloadDBManager;
import com.qihoo.gamead1.download.DownloadService1;
import com.qihoo.gamead1.info.AppInfo;
import com.qihoo.gamead1.res.UIConstants1;
import com.qihoo.gamead1.ui.webview.AdWebChromeClient;
import com.qihoo.gamead1.ui.webview.AdWebView;
import com.qihoo.gamead1.ui.webview.AdWebViewClient;
import com.qihoo.gamead1.ui.webview.ClientCallWebViewInterface;
import com.qihoo.gamead1.ui.webview.WebViewCallClientInterface;
import com.qihoo.gamead1.util.AndroidUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlineWebAdView extends RelativeLayout {
    /**
     * Receives page and download events; null until setOnWebViewEnvetListener is called, and
     * several paths skip their work while it is null.
     */
    WebViewEventListener eventListener;
    Context context;
    AdWebView webView;
    OnlineWebLayout layout;
    Button actionButton;
    /**
     * The app shown on the control panel: set by showDownloadButton from page data, cleared by
     * goToPage on every navigation, and read by the button listener and refreshApp.
     */
    AppInfo appInfo;
    /**
     * Set by reload so the next goToPage shows an opaque white loading overlay; goToPage resets it
     * after one use.
     */
    boolean whiteBackground = false;
    /**
     * Set by scheduleStatusFlush and cleared only after flushAppStatus actually sends, so a flush
     * skipped while appStatuses is null stays pending.
     */
    boolean statusPending = false;
    /**
     * Package name to status label such as DOWNLOADING or UPGRADE; it starts null, and destroy
     * sets it back to null.
     */
    JSONObject appStatuses = null;

    protected StatusView statusView = null;
    private BroadcastReceiver downloadReceiver = null;
    private BroadcastReceiver packageReceiver = null;
    private String adType = "exchange";
    /**
     * Created during field initialization, so it binds to the looper of the thread constructing
     * the view; page bridge calls reach this class only through it.
     */
    private Handler handler = new MessageHandler(this);
    private AdWebChromeClient chromeClient = new ChromeClientImpl(this);
    private String currentUrl;
    private AdWebViewClient viewClient = new ViewClientImpl(this);
    private Thread initThread = new InitThread(this);
    public ClientCallWebViewInterface clientInterface;

    public OnlineWebAdView(Context context) {
        this(context, null);
    }

    public OnlineWebAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OnlineWebAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            init(context);
        }
    }

    /**
     * Percentage from the temp file size over the expected APK size, clamped to 0..100; for
     * example 2,500,000 of 10,000,000 bytes gives 25. A missing file or a non-positive size
     * returns 0, which also avoids dividing by zero.
     */
    private int getDownloadProgress(AppInfo appInfo) {
        int ret = 0;
        File file = new File(appInfo.getTempPath());
        if (file.exists() && appInfo.getApkSize() > 0) {
            ret = (int) (file.length() * 100 / appInfo.getApkSize());
            if (ret < 0) {
                ret = 0;
            }
            if (ret > 100) {
                ret = 100;
            }
        }
        return ret;
    }

    /**
     * A type of 0, a non-String obj or an AppInfo that fails to parse hides the control panel;
     * otherwise the parsed app becomes appInfo, tagged with the page URL, and
     * setControlPanelStatus picks the button label.
     */
    void showDownloadButton(final int type, Object obj) {
        if (Config.warnLog) {
            Log.w("OnlineWebView", "onShowDownloadBtn : type : " + type + "\nobj ： " + obj);
        }
        if (type != 0 && obj != null && obj instanceof String) {
            appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo != null) {
                appInfo.setDetail(currentUrl);
                layout.showControlPanel();
                // eventListener must already be set when the page reaches this point, since this
                // call has no null check.
                eventListener.onShowApp(appInfo.getSoftName());
                setControlPanelStatus(appInfo);
                return;
            }
        }
        layout.hideControlPanel();
    }

    /**
     * init application data
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        if (Config.debugLog) {
            LogUtil.log("OnlineWebView", "OnlineWebView init ");
        }
        this.context = context;
        // The download database must be ready before setControlPanelStatus queries it for existing
        // tasks.
        DownloadDBManager.getInstance().init(this.context);
        layout = new OnlineWebLayout(this.context);
        addView(layout);
        webView = (AdWebView) layout.findViewById(UIConstants1.Ids.WEBVIEW_WV_CONTENT);
        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);
        // Page scripts reach this bridge under the name "webview"; it is given handler, the route
        // by which page calls arrive at MessageHandler.
        webView.addJavascriptInterface(new WebViewCallClientInterface(webView.getContext(), handler), "webview");

        // clientInterface is the reverse direction, used to call scripts in the page with status
        // updates.
        clientInterface = new ClientCallWebViewInterface(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // 8 * 1024 * 1024 = 8,388,608 bytes of application cache.
        webSettings.setAppCacheMaxSize(1024 * 1024 * 8);
        webSettings.setAppCachePath(this.context.getDir("webAppCache", Context.MODE_PRIVATE).getPath());
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDatabasePath(this.context.getDir("webDatabases", Context.MODE_PRIVATE).getPath());

        String user_agent = webSettings.getUserAgentString();
        user_agent += " wxhongbao";
        webSettings.setUserAgentString(user_agent);

        actionButton = (Button) layout.findViewById(UIConstants1.Ids.WEBVIEW_BTN_CONTROL);
        actionButton.setOnClickListener(new DownloadButtonListener(this));
        statusView = (StatusView) layout.findViewById(UIConstants1.Ids.WEBVIEW_ONLINE_LOADING_VIEW);
        // This is StatusView's RetryListener overload, not View.setOnClickListener: it stores the
        // retry callback that the error panel's retry button triggers.
        statusView.setOnClickListener(new ReloadListener(this));

        initThread.start();
        registerReceivers();
    }

    /**
     * Receivers are unregistered first, and the WebView is detached from its parent before being
     * destroyed. A second call finds the receivers and webView already null and skips them.
     */
    public void destroy() {
        unregisterReceivers();
        if (webView != null) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        appStatuses = null;
        if (layout != null) {
            layout.release();
        }
    }

    /**
     * The URL is stored even when offline so that reload, triggered from the error panel, can
     * retry it.
     */
    public void loadUrl(String strUrl) {
        currentUrl = strUrl;
        if (Config.traceEnabled) {
            Log.d("dbg", "currentPageUrl = " + currentUrl);
        }
        if (checkNetwork()) {
            goToPage(currentUrl);
        } else {
            showError();
        }
    }

    protected void showLoading(boolean whiteBackground) {
        if (statusView != null) {
            statusView.showLoading(whiteBackground);
        }
    }

    /**
     * reload online web ad view
     */
    final void reload() {
        whiteBackground = true;
        Log.e("test","currentPageUrl="+currentUrl+",HOST_URL:http://portal.example/");
        if (currentUrl != null && (currentUrl.startsWith("http://") || currentUrl.startsWith("https://"))) {
            loadUrl(currentUrl);
        } else {
            showError();
        }
    }

    /**
     * Sends DOWNLOAD_DELETE for the panel's app; with no app shown, sendDownloadCommand drops it.
     */
    public void refreshApp() {
        sendDownloadCommand(appInfo, DownloadService1.DOWNLOAD_DELETE);
    }

    public void requestAppInfos() {
        clientInterface.getAppInfos();
    }

    /**
     * hide status view not show
     */
    protected void hideStatus() {
        if (statusView != null) {
            statusView.hide();
        }
    }

    /**
     * show status view error
     */
    protected void showError() {
        if (statusView != null) {
            statusView.showError();
        }
    }

    protected boolean isLoading() {
        return statusView != null ? statusView.isLoading() : false;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    /**
     * set loading ad view tip string
     * 
     * @param tip
     */
    protected void setLoadingTip(String tip) {
        if (statusView != null) {
            statusView.setLoadingTip(tip);
        }
    }

    public void setOnWebViewEnvetListener(WebViewEventListener listener) {
        eventListener = listener;
    }

    /**
     * Stores the status code and recomputes progress from the partial file on disk.
     */
    private void updateAppState(final AppInfo appInfo, int status) {
        appInfo.setDownloadStatus(status);
        appInfo.setDownloadProgress(getDownloadProgress(appInfo));
    }

    /**
     * Stamps the current ad type onto the AppInfo, then starts DownloadService1 with it and the op
     * code under the extras "appInfo" and "op". A null appInfo sends nothing.
     */
    final void sendDownloadCommand(AppInfo appInfo, int op) {
        if (appInfo != null) {
            appInfo.setExchangeType(adType);
            Intent intent = new Intent(context, DownloadService1.class);
            intent.putExtra("appInfo", appInfo);
            intent.putExtra("op", op);
            context.startService(intent);
        }
    }

    /**
     * Checks in order: network, parse, installed version, SD card, AppInfo validity. If the
     * installed package already matches the version code it is launched instead of downloaded;
     * otherwise a START command is sent and the page is told CREATED. Each failed check returns
     * without telling the page.
     */
    void startDownload(Object obj) {
        if (!checkNetwork())
            return;
        if (obj != null && obj instanceof String) {
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null)
                return;
            appInfo.setViewUrl(currentUrl + "?");
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onStartDownloadApp : " + appInfo.toString());
            }
            if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                AndroidUtils.launchApp(context, appInfo.getPackageName());
            } else {
                if (!AndroidUtils.isSdCardMounted()) {
                    AndroidUtils.showToast(context, "存储卡不可用");
                    return;
                }
                if (appInfo.isInvalid()) {
                    Toast.makeText(context, "应用信息有误，无法下载！", Toast.LENGTH_SHORT).show();
                    return;
                }
                sendDownloadCommand(appInfo, DownloadService1.DOWNLOAD_START);
                notifyAppStatus(appInfo.getPackageName(), "CREATED");
            }
        }
    }

    /**
     * Unlike sendDownloadCommand, addresses the task by package name only, with no AppInfo or ad
     * type; a null or empty name sends nothing.
     */
    void sendDownloadOp(String packageName, int op) {
        if (!TextUtils.isEmpty(packageName)) {
            Intent intent = new Intent(context, DownloadService1.class);
            intent.putExtra("packageName", packageName);
            intent.putExtra("op", op);
            context.startService(intent);
        }
    }

    /**
     * Unlike start and resume, pausing makes no network check.
     */
    void pauseDownload(Object obj) {
        if (obj != null && obj instanceof String) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onPauseDownloadApp");
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null)
                return;
            updateAppState(appInfo, 4);
            sendDownloadCommand(appInfo, DownloadService1.DOWNLOAD_PAUSE);
            notifyAppStatus(appInfo.getPackageName(), "PAUSE");
        }
    }

    /**
     * A null webView or a non-http(s) URL just hides the status view. Otherwise the loading
     * overlay uses the one-shot whiteBackground flag, appInfo is cleared so the previous page's
     * app cannot be acted on, and the load is posted to run after the current UI message.
     */
    private void goToPage(String strUrl) {
        if (webView == null || TextUtils.isEmpty(strUrl) || !(strUrl.startsWith("http://") || strUrl.startsWith("https://"))) {
            hideStatus();
            return;
        }
        if (Config.debugLog) {
            LogUtil.log("OnlineWebView", "goNextPage strUrl = " + strUrl);
        }
        showLoading(whiteBackground);
        Log.e("test","加载的url:"+strUrl);
        whiteBackground = false;
        appInfo = null;
        webView.post(new UrlLoadTask(this, strUrl));
    }

    /**
     * Sends DOWNLOAD_PENDING and reports DOWNLOADING to the page, after network and SD card
     * checks.
     */
    void downloadApp(Object obj) {
        if (!checkNetwork()) {
            return;
        }
        if (obj != null && obj instanceof String) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onDownloadApp");
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null)
                return;
            if (!AndroidUtils.isSdCardMounted()) {
                AndroidUtils.showToast(context, "存储卡不可用");
                return;
            }
            updateAppState(appInfo, 5);
            sendDownloadCommand(appInfo, DownloadService1.DOWNLOAD_PENDING);
            notifyAppStatus(appInfo.getPackageName(), "DOWNLOADING");
        }
    }

    /**
     * Records the label in appStatuses, then sends the page a one-entry object such as
     * {"com.a.b":"PAUSE"}. Any exception is dropped; for example with appStatuses null the first
     * put throws and the page receives nothing.
     */
    void notifyAppStatus(String packageName, String status) {
        try {
            appStatuses.put(packageName, status);
            JSONObject json = new JSONObject();
            json.put(packageName, status);
            if (Config.warnLog) {
                Log.w("OnlineWebView", "clientAppStatusChange : " + packageName + " : " + status);
            }
            clientInterface.clientAppStatusChange(json.toString());
        } catch (Exception e) {

        }
    }

    /**
     * Also forces the button visible, so every label set here can be clicked.
     */
    void setButtonText(String text) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(text);
    }

    /**
     * Takes a JSON array of app objects. For each one installed with a lower versionCode than
     * offered, the status becomes DOWNLOADED if the APK file already exists, else UPGRADE; for
     * example installed 3, offered 5, APK present gives DOWNLOADED. Then any status known for the
     * package, new or earlier, is sent to the page. Any exception ends the loop, skipping the
     * remaining entries.
     */
    final void downloadAppArray(Object obj) {
        if (!checkNetwork())
            return;
        if (obj != null && obj instanceof String) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onDownloadAppArray");
            }
            if (!AndroidUtils.isSdCardMounted()) {
                AndroidUtils.showToast(context, "存储卡不可用");
                return;
            }
            try {
                JSONArray jobj = new JSONArray((String) obj);
                if (Config.warnLog) {
                    Log.w("OnlineWebView", "onDownloadAppArray : " + jobj.length());
                }
                PackageManager packageManager = context.getPackageManager();
                for (int i = 0; i < jobj.length(); ++i) {
                    JSONObject data = jobj.getJSONObject(i);
                    AppInfo appInfo = AppInfo.parseFromJson(data);
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(appInfo.getPackageName(), 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // not installed: keep reporting its known status
                    }
                    if (packageInfo != null) {
                        if (appInfo.getPackageName().equalsIgnoreCase(packageInfo.packageName)
                                && appInfo.getVersionCode() > packageInfo.versionCode) {
                            if (new File(appInfo.getApkPath()).exists()) {
                                appStatuses.put(appInfo.getPackageName(), "DOWNLOADED");
                            } else {
                                appStatuses.put(appInfo.getPackageName(), "UPGRADE");
                            }
                        }
                    }
                    if (appStatuses.has(appInfo.getPackageName())) {
                        notifyAppStatus(appInfo.getPackageName(), appStatuses.getString(appInfo.getPackageName()));
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Launches the app if the installed version matches, installs the downloaded APK if it matches
     * the AppInfo, otherwise starts a download; no network or SD card check is made first.
     */
    final void openApp(Object obj) {
        if (obj != null && obj instanceof String) {
            if (Config.warnLog) {
                Log.w("OnlineWebView", "onOpenApp : " + obj);
            }
            AppInfo appInfo = AppInfo.parseFromString((String) obj);
            if (appInfo == null)
                return;
            if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
                AndroidUtils.launchApp(context, appInfo.getPackageName());
            } else {
                if (DownloadService1.isApkMatching(context, appInfo)) {
                    AndroidUtils.installApk(context, appInfo.getApkPath());
                } else {
                    sendDownloadCommand(appInfo, DownloadService1.DOWNLOAD_START);
                }
            }
        }
    }

    /**
     * Each receiver is created once and reused; the package filter needs the "package" data scheme
     * because package added and removed broadcasts carry package: URIs and would not match without
     * it.
     */
    private void registerReceivers() {
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadStatusReceiver(this);
        }
        IntentFilter downloadFilter = new IntentFilter();
        downloadFilter.addAction("cn.u360.lightapp.DOWNLOAD_STATUS_CHANAGED");
        context.registerReceiver(downloadReceiver, downloadFilter);
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver(this);
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        context.registerReceiver(packageReceiver, filter);
    }

    private void unregisterReceivers() {
        if ((context != null) && (downloadReceiver != null)) {
            context.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if ((context != null) && (packageReceiver != null)) {
            context.unregisterReceiver(packageReceiver);
            packageReceiver = null;
        }
    }

    /**
     * Sends the whole appStatuses map at once, but only when a flush was requested and the map
     * exists.
     */
    final void flushAppStatus() {
        if (!statusPending || appStatuses == null) {
            return;
        }
        if (Config.warnLog) {
            Log.w("OnlineWebView", "clientAppStatusChange : " + appStatuses);
        }
        clientInterface.clientAppStatusChange(appStatuses.toString());
        statusPending = false;
    }

    /**
     * Marks a flush as wanted before trying it, so if the map is still null the request survives
     * for a later flushAppStatus.
     */
    final void scheduleStatusFlush() {
        statusPending = true;
        flushAppStatus();
    }

    /**
     * Shows a toast as a side effect when offline, so callers return silently after a false
     * result.
     */
    final boolean checkNetwork() {
        if (!AndroidUtils.isNetworkAvailable(context)) {
            AndroidUtils.showToast(context, "当前网络连接不可用");
            return false;
        }
        return true;
    }

    /**
     * Chooses the label by priority: installed at the matching version gives 打开, a matching
     * downloaded APK gives 安装, no stored task gives 下载, and a task with status 1, 4 or 5 gives
     * 待下载, 暂停 or 继续. Any other task status leaves the label unchanged.
     */
    final void setControlPanelStatus(final AppInfo appInfo) {
        if (AndroidUtils.isPackageVersionMatch(context, appInfo.getPackageName(), appInfo.getVersionCode())) {
            this.setButtonText("打开");
        } else {
            if (DownloadService1.isApkMatching(context, appInfo)) {
                this.setButtonText("安装");
                return;
            }

            AppInfo taskInfo = DownloadDBManager.getInstance().getOneTask(appInfo.getPackageName());
            if (taskInfo == null) {
                this.setButtonText("下载");
                return;
            }

            switch (taskInfo.getDownloadStatus()) {
                case 1:
                    this.setButtonText("待下载");
                    return;
                case 4:
                    this.setButtonText("暂停");
                    return;
                case 5:
                    this.setButtonText("继续");
                    return;
            }
        }
    }

}

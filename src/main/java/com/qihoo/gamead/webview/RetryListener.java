package com.qihoo.gamead.webview;

/**
 * 重试监听
 */
public interface RetryListener {
    /**
     * 重试
     */
    public abstract void onRetry();
}

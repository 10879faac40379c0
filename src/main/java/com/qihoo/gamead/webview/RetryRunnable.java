/*
 * Runs the delayed retry by calling onRetry on the panel's listener, which the click handler
 * checked before posting.
 */
package com.qihoo.gamead.webview;

class RetryRunnable implements Runnable {

    final RetryClickListener clickListener;

    RetryRunnable(RetryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void run() {
        clickListener.adView.listener.onRetry();
    }
}

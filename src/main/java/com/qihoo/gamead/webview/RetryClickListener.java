/*
 * A tap shows the white loading state at once and calls the panel's RetryListener 500 ms later;
 * with no listener set, a tap does nothing.
 */
package com.qihoo.gamead.webview;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

    final AdPanelView adView;

    RetryClickListener(AdPanelView adView) {
        this.adView = adView;
    }

    @Override
    public void onClick(View v) {
        if (adView.listener != null) {
            adView.postDelayed(new RetryRunnable(this), 500);
            adView.showLoading(true);
        }
    }
}

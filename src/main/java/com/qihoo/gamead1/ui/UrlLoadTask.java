/*
 * Runnable that loads one URL into the owner's web view when it is run.
 */
package com.qihoo.gamead1.ui;

class UrlLoadTask implements Runnable {
	final OnlineWebAdView owner;
	final String url;

	UrlLoadTask(OnlineWebAdView owner, String url) {
		this.owner = owner;
		this.url = url;
	}

	@Override
	public void run() {
		owner.webView.loadUrl(url);
	}
}

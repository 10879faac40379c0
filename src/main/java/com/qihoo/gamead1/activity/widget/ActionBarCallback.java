package com.qihoo.gamead1.activity.widget;

/**
 * Called when the back control of a title bar is tapped.
 */
public interface ActionBarCallback {

	void onBack();
}

/*
 * Callback that StatusView runs when the user asks to retry after an error.
 */
package com.qihoo.gamead1.ui;

public interface RetryListener {

    public void retry();

}

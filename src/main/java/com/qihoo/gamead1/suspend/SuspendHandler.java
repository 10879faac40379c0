/*
 * Runs floating icon operations on this handler's thread, chosen by message code. Code 1 creates
 * the icon hidden, 2 removes it, 3 shows it and 4 hides it; other codes do nothing.
 */
package com.qihoo.gamead1.suspend;

import android.os.Handler;
import android.os.Message;

import com.qihoo.gamead1.common.util.LogUtil;

final class SuspendHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 1:
                    // Uses the context from SuspendManager.init, which must be called first.
                    FloatWindow.show(SuspendManager.context);
                    break;
                case 2:
                    FloatWindow.remove();
                    break;
                case 3:
                    FloatWindow.display();
                    break;
                case 4:
                    FloatWindow.hide();
                    break;
            }
        } catch (Exception e) {
            LogUtil.logError("QSuspendSession", e);
        } catch (Error e) {
            LogUtil.logError("QSuspendSession", e);
        }
    }
}

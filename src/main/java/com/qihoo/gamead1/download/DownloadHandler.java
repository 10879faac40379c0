/*
 * Receives the messages a DownloadTask sends and calls the matching DownloadService1 method: what
 * 4 carries progress in arg1, 9 a finished AppInfo, 8 a failed AppInfo, and -1 a package name
 * String. For 8, arg1 0, which DownloadTask sends when storage is short, passes false and any
 * other value passes true. Messages with other codes or with an obj of the wrong type are ignored.
 */
package com.qihoo.gamead1.download;

import android.os.Handler;
import android.os.Message;

import com.qihoo.gamead1.info.AppInfo;

class DownloadHandler extends Handler
{
  final DownloadService1 service;

  DownloadHandler(DownloadService1 service)
  {
    this.service = service;
  }

  @Override
  public void handleMessage(Message msg) {
    switch (msg.what) {
    case 4:
      this.service.updateProgressNotification(msg.arg1);
      break;
    case 9:
      if (!(msg.obj instanceof AppInfo)) break;

      this.service.onDownloadSuccess((AppInfo)msg.obj); break;
    case 8:
      if (!(msg.obj instanceof AppInfo)) break;

      if (msg.arg1 == 0)
        this.service.notifyDownloadFailed((AppInfo)msg.obj, false);
      else
        this.service.notifyDownloadFailed((AppInfo)msg.obj, true);

      break;
    case -1:
      if (msg.obj instanceof String)
        this.service.cancelInstallNotification((String)msg.obj);

      break;

    }
  }
}

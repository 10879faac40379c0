/*
 * Receives the result codes that DownloadTask posts and calls the matching method on the owning
 * DownloadService on this handler's thread: -1 for unknown status, 4 for progress, 8 for failure
 * and 9 for success. Any other code, or a payload of the wrong type, is ignored.
 */
package com.qihoo.gamead.download;

import android.os.Handler;
import android.os.Message;

import com.qihoo.gamead1.info.AppInfo;

class DownloadMessageHandler extends Handler
{
	final DownloadService owner;
	
	DownloadMessageHandler(DownloadService service)
	{
		owner = service;
	}
	
	public void handleMessage(Message msg)
	{
		switch(msg.what)
		{
		case -1:// unknown status
			if (msg.obj instanceof String) {
				owner.broadcastUnknownStatus((String)msg.obj);
			}
			break;
			
		case 4:// update progress
			owner.updateProgress(msg.arg1);
			break;
			
		case 8:// download failed
			if (msg.obj instanceof AppInfo) {
				// DownloadTask sets arg1 to 0 for the storage-space failure and to 1 for any other
				// failure.
				if (msg.arg1 == 0) {
					owner.onDownloadFailed((AppInfo)msg.obj, false);
				} else {
					owner.onDownloadFailed((AppInfo)msg.obj, true);
				}
			}
			break;
			
		case 9:// download success
			if (msg.obj instanceof AppInfo) {
				owner.onDownloadSuccess((AppInfo)msg.obj);
			}
			break;
			
		default:
			break;
		}
	}
}

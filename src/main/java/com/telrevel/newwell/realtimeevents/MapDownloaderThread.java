/*
 * Downloads a bitmap from a URL on its own thread through NetworkManager and hands the outcome to
 * a Handler: message what=1 with the bitmap as obj on success, an empty what=2 on failure.
 */
package com.telrevel.newwell.realtimeevents;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telrevel.newwell.droid.shared.network.NetworkManager;

public class MapDownloaderThread  extends Thread {
	public static final String TAG = "MapDownloaderThread";
	   
	private String mapUrl = "";
	private Handler handler = null; 
	
	public MapDownloaderThread(String url, Handler inHandler) {
		mapUrl = url;
		handler = inHandler;
	}
	
	@Override
	public void run() {
		Log.v(TAG, "Downloading map - run()");
		// With an empty or null URL or a null handler, no message is sent at all, so the receiver
		// hears nothing.
		if (mapUrl != null && mapUrl.equals("") == false && handler != null) {
			Log.v(TAG, "Fetching image now.");
			Bitmap result = NetworkManager.loadBitmapFromUrl(mapUrl);
			
			if (result != null) {
				Log.v(TAG, "Image received, send it to Activity");
				Message msg = handler.obtainMessage(1, result);
				handler.sendMessage(msg);
			} else {
				Log.e(TAG, "Failed to load map.");
				handler.sendEmptyMessage(2);
			}
		} else {
			Log.e(TAG, "NetworkManager, mapUrl or handler == null!");
		}
	}
}

/*
 * Forwards a file opened into the app to Unity. When the launching intent carries a data URI, its
 * scheme, host and path are rebuilt into a URL string and sent to the OnImportFile method of the
 * Main object. The fileWasImported flag keeps onCreate and onResume from sending the same intent
 * twice. onNewIntent replaces the intent and clears the flag, so the next resume handles the new
 * data.
 */
package com.norleren.hcv.customplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;

public class CustomUnityActivity extends UnityPlayerActivity {
	/**
	 * Set once an intent's data has been handled, even when building the URL failed, so a bad URI
	 * is not retried on every resume.
	 */
	protected boolean fileWasImported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		Log.w("test", "a");
		Log.w("test", "CustomUnityActivity");

		Log.w("test", action);
		Uri data = intent.getData();
		if (data == null) {
			Log.w("test", "data is null");
		} else {
			//we have file
			try {
				fileWasImported = true;
				// The query and fragment of the URI are dropped, and only the scheme, host and
				// path go into the URL.
				URL url = new URL(data.getScheme(), data.getHost(), data.getPath());
				UnityPlayer.UnitySendMessage("Main", "OnImportFile", url.toString());
			} catch (Exception e) {
				fileWasImported = true;
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.w("test", "on resume");

		Intent intent = getIntent();
		String action = intent.getAction();
		Log.w("test", action);
		Log.w("test", "a");
		if (action.equals("android.intent.action.MAIN")) {
			Log.w("test", "action was main");
			return;
		}

		Uri data = intent.getData();
		Log.w("test", String.valueOf(data));

		int flags = intent.getFlags();
		// A task relaunched from recents replays its old intent, so that intent is not imported
		// again.
		if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			Log.w("test", "Launched from history");
		} else if (fileWasImported) {
			Log.w("test", "file was imported");
		} else {
			if (data == null) {
				Log.w("test", "data is null");

			} else {
				try {
					fileWasImported = true;
					URL url = new URL(data.getScheme(), data.getHost(), data.getPath());
					UnityPlayer.UnitySendMessage("Main", "OnImportFile", url.toString());
				} catch (Exception e) {
					fileWasImported = true;
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);

		Log.w("test", "----" + intent.getAction());
		Log.w("test", "whoa its a new intent");
		Log.w("test", "----" + intent.getData());
		fileWasImported = false;

	}
}

/*
 * Opens PDF documents from the Unity player in three ways. A remote URL can go to whatever app
 * handles ACTION_VIEW, a remote URL can be wrapped in a hosted viewer page shown in
 * WebviewActivity, or a local file can be sent to a PDF viewer. The static ctx is set when this
 * activity is created. The three static methods take the calling Activity as an argument, and
 * OpenDocLocal also reads UnityPlayer.currentActivity, so that must be set before it runs.
 */
package com.ValviVia.pdfreader;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.List;

public class Logic extends UnityPlayerActivity
{
	private static Context ctx;

	@Override
	public void onCreate(Bundle savedinstancestate)
	{
		super.onCreate(savedinstancestate);
		ctx = this;
	}

	public static void OpenDocRemote(Activity a, String url)
	{
		String correctUrl = url;
		if (!url.startsWith("https://") && !url.startsWith("http://"))
		{
			correctUrl = "http://" + url;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(correctUrl));
		a.startActivity(intent);
	}

	public static void OpenInGoogleDocs(Activity a, String url)
	{
		Intent intent = new Intent(a, WebviewActivity.class);
		// The target URL is percent-encoded with Uri.encode, so its own '&', '?' and '='
		// characters stay inside the url parameter of the viewer address.
		intent.putExtra("url", "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
		a.startActivity(intent);
	}

	public  static void OpenDocLocal(Activity a, String path)
	{
		File file = new File(path);

			if(file.exists()){

				Uri uri;
				Intent intent = new Intent(Intent.ACTION_VIEW);

				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
					uri = FileProvider.getUriForFile(
							UnityPlayer.currentActivity.getApplicationContext(),
							UnityPlayer.currentActivity.getPackageName() + ".provider", file);
					intent.setDataAndType(uri, "application/pdf");

					List<ResolveInfo> resInfoList =
							UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					for (ResolveInfo resolveInfo : resInfoList) {
						String packageName = resolveInfo.activityInfo.packageName;
						// Grants read and write on the content URI to every package that can view
						// it as a PDF.
						UnityPlayer.currentActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
				}
				else{
					uri = Uri.fromFile(file);
				}

				// The intent used for the package query is replaced by a new one here, and only
				// this new intent is started, with the read grant flag set.
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(uri, "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// When no installed app can view PDFs, the exception is only logged and nothing is
				// shown.
				try{
					a.startActivity(intent);
				}catch(ActivityNotFoundException e){
					Log.i("PDFReader", "Activity error = " + e.getMessage());
				}
			}
			else{
				Log.i("PDFReader", "File not exists");
			}


	}
}

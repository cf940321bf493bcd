package com.norleren.hcv.customplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.ValviVia.pdfreader.Logic;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Plays Unity's part, and is no test: Android starts the activity that the manifest gives for the
 * launcher intent, or for a VIEW intent of -Duri, then each -Dcall ("method arg ...", several split
 * by ";") is made by name on Utilities.instance() or on Logic with UnityPlayer.currentActivity, as
 * a Unity script calls a Java plug-in. Android's log, with each Unity message, goes to standard
 * output. Run: mvn -q test -Dtest=UnityHostExample -Duri=file:///tmp/song.dat -Dcall="..."
 * -Dvideo=<path>,<ms> gives Robolectric, which decodes no video, that file's duration and a frame.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		if (System.getProperty("video") != null) {
			String[] video = System.getProperty("video").split(",");
			ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_DURATION, video[1]);
			ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
			ShadowMediaMetadataRetriever.addMetadata(video[0], MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
			ShadowMediaMetadataRetriever.addFrame(video[0], Long.parseLong(video[1]) * 500,
					Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		}
		String uri = System.getProperty("uri");
		start(uri == null ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
				: new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
		for (String call : System.getProperty("call", "").split(";")) {
			String[] words = call.trim().split(" +");
			if (!words[0].isEmpty()) {
				System.out.println(call.trim() + " returned " + call(words[0], Arrays.copyOfRange(words, 1, words.length)));
				Intent started;
				while ((started = shadowOf(app).getNextStartedActivity()) != null) {
					System.out.println("started " + started.toUri(0));
					if (started.getComponent() != null
							&& app.getPackageName().equals(started.getComponent().getPackageName())) {
						start(started);
					}
				}
			}
		}
	}

	/** Starts the app's activity that Android resolves for the intent. */
	void start(Intent intent) throws Exception {
		String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
	}

	/** Calls the public method of that name on Utilities.instance(), or on Logic for the activity. */
	Object call(String name, String[] args) throws Exception {
		for (Class<?> plugin : new Class<?>[] {Utilities.class, Logic.class}) {
			int offset = plugin == Logic.class ? 1 : 0;
			for (Method method : plugin.getMethods()) {
				if (method.getName().equals(name) && method.getParameterCount() == args.length + offset) {
					Object[] values = new Object[args.length + offset];
					if (offset == 1) {
						values[0] = UnityPlayer.currentActivity;
					}
					for (int i = 0; i < args.length; i++) {
						Class<?> type = method.getParameterTypes()[i + offset];
						values[i + offset] = type == int.class ? Integer.valueOf(args[i])
								: type == float.class ? Float.valueOf(args[i]) : args[i];
					}
					return method.invoke(offset == 0 ? Utilities.instance() : null, values);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}
}

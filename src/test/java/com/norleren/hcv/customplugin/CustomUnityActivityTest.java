/*
 * Tests that CustomUnityActivity passes the URI of a VIEW intent to Unity as a Main.OnImportFile
 * message exactly once. Messages are read from the "Unity" log tag, where
 * UnityPlayer.UnitySendMessage writes "object.method: message". A launcher or MAIN intent, a
 * content URI and an intent relaunched from history send nothing, and a pause and resume never
 * resends. UtilitiesTest reuses the static helpers.
 */
package com.norleren.hcv.customplugin;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CustomUnityActivityTest {
	static List<String> unityMessages() {
		// Messages come back in the order they were sent.
		return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	static ActivityController<CustomUnityActivity> start(Intent intent) {
		return Robolectric.buildActivity(CustomUnityActivity.class, intent).setup();
	}

	static Intent view(String uri) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
	}

	@Test
	public void launcherStartRunsUnityAndForwardsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The manifest's launcher intent must resolve to CustomUnityActivity.
		assertEquals(CustomUnityActivity.class.getName(), launch.getComponent().getClassName());
		// The pause and resume check that resuming alone sends nothing.
		start(launch).pause().resume();
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void fileIntentIsForwardedOnceAndNotAgainOnResume() {
		start(view("file:///sdcard/song.dat")).pause().resume();
		// The message carries "file:/sdcard/song.dat", without the empty authority's double slash.
		assertEquals(List.of("Main.OnImportFile: file:/sdcard/song.dat"), unityMessages());
	}

	@Test
	public void uriThatUrlRefusesIsNotForwarded() {
		// A content URI yields no message.
		start(view("content://media/external/file/7"));
		assertEquals(List.of(), unityMessages());
	}

	@Test
	public void newIntentIsForwardedOnceOnNextResumeAndHistoryAndLauncherAreSkipped() {
		ActivityController<CustomUnityActivity> controller = start(new Intent(Intent.ACTION_MAIN));
		// A new intent is forwarded on the resume that follows it; the MAIN intent after it adds
		// nothing.
		controller.newIntent(view("file:///sdcard/b.dat")).pause().resume();
		controller.newIntent(new Intent(Intent.ACTION_MAIN)).pause().resume();
		assertEquals(List.of("Main.OnImportFile: file:/sdcard/b.dat"), unityMessages());

		controller.newIntent(view("file:///sdcard/c.dat").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
		// An intent marked as launched from history leaves the count at one.
		assertEquals(1, unityMessages().size());
	}
}

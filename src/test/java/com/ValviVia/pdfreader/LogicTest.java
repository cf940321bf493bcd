/*
 * Robolectric tests for the static entry points of Logic: opening a remote URL, showing a URL in
 * WebviewActivity through the Google Docs viewer, and handing a local PDF to a viewer app through
 * a content URI. Each test builds a Logic activity and takes UnityPlayer.currentActivity as the
 * caller, so building Logic must set that field. Intents are not launched; each test reads them
 * back from the activity's shadow. GrantRecorder replaces ContextImpl's grantUriPermission so the
 * local-PDF test can check which package received read access.
 */
package com.ValviVia.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LogicTest.GrantRecorder.class)
public class LogicTest {
	/** Records the URI grants that Android would hand to other apps. */
	@Implements(className = "android.app.ContextImpl")
	public static class GrantRecorder extends ShadowContextImpl {
		/**
		 * Static so the shadow instance and the tests share one list; it is cleared before each
		 * test so earlier grants never show up.
		 */
		static final List<String> grants = new ArrayList<>();

		@Implementation
		protected void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
			// Only the read bit of the flags is kept, so an entry is the package, the URI, then
			// either the read flag's value or 0.
			grants.add(toPackage + " " + uri + " " + (modeFlags & Intent.FLAG_GRANT_READ_URI_PERMISSION));
		}
	}

	Activity unity;

	@Before
	public void startUnity() {
		// setup() runs create, start and resume, after which the test expects Logic to be
		// UnityPlayer.currentActivity.
		Robolectric.buildActivity(Logic.class).setup();
		unity = UnityPlayer.currentActivity;
		GrantRecorder.grants.clear();
	}

	@Test
	public void openDocRemoteViewsTheUrlWithAScheme() {
		Logic.OpenDocRemote(unity, "example.com/a.pdf");
		assertEquals(Uri.parse("http://example.com/a.pdf"), shadowOf(unity).getNextStartedActivity().getData());
		Logic.OpenDocRemote(unity, "https://example.com/a.pdf");
		assertEquals(Uri.parse("https://example.com/a.pdf"), shadowOf(unity).getNextStartedActivity().getData());
	}

	@Test
	public void openInGoogleDocsShowsTheViewerInTheWebView() {
		// The query's ':', '/', '?', '=' and '&' must be percent-encoded into the viewer's url
		// parameter, as the expected string shows (for example "?id=1" becomes "%3Fid%3D1").
		Logic.OpenInGoogleDocs(unity, "https://example.com/a.pdf?id=1&v=2");
		Intent intent = shadowOf(unity).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is not run by Robolectric, so the activity is built from it by hand.
		WebviewActivity activity = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
		// Assumes the WebView is the first child of the activity's content view.
		WebView webView = (WebView) ((ViewGroup) shadowOf(activity).getContentView()).getChildAt(0);
		assertEquals("https://docs.google.com/gview?embedded=true&url=https%3A%2F%2Fexample.com%2Fa.pdf%3Fid%3D1%26v%3D2",
				shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		// Calling the client directly checks that a followed link loads inside the same WebView.
		webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/b");
		assertEquals("https://example.com/b", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void openDocLocalViewsTheProvidersUriAndGrantsTheViewer() throws Exception {
		File pdf = new File(unity.getFilesDir(), "a.pdf");
		pdf.createNewFile();
		// A viewer is registered for VIEW of application/pdf so the intent resolves to a package
		// that can receive the grant.
		ComponentName viewer = new ComponentName("org.pdf.viewer", "org.pdf.viewer.View");
		ShadowPackageManager packages = shadowOf(unity.getPackageManager());
		packages.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		packages.addIntentFilterForActivity(viewer, filter);

		Logic.OpenDocLocal(unity, pdf.getPath());
		Intent view = shadowOf(unity).getNextStartedActivity();
		// The expected URI is the provider authority, then "/root", then the file's canonical
		// path.
		Uri uri = Uri.parse("content://com.NORLEREN.HCVPLAYERmobile.provider/root" + pdf.getCanonicalPath());
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(uri, view.getData());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Exactly one grant is expected, to the viewer's package, for that URI with read access.
		assertEquals(List.of("org.pdf.viewer " + uri + " " + Intent.FLAG_GRANT_READ_URI_PERMISSION), GrantRecorder.grants);
	}

	@Test
	public void openDocLocalLogsAMissingFileOrViewer() throws Exception {
		// A path with no file behind it must start nothing.
		Logic.OpenDocLocal(unity, new File(unity.getFilesDir(), "missing.pdf").getPath());
		assertNull(shadowOf(unity).getNextStartedActivity());

		File pdf = new File(unity.getFilesDir(), "a.pdf");
		pdf.createNewFile();
		// With activity checking on, starting an intent that no activity resolves throws; no
		// viewer is registered here, so Logic must catch it and log.
		shadowOf(unity.getApplication()).checkActivities(true);
		Logic.OpenDocLocal(unity, pdf.getPath());
		assertNull(shadowOf(unity).getNextStartedActivity());
		// The missing-file entry comes first, the failed start second, matching the order of the
		// two calls.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PDFReader");
		assertEquals("File not exists", logs.get(0).msg);
		assertTrue(logs.get(1).msg.startsWith("Activity error = "));
	}
}

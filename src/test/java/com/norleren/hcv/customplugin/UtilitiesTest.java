/*
 * Tests the Utilities singleton's calls: opening a PDF, recording or picking a video, making a
 * video thumbnail, measuring, scaling and converting images, and reading a video's duration. Calls
 * that need an activity result go through ProxyActivity: Utilities asks the Unity activity to
 * start it, proxy() builds it from that intent, and the test reads the intent it started for a
 * result and answers with receiveResult. Outcomes reach Unity as HCVAndroidManager messages,
 * checked in order through unityMessages. MediaProvider, registered under the media store's
 * authority, turns content URIs into file paths, and each test works in a fresh temporary
 * directory.
 */
package com.norleren.hcv.customplugin;

import static com.norleren.hcv.customplugin.CustomUnityActivityTest.start;
import static com.norleren.hcv.customplugin.CustomUnityActivityTest.unityMessages;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	/** Plays the media store: each URI's DATA column is "/sdcard" + its path. */
	public static class MediaProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// The row has one value, so a query must ask for exactly one column; MatrixCursor
			// rejects a row whose length differs from the projection. Selection and sort are
			// ignored.
			cursor.addRow(new Object[] {"/sdcard" + uri.getPath()});
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	Activity unity;
	File dir;

	@Before
	public void startUnity() throws Exception {
		// A MAIN intent starts the Unity activity without sending any import message, so later
		// message lists hold only what Utilities sends.
		unity = start(new Intent(Intent.ACTION_MAIN)).get();
		dir = Files.createTempDirectory("utilities").toFile();
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
	}

	/** Starts the ProxyActivity that Utilities asked Unity's activity to start. */
	ProxyActivity proxy() {
		// Fails if Utilities started nothing, or something other than ProxyActivity.
		Intent intent = shadowOf(unity).getNextStartedActivity();
		assertEquals(ProxyActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
	}

	File png(int width, int height) throws Exception {
		File file = new File(dir, "a.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** "jpeg" when the file starts with JPEG's marker, then its decoded size. */
	static String jpegSize(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		// JPEG files begin with the bytes FF D8, so this tells a rewritten JPEG from the original
		// PNG.
		return (bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8 ? "jpeg " : "other ")
				+ bitmap.getWidth() + "x" + bitmap.getHeight();
	}

	@Test
	public void openPdfViewsAnExistingFileOnlyAndFinishes() throws Exception {
		File pdf = new File(dir, "a.pdf");
		pdf.createNewFile();
		Utilities.instance().openPDF(pdf.getPath());
		ProxyActivity proxy = proxy();
		Intent view = shadowOf(proxy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The proxy builds the same provider URI as Logic: authority, then "/root", then the
		// canonical path.
		assertEquals(Uri.parse("content://com.NORLEREN.HCVPLAYERmobile.provider/root" + pdf.getCanonicalPath()), view.getData());
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// The proxy finishes itself once the viewer is started.
		assertTrue(proxy.isFinishing());

		Utilities.instance().openPDF(new File(dir, "missing.pdf").getPath());
		proxy = proxy();
		// For a missing file nothing is started, but the proxy still finishes, as the next line
		// checks.
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void cameraCopiesTheVideoToTheCacheOrReportsACancel() throws Exception {
		File recorded = new File(dir, "recorded.mp4");
		// 1000 zero bytes stand in for the recorded video so the copy can be compared byte for
		// byte.
		Files.write(recorded.toPath(), new byte[1000]);
		Utilities.instance().promptToCamera(10, "clip.mp4");
		ProxyActivity proxy = proxy();
		IntentForResult camera = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.intent.getAction());
		// The limit given to promptToCamera is passed on as the capture intent's duration limit.
		assertEquals(10, camera.intent.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
		shadowOf(proxy).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recorded)));
		// The copy is expected in the cache directory under the name passed to promptToCamera.
		File copy = new File(unity.getCacheDir(), "clip.mp4");
		assertArrayEquals(Files.readAllBytes(recorded.toPath()), Files.readAllBytes(copy.toPath()));

		Utilities.instance().promptToCamera(0, "clip.mp4");
		proxy = proxy();
		camera = shadowOf(proxy).getNextStartedActivityForResult();
		// A limit of 0 leaves the extra out instead of sending 0.
		assertEquals(false, camera.intent.hasExtra(MediaStore.EXTRA_DURATION_LIMIT));
		// A cancel with no data must still be reported, with an empty message.
		shadowOf(proxy).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals(List.of("HCVAndroidManager.finishedPickingVideoFromCamera: " + copy.getPath(),
				"HCVAndroidManager.canceledPickingVideoFromCamera: "), unityMessages());
	}

	@Test
	public void galleryReportsTheMediaPathOrACancel() {
		Utilities.instance().promptToVideoFromGallery("clip.mp4");
		ProxyActivity proxy = proxy();
		IntentForResult gallery = shadowOf(proxy).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("video/*", gallery.intent.getType());
		// The media provider maps this URI to "/sdcard/external/video/media/7", the path Unity
		// receives.
		shadowOf(proxy).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/video/media/7")));

		Utilities.instance().promptToVideoFromGallery("clip.mp4");
		proxy = proxy();
		gallery = shadowOf(proxy).getNextStartedActivityForResult();
		// Even with RESULT_OK, a URI under an authority with no provider is expected to be
		// reported as a cancel.
		shadowOf(proxy).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/7")));
		assertEquals(List.of("HCVAndroidManager.finishedPickingVideoFromGallery: /sdcard/external/video/media/7",
				"HCVAndroidManager.canceledPickingVideoFromGallery: "), unityMessages());
	}

	@Test
	public void thumbnailIsAJpegInTheCacheOrNull() throws Exception {
		String video = new File(dir, "v.mp4").getPath();
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// Frame times are in microseconds, so the frame sits at 1 s, half the 2000 ms duration;
		// the test expects the thumbnail to be taken there.
		ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		Utilities.instance().getVideoThumbnail(video, "thumb.jpg");
		File thumb = new File(unity.getCacheDir(), "thumb.jpg");
		assertEquals("jpeg 64x48", jpegSize(thumb));

		// A path with no registered metadata yields no thumbnail, and Unity receives "null" in
		// place of a path.
		Utilities.instance().getVideoThumbnail(new File(dir, "unreadable.mp4").getPath(), "none.jpg");
		assertEquals(List.of("HCVAndroidManager.creatingThumbnailHasFinished: " + thumb.getPath(),
				"HCVAndroidManager.creatingThumbnailHasFinished: null"), unityMessages());
	}

	@Test
	public void imagesAreMeasuredScaledAndConvertedToJpeg() throws Exception {
		Utilities utilities = Utilities.instance();
		File image = png(40, 30);
		// The size comes back as "width,height".
		assertEquals("40,30", utilities.getImageSizeAtPath(image.getPath()));
		utilities.scaleImageAtPath(image.getPath(), 0.5f);
		// A factor of 0.5 turns 40x30 into 20x15, and the file is rewritten in place as JPEG.
		assertEquals("jpeg 20x15", jpegSize(image));

		image = png(40, 30);
		utilities.convertImageToJpegAtPath(image.getPath());
		// Conversion rewrites the file as JPEG and keeps its size.
		assertEquals("jpeg 40x30", jpegSize(image));

		// Robolectric normally decodes any bytes into a bitmap; turning that off makes the garbage
		// file fail to decode, which must give "-1,-1".
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Files.write(image.toPath(), "no image".getBytes());
		assertEquals("-1,-1", utilities.getImageSizeAtPath(image.getPath()));
	}

	@Test
	public void videoDurationIsInSecondsWithFraction() {
		ShadowMediaMetadataRetriever.addMetadata("/sdcard/v.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
		// The duration of 2500 ms must come back as 2.5 seconds exactly, hence the zero tolerance.
		assertEquals(2.5f, Utilities.instance().getVideoDurationAtPath("/sdcard/v.mp4"), 0f);
	}

	@Test
	public void getPathGivesTheDataColumnElseThePath() {
		// The proxy is built with type "none" only so getPath can be called on an instance.
		ProxyActivity proxy = Robolectric.buildActivity(ProxyActivity.class,
				new Intent().putExtra("type", "none")).setup().get();
		assertEquals("/sdcard/external/images/media/3", proxy.getPath(Uri.parse("content://media/external/images/media/3")));
		// With no provider for the authority, the URI's own path is returned.
		assertEquals("/a/b.png", proxy.getPath(Uri.parse("content://nobody/a/b.png")));
		// A null URI gives null rather than throwing.
		assertNull(proxy.getPath(null));
	}
}

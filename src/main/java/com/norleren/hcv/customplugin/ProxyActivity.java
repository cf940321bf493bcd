/*
 * Runs one native task per launch, chosen by the "type" extra: record a video with the camera app,
 * pick a video from the gallery, or open a local PDF. Utilities starts it with the extras. For the
 * two video cases the result arrives in onActivityResult, which hands a path or null to Utilities
 * and then finishes. The PDF case finishes right away. The type and the camera destination path
 * are kept in static fields and read again when the result arrives.
 */
package com.norleren.hcv.customplugin;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProxyActivity extends Activity {
    protected static String TAG = "HCVPlugin-Proxy";
    private static final int SELECT_PICTURE = 1;
    /**
     * Has the same value as SELECT_PICTURE, 1. The gallery request uses the literal 2, and
     * onActivityResult tells the two video cases apart by these numbers.
     */
    static final int REQUEST_VIDEO_CAPTURE = 1;

    public static final String RECORD_VIDEO = "record_video";
    public static final String VIDEO_FROM_GALLREY = "video_gallery";
    public static final String OPEN_PDF = "open_pdf";
    private static String _type;
    private static String _destinationFilePath;
    private String selectedImagePath;

    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        // The extras bundle and the "type" string must be present, because a launch without them
        // throws here.
        _type = this.getIntent().getExtras().getString("type");
        Log.i(TAG, "proxy recieved action " + _type);

        if (_type.equals(RECORD_VIDEO)) {
            _destinationFilePath = this.getIntent().getExtras().getString("path");
            int duration = this.getIntent().getExtras().getInt("duration", 0);

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // A duration of 0 or less, which is also the default when the extra is absent, leaves
            // the camera without a time limit.
            if (duration > 0) {
                takeVideoIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, duration);
            }
            startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
        } else if (_type.equals(VIDEO_FROM_GALLREY)) {
            Intent intent = new Intent();
            intent.putExtra("EXTRA_VIDEO_QUALITY", 0);
            intent.setType("video/*");

            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, 2);

        } else if (_type.equals(OPEN_PDF)) {
            String path = this.getIntent().getExtras().getString("path");
            File file = new File(path);
            // On API 24 and up, the file URI is swapped for a FileProvider content URI under the
            // authority made of the package name plus ".provider".
            if (file.exists()) {
                Uri uri = Uri.fromFile(file);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            } else {
                Log.i(TAG, "File does not exist");
            }
            // finish runs whether or not the file existed, so for a PDF the proxy closes straight
            // after handing off.
            finish();
        }
    }

    protected void handleVideoCamera(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            try {
                // The camera app returns a content URI. Its bytes are copied to the path given at
                // launch, 63 bytes per read, until read returns 0 or less.
                AssetFileDescriptor parcelFileDescriptor = getContentResolver().openAssetFileDescriptor(data.getData(), "r");
                InputStream parcelInputStream = parcelFileDescriptor.createInputStream();

                File destFilePath = new File(_destinationFilePath);
                OutputStream toStream = new FileOutputStream(destFilePath);

                byte[] buf = new byte[63];
                int size = -1;
                while ((size = parcelInputStream.read(buf)) > 0) {
                    toStream.write(buf, 0, size);
                }
                parcelInputStream.close();
                toStream.close();
                Log.i(TAG, "wrote file to: " + _destinationFilePath);
                Utilities.instance().finishedPickingVideoFromCamera(_destinationFilePath);

            } catch (IOException ex) {
                Log.i(TAG, "error saving video: " + ex.getMessage());
                Utilities.instance().finishedPickingVideoFromCamera(null);
            }
        } else {
            Utilities.instance().finishedPickingVideoFromCamera(null);
        }
    }

    protected void handleVideoFromGallery(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            Uri selectedVideoUri = data.getData();
            String[] projection = { MediaStore.Video.Media.DATA };
            String videoPath;

            // The picked video is not copied; its on-disk path is read from the MediaStore DATA
            // column of the first row of the query.
            Cursor cursor = getContentResolver().query(selectedVideoUri, projection, null, null, null);
            try {
                cursor.moveToFirst();
                videoPath = cursor.getString(cursor.getColumnIndex(projection[0]));
            } finally {
                cursor.close();
            }
            Utilities.instance().finishedPickingVideoFromGallery(videoPath);
        } else {
            Utilities.instance().finishedPickingVideoFromGallery(null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Exceptions thrown by either handler, such as from a null data intent or cursor, are
        // turned into the same null result, so Unity still gets a cancel message before finish.
        try {
            if (requestCode == REQUEST_VIDEO_CAPTURE) {
                handleVideoCamera(resultCode, data);
            }
            if (requestCode == 2) {
                handleVideoFromGallery(resultCode, data);
            }
        }catch (Exception e) {
            if(requestCode == REQUEST_VIDEO_CAPTURE){
                Utilities.instance().finishedPickingVideoFromCamera(null);
            }
            if(requestCode == 2){
                Utilities.instance().finishedPickingVideoFromGallery(null);
            }
        }
        finish();
    }

    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        // Returns the DATA column of the first row when the query gives a cursor, otherwise the
        // URI's own path; a null URI returns null.
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);

        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        }
        return uri.getPath();
    }
}

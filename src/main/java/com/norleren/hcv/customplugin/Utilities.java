/*
 * Links Unity script calls to native Android work. Its singleton starts ProxyActivity for
 * recording, gallery picking and PDF opening, and runs image and video helpers on files, changing
 * them in place. Results go back to Unity through UnitySendMessage to the HCVAndroidManager
 * object, and a null path becomes a canceled message. The Unity activity is found by reflection on
 * UnityPlayer.currentActivity, and the static _activity is used when that lookup fails.
 */
package com.norleren.hcv.customplugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Utilities {
    /**
     * Read as a fallback by getActivity when the reflected field is missing or reading it throws.
     */
    public static Activity _activity;
    private  Method _unitySendMessageMethod;
    protected static String TAG = "HCVPlugin";
    protected Class<?> _unityPlayerClass;
    protected Field _unityPlayerActivityField;
    

    // Singleton //////////
    private static Utilities _instance;
    /**
     * Creates the shared instance on the first call and returns that same instance on later calls.
     */
    public static Utilities instance() {
        if(_instance == null) {
            _instance = new Utilities();
        }
        return _instance;
    }

    /**
     * Each failed lookup is only logged and leaves its field null. A missing currentActivity field
     * makes getActivity fall back to _activity.
     */
    public Utilities() {
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        } catch (ClassNotFoundException ex) {
            Log.i(TAG, "could not find unity player class " + ex.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unknown exception occured locating getActivity() " + e.getMessage());
        }
    }

    protected Activity getActivity() {
        Activity activity = null;
        if (_unityPlayerActivityField != null) {
            try {
                // The field is static, so the argument passed to get is ignored. A null result is
                // logged but still returned.
                activity = (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
                if(activity == null) {
                    Log.e(TAG, "Something has gone terribly wrong. The Unity Activity does not exist.");
                }
            } catch (Exception e) {
                Log.i(TAG, "error getting current activity: " + e.getMessage());
                activity = Utilities._activity;
            }
        } else {
            activity = Utilities._activity;
        }
        return activity;
    }

    public void openPDF(String path) {
        // If getActivity() returns null, the startActivity call below throws.
        Intent intent = new Intent(getActivity(), ProxyActivity.class);
        intent.putExtra("type", ProxyActivity.OPEN_PDF);
        intent.putExtra("path",path);
        getActivity().startActivity(intent);
    }

    public void promptToCamera(int videoDurationLimit, String saveName) {
        Intent intent = new Intent(getActivity(), ProxyActivity.class);
        intent.putExtra("type", ProxyActivity.RECORD_VIDEO);
        // The destination is the app cache directory joined with saveName; for example, saveName
        // "clip.mp4" gives <cacheDir>/clip.mp4. ProxyActivity copies the recording there.
        String filePath = getActivity().getCacheDir().getAbsolutePath() + "/" + saveName;
        intent.putExtra("path", filePath);
        // Leaving the extra out makes ProxyActivity read its default of 0, which means no limit.
        if (videoDurationLimit > 0) {
            intent.putExtra("duration", videoDurationLimit);
        }
        getActivity().startActivity(intent);
    }

    public void promptToVideoFromGallery(String saveName) {
        Log.v(TAG, "Importing video from gallery native");
        Intent intent = new Intent(getActivity(), ProxyActivity.class);
        intent.putExtra("type", ProxyActivity.VIDEO_FROM_GALLREY);
        String filePath = getActivity().getCacheDir().getAbsolutePath() + "/" + saveName;
        intent.putExtra("path", filePath);
        getActivity().startActivity(intent);
    }

    public void getVideoThumbnail(String filePath, String saveName) {
        Log.v(TAG, "Creating video thumbnail");
        FileOutputStream out = null;
        try {
            String outFilePath = getActivity().getCacheDir().getAbsolutePath() + "/" + saveName;
            // A MINI_KIND frame is written to the cache file as JPEG at quality 100. If no
            // thumbnail can be made, thumb is null and the compress call throws, so Unity gets a
            // null path.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
            out = new FileOutputStream(outFilePath);
            thumb.compress(Bitmap.CompressFormat.JPEG,100,out);
            finishedCreatingThumbnail(outFilePath);
        }
        catch (Exception ex) {
            Log.w(TAG, ex.getMessage());
            finishedCreatingThumbnail( null);
        }
        finally {
            try{
                if (out != null)
                    out.close();
            }
            catch (IOException ex) {
                Log.w(TAG, ex.getMessage());
            }
        }
    }

    public void finishedPickingVideoFromCamera(String path) {
        Log.v(TAG, "Finished creating thumbnail");
        Log.v(TAG, "path: " + path);
        // A null path sends canceledPickingVideoFromCamera with an empty argument instead of the
        // path.
        if(path == null) {
            UnityPlayer.UnitySendMessage("HCVAndroidManager", "canceledPickingVideoFromCamera", "");
        } else {
            UnityPlayer.UnitySendMessage("HCVAndroidManager", "finishedPickingVideoFromCamera", path);
        }
    }

    public void finishedCreatingThumbnail(String path) {
        Log.v(TAG, "Finished creating thumbnail");
        UnityPlayer.UnitySendMessage("HCVAndroidManager", "creatingThumbnailHasFinished", path);
    }

    public void finishedPickingVideoFromGallery(String path) {
        if(path == null) {
            UnityPlayer.UnitySendMessage("HCVAndroidManager", "canceledPickingVideoFromGallery", "");
        } else {
            UnityPlayer.UnitySendMessage("HCVAndroidManager", "finishedPickingVideoFromGallery", path);
        }
    }

    public String getImageSizeAtPath(String path) {
        // With inJustDecodeBounds set, only the header is read and no pixels are allocated. The
        // size comes back as "width,height", for example "640,480", and an unreadable file gives
        // "-1,-1".
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        return imageWidth + "," + imageHeight;
    }

    public void scaleImageAtPath(String path, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Each side is multiplied by scale and truncated, so 1000x750 at 0.5 gives 500x375, with
        // filtering on. A scale that truncates a side to 0 makes createScaledBitmap throw.
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), true);

        FileOutputStream out = null;
        try {
            // The scaled image overwrites the original file as JPEG at quality 100.
            out = new FileOutputStream(path);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null)
                    out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void convertImageToJpegAtPath(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        FileOutputStream out = null;
        try {
            // The decoded image is written back over the same path as JPEG at quality 100, so the
            // file keeps its name but its format changes.
            out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try{
                if (out != null)
                    out.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // in seconds
    public float getVideoDurationAtPath(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);

        // METADATA_KEY_DURATION is a string in milliseconds, so 12500 becomes 12.5 seconds. A
        // missing value makes parseLong throw before release runs.
        long time = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return time/1000f;
    }


}

/*
 * A Cordova plugin that either crops an image at a given path or first gets one from the gallery
 * or camera and then crops it. execute stores the callback and target size; getPicture or
 * takePicture starts an activity, and onActivityResult sends its result on to beginCrop. The crop
 * activity's result reaches handleCrop, which sends the output file URI or an error to the stored
 * callback. The fields callbackContext, targetWidth, targetHeight and imageUri are shared across
 * these steps, so they must be set before each activity returns.
 */
package com.milera.plugins.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.soundcloud.android.crop.Crop;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CropPlugin extends CordovaPlugin {
    /**
     * Read from the applicationId preference, falling back to the package name; takePicture uses
     * it to build the FileProvider authority "<id>.provider".
     */
    private String applicationId;
    private static final int PHOTOLIBRARY = 0;
    private static final int CAMERA = 1;
    private static final int REQUEST_TAKE = 101;
    private int srcType = CAMERA;//0:图库 1:摄像头
    /**
     * Replaced on every execute call, so only the most recent call receives the crop result.
     */
    public CallbackContext callbackContext;

    /**
     * Set by takePicture and read back when the camera returns, because the camera writes to this
     * URI and not into the result intent.
     */
    private Uri imageUri;

    /**
     * When either size is not positive, beginCrop falls back to a square crop with no size limit.
     */
    private int targetWidth;
    private int targetHeight;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        this.callbackContext = callbackContext;
        this.applicationId = this.preferences.getString("applicationId", cordova.getActivity().getPackageName());
        if (action.equals("crop")) {
            try {
                String imagePath = args.getString(0);
                if (imagePath.indexOf("://") > 0) {
                    imagePath = imagePath.substring(imagePath.indexOf("://") + 3);
                }
                targetWidth = args.getInt(1);
                targetHeight = args.getInt(2);
                File srcFile = new File(imagePath);
                beginCrop(Uri.fromFile(srcFile));
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        } else if (action.equals("getPicture")) {
            try {
                // Arguments are source type, width and height; any type other than 0 opens the
                // camera.
                srcType = args.getInt(0);
                targetWidth = args.getInt(1);
                targetHeight = args.getInt(2);
                if (srcType == PHOTOLIBRARY) {
                    this.getPicture();
                } else {
                    this.takePicture();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
            }
            return true;
        }
        // Returning false tells Cordova the action is unknown.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            beginCrop(data.getData());
        } else if (requestCode == REQUEST_TAKE && resultCode == Activity.RESULT_OK) {
            // The camera result intent is not used, since the photo was written to imageUri.
            beginCrop(imageUri);
        } else if (requestCode == Crop.REQUEST_CROP && resultCode != Activity.RESULT_CANCELED) {
            handleCrop(resultCode, data);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A cancelled pick, capture or crop all report the same error.
            callbackContext.error("Selection cancelled.");
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // Cordova passes a fresh callback when the activity is rebuilt, and storing it lets the
        // pending result reach JavaScript.
        this.callbackContext = callbackContext;
        super.onRestoreStateForActivityResult(state, callbackContext);
    }

    /**********************************
     * Starting the crop Activity
     **********************************/

    private void beginCrop(Uri source) {
        // Every crop writes to the same cache file, so each result overwrites the one before it.
        Uri destination = Uri.fromFile(new File(cordova.getActivity().getCacheDir(), "cropped.jpg"));
        Intent crop;
        if (targetWidth > 0 && targetHeight > 0) {
            // Equal sides fix the aspect and cap the size, so 200x200 gives a 1:1 crop of at most
            // 200x200; 300x200 only caps the size and leaves the aspect free.
            crop = targetWidth == targetHeight ? Crop.of(source, destination).withAspect(targetWidth, targetHeight).withMaxSize(targetWidth, targetHeight).getIntent(cordova.getActivity()) : Crop.of(source, destination).withMaxSize(targetWidth, targetHeight).getIntent(cordova.getActivity());
        } else {
            crop = Crop.of(source, destination).asSquare().getIntent(cordova.getActivity());
        }
        cordova.startActivityForResult(this, crop, Crop.REQUEST_CROP);
    }

    private void getPicture() {
        // The OPENABLE category limits the picker to URIs that can be opened as a stream; the
        // result comes back under Crop.REQUEST_PICK.
        Intent getPictureIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        getPictureIntent.setAction(Intent.ACTION_GET_CONTENT);
        getPictureIntent.addCategory(Intent.CATEGORY_OPENABLE);
        cordova.startActivityForResult(this, getPictureIntent, Crop.REQUEST_PICK);
    }

    private String getTempDirectoryPath() {
        // Uses the app's cache folder on external storage when it is mounted, or else the internal
        // cache; mkdirs creates the folder if it is missing.
        File cache = null;
        // SD Card Mounted: /Android/data/<package_name>/cache/
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cache = new File(Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/" + cordova.getActivity().getPackageName() + "/cache/");
        } else {
            // Use internal storage
            cache = cordova.getActivity().getCacheDir();
        }

        // Create the cache directory if it doesn't exist
        cache.mkdirs();
        return cache.getAbsolutePath();
    }

    private void handleCrop(int resultCode, Intent result) {
        System.out.println("handleCrop--");
        if (resultCode == Activity.RESULT_OK) {
            System.out.println(Crop.getOutput(result));
            // The timestamp query makes each returned URI string unique, even though the cropped
            // file path is always the same.
            callbackContext.success(Crop.getOutput(result).toString() + "?" + System.currentTimeMillis());
        } else if (resultCode == Crop.RESULT_ERROR) {
            Throwable e = Crop.getError(result);
            // This default message is used when the crop library supplies no throwable.
            String msg = "图片裁剪失败";
            if (e != null) {
                msg = e.getMessage();
            }
            callbackContext.error(msg);
        }
    }

    private void takePicture() {
        Context context = cordova.getActivity();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same hidden file is reused for every capture and overwritten each time.
        File photoFile = new File(getTempDirectoryPath(), ".pic.jpg");
        // FileProvider throws IllegalArgumentException unless a provider with this authority is
        // declared and covers the file's path.
        imageUri = FileProvider.getUriForFile(cordova.getActivity(), applicationId + ".provider", photoFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Lets the camera app write to the shared URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // If no app can handle the capture intent, nothing is started and the callback is never
        // called.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            cordova.startActivityForResult(this, intent, REQUEST_TAKE);
        }
    }
}

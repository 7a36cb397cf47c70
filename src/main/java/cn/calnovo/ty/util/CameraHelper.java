/*
 * Starts the camera or the gallery picker with startActivityForResult. When the activity forwards
 * the result, it either decodes the picture at once or first sends it through the system crop
 * screen, then gives the bitmap to cameraListen. cameraFile and cropFile are fields because the
 * result arrives in a later onActivityResult call: openCamera and startCrop fill them before
 * starting the screens that write into them. The crop flag and the listener are read only when
 * results come back, so they can be set at any time before then. With no listener, the picture is
 * still decoded and then dropped.
 */
package cn.calnovo.ty.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.IOException;

/**
 * Takes a picture with the camera or picks one from the gallery, optionally lets the user crop
 * it to a square, and hands the decoded bitmap to the listener. The activity must pass its
 * onActivityResult calls to onActivityResult here.
 */
public class CameraHelper {

    /**
     * Receives each decoded or cropped picture; both delivery paths check for null, so it is never
     * called with null.
     */
    public interface CameraListen {
        void onBackBitmap(Bitmap bitmap);
    }

    /**
     * Must match the FileProvider declared in the manifest.
     */
    private static final String AUTHORITY = "cn.calnovo.ty.fileProvider";

    /**
     * Request codes of the camera, gallery and crop screens; the callers use others (1, 16, 23).
     */
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;
    private static final int REQUEST_CROP = 103;

    /**
     * Side in pixels of the square that cropping produces.
     */
    private static final int CROP_SIZE = 300;

    private final Activity activity;
    /**
     * Read when a camera or gallery result arrives, not when the screen opens, so changing it in
     * between changes what happens to that picture.
     */
    private boolean crop;
    private CameraListen cameraListen;
    /**
     * Where the camera writes the photo, and where the crop screen writes its result.
     */
    private File cameraFile;
    /**
     * Set by startCrop; it stays null until the first crop is started.
     */
    private File cropFile;

    public CameraHelper(Activity activity) {
        this.activity = activity;
    }

    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    public void setCameraListen(CameraListen cameraListen) {
        this.cameraListen = cameraListen;
    }

    public void openCamera() {
        try {
            // A new file each time, so the previous photo is not overwritten; on failure no screen
            // opens and cameraFile keeps its old value.
            cameraFile = new FileStorage().createIconFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app gets a FileProvider content Uri rather than a file path, and the grant
        // flags on the next line let it write there.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, AUTHORITY, cameraFile));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // Limits the picker to images; the chosen item's content Uri comes back as data.getData().
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, REQUEST_GALLERY);
    }

    /**
     * Acts only on its own request codes with RESULT_OK; anything else is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, picker or crop screen ends the flow here, with no callback.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case REQUEST_CAMERA:
                if (cameraFile == null) {
                    return;
                }
                if (crop) {
                    // The crop input is a FileProvider Uri again, so the crop screen can read the
                    // photo; the path without cropping decodes it in-process through a file Uri
                    // instead.
                    startCrop(FileProvider.getUriForFile(activity, AUTHORITY, cameraFile));
                } else {
                    backBitmap(Uri.fromFile(cameraFile));
                }
                break;
            case REQUEST_GALLERY:
                // Some pickers return no Intent or no Uri; then nothing is reported.
                Uri uri = data == null ? null : data.getData();
                if (uri == null) {
                    return;
                }
                if (crop) {
                    startCrop(uri);
                } else {
                    backBitmap(uri);
                }
                break;
            case REQUEST_CROP:
                // Croppers either write the output file or return a small bitmap as "data".
                Bitmap bitmap = cropFile == null ? null : BitmapFactory.decodeFile(cropFile.getPath());
                // The file is tried first, so a cropper that both wrote the file and returned data
                // yields the file's picture.
                if (bitmap == null && data != null) {
                    bitmap = data.getParcelableExtra("data");
                }
                if (bitmap != null && cameraListen != null) {
                    cameraListen.onBackBitmap(bitmap);
                }
                break;
        }
    }

    /**
     * Asks the system crop screen for a CROP_SIZE square. Without a crop screen on the device the
     * picture is handed back uncropped.
     */
    private void startCrop(Uri source) {
        try {
            // A different file from cameraFile, so cropping a camera photo never writes over its
            // own source.
            cropFile = new FileStorage().createIconFile();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Uri output = FileProvider.getUriForFile(activity, AUTHORITY, cropFile);
        // When no app on the device handles this action, startActivityForResult throws
        // ActivityNotFoundException and the catch below falls back.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // A 1:1 aspect with outputX and outputY both CROP_SIZE asks for a 300 x 300 result.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", CROP_SIZE);
        intent.putExtra("outputY", CROP_SIZE);
        intent.putExtra("scale", true);
        // Asks for the file in EXTRA_OUTPUT rather than a bitmap in the result; onActivityResult
        // still accepts either.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags cover the data Uri and the ClipData, so the output Uri goes there too.
        intent.setClipData(ClipData.newRawUri("output", output));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            // The uncropped source is decoded and delivered as if crop were false.
            backBitmap(source);
        }
    }

    /**
     * Decodes through BitmapUtil; a read failure or a null bitmap ends silently, without calling
     * the listener.
     */
    private void backBitmap(Uri uri) {
        Bitmap bitmap;
        try {
            bitmap = BitmapUtil.getBitmapFromUri(activity, uri);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if (bitmap != null && cameraListen != null) {
            cameraListen.onBackBitmap(bitmap);
        }
    }
}

/*
 * Shows one photo thumbnail for a form field, with a clear button and an empty-state text, and
 * tracks the image file behind it. startImageCapture picks a new timestamped .jpg path under the
 * temp image folder and launches either CameraPVActivity or the system camera to write there. When
 * the result returns, the host must call notifyDoneImagecapture to decode, rotate and show it;
 * setImage instead loads an existing file. Both paths raise the file's reference count in
 * RecordStoreManager, and dumpTempThumbnail lowers it again while bnewCapture is set. setImage
 * locks the activity to portrait and release returns it to sensor orientation.
 */
package com.fenvovel.tnt.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.form.CameraPVActivity;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.util.DataManager;
import com.fenvovel.tnt.util.RecordStoreManager;
import com.fenvovel.tnt.util.Util;

import java.io.File;

public class ImageCaptureView extends LinearLayout {
    private ImageView mImageView;
    private Button mClearBtn;
    /**
     * Decoded and possibly rotated copy of the image; null means the empty state is shown. It is
     * recycled whenever it is replaced or cleared.
     */
    private Bitmap thumbnail;
    private Uri mImageUri;
    private TextView mEmptyTextView;
    private Activity activity;
    int previousWidth;
    int previousHeight;
    /**
     * True while the current image has been captured or cleared and not yet saved; isImageNotSaved
     * reports it, and dumpTempThumbnail lowers the reference count only when it is set.
     */
    boolean bnewCapture;
    /**
     * Intent extra key that carries the target file path to CameraPVActivity.
     */
    public static final String FILE_PATH_STRING = "FILE_PATH_STRING";

    public ImageCaptureView(Activity context) {
        super(context);
        activity = context;
        init();
    }

    private void init() {
        // *create imageview with clear button
        View captureView = LayoutInflater.from(activity).inflate(R.layout.formimagecapture,
                null);
        addView(captureView);
        mImageView = (ImageView) captureView.findViewById(R.id.capturedimage);
        mClearBtn = (Button) captureView.findViewById(R.id.clearbtn);
        mClearBtn.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Setting bnewCapture first lets dumpTempThumbnail release the file reference,
                // even for an image loaded by setImage; clearing the Uri afterwards makes
                // getImagePath return an empty string.
                bnewCapture = true;

                // delete the old bitmap
                dumpTempThumbnail();
                mImageUri = null;

                updateViewStatus();
            }
        });
        // capture empty text
        mEmptyTextView = (TextView) captureView.findViewById(R.id.captureemptytext);
        thumbnail = null;
        bnewCapture = false;
        updateViewStatus();
    }

    /**
     * Frees the thumbnail and hides the image without touching the file reference count, then
     * gives orientation control back to the sensor.
     */
    public void release() {
        bnewCapture = false;
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
        mImageView.setVisibility(INVISIBLE);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    /**
     * Recycles the thumbnail and, only when one existed and bnewCapture is set, lowers the
     * reference count of its file and forgets the Uri. With no thumbnail nothing happens, so the
     * Uri is kept.
     */
    public void dumpTempThumbnail() {
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
            // for dump camera image
            if (mImageUri != null) {
                if (bnewCapture) {
                    RecordStoreManager.decFileDataRefCount(mImageUri.getPath());
                    mImageUri = null;
                }
            }
        }
    }

    /**
     * Switches between the image with its clear button and the empty text, based only on whether a
     * thumbnail exists.
     */
    private void updateViewStatus() {
        if (mImageView != null) {
            if (thumbnail != null) {
                mImageView.setImageBitmap(thumbnail);
                mImageView.setVisibility(VISIBLE);
                mClearBtn.setVisibility(VISIBLE);
                mEmptyTextView.setVisibility(GONE);
            } else {
                mImageView.setVisibility(GONE);
                mClearBtn.setVisibility(GONE);
                mEmptyTextView.setVisibility(VISIBLE);
            }
        }
    }

    public void startImageCapture(int requestCode) {
        try {
            // Marked as a new capture before dumping, so the reference held on the previous image
            // is released.
            bnewCapture = true;

            dumpTempThumbnail();

            String path = DataManager.getInstance().getImagePathTemp();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            // The file itself is not created here; the camera activity writes to this path. The
            // current time in milliseconds keeps names distinct within the folder.
            file = new File(file, System.currentTimeMillis() + ".jpg");
            mImageUri = Uri.fromFile(file);

        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Both branches deliver the result to the activity's onActivityResult with requestCode;
        // the preview activity gets a plain path, and the system camera gets a file Uri as
        // EXTRA_OUTPUT.
        if (((Device_Android) DeviceAbstraction.getInstance()).isGoodCameraPreview()) {
            // Use the in-app camera preview activity
            Intent i = new Intent(activity, CameraPVActivity.class);
            i.putExtra(FILE_PATH_STRING, mImageUri.getPath());
            activity.startActivityForResult(i, requestCode);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public boolean isImageNotSaved() {
        return bnewCapture;
    }

    public String getImagePath() {
        return mImageUri != null ? mImageUri.getPath() : "";
    }

    /**
     * Loads an already stored image at the given target size. The reference count is raised here,
     * so a later clear or new capture can balance it.
     */
    public void setImage(String uri, int width, int height) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (uri != null) {
            RecordStoreManager.incFileDataRefCount(uri);

            thumbnail = decodeImageFile(uri, width, height);

            // checkRotateImage works on the thumbnail field, so the decoded bitmap must be
            // assigned to it before this call.
            thumbnail = checkRotateImage();
        } else {
            thumbnail = null;
        }

        mImageUri = (new Uri.Builder()).path(uri).build();

        updateViewStatus();
    }

    /**
     * Called after the camera activity returns. It decodes at this view's current size, so the
     * view should already be laid out, and it leaves the capture flagged as unsaved.
     */
    public void notifyDoneImagecapture() {
        if (mImageUri != null) {
            thumbnail = decodeImageFile(mImageUri.getPath(), getWidth(), getHeight());

            thumbnail = checkRotateImage();

            updateViewStatus();

            RecordStoreManager.incFileDataRefCount(mImageUri.getPath());
            bnewCapture = true;
        }
    }

    /**
     * Decodes the file subsampled by getSampleSize to save memory, then asks the runtime for a
     * garbage collection. Returns whatever BitmapFactory gives, which is null if the file cannot
     * be decoded.
     */
    public static Bitmap decodeImageFile(String imageFilePath, int newWidth, int newHeight) {
        Options option = new Options();
        option.inSampleSize = getSampleSize(imageFilePath, newWidth, newHeight);

        Bitmap newBm = BitmapFactory.decodeFile(imageFilePath, option);

        // release memory here.
        Runtime.getRuntime().gc();
        return newBm;
    }

    /**
     * Turns a landscape thumbnail upright: 90 degrees when Util.getRotation reports 0 or throws,
     * otherwise 270. Square and portrait images are returned unchanged. The old bitmap is recycled
     * and the field replaced by the rotated copy.
     */
    protected Bitmap checkRotateImage() {
        // Rotate landscape images to portrait, depending on the current rotation
        if (thumbnail == null) {
            return thumbnail;
        }

        if (thumbnail.getWidth() > thumbnail.getHeight()) {
            Matrix matrix = new Matrix();
            int rotation = 0;

            try {
                rotation = Util.getRotation();
            } catch (Throwable e) {
                rotation = 0;
            }

            if (rotation == 0) {
                matrix.postRotate(90);
            } else {
                matrix.postRotate(270);
            }

            Bitmap rotateBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                    thumbnail.getHeight(), matrix, true);

            thumbnail.recycle();

            thumbnail = rotateBitmap;
        }

        return thumbnail;

    }

    /**
     * Scales uniformly by the smaller of the two ratios, so the image fits inside newWidth by
     * newHeight. Example: 1000x500 into 200x200 gives ratios 0.2 and 0.4, so both become 0.2 and
     * the result is 200x100.
     */
    public static Bitmap resizeImage(Bitmap rawImage, int newWidth, int newHeight) {

        float scaleWidth = ((float) newWidth) / rawImage.getWidth();
        float scaleHeight = ((float) newHeight) / rawImage.getHeight();
        if (scaleWidth > scaleHeight) {
            scaleWidth = scaleHeight;
        } else {
            scaleHeight = scaleWidth;
        }

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap newBm = Bitmap.createBitmap(rawImage, 0, 0, rawImage.getWidth(),
                rawImage.getHeight(), matrix, true);

        // The input bitmap is recycled, so callers must use only the returned one.
        rawImage.recycle();

        return newBm;
    }

    /**
     * Reads only the file's bounds and compares long side with long side and short side with short
     * side, so orientation doesn't matter. Example: a 3264x2448 photo for an 800x480 target gives
     * 3264/800 = 4 and 2448/480 = 5. The smaller value, 4, is used, so neither side drops below
     * the target.
     */
    private static int getSampleSize(String imageFilePath, int newWidth, int newHeight) {
        // read only the image bounds
        Options option = new Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFilePath, option);

        int fileSizeLong = Math.max(option.outWidth, option.outHeight);
        int fileSizeShort = Math.min(option.outWidth, option.outHeight);
        int previewWidthLong = Math.max(newWidth, newHeight);
        int previewWidthShort = Math.min(newWidth, newHeight);

        int longSize = fileSizeLong / previewWidthLong;
        int shortSize = fileSizeShort / previewWidthShort;
        return Math.min(longSize, shortSize);
    }
}

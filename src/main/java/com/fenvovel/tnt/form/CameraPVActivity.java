/*
 * Runs a full-screen camera screen that takes one picture and saves it as a JPEG at the path
 * passed in the intent. The camera is opened and configured in onResume through setCamera and
 * released in onPause, so it exists only while the activity is in the foreground. The surface
 * callbacks attach the preview, apply the preview size chosen in setCamera and start the preview,
 * so setCamera must have run before surfaceChanged. A button tap focuses if it can and then takes
 * the picture, and MyPictureCallback writes the file, sets the result and closes the activity.
 */
package com.fenvovel.tnt.form;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.fenvovel.tnt.R;
import com.fenvovel.tnt.devicelayer.Device_Android;
import com.fenvovel.tnt.framework.DeviceAbstraction;
import com.fenvovel.tnt.framework.TntActivity;
import com.fenvovel.tnt.help.HelpManager;
import com.fenvovel.tnt.ui.ImageCaptureView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class CameraPVActivity extends TntActivity implements SurfaceHolder.Callback {

    /**
     * One shared callback instance receives the JPEG bytes of every takePicture call, both with
     * and without auto focus.
     */
    MyPictureCallback m_PicCallback = new MyPictureCallback();
    private Size mPreviewSize;
    private Camera mCamera;
    private SurfaceView mPreview;
    /**
     * Destination file for the saved JPEG, taken from the launching intent's extra.
     */
    private String imagePath;
    /**
     * mbFinishCapture blocks a second capture; mbSupportAutoFocus is set in surfaceChanged and
     * read by the button handler.
     */
    private boolean mbFinishCapture, mbSupportAutoFocus;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mbFinishCapture = false;
        // remove title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // remove notification bar
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        imagePath = this.getIntent().getStringExtra(ImageCaptureView.FILE_PATH_STRING);

        setContentView(R.layout.cameraview);
        Button captureBtn = (Button) findViewById(R.id.capture_btn);
        captureBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The flag is set on the first tap and never cleared here, so only one capture
                // starts per activity instance even if the user taps again. Without a camera a
                // tap does nothing.
                if (!mbFinishCapture && mCamera != null) {
                    mbFinishCapture = true;
                    if (mbSupportAutoFocus) {
                        mCamera.autoFocus(new AutoFocusCallback() {
                            // called after auto focus, then capture
                            public void onAutoFocus(boolean success, Camera camera) {
                                mCamera.takePicture(null, null, m_PicCallback);
                            }
                        });
                    } else {
                        // Just capture directly
                        mCamera.takePicture(null, null, m_PicCallback);
                    }
                }
            }
        });

        mPreview = (SurfaceView) findViewById(R.id.capture_preview);
        SurfaceHolder mHolder = mPreview.getHolder();
        mHolder.addCallback(this); // the activity receives the surface callbacks
        // Push-buffer type lets the camera draw preview frames straight into this surface.
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is reopened on every resume because onPause releases it.
        setCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCamera != null) {
            // Releasing here frees the camera for other apps; nulling the field makes the surface
            // and button handlers skip their camera calls.
            mCamera.release();
            mCamera = null;
        }
    }

    public void setCamera() {
        // Camera.open with no argument opens the first back-facing camera and returns null when
        // there is none, which the checks below handle.
        mCamera = Camera.open();
        if (mCamera != null) {
            List<Size> mSupportedPreviewSizes = mCamera.getParameters().getSupportedPreviewSizes();
            List<Size> mSupportedPictureSizes = mCamera.getParameters().getSupportedPictureSizes();
            Size previewSize = null;
            //preview size
            final int IDEAL_PREVIEW_SURFACE_WIDTH = 1000;
            final int IDEAL_PREVIEW_SURFACE_HEIGHT = 800;
            final int IDEAL_PICTURE_WIDTH = 1000;
            final int IDEAL_PICTURE_HEIGHT = 800;
            if (mSupportedPreviewSizes != null) {
                previewSize = getOptimalSize(mSupportedPreviewSizes, IDEAL_PREVIEW_SURFACE_WIDTH,
                                             IDEAL_PREVIEW_SURFACE_HEIGHT);
                // Kept in a field because the preview size can only be applied in surfaceChanged,
                // once the surface exists.
                mPreviewSize = previewSize;
            }
            // picture size
            if (mSupportedPictureSizes != null) {
                Size pictureSize = getOptimalSize(mSupportedPictureSizes, IDEAL_PICTURE_WIDTH,
                                                  IDEAL_PICTURE_HEIGHT);
                Camera.Parameters mParameters = mCamera.getParameters();
                mParameters.setPictureSize(pictureSize.width, pictureSize.height);
                // Auto flash lets the camera decide whether to fire the flash for each picture.
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);

                mCamera.setParameters(mParameters);
            }
        }
        // Call system method to set camera display paramter
        if (mCamera != null)
            ((Device_Android) DeviceAbstraction.getInstance()).setCameraDisplayOrientation(mCamera);
    }

    /**
     * Picks a size by pixel count. First pass: the smallest size with at least wid*hei pixels,
     * e.g. ideal 800000 with 640x480, 1280x720 and 1920x1080 gives 1280x720 (921600). If none is
     * large enough, the second pass takes the size with the smallest difference, e.g. 640x480
     * (difference 492800) beats 320x240 (723200). Strict comparisons keep the first of equal
     * candidates.
     */
    private Size getOptimalSize(List<Size> sizes, int wid, int hei) {
        Size optimalSize = null;
        int IDEAL_PIXSIZE = wid * hei;
        long MATCH_RATIO = 8388608L;

        if (sizes == null) {
            return null;
        }

        // smallest size that is at least the ideal pixel count
        for (Size size : sizes) {
            if (size.height * size.width >= IDEAL_PIXSIZE 
                    && size.width * size.height < MATCH_RATIO) {
                optimalSize = size;
                // Lowering the bound to this size's pixel count makes later sizes win only if they
                // are smaller yet still large enough.
                MATCH_RATIO = size.width * size.height;               
            }
        }

        if (optimalSize == null) {

            // pick the size closest in pixel count
            MATCH_RATIO = 8388608;

            for (Size size : sizes) {
                int delta = Math.abs(size.height * size.width - IDEAL_PIXSIZE);
                if (delta < MATCH_RATIO) {
                    MATCH_RATIO = delta;
                    optimalSize = size;
                }
            }
        }
        Log.v("CameraPVActivity", "optimalSize.height:" + optimalSize.height + " optimalSize.width:" + optimalSize.width);
        return optimalSize;
    }

    /**
     * Connecting the holder is what makes frames appear; on IOException the stack trace is printed
     * and no preview is shown.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (null != mCamera) {
                mCamera.setPreviewDisplay(holder);
            }
        } catch (IOException exception) {
            exception.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (null != mCamera) {
            // Stops frames once the surface they were drawn into is gone.
            mCamera.stopPreview();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Applies the preview size chosen in setCamera and records whether auto focus exists; the
        // capture button reads that flag. Without a camera there is nothing to apply.
        if (null == mCamera) {
            return;
        }
        Camera.Parameters parameters = mCamera.getParameters();
        // Uses the size stored by setCamera, so that method must have found supported preview
        // sizes before the surface changed.
        parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        ((Device_Android) DeviceAbstraction.getInstance()).setCameraZoom(parameters);

        List<String> focusModes = parameters.getSupportedFocusModes();
        // Auto focus mode is set only when supported; otherwise the button takes the picture
        // without a focus step.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            mbSupportAutoFocus = true;
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        } else {
            mbSupportAutoFocus = false;
        }
        mCamera.setParameters(parameters);
        // Preview starts only after all parameters are applied, so it runs with the chosen size
        // and focus mode.
        mCamera.startPreview();
    }

    @Override
    public int getHelpId() {
        return HelpManager.INDEX_FORM;
    }

    /**
     * Receives the JPEG data because it is passed as the third takePicture argument.
     */
    public class MyPictureCallback implements PictureCallback {
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decodes the camera's JPEG bytes into a bitmap so they can be recompressed at a fixed
            // quality.
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            File myCaptureFile = new File(imagePath);
            try (BufferedOutputStream bos =
                    new BufferedOutputStream(new FileOutputStream(myCaptureFile))) {
                // Recompresses at quality 80 into the buffered stream, which try-with-resources
                // closes after the flush.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                bos.flush();
                bm.recycle();
                // RESULT_OK tells the caller the file at imagePath was written.
                setResult(RESULT_OK);
                finish();
            } catch (FileNotFoundException e) {
                // A file that cannot be opened is reported as a missing SD card; the activity
                // closes only after the user taps OK.
                showInfo(getString(R.string.WARNING), getString(R.string.NO_SDCARD),
                         getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                e.printStackTrace();
            } catch (Exception e) {
                // Any other failure closes the activity without setting a result, so the caller
                // receives RESULT_CANCELED.
                e.printStackTrace();
                finish();
            }
        }
    }

}

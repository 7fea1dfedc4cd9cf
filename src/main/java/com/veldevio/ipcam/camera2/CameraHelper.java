/*
 * Opens a Camera2 device by list index and streams YUV_420_888 frames from an ImageReader to a
 * CameraDataCallback, optionally also drawing to a preview surface. The setup is asynchronous:
 * open() asks the camera service to open the device, onOpened stores it and calls openSession(),
 * which builds the reader and the capture session, and onConfigured starts a repeating record
 * request. Call setSurface before open, because the surface list is fixed when the session is
 * created. setZoom depends on mRecordBuilder and mSession, which exist only after onConfigured has
 * run. All callbacks get a null Handler, so they run on the calling thread's Looper.
 */
package com.veldevio.ipcam.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraHelper {
    private static final String TAG = "CameraHelper";

    CameraDevice mDevice;

    Surface mView;

    CameraCharacteristics characteristics;

    Context mContext;

    int mWidth;
    int mHeight;
    int mFps;        // desired frame rate
    /**
     * A position in getCameraIdList(), not the camera id string itself.
     */
    int mIndex;
    CameraDataCallback mCallback;

    /**
     * Rebuilt by each openSession call. Its surface is a target of every record request.
     */
    ImageReader mRecorderReader;
    /**
     * Null until onConfigured, so createRecordRequest and setZoom work only after the session is
     * configured.
     */
    CameraCaptureSession mSession;
    /**
     * Kept so that setZoom can change the crop region and resubmit the same record request.
     */
    CaptureRequest.Builder mRecordBuilder;


    public CameraHelper(Context ctx) {
        mContext = ctx;
    }

    /**
     * Returns -1 only when the CAMERA permission is missing, and 0 otherwise, even when a
     * CameraAccessException is caught. The device opens later, in mStateCallback. An index past
     * the end of the id list throws ArrayIndexOutOfBoundsException. The characteristics are read
     * before the permission check, so setZoom can use them even when -1 is returned.
     */
    public int open(int width, int height, int fps, int camera_index) {

        mWidth = width;
        mHeight = height;
        mFps = fps;
        mIndex = camera_index;
        // open Camera
        CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {

            String[] ids = manager.getCameraIdList();
            String cameraId = ids[camera_index];
            characteristics = manager.getCameraCharacteristics(cameraId);

            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return -1;
            }
            manager.openCamera(cameraId, mStateCallback, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Only onOpened moves the pipeline on. Disconnect and error just log and leave mDevice and the
     * session as they were.
     */
    public CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            Log.e(TAG, "onOpened");

            mDevice = camera;
            openSession();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.e(TAG, "onDisconnected");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Log.e(TAG, "onError");
        }
    };


    void createRecorderReader() {

        // With maxImages 2 the reader can hold at most two images, so every acquired image has to
        // be closed for frames to keep arriving.
        mRecorderReader = ImageReader.newInstance(mWidth, mHeight, ImageFormat.YUV_420_888, 2);
        mRecorderReader.setOnImageAvailableListener(mImageListener, null);

    }


    /**
     * Sends a TEMPLATE_RECORD repeating request to the reader and, if set, to mView. Both targets
     * have to be among the surfaces given to createCaptureSession, so mView must not change
     * between openSession and this call.
     */
    public void createRecordRequest() {
        try {
            mRecordBuilder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

            mRecordBuilder.addTarget(mRecorderReader.getSurface());
            if (mView != null) {
                mRecordBuilder.addTarget(mView);
            }
            // Finally, we start displaying the camera preview.
            mSession.setRepeatingRequest(mRecordBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }


    ImageReader.OnImageAvailableListener mImageListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader reader) {

            // acquireLatestImage skips older queued frames, so a slow callback drops frames
            // instead of building up latency.
            Image image = reader.acquireLatestImage();

            if (image != null ){
                if (mCallback != null) {

                    // Y/U/V row strides followed by image width and height
                    int[] row_stride = new int[5];
                    Image.Plane[] planes = image.getPlanes();

                    row_stride[0] = planes[0].getRowStride();
                    row_stride[1] = planes[1].getRowStride();
                    row_stride[2] = planes[2].getRowStride();
                    row_stride[3] = image.getWidth();
                    row_stride[4] = image.getHeight();
                    // The sensor timestamp is divided by 1000, so 5,000,000 reaches the callback
                    // as 5000. The plane buffers are valid only until image.close below, so the
                    // callback must use or copy them before it returns.
                    mCallback.onVideoData2(planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(), row_stride, image.getTimestamp()/1000);
                }
                // The image is closed even when no callback is set. Without this, the two-image
                // reader would stop delivering after two frames.
                image.close();
            }

        }
    };

    /**
     * Surfaces are listed preview first, then the reader. A new reader is created on each call.
     */
    void openSession() {


        createRecorderReader();

        List<Surface> surfaces = new ArrayList<>();

        if (null != mView) {
            surfaces.add(mView);
        }

        surfaces.add(mRecorderReader.getSurface());

        try {

            // If configuration fails nothing is done, so mSession stays null and no frames flow.
            mDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(CameraCaptureSession session) {

                    mSession = session;
                    createRecordRequest();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {

                }

            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the repeating request with a preview request aimed only at mView, so frames stop
     * reaching the reader. It needs a non-null mView and a configured session.
     */
    void createRequest() {

        try {

            CaptureRequest.Builder builder = mDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            builder.addTarget(mView);

            builder.set(CaptureRequest.CONTROL_MODE, 1);

            mSession.setRepeatingRequest(builder.build(), null, null);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Takes effect only for sessions created after this call.
     */
    public void setSurface(Surface view) {
        mView = view;
    }


    /**
     * The callback is read on every frame, so it can be set or replaced at any time.
     */
    public void setDataCallback(CameraDataCallback callback) {
        mCallback = callback;
    }

    /**
     * The session closes before the device, then the recorder reader, and each close is skipped
     * if that object was never created.
     */
    public void close() {

        if (mSession != null) {
            mSession.close();
        }

        if (mDevice != null) {
            mDevice.close();
        }

        if (mRecorderReader != null) {
            mRecorderReader.close();
        }
    }

    /**
     * The crop keeps the centre of the sensor array. Each half-extent is 0.5 × size / zoomLevel.
     * For a 4000x3000 array at zoom 2 this gives centre (2000,1500) and half-sizes 1000 and 750,
     * so the crop is (1000,750,3000,2250), half the size in each dimension. A zoom of 1 gives the
     * full array.
     */
    public void  setZoom(float zoomLevel ){
        // Obtain the active array size from the CameraCharacteristics.
        Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // Calculate the crop area based on the zoom level.
        int centerX = activeArraySize.width() / 2;
        int centerY = activeArraySize.height() / 2;
        int cropWidth = (int) (activeArraySize.width() * 0.5f / zoomLevel);
        int cropHeight = (int) (activeArraySize.height() * 0.5f / zoomLevel);
        Rect zoomRect = new Rect(
                centerX - cropWidth,
                centerY - cropHeight,
                centerX + cropWidth,
                centerY + cropHeight
        );
        // Set the crop region in CaptureRequest for preview.
        mRecordBuilder.set(CaptureRequest.SCALER_CROP_REGION, zoomRect);
        // Apply the new CaptureRequest to the CameraCaptureSession.
        try {
            // Replaces the running request, so the new crop applies to the frames that follow.
            mSession.setRepeatingRequest(mRecordBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
}

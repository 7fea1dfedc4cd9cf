/*
 * Reports a digital zoom range {1, max} for the first front-facing camera, or for the first camera
 * with any other known facing, by scanning the camera list in order.
 */
package com.veldevio.ipcam.camera2;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

public class CameraZoomUtil {
    /**
     * Returns {0, 0} when there are no cameras. If no camera matches the requested facing, the
     * range of the last camera scanned is left in the result.
     */
    public static float[] getCameraZoomRange(Context context, boolean isFront) {
        float[] zoomRange = new float[2];
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            for (String cameraId : cameraIdList) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                //是否可分辨前后镜头
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                float minZoom = 1f;//最小焦距
                Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);//最大焦距
                if (maxZoom == null) {
                    maxZoom = minZoom;//如果最大焦距为空 定义相机必须支持的实际变焦因子
                }
                // Written before the facing test, so each scanned camera overwrites the result
                // until the loop breaks.
                zoomRange[0] = minZoom;
                zoomRange[1] = maxZoom;
                if (isFront ) {//如果是前置镜头
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                        break;
                    }
                    continue;
                }
                //如果是后镜头
                if (facing != null && facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    break;
                }
            }
        } catch (CameraAccessException e) {
            Log.e("CameraZoomRange", "无法访问相机", e);
        }
        return zoomRange;
    }

}

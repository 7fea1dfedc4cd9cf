/*
 * Receives one camera frame as Y, U and V plane buffers, their strides and a timestamp.
 */
package com.veldevio.ipcam.camera2;

import java.nio.ByteBuffer;

public interface CameraDataCallback {
    public void onVideoData2(ByteBuffer y, ByteBuffer u, ByteBuffer v, int[] rowStride, long timestamp);
}

package com.veldevio.ipcam.sdk.model;

/**
 * 变焦信息
 */
public class ZoomInfo {
    public String cameraID;          // 摄像头ID
    /**
     * Each array is null until assigned, and no length is enforced.
     */
    public float[] backRatioRange;   // 主摄变焦范围
    public float[] frontRatioRange;  // 前摄变焦范围
}

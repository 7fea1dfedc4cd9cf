/*
 * Carries the parameters of one live stream as public mutable fields with no constructor logic or
 * validation, so unassigned ints read 0 and url reads null; toString prints every field.
 */
package com.veldevio.ipcam.sdk.model;

/**
 * 直播流信息数据模型
 */
public class StreamInfo {
    public String url;              // 流URL
    public int width;              // 视频宽度
    public int height;             // 视频高度  
    public int fps;                // 帧率
    public int bitrate;            // 码率
    public int mediaType;          // 媒体类型
    public int videoIndex;         // 视频索引
    
    @Override
    public String toString() {
        return "StreamInfo{" +
                "url='" + url + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", fps=" + fps +
                ", bitrate=" + bitrate +
                ", mediaType=" + mediaType +
                ", videoIndex=" + videoIndex +
                '}';
    }
}

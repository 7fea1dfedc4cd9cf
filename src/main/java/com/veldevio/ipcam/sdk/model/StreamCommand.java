package com.veldevio.ipcam.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流媒体启动指令
 * toJson 的键与 StreamInfo 的字段名一致，摄像头端据此映射成 StreamInfo
 */
public class StreamCommand {
    private int fps;
    private int width;
    private int height;
    private int bitrate;
    private int videoIndex;
    private int mediaType;

    public JSONObject toJson() throws JSONException {
        JSONObject command = new JSONObject();
        command.put("fps", this.fps);
        command.put("width", this.width);
        command.put("height", this.height);
        command.put("bitrate", this.bitrate);
        command.put("videoIndex", this.videoIndex);
        command.put("mediaType", this.mediaType);
        return command;
    }

    // Setters
    public void setFps(int fps) {
        this.fps = fps;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setVideoIndex(int videoIndex) {
        this.videoIndex = videoIndex;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }
}

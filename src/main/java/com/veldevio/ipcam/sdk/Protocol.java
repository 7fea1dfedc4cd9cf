/*
 * Shared int codes for video source indices, media type flags, player message codes and control
 * commands.
 */
package com.veldevio.ipcam.sdk;

public class Protocol {
    public static final int RC_VIDEO_INDEX_CAM_BACK = 0x00000000;
    public static final int RC_VIDEO_INDEX_CAM_FRONT = 0x00000001;
    /**
     * 0x10 keeps the screen source apart from the camera indices 0 and 1.
     */
    public static final int RC_VIDEO_INDEX_SCREEN_MAIN = 0x00000010;

    public static final int MEDIA_TYPE_VIDEO = 0x00000001;
    public static final int MEDIA_TYPE_AUDIO = 0x00000002;
    /**
     * VIDEO_AUDIO is the bitwise OR of VIDEO and AUDIO: 0x1 | 0x2 = 0x3.
     */
    public static final int MEDIA_TYPE_VIDEO_AUDIO = 0x00000003;

    public static final int RC_PLAYER_MSG_SET_VIDEO_SIZE = 0;
    public static final int RC_PLAYER_MSG_DISCONNECT = 1;   /* 连接丢失*/
    public static final int RC_PLAYER_MSG_PREPARE_SUCCESS = 2;
    public static final int RC_PLAYER_MSG_PREPARE_FAILED = 3;
    public static final int RC_PLAYER_MSG_RENDERING_START = 4;
    // 正在重连提示
    public static final int RC_PLAYER_MSG_RECONNECTING = 5;

    public static final int RC_CTRL_ZOOM = 0x00000001;
    public static final int RC_CTRL_ZOOM_RATIO = 0x00000002;
    public static final int RC_CTRL_TORCH = 0x00000003;
}

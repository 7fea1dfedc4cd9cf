package com.veldevio.ipcam.playback.player;

import android.content.Context;

/**
 * 视频播放器工厂类
 * 根据播放器类型创建对应的播放器实例
 */
public class VideoPlayerFactory {

    public enum PlayerType {
        EXO_PLAYER,    // ExoPlayer
        MEDIA_PLAYER   // Android原生MediaPlayer
    }

    /**
     * 根据播放器类型创建播放器实例
     * @param context 上下文
     * @param playerType 播放器类型
     * @return IVideoPlayer实例
     */
    public static IVideoPlayer createPlayer(Context context, PlayerType playerType) {
        // A null type throws NullPointerException at the switch, before any case is tried.
        switch (playerType) {
            case EXO_PLAYER:
                return new ExoVideoPlayer(context);
            case MEDIA_PLAYER:
                return new MediaVideoPlayer(context);
            default:
                // This cannot be reached with the current constants. It fails fast if a new type
                // is added without a case here.
                throw new IllegalArgumentException("Unsupported player type: " + playerType);
        }
    }

    /**
     * 创建默认播放器（ExoPlayer）
     * @param context 上下文
     * @return IVideoPlayer实例
     */
    public static IVideoPlayer createDefaultPlayer(Context context) {
        // ExoPlayer is the default. Use createPlayer to pick MediaPlayer explicitly.
        return createPlayer(context, PlayerType.EXO_PLAYER);
    }
}

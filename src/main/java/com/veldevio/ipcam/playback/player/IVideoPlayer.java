package com.veldevio.ipcam.playback.player;

import android.view.View;

/**
 * 统一的视频播放器接口
 * 支持ExoPlayer和Android原生MediaPlayer两种实现
 */
public interface IVideoPlayer {

    /**
     * 播放器状态监听器
     */
    interface PlayerListener {
        /**
         * 播放器准备完成
         */
        void onPlayerReady();

        /**
         * 播放状态改变
         * @param isPlaying true表示正在播放，false表示暂停
         */
        void onPlaybackStateChanged(boolean isPlaying);

        /**
         * 播放结束
         */
        void onPlaybackEnded();

        /**
         * 播放错误
         * @param error 错误信息
         */
        void onPlayerError(String error);
    }

    /**
     * 设置播放器状态监听器
     * @param listener 监听器实例
     */
    void setPlayerListener(PlayerListener listener);

    /**
     * 获取播放器视图组件
     * @return View实例，可添加到布局中显示
     */
    View getPlayerView();

    /**
     * 准备媒体源
     * @param filePath 视频文件路径
     */
    void prepareMediaSource(String filePath);

    /**
     * 开始播放
     */
    void play();

    /**
     * 暂停播放
     */
    void pause();

    /**
     * 停止播放并重置到开始位置
     */
    void stop();

    /**
     * 跳转到指定位置
     * @param positionMs 位置时间（毫秒）
     */
    void seekTo(long positionMs);

    /**
     * 获取当前播放位置
     * @return 当前位置（毫秒）
     */
    long getCurrentPosition();

    /**
     * 获取视频总时长
     * @return 总时长（毫秒）
     */
    long getDuration();

    /**
     * 判断是否正在播放
     * @return true表示正在播放，false表示暂停或停止
     */
    boolean isPlaying();

    /**
     * 判断是否已准备好播放
     * @return true表示已准备好，false表示未准备
     */
    boolean isPrepared();

    /**
     * 释放播放器资源
     */
    void release();
}

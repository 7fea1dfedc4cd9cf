/*
 * Adapts the platform VideoView to the IVideoPlayer interface. The constructor creates the view
 * and registers prepared and error listeners on it. prepareMediaSource hands a file URI to the
 * view. When the view has prepared, the prepared callback keeps the MediaPlayer, marks the player
 * ready, attaches completion and error handlers to it and sends onPlayerReady. Playback goes
 * through the VideoView, while play, pause and stop report playing-state changes to the listener
 * themselves; isPrepared gates play, seek and the position and duration queries.
 */
package com.veldevio.ipcam.playback.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import java.io.File;

/**
 * Android原生MediaPlayer实现的视频播放器
 */
public class MediaVideoPlayer implements IVideoPlayer {
    private static final String TAG = "MediaVideoPlayer";
    
    private final Context context;
    private VideoView videoView;
    private MediaPlayer mediaPlayer;
    private PlayerListener playerListener;
    /**
     * Set true only by the prepared callback; cleared by a new source and by release.
     */
    private boolean isPrepared = false;
    /**
     * Playing state is tracked by hand here instead of being read from VideoView. It changes only
     * through play, pause, stop, a new source, completion, error and release.
     */
    private boolean isPlaying = false;

    public MediaVideoPlayer(Context context) {
        this.context = context;
        initializePlayer();
    }

    /**
     * 初始化MediaPlayer
     */
    private void initializePlayer() {
        // 创建VideoView作为媒体播放器的视图容器
        videoView = new VideoView(context);
        
        // 设置VideoView的准备完成监听器
        videoView.setOnPreparedListener(mp -> {
            // The MediaPlayer is kept so release can free it directly.
            mediaPlayer = mp;
            isPrepared = true;
            
            // 设置MediaPlayer的完成监听器
            mediaPlayer.setOnCompletionListener(mp1 -> {
                // At completion the playing flag is cleared, but onPlaybackStateChanged is not
                // called, so the listener learns of the stop only through onPlaybackEnded.
                isPlaying = false;
                Log.d(TAG, "MediaPlayer playback ended");
                if (playerListener != null) {
                    playerListener.onPlaybackEnded();
                }
            });
            
            // 设置MediaPlayer的错误监听器
            mediaPlayer.setOnErrorListener((mp1, what, extra) -> {
                // Returning true marks the error as handled, so MediaPlayer does not follow it
                // with a completion callback.
                isPlaying = false;
                Log.e(TAG, "MediaPlayer error: what=" + what + ", extra=" + extra);
                if (playerListener != null) {
                    playerListener.onPlayerError("MediaPlayer错误: " + what + "/" + extra);
                }
                return true; // 返回true表示已处理错误
            });
            
            Log.d(TAG, "MediaPlayer ready");
            // Sent once for each prepared source, after the handlers above are in place.
            if (playerListener != null) {
                playerListener.onPlayerReady();
            }
        });
        
        // 设置VideoView的错误监听器
        videoView.setOnErrorListener((mp, what, extra) -> {
            // Unlike the MediaPlayer error handler, this one reports the error but leaves
            // isPlaying and isPrepared unchanged.
            Log.e(TAG, "VideoView error: what=" + what + ", extra=" + extra);
            if (playerListener != null) {
                playerListener.onPlayerError("VideoView错误: " + what + "/" + extra);
            }
            return true; // 返回true表示已处理错误
        });
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    @Override
    public View getPlayerView() {
        return videoView;
    }

    @Override
    public void prepareMediaSource(String filePath) {
        try {
            // 创建文件URI
            Uri videoUri = Uri.fromFile(new File(filePath));
            
            // 设置视频路径
            videoView.setVideoURI(videoUri);
            
            // VideoView prepares asynchronously once its surface exists, so the view must be in a
            // layout before isPrepared can become true. The new URI also stops the old playback.
            isPrepared = false;
            isPlaying = false;
            Log.d(TAG, "Preparing MediaPlayer media source: " + filePath);
            
        } catch (Exception e) {
            // A failure while setting the URI is logged and sent to onPlayerError, and both flags
            // keep the values they had.
            Log.e(TAG, "Error preparing MediaPlayer media source", e);
            if (playerListener != null) {
                playerListener.onPlayerError("准备播放文件失败: " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {
        // Dropped before preparation; otherwise the flag and the listener report playing as soon
        // as start is called, without waiting for frames.
        if (videoView != null && isPrepared) {
            videoView.start();
            isPlaying = true;
            if (playerListener != null) {
                playerListener.onPlaybackStateChanged(true);
            }
        }
    }

    @Override
    public void pause() {
        // When VideoView reports it cannot pause, nothing changes: no pause, no flag update, no
        // callback.
        if (videoView != null && videoView.canPause()) {
            videoView.pause();
            isPlaying = false;
            if (playerListener != null) {
                playerListener.onPlaybackStateChanged(false);
            }
        }
    }

    @Override
    public void stop() {
        if (videoView != null) {
            // Not gated on isPrepared, so it always clears the flag and reports false; the source
            // stays loaded and isPrepared keeps its value.
            videoView.pause();
            videoView.seekTo(0);
            isPlaying = false;
            if (playerListener != null) {
                playerListener.onPlaybackStateChanged(false);
            }
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (videoView != null && isPrepared) {
            // VideoView takes the position as an int of milliseconds, so the long is narrowed
            // here.
            videoView.seekTo((int) positionMs);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (videoView != null && isPrepared) {
            return videoView.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (videoView != null && isPrepared) {
            return videoView.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // Returns the tracked flag, not VideoView's own state, so it reflects only the events
        // listed on the field.
        return videoView != null && isPlaying;
    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void release() {
        if (videoView != null) {
            // The later release of the kept MediaPlayer is wrapped so a failure there is only
            // logged and the fields below are still reset.
            videoView.stopPlayback();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "Error releasing MediaPlayer", e);
            }
            // Nulled so the next prepared callback stores a fresh MediaPlayer and release does not
            // touch this one again.
            mediaPlayer = null;
        }
        isPrepared = false;
        isPlaying = false;
    }
}

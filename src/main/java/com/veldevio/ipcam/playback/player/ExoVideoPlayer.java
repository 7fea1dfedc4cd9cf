/*
 * Adapts a media3 ExoPlayer to the IVideoPlayer interface. The constructor builds the player and a
 * PlayerView bound to it, and one Player.Listener turns ExoPlayer callbacks into PlayerListener
 * calls. Callers add the view from getPlayerView, call prepareMediaSource with a local file path,
 * and wait for onPlayerReady, since play, seek and the position and duration queries are gated on
 * isPrepared, which only the READY state sets. After release, play, pause, stop and seek do
 * nothing, the queries return 0 or false, and prepareMediaSource ends in onPlayerError.
 */
package com.veldevio.ipcam.playback.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.File;

/**
 * ExoPlayer实现的视频播放器
 */
public class ExoVideoPlayer implements IVideoPlayer {
    private static final String TAG = "ExoVideoPlayer";
    
    private final Context context;
    private ExoPlayer exoPlayer;
    private PlayerView playerView;
    private PlayerListener playerListener;
    /**
     * Becomes true on the READY state and false on a new source or release; it stays true after
     * playback ends.
     */
    private boolean isPrepared = false;

    public ExoVideoPlayer(Context context) {
        this.context = context;
        initializePlayer();
    }

    /**
     * 初始化ExoPlayer
     */
    private void initializePlayer() {
        // 创建ExoPlayer实例
        exoPlayer = new ExoPlayer.Builder(context).build();
        
        // 创建PlayerView
        playerView = new PlayerView(context);
        // Binding the view to the player lets it render frames and drive the player from its
        // built-in controls.
        playerView.setPlayer(exoPlayer);
        
        // 设置播放状态监听器
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // IDLE and BUFFERING only log, and buffering does not clear isPrepared, so a
                // prepared player stays controllable while it rebuffers.
                switch (playbackState) {
                    case Player.STATE_IDLE:
                        Log.d(TAG, "ExoPlayer idle");
                        break;
                    case Player.STATE_BUFFERING:
                        Log.d(TAG, "ExoPlayer buffering");
                        break;
                    case Player.STATE_READY:
                        // Set before the callback so a listener can call play or seekTo from
                        // onPlayerReady; READY can recur for the same source, such as after
                        // buffering, so onPlayerReady may fire more than once.
                        isPrepared = true;
                        if (playerListener != null) {
                            playerListener.onPlayerReady();
                        }
                        Log.d(TAG, "ExoPlayer ready");
                        break;
                    case Player.STATE_ENDED:
                        Log.d(TAG, "ExoPlayer playback ended");
                        if (playerListener != null) {
                            playerListener.onPlaybackEnded();
                        }
                        break;
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                Log.e(TAG, "ExoPlayer error: " + error.getMessage());
                if (playerListener != null) {
                    playerListener.onPlayerError("ExoPlayer错误: " + error.getMessage());
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // Playing-state reports come only from ExoPlayer's own change event, so play,
                // pause and stop reach the listener through this callback rather than directly.
                if (playerListener != null) {
                    playerListener.onPlaybackStateChanged(isPlaying);
                }
            }
        });
    }

    @Override
    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    @Override
    public View getPlayerView() {
        return playerView;
    }

    @Override
    public void prepareMediaSource(String filePath) {
        try {
            // 创建MediaItem
            MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(new File(filePath)));
            
            // 设置媒体源
            exoPlayer.setMediaItem(mediaItem);
            // prepare starts loading in the background; readiness arrives later as the READY state
            // through the listener.
            exoPlayer.prepare();
            
            // Cleared so play, seek and queries wait for the new source's READY callback instead
            // of acting on the previous source.
            isPrepared = false;
            Log.d(TAG, "Preparing ExoPlayer media source: " + filePath);
            
        } catch (Exception e) {
            // Failures, including a call after release when exoPlayer is null, are logged and sent
            // to onPlayerError with a prefixed message; isPrepared is not touched here.
            Log.e(TAG, "Error preparing ExoPlayer media source", e);
            if (playerListener != null) {
                playerListener.onPlayerError("准备播放文件失败: " + e.getMessage());
            }
        }
    }

    @Override
    public void play() {
        // A play call before READY is dropped, not queued, so callers must call play again after
        // onPlayerReady.
        if (exoPlayer != null && isPrepared) {
            exoPlayer.play();
        }
    }

    @Override
    public void pause() {
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (exoPlayer != null) {
            // Stop pauses and rewinds but keeps the media loaded and isPrepared true, so a later
            // play starts from the beginning without preparing again.
            exoPlayer.pause();
            exoPlayer.seekTo(0);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (exoPlayer != null && isPrepared) {
            exoPlayer.seekTo(positionMs);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (exoPlayer != null && isPrepared) {
            return exoPlayer.getCurrentPosition();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (exoPlayer != null && isPrepared) {
            // ExoPlayer's value is passed through unchanged, which is C.TIME_UNSET when the length
            // is not yet known.
            return exoPlayer.getDuration();
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        // Not gated on isPrepared; it reads ExoPlayer's live state.
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    @Override
    public boolean isPrepared() {
        return isPrepared;
    }

    @Override
    public void release() {
        if (exoPlayer != null) {
            exoPlayer.release();
            // The field is nulled so every later call falls into the null checks instead of using
            // a released player.
            exoPlayer = null;
        }
        isPrepared = false;
    }
}

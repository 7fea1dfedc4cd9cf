/*
 * Lists MP4 recordings from the record folder in the app cache and plays the selected one in a
 * player created through VideoPlayerFactory, which can be backed by ExoPlayer or MediaPlayer.
 * Scanning and duration probing run on a single background executor, and the results are handed
 * back to the main thread through mainHandler. The same handler drives a once-per-second progress
 * loop while playback runs. The player's listener callbacks keep the play/pause label, total time
 * and progress loop in step with playback state. Switching players releases the current one,
 * builds a new one, reattaches its view and prepares the selected file again, restoring position
 * and play state after a delay.
 */
package com.veldevio.ipcam.playback;

import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.playback.player.IVideoPlayer;
import com.veldevio.ipcam.playback.player.VideoPlayerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlaybackActivity extends BaseActivity implements RecordingFilesAdapter.OnFileClickListener {

    private static final String TAG = "PlaybackActivity";

    // UI组件
    private FrameLayout playerContainer;
    private RecyclerView rvRecordingFiles;
    private LinearLayout noRecordingLayout;
    private CardView timelineControlLayout;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private SeekBar seekBar;
    private Button btPlayPause;
    private Button btStop;
    private Button btExoPlayer;
    private Button btMediaPlayer;

    // 数据和适配器
    private RecordingFilesAdapter adapter;
    private IVideoPlayer videoPlayer;
    /**
     * Starts as EXO_PLAYER; switchToPlayer compares against it to ignore a request for the type
     * already in use.
     */
    private VideoPlayerFactory.PlayerType currentPlayerType = VideoPlayerFactory.PlayerType.EXO_PLAYER;
    private List<RecordingFile> recordingFiles = new ArrayList<>();
    /**
     * Last file clicked in the list. switchToPlayer uses it to prepare the new player; while it is
     * null, a switch leaves the new player without media.
     */
    private RecordingFile currentFile;
    private Handler mainHandler;
    private ExecutorService executor;
    /**
     * Set while the user drags the seek bar so progressUpdater stops overwriting the thumb and
     * time label; cleared when the touch ends.
     */
    private boolean isUserSeeking = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();

        // initializePlayer styles the switch buttons and loadRecordingFiles later fills the
        // adapter, so both need the views from initView to be bound by this point.
        initializePlayer();
        loadRecordingFiles();
    }

    @Override
    protected void initView() {
        // 初始化UI组件
        playerContainer = findViewById(R.id.player_container);
        rvRecordingFiles = findViewById(R.id.rv_recording_files);
        noRecordingLayout = findViewById(R.id.no_recording_layout);
        timelineControlLayout = findViewById(R.id.timeline_control_layout);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        seekBar = findViewById(R.id.seek_bar);
        btPlayPause = findViewById(R.id.bt_play_pause);
        btStop = findViewById(R.id.bt_stop);
        btExoPlayer = findViewById(R.id.bt_exo_player);
        btMediaPlayer = findViewById(R.id.bt_media_player);

        // 设置RecyclerView
        adapter = new RecordingFilesAdapter();
        adapter.setOnFileClickListener(this);
        rvRecordingFiles.setLayoutManager(new LinearLayoutManager(this));
        rvRecordingFiles.setAdapter(adapter);

        // 设置播放器容器
        updatePlayerView();
    }

    @Override
    protected void initAction() {
        initBaseActionBar(R.color.grey7);
        setActionBarInfo("录像回放", "");
        // 播放器切换按钮
        btExoPlayer.setOnClickListener(v -> switchToPlayer(VideoPlayerFactory.PlayerType.EXO_PLAYER));
        btMediaPlayer.setOnClickListener(v -> switchToPlayer(VideoPlayerFactory.PlayerType.MEDIA_PLAYER));

        // 播放控制按钮
        btPlayPause.setOnClickListener(v -> {
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                pausePlayback();
            } else {
                startPlayback();
            }
        });

        btStop.setOnClickListener(v -> stopPlayback());

        // 进度条
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While dragging, only the time label moves; the actual seek waits for
                // onStopTrackingTouch. Progress is treated as a percentage: a 120000 ms video at
                // progress 25 previews 30000 ms, shown as 00:30.
                if (fromUser && videoPlayer != null && videoPlayer.isPrepared()) {
                    isUserSeeking = true;
                    long duration = videoPlayer.getDuration();
                    if (duration > 0) {
                        long seekTo = (duration * progress) / 100;
                        updateCurrentTimeDisplay(seekTo);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isUserSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (videoPlayer != null && videoPlayer.isPrepared()) {
                    long duration = videoPlayer.getDuration();
                    if (duration > 0) {
                        // Uses the same percentage mapping as the preview. isUserSeeking is then
                        // cleared even when no seek happened, so the progress loop resumes.
                        long seekTo = (duration * seekBar.getProgress()) / 100;
                        videoPlayer.seekTo(seekTo);
                    }
                }
                isUserSeeking = false;
            }
        });
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_playback);
    }

    /**
     * 初始化播放器 - 先初始化MediaPlayer，然后直接切换到ExoPlayer
     */
    private void initializePlayer() {
        // Trace with currentPlayerType starting at EXO_PLAYER: an ExoPlayer-backed player is
        // created and its button styled. The first switch releases it and builds a
        // MediaPlayer-backed one. The second switch releases that and builds an ExoPlayer-backed
        // one again, so setup ends on EXO_PLAYER. With no file selected yet, neither switch
        // prepares any media.
        createVideoPlayer();
        updatePlayerButtonStates();

        switchToPlayer(VideoPlayerFactory.PlayerType.MEDIA_PLAYER);

        // 然后立即切换到ExoPlayer
        switchToPlayer(VideoPlayerFactory.PlayerType.EXO_PLAYER);
    }

    /**
     * 创建视频播放器
     */
    private void createVideoPlayer() {
        // Any existing player is released before it is replaced, and the new player's listener is
        // set before any media is prepared on it.
        if (videoPlayer != null) {
            videoPlayer.release();
        }

        videoPlayer = VideoPlayerFactory.createPlayer(this, currentPlayerType);
        videoPlayer.setPlayerListener(new IVideoPlayer.PlayerListener() {
            @Override
            public void onPlayerReady() {
                // Total time is filled in only once the player reports ready, because
                // updateTimelineControls reads getDuration only while isPrepared is true.
                updateTimelineControls();
                updatePlayPauseButton();
                Log.d(TAG, "Player ready");
            }

            @Override
            public void onPlayerError(String error) {
                Log.e(TAG, "Player error: " + error);
                Toast.makeText(PlaybackActivity.this, "播放出错: " + error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPlaybackStateChanged(boolean isPlaying) {
                updatePlayPauseButton();
                // The progress loop follows play state: it starts when playback starts and is
                // cancelled when playback stops or pauses.
                if (isPlaying) {
                    startProgressUpdater();
                } else {
                    stopProgressUpdater();
                }
            }

            @Override
            public void onPlaybackEnded() {
                Log.d(TAG, "Playback ended");
                btPlayPause.setText("播放");
            }
        });
    }

    /**
     * 加载录像文件
     */
    private void loadRecordingFiles() {
        // Scanning and metadata reads touch the file system, so they run on the single background
        // thread; only the list swap and visibility changes are posted back to the main thread.
        executor.execute(() -> {
            try {
                List<RecordingFile> files = scanRecordingFiles();

                // 异步加载文件时长
                loadFileDurations(files);

                mainHandler.post(() -> {
                    recordingFiles = files;
                    adapter.setRecordingFiles(files);

                    // An empty result also hides the timeline controls, while hideNoRecordingState
                    // hides only the empty-state layout and leaves the timeline visibility as it
                    // is.
                    if (recordingFiles.isEmpty()) {
                        showNoRecordingState();
                    } else {
                        hideNoRecordingState();
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Error loading recording files", e);
                mainHandler.post(() -> {
                    Toast.makeText(PlaybackActivity.this, "加载录像文件失败", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * 扫描录像文件
     */
    private List<RecordingFile> scanRecordingFiles() {
        List<RecordingFile> files = new ArrayList<>();

        // A missing record folder under getCacheDir() gives an empty list rather than an error.
        File recordDir = new File(getCacheDir(), "record");
        if (!recordDir.exists()) {
            Log.w(TAG, "Record directory does not exist: " + recordDir.getAbsolutePath());
            return files;
        }

        // The extension match ignores case, so both clip.mp4 and CLIP.MP4 are picked up. listFiles
        // returns null if the folder cannot be read, which leaves the list empty. The list is then
        // sorted by getRecordingTime, newest first.
        File[] fileArray = recordDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".mp4"));
        if (fileArray != null) {
            for (File file : fileArray) {
                files.add(new RecordingFile(file));
            }
        }

        // 按录像时间倒序排列
        Collections.sort(files, (f1, f2) -> f2.getRecordingTime().compareTo(f1.getRecordingTime()));

        Log.d(TAG, "Found " + files.size() + " recording files");
        return files;
    }

    /**
     * 异步加载文件时长
     */
    private void loadFileDurations(List<RecordingFile> files) {
        // One retriever is reused for every file and released once at the end.
        // METADATA_KEY_DURATION is a millisecond count as text, so "90500" becomes 90500 ms. A
        // file that fails to open or reports no duration keeps the duration it already had, and
        // the loop moves on.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        for (RecordingFile file : files) {
            try {
                retriever.setDataSource(file.getFilePath());
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null) {
                    file.setDuration(Long.parseLong(durationStr));
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not get duration for file: " + file.getFileName(), e);
            }
        }

        // Release errors are only logged, so a failure here does not discard the scanned list in
        // loadRecordingFiles.
        try {
            retriever.release();
        } catch (Exception e) {
            Log.w(TAG, "Error releasing MediaMetadataRetriever", e);
        }
    }

    /**
     * 显示无录像状态
     */
    private void showNoRecordingState() {
        noRecordingLayout.setVisibility(View.VISIBLE);
        timelineControlLayout.setVisibility(View.GONE);
    }

    /**
     * 隐藏无录像状态
     */
    private void hideNoRecordingState() {
        noRecordingLayout.setVisibility(View.GONE);
    }

    /**
     * 录像文件点击回调
     */
    @Override
    public void onFileClick(RecordingFile file, int position) {
        // Remembering the file lets a later player switch prepare it again. A click only prepares
        // the media; playback begins when the play button is pressed.
        this.currentFile = file;
        adapter.setSelectedPosition(position);

        // 准备媒体源
        prepareMediaSource(file);
    }

    /**
     * 准备媒体源
     */
    private void prepareMediaSource(RecordingFile file) {
        if (videoPlayer != null) {
            videoPlayer.prepareMediaSource(file.getFilePath());
            Log.d(TAG, "Preparing media source: " + file.getFilePath());
        }
    }

    /**
     * 开始播放
     */
    private void startPlayback() {
        if (videoPlayer != null) {
            videoPlayer.play();
        }
    }

    /**
     * 暂停播放
     */
    private void pausePlayback() {
        if (videoPlayer != null) {
            videoPlayer.pause();
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        if (videoPlayer != null) {
            videoPlayer.stop();
        }
    }

    /**
     * 更新播放/暂停按钮状态
     */
    private void updatePlayPauseButton() {
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            btPlayPause.setText("暂停");
        } else {
            btPlayPause.setText("播放");
        }
    }

    /**
     * 更新时间轴总时长显示
     */
    private void updateTimelineControls() {
        if (videoPlayer != null && videoPlayer.isPrepared()) {
            long duration = videoPlayer.getDuration();
            if (duration > 0) {
                tvTotalTime.setText(formatTime(duration));
            }
        }
    }

    /**
     * 格式化时间
     */
    private String formatTime(long timeMs) {
        // Example: 3725000 ms is 3725 s, giving 1 h, 2 min, 5 s and "01:02:05"; 65000 ms has no
        // hours and gives "01:05". Hours do not wrap, so 100 hours prints as "100:00:00".
        long seconds = timeMs / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        seconds = seconds % 60;

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
    }

    /**
     * 更新当前时间显示
     */
    private void updateCurrentTimeDisplay(long timeMs) {
        tvCurrentTime.setText(formatTime(timeMs));
    }

    /**
     * 进度更新器
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Skipped while the user drags, so the thumb is not pulled back. Progress is a
            // percentage of duration: 45000 ms into a 180000 ms video gives 25.
            if (videoPlayer != null && videoPlayer.isPrepared() && !isUserSeeking) {
                long currentPosition = videoPlayer.getCurrentPosition();
                long duration = videoPlayer.getDuration();

                updateCurrentTimeDisplay(currentPosition);

                if (duration > 0) {
                    int progress = (int) ((currentPosition * 100) / duration);
                    seekBar.setProgress(progress);
                }
            }

            // 继续更新进度
            if (videoPlayer != null && videoPlayer.isPlaying()) {
                // Reschedules itself every second only while playing, so the loop ends on its own
                // once playback stops, even without stopProgressUpdater.
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    private void startProgressUpdater() {
        // Any pending run is removed first, so repeated start calls leave only one loop running.
        mainHandler.removeCallbacks(progressUpdater);
        mainHandler.post(progressUpdater);
    }

    private void stopProgressUpdater() {
        mainHandler.removeCallbacks(progressUpdater);
    }

    /**
     * 切换播放器
     */
    private void switchToPlayer(VideoPlayerFactory.PlayerType playerType) {
        // Selecting the type already in use does nothing, which keeps the current player and its
        // position intact.
        if (currentPlayerType == playerType) {
            return;
        }

        // 保存当前状态
        long currentPosition = 0;
        boolean wasPlaying = false;
        RecordingFile currentSelectedFile = currentFile;

        if (videoPlayer != null) {
            // Position and play state are captured only from a prepared player; otherwise they
            // stay 0 and false and nothing is restored.
            if (videoPlayer.isPrepared()) {
                currentPosition = videoPlayer.getCurrentPosition();
                wasPlaying = videoPlayer.isPlaying();
            }
            videoPlayer.release();
        }

        // 更新播放器类型
        currentPlayerType = playerType;

        // 重新创建播放器
        createVideoPlayer();
        updatePlayerView();
        updatePlayerButtonStates();

        // 恢复状态
        if (currentSelectedFile != null) {
            prepareMediaSource(currentSelectedFile);

            // 延迟恢复播放位置和状态
            if (currentPosition > 0 || wasPlaying) {
                // The restore is delayed 1000 ms to give the new player time to prepare; if it is
                // still not prepared by then, the saved state is dropped. Example: a switch at
                // 42000 ms while playing seeks the new player to 42000 and resumes it; a switch
                // while paused at 0 schedules nothing.
                long finalCurrentPosition = currentPosition;
                boolean finalWasPlaying = wasPlaying;
                mainHandler.postDelayed(() -> {
                    if (videoPlayer != null && videoPlayer.isPrepared()) {
                        if (finalCurrentPosition > 0) {
                            videoPlayer.seekTo(finalCurrentPosition);
                        }
                        if (finalWasPlaying) {
                            videoPlayer.play();
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * 更新播放器视图
     */
    private void updatePlayerView() {
        if (playerContainer != null && videoPlayer != null) {
            // The old player's view is removed before the new one is added, so the container holds
            // at most one player view.
            playerContainer.removeAllViews();
            View playerView = videoPlayer.getPlayerView();
            if (playerView != null) {
                playerContainer.addView(playerView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));
            }
        }
    }

    /**
     * 更新播放器按钮状态
     */
    private void updatePlayerButtonStates() {
        // The active type gets the selected border and white text; the other gets the plain border
        // and grey8 text.
        if (currentPlayerType == VideoPlayerFactory.PlayerType.EXO_PLAYER) {
            btExoPlayer.setBackgroundResource(R.drawable.button_border_selected);
            btMediaPlayer.setBackgroundResource(R.drawable.button_border);
            btExoPlayer.setTextColor(getResources().getColor(R.color.white));
            btMediaPlayer.setTextColor(getResources().getColor(R.color.grey8));
        } else {
            btExoPlayer.setBackgroundResource(R.drawable.button_border);
            btMediaPlayer.setBackgroundResource(R.drawable.button_border_selected);
            btExoPlayer.setTextColor(getResources().getColor(R.color.grey8));
            btMediaPlayer.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released and nulled, and the executor stops taking new work, though a scan
        // already running may finish. Every pending handler task is cancelled, including the
        // progress loop and any delayed restore from a switch.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }

        if (executor != null) {
            executor.shutdown();
        }

        if (mainHandler != null) {
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only pauses; nothing in this activity resumes playback when it returns to the
        // foreground.
        if (videoPlayer != null && videoPlayer.isPlaying()) {
            pausePlayback();
        }
    }
}

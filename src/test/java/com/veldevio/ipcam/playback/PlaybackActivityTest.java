package com.veldevio.ipcam.playback;

import static com.veldevio.ipcam.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.VideoView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Job 14 (issue 8), recording playback: the recordings in the cache "record" folder, newest first,
 * played by MediaPlayer (Robolectric's VideoView stands in for the phone's decoder) and by ExoPlayer.
 * The screen starts from its own launcher entry; the first test is also its start command in the README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaybackActivityTest {

    /** What the native stand-in writes for a recording: an MP4 ftyp box and no frames. */
    private static final byte[] MP4_HEAD = {0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm',
            0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'};

    @Test
    @Config(qualifiers = "h640dp") // a phone's height: the list gets the room below the player
    public void listsRecordingsPlaysOneAndSwitchesEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getCacheDir(), "record");
        assertTrue(dir.mkdirs());
        for (String name : new String[] {"2024_0101_080000.mp4", "2024_0102_080000.mp4"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(MP4_HEAD);
            }
        }
        Uri newest = Uri.fromFile(new File(dir, "2024_0102_080000.mp4"));

        PlaybackActivity activity = TestSupport.<PlaybackActivity>launch("录像回放").setup().get();
        View screen = activity.getWindow().getDecorView();
        RecyclerView list = activity.findViewById(R.id.rv_recording_files);
        TestSupport.waitFor("recordings", 10000, () -> list.getChildCount() == 2);
        TestSupport.printScreen(activity, "playback.png");
        View row = list.getChildAt(0);
        assertEquals("2024_0102_080000.mp4", text(row, R.id.tv_file_name));
        // No frames, so no duration can be read: the row says so.
        assertEquals("2024年01月02日 08:00:00 | 时长: 未知", text(row, R.id.tv_file_info));
        assertEquals("24B", text(row, R.id.tv_file_size));

        activity.findViewById(R.id.bt_media_player).performClick();
        // Both engine buttons read, the selected and the other.
        assertTrue(TestSupport.contrast(activity.findViewById(R.id.bt_media_player)) >= 3);
        assertTrue(TestSupport.contrast(activity.findViewById(R.id.bt_exo_player)) >= 3);
        row.performClick();
        FrameLayout container = activity.findViewById(R.id.player_container);
        VideoView video = (VideoView) container.getChildAt(0);
        ShadowVideoView phone = shadowOf(video);
        assertEquals(newest.toString(), phone.getVideoURIString());
        phone.setDuration(60000);
        phone.getOnPreparedListener().onPrepared(new MediaPlayer());
        assertEquals("01:00", text(screen, R.id.tv_total_time));
        activity.findViewById(R.id.bt_play_pause).performClick();
        assertEquals(ShadowVideoView.START, phone.getCurrentVideoState());
        assertEquals("暂停", text(screen, R.id.bt_play_pause));
        SeekBar seekBar = activity.findViewById(R.id.seek_bar);
        seekBar.setProgress(50);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        assertEquals(30000, video.getCurrentPosition());

        // ExoPlayer takes the same recording. It cannot read a file without frames and says so; never
        // ready, it is not given the position (only a ready player is).
        activity.findViewById(R.id.bt_exo_player).performClick();
        PlayerView exo = (PlayerView) container.getChildAt(0);
        assertEquals(newest, exo.getPlayer().getCurrentMediaItem().localConfiguration.uri);
        TestSupport.waitFor("ExoPlayer error", 10000, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // ExoPlayer runs on the phone's clock
            return ShadowToast.getTextOfLatestToast() != null;
        });
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("播放出错: "));
        activity.findViewById(R.id.bt_media_player).performClick();
        assertEquals(newest.toString(), shadowOf((VideoView) container.getChildAt(0)).getVideoURIString());

        // Another file chosen while playing, and an error while playing, each end playing: the button plays again.
        ShadowVideoView media = shadowOf((VideoView) container.getChildAt(0));
        MediaPlayer decoder = new MediaPlayer();
        media.getOnPreparedListener().onPrepared(decoder);
        activity.findViewById(R.id.bt_play_pause).performClick();
        list.getChildAt(1).performClick();
        media.getOnPreparedListener().onPrepared(decoder);
        assertEquals("播放", text(screen, R.id.bt_play_pause));
        activity.findViewById(R.id.bt_play_pause).performClick();
        shadowOf(decoder).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        activity.findViewById(R.id.bt_play_pause).performClick();
        assertEquals(ShadowVideoView.START, media.getCurrentVideoState());
    }

    @Test
    public void showsEmptyStateWithoutRecordings() throws Exception {
        PlaybackActivity activity = TestSupport.<PlaybackActivity>launch("录像回放").setup().get();
        View empty = activity.findViewById(R.id.no_recording_layout);
        TestSupport.waitFor("empty state", 10000, empty::isShown);
        assertEquals(View.GONE, activity.findViewById(R.id.timeline_control_layout).getVisibility());
    }

}

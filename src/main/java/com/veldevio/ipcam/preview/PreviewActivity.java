/*
 * Shows the live view of one camera. A TextureView surface goes to a PreviewPresenter, button taps
 * are forwarded to it, and the presenter reports state back through the PreviewContract.View
 * callbacks that this activity implements. Those callbacks may come from other threads, so most of
 * them post to the main thread with runOnUiThread before they touch views. A two-page ViewPager2
 * holds the secondary controls, and their fields stay null until MenuPagerAdapter reports each
 * page loaded. The isTalking flag ties the call state to paging, while isRequestPermission and
 * isStorageForRecording carry a pending permission request across the system dialog.
 */
package com.veldevio.ipcam.preview;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setting.CameraSettingActivity;
import com.veldevio.ipcam.util.MediaStoreUtils;
import com.veldevio.ipcam.util.PermissionUtils;
import com.veldevio.ipcam.util.ScreenshotUtil;
import com.veldevio.ipcam.util.VideoUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PreviewActivity extends BaseActivity implements PreviewContract.View, MenuPagerAdapter.OnPageLoadedListener {
    private static final String TAG = "PreviewPresenter";

    /**
     * Camera id, read from the intent extra "id" in initView. It is passed to the presenter and to
     * the settings screen as cameraId.
     */
    String id;
    /**
     * Read from the intent extra "model". It is used as the action-bar title, as the settings
     * screen's cameraRemark, and as the input to ScreenshotUtil when it builds screenshot paths.
     */
    String remark;

    /**
     * Created once in onCreate. Every lifecycle method, surface callback and button handler here
     * calls it without a null check.
     */
    PreviewContract.Presenter mPresenter;

    GestureTextureView tv_preview;
    /**
     * The first five and bt_rotate_video are found in initView. bt_zoom_in, bt_zoom_out,
     * bt_settings and bt_press_to_talk are nulled there and bound only in onPageLoaded, so code
     * that touches them must check for null; bt_screenshot and bt_record below work the same way.
     */
    ImageButton bt_expand_menu, bt_mute, bt_switch_camera, bt_talk, bt_press_to_talk, bt_torch, bt_zoom_in, bt_zoom_out, bt_settings, bt_rotate_video;
    private ImageButton bt_screenshot, bt_record;

    /**
     * Disabled while the camera is offline and enabled again when it comes back online.
     */
    SeekBar sb_zoom;

    // ViewPager2 for two-page layout
    private ViewPager2 viewPager;
    /**
     * Dot strip under the pager, shown and hidden together with it by toggleMenuVisibility.
     */
    private View pageIndicator;
    /**
     * indicator1 marks the controls page and indicator2 the press-to-talk page. indicator2 is
     * visible only while a call is active.
     */
    private View indicator1, indicator2;

    // Loading UI
    private ProgressBar progressBar;
    /**
     * Shown and hidden together with progressBar by showLoading and hideLoading.
     */
    private TextView tvLoading;
    /**
     * Serves both the offline state and, with its text replaced, showCenterError. Showing it
     * always goes with disableAllButtons.
     */
    private View deviceOfflineLayout;
    /**
     * Taken from the wave view on the second page, so it stays null until that page loads. Each
     * place that stops it checks for null first.
     */
    private AnimationDrawable audioWaveAnimation;
    private ImageView audioWaveAnimationView;


    private LinearLayout secondaryMenuRow;
    /**
     * True between onResume and onPause, and exposed through isActivityInForeground.
     */
    private boolean isInForeground = false;

    /**
     * Built with this activity, which implements the adapter's OnPageLoadedListener; that is how
     * the page buttons get bound.
     */
    private MenuPagerAdapter menuPagerAdapter;
    
    /**
     * Angle saved on entering full screen so it can be restored on exit, since full screen forces
     * rotation 0.
     */
    int videoRotation;
    /**
     * Banner with a blinking dot and elapsed time, visible only while recording.
     */
    private View recordingStatus;
    private TextView tvRecordingDuration;
    private View recordingDot;
    /**
     * Fades the dot from opaque to clear in 500 ms and back again, repeating forever. That gives
     * one blink per second until clearAnimation is called.
     */
    private Animation recordingDotAnimation;
    
    // Public method to update recording status UI
    @Override
    public void updateRecordingStatus(boolean isRecording) {
        runOnUiThread(() -> {
            if (!isFinishing()) {
                // Starting resets the label to zero before the first duration update arrives.
                // bt_record is null until the first menu page has loaded, hence the checks in both
                // branches.
                if (isRecording) {
                    // 显示录制中UI
                    recordingStatus.setVisibility(View.VISIBLE);
                    recordingDot.startAnimation(recordingDotAnimation);
                    tvRecordingDuration.setText(VideoUtil.formatDuration(0));
                    
                    // 更新录制按钮图标和背景
                    if (bt_record != null) {
                        bt_record.setImageResource(R.drawable.baseline_stop_24);
                        bt_record.setBackground(getResources().getDrawable(R.drawable.circle_button_background_red));
                    }
                } else {
                    // 隐藏录制中UI
                    recordingStatus.setVisibility(View.GONE);
                    recordingDot.clearAnimation();
                    
                    // 恢复录制按钮图标和背景
                    if (bt_record != null) {
                        bt_record.setImageResource(R.drawable.baseline_videocam_24);
                        
                        // The idle state sets a transparent colour instead of restoring a drawable
                        // background.
                        bt_record.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                }
            }
        });
    }

    // Public method to update recording duration
    @Override
    public void updateRecordingDuration(long duration) {
        runOnUiThread(() -> {
            // An update that arrives after finish, or before the label exists, is dropped.
            if (!isFinishing() && tvRecordingDuration != null) {
                // 更新录制时长显示
                tvRecordingDuration.setText(VideoUtil.formatDuration(duration));
            }
        });
    }

    // Recording and screenshot toast views
    private View recordingToast;
    /**
     * Found inside screenshotToast. If the layout lacks it, the thumbnail load is skipped.
     */
    private ImageView screenshotThumbnail;
    private TextView tvScreenshotMessage;
    private View screenshotToast;
    /**
     * Set only after a successful capture. The share link reads it, so sharing before any
     * screenshot shows the not-found toast.
     */
    private String lastScreenshotPath; // Store the latest screenshot path
    private String lastRecordingPath;
    // Which tap asked for storage access: recording (true) or a screenshot (false).
    private boolean isStorageForRecording;

    // Method to display recording completion notification
    @Override
    public void showRecordingComplete(String filePath) {
        runOnUiThread(() -> {
            // The path is stored before the toast is shown.
            if (!isFinishing()) {
                // 显示录制完成提示框
                lastRecordingPath = filePath;
                showRecordingToast(filePath);
            }
        });
    }

    /**
     * Returns isInForeground, which onResume sets and onPause clears.
     */
    @Override
    public   boolean isActivityInForeground(){
        return isInForeground;
    }

    // Method to display recording completion toast
    private void showRecordingToast(String filePath) {
        // Nothing is shown if the layout has no toast. The no-argument Handler binds to the
        // calling thread's looper, which is the main one here because this runs inside
        // runOnUiThread. After 3000 ms the toast hides unless the activity is finishing.
        if (recordingToast == null) return;
        
        // Show toast
        recordingToast.setVisibility(View.VISIBLE);
        
        // Set auto dismiss after 3 seconds
        new Handler().postDelayed(() -> {
            if (!isFinishing() && recordingToast != null) {
                recordingToast.setVisibility(View.GONE);
            }
        }, 3000);
    }

    // Method to open gallery with MediaStore API
    private void openGallery() {
        // Tries three launches in order. startActivity throws when no app handles an intent, which
        // moves on to the next launch, and the user gets a toast only when all three throw.
        try {
            // Method 1: Try Gallery App approach
            Intent intent = new Intent(Intent.ACTION_MAIN);
            // First choice is whichever app declares the gallery category.
            intent.addCategory(Intent.CATEGORY_APP_GALLERY);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Log.d(TAG, "无法打开相册应用，尝试其他方式");
            try {
                // Method 2: Try to access recordings using content URI
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Second choice is to view the device's shared video collection.
                intent.setData(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e2) {
                // Method 3: Fall back to a more generic approach
                Log.d(TAG, "MediaStore方式失败，尝试通用方式");
                try {
                    // Last choice is a chooser of apps that can open any video file. NEW_TASK is
                    // set on the inner intent, which the chooser wraps.
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(Intent.createChooser(intent, "选择相册应用"));
                } catch (Exception e3) {
                    Log.e(TAG, "所有方式都失败: " + e3.getMessage(), e3);
                    Toast.makeText(this, "无法打开相册，请手动查看录像文件", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG,"onCreate "+this);
        super.onCreate(savedInstanceState);
        // The presenter is built after super.onCreate, with id and remark as they stand at that
        // point. Every lifecycle and UI callback here assumes it is non-null.
        mPresenter = new PreviewPresenter(this, this, id, remark);
    }

    @Override
    protected void initView() {
        // Either extra may be absent and leave null; nothing here checks for that.
        id = getIntent().getStringExtra("id");
        remark = getIntent().getStringExtra("model");
        tv_preview = findViewById(R.id.tv_preview);

        // The presenter gets a new Surface each time the texture becomes available and null when
        // it is destroyed, so rendering follows the view's lifetime.
        tv_preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                mPresenter.setDisplay(new Surface(surface));

            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself after the
                // presenter has dropped its display.
                mPresenter.setDisplay(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });

        // Keeps the screen awake while the preview view is shown.
        tv_preview.setKeepScreenOn(true);

        bt_mute = findViewById(R.id.bt_mute);
        bt_switch_camera = findViewById(R.id.bt_switch_camera);
        bt_talk = findViewById(R.id.bt_talk);
        bt_torch = findViewById(R.id.bt_torch);
        bt_expand_menu = findViewById(R.id.bt_expand_menu);
        bt_rotate_video = findViewById(R.id.bt_rotate_video);


        sb_zoom = findViewById(R.id.sb_zoom);

        // 初始化录制状态相关视图
        recordingStatus = findViewById(R.id.recording_status);
        // The dot and the duration label are looked up inside the banner, not in the whole layout.
        recordingDot = recordingStatus.findViewById(R.id.recording_dot);
        tvRecordingDuration = recordingStatus.findViewById(R.id.tv_recording_duration);
        
        // 创建闪烁动画
        recordingDotAnimation = new AlphaAnimation(1.0f, 0.0f);
        recordingDotAnimation.setDuration(500);
        recordingDotAnimation.setRepeatCount(Animation.INFINITE);
        recordingDotAnimation.setRepeatMode(Animation.REVERSE);

        // Initialize recording toast with safety check
        recordingToast = findViewById(R.id.recording_toast);
        // Both the toast body and its link open the system gallery for recordings. The whole block
        // is skipped if the layout has no toast.
        if (recordingToast != null) {
            // Set the visibility state to GONE initially
            recordingToast.setVisibility(View.GONE);
            // Set click listeners safely
            recordingToast.setOnClickListener(v -> openGallery());
            recordingToast.findViewById(R.id.tv_view_recording).setOnClickListener(v -> openGallery());
        }

        // Initialize screenshot toast with safety check
        screenshotToast = findViewById(R.id.screenshot_toast);
        // Tapping the toast body opens the in-app screenshot gallery, while the link shares
        // lastScreenshotPath. The link's label is set here regardless of the layout text.
        if (screenshotToast != null) {
            // 尝试获取引用 - 根据布局文件中的实际ID
            screenshotThumbnail = screenshotToast.findViewById(R.id.iv_screenshot_thumbnail);
            tvScreenshotMessage = screenshotToast.findViewById(R.id.tv_screenshot_message);
            
            // Set the visibility state to GONE initially
            screenshotToast.setVisibility(View.GONE);
            // Set click listeners
            screenshotToast.setOnClickListener(v -> openScreenshotGallery());
            screenshotToast.findViewById(R.id.tv_view_screenshot).setOnClickListener(v -> {
                // 分享按钮点击事件
                shareScreenshot(lastScreenshotPath);
            });
            
            // 确保按钮文字正确显示为"立即分享"
            TextView shareButton = screenshotToast.findViewById(R.id.tv_view_screenshot);
            if (shareButton != null) {
                shareButton.setText("立即分享");
            }
        }

        // These controls live on the pager pages. They are cleared here and filled by onPageLoaded
        // as each page is created.
        bt_zoom_in = null;
        bt_zoom_out = null;
        bt_settings = null;
        bt_screenshot = null;
        bt_record = null;
        bt_press_to_talk = null;
        audioWaveAnimationView = null;

        progressBar = findViewById(R.id.progressBar);
        tvLoading = findViewById(R.id.tv_loading);
        deviceOfflineLayout = findViewById(R.id.layout_device_offline);

        // The offline overlay starts hidden. showCameraOffline or showCenterError reveal it.
        deviceOfflineLayout.setVisibility(View.GONE);


        // Initialize ViewPager2 for two-page layout
        viewPager = findViewById(R.id.viewPager);
        pageIndicator = findViewById(R.id.page_indicator);
        indicator1 = findViewById(R.id.indicator_1);
        indicator2 = findViewById(R.id.indicator_2);

        // Starts visible. disableAllButtons hides it and enableAllButtons shows it again.
        bt_rotate_video.setVisibility(View.VISIBLE);

        // Setup ViewPager2 with two pages
        menuPagerAdapter = new MenuPagerAdapter(this);
        // The adapter creates the two pages, and onPageLoaded then binds their controls.
        viewPager.setAdapter(menuPagerAdapter);

        // Setup page change listener
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            // Whether the change comes from a swipe or from code, landing on page 1 outside a call
            // animates straight back to page 0. The talk page can therefore stay selected only
            // during a call.
            @Override
            public void onPageSelected(int position) {
                updatePageIndicator(position);

                // 如果不在对讲状态下，确保滑动到第二页后自动返回第一页
                if (position == 1 && !isTalking) {
                    viewPager.setCurrentItem(0, true);
                }
            }
        });

        // Initialize indicator
        updatePageIndicator(0);
        
        // 根据通话状态配置ViewPager2的滑动
        configureViewPagerTouchControl();

        // The talk page's dot starts hidden; updatePageIndicator shows it once a call starts.
        indicator2.setVisibility(View.GONE);

    }

    @Override
    protected void initAction() {
        initBaseActionBar(R.color.grey7);
        // The remark from the intent is used as the title. The right action enters full
        // screen directly.
        setActionBarInfo(remark, "全屏");
        // Only the right action gets a handler; the left one is passed null.
        setActionBarCallback(null, 
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 直接进入全屏模式，不需要弹出对话框
                        tv_preview.enterFullScreenMode();
                    }
                });


                // 设置全屏状态变化监听器
        tv_preview.setOnFullScreenChangeListener(new GestureTextureView.OnFullScreenChangeListener() {
            @Override
            public void onEnterFullScreen() {
                // Saved before rotation is forced to 0, so onExitFullScreen can put the previous
                // angle back.
                videoRotation = mPresenter.getCurrentRotation();
                // 进入全屏时将视频旋转角度重置为0
                mPresenter.setVideoRotation(0);
                // 显示提示信息
                Toast.makeText(PreviewActivity.this, "点击屏幕任意位置退出全屏", Toast.LENGTH_SHORT).show();
            }
            
            @Override
            public void onExitFullScreen() {
                // 退出全屏时恢复之前设置的视频旋转角度
                mPresenter.setVideoRotation(videoRotation);
            }
        });

        // Setup button listeners
        View.OnClickListener onMuteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.mute();
            }
        };
        View.OnClickListener onSwitchCameraClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.switchCamera();
            }
        };
        View.OnClickListener onTorchClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.switchTorch();
            }
        };
        View.OnClickListener onExpandMenuClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenuVisibility();
            }
        };

        View.OnClickListener onTalkClick = new   View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting a call needs microphone access. When requestAudioPermission returns
                // false, isRequestPermission stops onPause from tearing down the preview while the
                // dialog is up. onRequestPermissionsResult then starts the call if access is
                // granted.
                if (!isTalking) {
                    // 开始对讲前检查录音权限
                    if (PermissionUtils.requestAudioPermission(PreviewActivity.this)) {
                        // 权限已存在，直接开始对讲
                        mPresenter.startTalk();
                    } else {
                        // 无录音权限，标记状态，由PermissionUtils处理权限请求
                        isRequestPermission = true;
                    }
                } else {
                    // 结束对讲不需要特殊权限
                    mPresenter.stopTalk();
                }
            }
        };
        ((View)bt_mute.getParent()).setOnClickListener(onMuteClick);
        // Each control listens on both the icon and its parent container, so a tap anywhere on the
        // cell counts. For the same reason disableAllButtons disables both.
        bt_mute.setOnClickListener(onMuteClick);
        ((View)bt_switch_camera.getParent()).setOnClickListener(onSwitchCameraClick);
        bt_switch_camera.setOnClickListener(onSwitchCameraClick);
        ((View)bt_talk.getParent()).setOnClickListener(onTalkClick);
        bt_talk.setOnClickListener(onTalkClick);
        ((View)bt_torch.getParent()).setOnClickListener(onTorchClick);
        bt_torch.setOnClickListener(onTorchClick);
        ((View)bt_expand_menu.getParent()).setOnClickListener(onExpandMenuClick);
        bt_expand_menu.setOnClickListener(onExpandMenuClick);

        sb_zoom.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                Log.d(TAG,"i = "+i);
                // This also fires for programmatic progress changes, because the fromUser flag is
                // ignored. The raw progress value is passed on as the zoom ratio.
                mPresenter.setZoomRatio(i);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        // updateRotationStatus turns this same button to the angle it is given.
        bt_rotate_video.setOnClickListener(new  View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.rotateVideo();
            }
        });


    }

    @Override
    public void onPageLoaded(int position, View pageView) {
        // Page 0 holds zoom, settings, screenshot and recording; page 1 holds press-to-talk and
        // its wave animation. Each field stays null until its page is reported here.
        if (position == 0) {
            // Find buttons in first page
            bt_zoom_in = pageView.findViewById(R.id.bt_zoom_in);
            bt_zoom_out = pageView.findViewById(R.id.bt_zoom_out);
            bt_settings = pageView.findViewById(R.id.bt_settings);
            bt_screenshot = pageView.findViewById(R.id.bt_screenshot);
            bt_record = pageView.findViewById(R.id.bt_record);
            // Setup click listeners for first page buttons

            View.OnClickListener onZoomInClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.zoomin();
                }
            };
            View.OnClickListener onZoomOutClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPresenter.zoomout();
                }
            };
            View.OnClickListener onSettingsClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the settings screen for this same camera.
                    Intent intent = new Intent(PreviewActivity.this, CameraSettingActivity.class);
                    // The settings screen receives the camera id and the remark under the
                    // extras it reads, cameraId and cameraRemark.
                    intent.putExtra("cameraId", id);
                    intent.putExtra("cameraRemark", remark);
                    startActivity(intent);
                }
            };
            View.OnClickListener onScreenshotClick = new   View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    takeScreenshot();
                }
            };
            View.OnClickListener onRecordClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleRecording();
                }
            };

            // Setup click listeners for all views individually
            View parentZoomIn = (View) bt_zoom_in.getParent();
            // The parent containers get the same listeners as the buttons, matching the fixed
            // controls.
            View parentZoomOut = (View) bt_zoom_out.getParent();
            View parentSettings = (View) bt_settings.getParent();
            View parentScreenshot = (View) bt_screenshot.getParent();
            View parentRecord = (View) bt_record.getParent();
            parentZoomIn.setOnClickListener(onZoomInClick);
            bt_zoom_in.setOnClickListener(onZoomInClick);
            parentZoomOut.setOnClickListener(onZoomOutClick);
            bt_zoom_out.setOnClickListener(onZoomOutClick);
            parentSettings.setOnClickListener(onSettingsClick);
            bt_settings.setOnClickListener(onSettingsClick);
            parentScreenshot.setOnClickListener(onScreenshotClick);
            bt_screenshot.setOnClickListener(onScreenshotClick);
            parentRecord.setOnClickListener(onRecordClick);
            bt_record.setOnClickListener(onRecordClick);
        } else if (position == 1) {
            // Find buttons in second page
            bt_press_to_talk = pageView.findViewById(R.id.bt_press_to_talk);
            // The wave view starts hidden and is shown only while the button is held down.
            audioWaveAnimationView = pageView.findViewById(R.id.audio_wave_animation);
            if (audioWaveAnimationView != null) {
                // The cast needs the view's drawable to be an AnimationDrawable. It is started and
                // stopped on touch, not here.
                audioWaveAnimation = (AnimationDrawable) audioWaveAnimationView.getDrawable();
                // Hide animation view initially
                audioWaveAnimationView.setVisibility(View.GONE);
            }

            // Setup press-to-talk button touch listener
            View.OnTouchListener onPressToTalkTouch = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only handle touch events when in talking mode
                    if (!isTalking) {
                        // Outside a call the touch is not consumed, so it falls through to normal
                        // handling.
                        return false;
                    }

                    int action = event.getAction();
                    // A press shows the wave, starts it and calls startSpeaking. Release or cancel
                    // reverses all three, so a gesture cut short by the system also stops
                    // speaking.
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Start voice input and show animation

                        bt_press_to_talk.setBackgroundResource(R.drawable.circle_button_background_theme);
                        audioWaveAnimationView.setVisibility(View.VISIBLE);
                        audioWaveAnimation.start();
                        mPresenter.startSpeaking();
                        return true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Stop voice input and hide animation
                        bt_press_to_talk.setBackgroundResource(R.drawable.circle_button_background_green);
                        audioWaveAnimation.stop();
                        audioWaveAnimationView.setVisibility(View.GONE);
                        mPresenter.stopSpeaking();
                        return true;
                    }
                    // Moves between press and release are not consumed.
                    return false;
                }
            };
            // The button and its parent share the listener, so pressing the surrounding cell also
            // talks.
            View parent = (View) bt_press_to_talk.getParent();
            // Set touch listeners for both buttons
            if (bt_press_to_talk != null) {
                parent.setOnTouchListener(onPressToTalkTouch);
                bt_press_to_talk.setOnTouchListener(onPressToTalkTouch);
            }
        }
    }

    private void updatePageIndicator(int position) {
        // The selected page's dot gets the theme background and the other gets the plain circle.
        if (position == 0) {
            // First page indicator
            indicator1.setBackground(getResources().getDrawable(R.drawable.circle_button_background_theme));
            indicator2.setBackground(getResources().getDrawable(R.drawable.circle_button_background));
        } else {
            // Second page indicator
            indicator1.setBackground(getResources().getDrawable(R.drawable.circle_button_background));
            indicator2.setBackground(getResources().getDrawable(R.drawable.circle_button_background_theme));
        }
        
        // The second dot is hidden outside a call. onResume and updateTalkStatus call this again,
        // so the dot follows isTalking.
        if (isTalking){
            indicator2.setVisibility(View.VISIBLE);

        }else{
            indicator2.setVisibility(View.GONE);
        }
    }

    /**
     * 根据通话状态配置ViewPager2的滑动
     */
    private void configureViewPagerTouchControl() {
        // 根据通话状态动态控制ViewPager2的滑动功能
        // 当不在通信状态时禁用用户滑动，但保留按钮点击功能
        // 当在通信状态时启用用户滑动
        viewPager.setUserInputEnabled(isTalking);
    }
    
    // Method to show/hide menu
    private boolean isSecondMenuExpanded = false;

    /**
     * Expanding refreshes the dots from the pager's current item, since the call state may have
     * changed while the pager was hidden. The chevron points down while expanded and up while
     * collapsed.
     */
    private void toggleMenuVisibility() {
        isSecondMenuExpanded = !isSecondMenuExpanded;
        if (isSecondMenuExpanded) {
            // Show ViewPager2 and page indicator
            viewPager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);

            // Get current page position and ensure indicator is up-to-date
            int currentPosition = viewPager.getCurrentItem();
            updatePageIndicator(currentPosition);

            // Update icon
            bt_expand_menu.setImageResource(R.drawable.baseline_chevron_down_24);

        } else {
            // Hide details
            viewPager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);

            bt_expand_menu.setImageResource(R.drawable.baseline_chevron_up_24);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void showLoading() {
        runOnUiThread(() -> {
            // Skipped if the views are not found yet or the activity is finishing. The offline
            // overlay is cleared so the spinner does not show beside it.
            if (progressBar != null && !isFinishing()) {
                // 显示加载UI
                deviceOfflineLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                tvLoading.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void hideLoading() {
        runOnUiThread(() -> {
            if (progressBar != null && !isFinishing()) {
                progressBar.setVisibility(View.GONE);
                tvLoading.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void showTorchStatus(boolean isEnable, boolean bOpen){
        // Three states are possible: supported and on, supported and off, or unsupported.
        // Unsupported keeps the button visible but dimmed to half alpha and unclickable.
        runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        bt_torch.setVisibility(View.VISIBLE);
                        if ( isEnable){
                            bt_torch.setAlpha(1f);
                            bt_torch.setEnabled(true);
                            if (bOpen) {
                                bt_torch.setImageResource(R.drawable.baseline_flash_on_24);
                            }
                            else {
                                bt_torch.setImageResource(R.drawable.baseline_flash_off_24);
                            }
                        }else{
                            bt_torch.setEnabled(false);
                            bt_torch.setImageResource(R.drawable.baseline_flash_off_24);
                            bt_torch.setAlpha(0.5f);
                        }
                    }
                }
        );

    }

    @Override
    public void showMuteStatus(boolean mute){
        // 网络事件触发的预览会在非UI线程调用，切回主线程更新
        runOnUiThread(() -> {
        // Only the icon changes here.
        if (mute)
        {
            bt_mute.setImageResource(R.drawable.baseline_volume_off_24);
        }else{
            bt_mute.setImageResource(R.drawable.baseline_volume_up_24);

        }
        });
    }

    @Override
    public void showCameraOffline() {
        // 在主线程中更新UI
        Log.d(TAG,"showCameraOffline");
        // Shows the overlay, then disables every control bound so far, including page buttons
        // already loaded.
        runOnUiThread(() -> {
            // 禁用所有按钮
            deviceOfflineLayout.setVisibility(View.VISIBLE);
            disableAllButtons();
        });
    }

    @Override
    public void showCameraOnline() {
        // 在主线程中更新UI
        Log.d(TAG,"showCameraOnline");

        // Reverses showCameraOffline.
        runOnUiThread(() -> {
            // 启用所有按钮
            deviceOfflineLayout.setVisibility(View.GONE);
            enableAllButtons();
        });
    }



    /**
     * 禁用所有控制按钮
     */
    private void disableAllButtons() {
        // 顶部功能按钮
        bt_switch_camera.setEnabled(false);
        // Each fixed control and its parent are disabled and dimmed to half alpha.
        // enableAllButtons restores the same set at full alpha.
        bt_switch_camera.setAlpha(0.5f);
        if (bt_switch_camera.getParent() != null) {
            ((View) bt_switch_camera.getParent()).setEnabled(false);
        }
        
        bt_mute.setEnabled(false);
        bt_mute.setAlpha(0.5f);
        if (bt_mute.getParent() != null) {
            ((View) bt_mute.getParent()).setEnabled(false);
        }
        
        bt_torch.setEnabled(false);
        bt_torch.setAlpha(0.5f);
        if (bt_torch.getParent() != null) {
            ((View) bt_torch.getParent()).setEnabled(false);
        }
        
        bt_talk.setEnabled(false);
        bt_talk.setAlpha(0.5f);
        if (bt_talk.getParent() != null) {
            ((View) bt_talk.getParent()).setEnabled(false);
        }
        
        bt_expand_menu.setEnabled(false);
        bt_expand_menu.setAlpha(0.5f);
        if (bt_expand_menu.getParent() != null) {
            ((View) bt_expand_menu.getParent()).setEnabled(false);
        }
        
        // 第一个ViewPager中的按钮
        if (bt_zoom_in != null) {
            // Page buttons are null until their page loads, so each one is guarded.
            bt_zoom_in.setEnabled(false);
            bt_zoom_in.setAlpha(0.5f);
            if (bt_zoom_in.getParent() != null) {
                ((View) bt_zoom_in.getParent()).setEnabled(false);
            }
        }
        
        if (bt_zoom_out != null) {
            bt_zoom_out.setEnabled(false);
            bt_zoom_out.setAlpha(0.5f);
            if (bt_zoom_out.getParent() != null) {
                ((View) bt_zoom_out.getParent()).setEnabled(false);
            }
        }
        
        if (bt_settings != null) {
            bt_settings.setEnabled(false);
            bt_settings.setAlpha(0.5f);
            if (bt_settings.getParent() != null) {
                ((View) bt_settings.getParent()).setEnabled(false);
            }
        }
        
        if (bt_screenshot != null) {
            bt_screenshot.setEnabled(false);
            bt_screenshot.setAlpha(0.5f);
            if (bt_screenshot.getParent() != null) {
                ((View) bt_screenshot.getParent()).setEnabled(false);
            }
        }
        
        if (bt_record != null) {
            bt_record.setEnabled(false);
            bt_record.setAlpha(0.5f);
            if (bt_record.getParent() != null) {
                ((View) bt_record.getParent()).setEnabled(false);
            }
        }
        
        // 第二个ViewPager中的按钮
        if (bt_press_to_talk != null) {
            bt_press_to_talk.setEnabled(false);
            bt_press_to_talk.setAlpha(0.5f);
            if (bt_press_to_talk.getParent() != null) {
                ((View) bt_press_to_talk.getParent()).setEnabled(false);
            }
        }
        
        // 其他控制
        sb_zoom.setEnabled(false);
        // The rotate button is hidden rather than dimmed, and setActionBarRightGone is called for
        // the action bar.
        bt_rotate_video.setVisibility(View.GONE);
        setActionBarRightGone();
    }

    private void enableAllButtons() {
        bt_switch_camera.setEnabled(true);
        bt_switch_camera.setAlpha(1.0f);
        if (bt_switch_camera.getParent() != null) {
            ((View) bt_switch_camera.getParent()).setEnabled(true);
        }
        
        bt_mute.setEnabled(true);
        bt_mute.setAlpha(1.0f);
        if (bt_mute.getParent() != null) {
            ((View) bt_mute.getParent()).setEnabled(true);
        }
        
        bt_torch.setEnabled(true);
        bt_torch.setAlpha(1.0f);
        if (bt_torch.getParent() != null) {
            ((View) bt_torch.getParent()).setEnabled(true);
        }
        
        bt_talk.setEnabled(true);
        bt_talk.setAlpha(1.0f);
        if (bt_talk.getParent() != null) {
            ((View) bt_talk.getParent()).setEnabled(true);
        }
        
        bt_expand_menu.setEnabled(true);
        bt_expand_menu.setAlpha(1.0f);
        if (bt_expand_menu.getParent() != null) {
            ((View) bt_expand_menu.getParent()).setEnabled(true);
        }
        
        // 第一个ViewPager中的按钮
        if (bt_zoom_in != null) {
            bt_zoom_in.setEnabled(true);
            bt_zoom_in.setAlpha(1.0f);
            if (bt_zoom_in.getParent() != null) {
                ((View) bt_zoom_in.getParent()).setEnabled(true);
            }
        }
        
        if (bt_zoom_out != null) {
            bt_zoom_out.setEnabled(true);
            bt_zoom_out.setAlpha(1.0f);
            if (bt_zoom_out.getParent() != null) {
                ((View) bt_zoom_out.getParent()).setEnabled(true);
            }
        }
        
        if (bt_settings != null) {
            bt_settings.setEnabled(true);
            bt_settings.setAlpha(1.0f);
            if (bt_settings.getParent() != null) {
                ((View) bt_settings.getParent()).setEnabled(true);
            }
        }
        
        if (bt_screenshot != null) {
            bt_screenshot.setEnabled(true);
            bt_screenshot.setAlpha(1.0f);
            if (bt_screenshot.getParent() != null) {
                ((View) bt_screenshot.getParent()).setEnabled(true);
            }
        }
        
        if (bt_record != null) {
            bt_record.setEnabled(true);
            bt_record.setAlpha(1.0f);
            if (bt_record.getParent() != null) {
                ((View) bt_record.getParent()).setEnabled(true);
            }
        }
        
        // 第二个ViewPager中的按钮
        if (bt_press_to_talk != null) {
            bt_press_to_talk.setEnabled(true);
            bt_press_to_talk.setAlpha(1.0f);
            if (bt_press_to_talk.getParent() != null) {
                ((View) bt_press_to_talk.getParent()).setEnabled(true);
            }
        }
        
        // 其他控制
        sb_zoom.setEnabled(true);
        // Reverses the hidden rotate button and the action bar's right side.
        bt_rotate_video.setVisibility(View.VISIBLE);

        setActionBarRightVisible();
    }

    @Override
    public void onBackPressed() {

        // Ends any call and stops the wave before the presenter is destroyed, then lets the
        // activity finish. Of the lifecycle paths shown, only this one calls destroy.
        if (isTalking){
            mPresenter.stopTalk();
        }
        if (audioWaveAnimation != null && audioWaveAnimation.isRunning()) {
            audioWaveAnimation.stop();
        }

        mPresenter.destroy();
        super.onBackPressed();
    }
    

    /**
     * Set just before a permission dialog opens. While it is true, onPause returns early so the
     * stream, the call and full screen survive the dialog.
     */
    boolean  isRequestPermission = false;
    @Override
    protected void onResume() {

        super.onResume();
        isInForeground = true;
        Log.d(TAG,"onResume");
        // Cleared on every resume, so a dialog that gave no result cannot leave onPause skipped
        // later.
        isRequestPermission = false;

        // Runs on every resume, including after a permission dialog for which onPause skipped
        // stop. In that case start follows start with no stop between them.
        mPresenter.start();
        
        // 更新页面指示器
        updatePageIndicator(viewPager.getCurrentItem());
    }
    @Override
    protected void onPause() {
        super.onPause();
        isInForeground = false;
        Log.d(TAG,"onPause");

        // When leaving for a permission dialog the preview keeps running, though isInForeground
        // was already cleared above.
        if (isRequestPermission){
            return;
        }
        // 退出全屏模式，恢复UI显示
        tv_preview.exitFullScreenMode();
        
        // Otherwise full screen is left first, then the call, then the stream, then the wave
        // animation.
        if (isTalking){
            mPresenter.stopTalk();
        }
        mPresenter.stop();
        // Stop audio wave animation when activity is paused
        if (audioWaveAnimation != null && audioWaveAnimation.isRunning()) {
            audioWaveAnimation.stop();
            if (audioWaveAnimationView != null) {
                audioWaveAnimationView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG,"onDestroy");
    }

    @Override
    public void setPresenter(PreviewContract.Presenter presenter) {

    }

    @Override
    public void startPreviewResult(boolean success) {

    }

    @Override
    public void updateTalkStatus(boolean isTalking) {
        // The flag is set on the calling thread before the UI work is posted. Handlers such as
        // onPageSelected and the touch listener see the new state as soon as they run.
        this.isTalking = isTalking;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTalking) {
                    bt_talk.setImageResource(R.drawable.baseline_call_end_24);
                    bt_talk.setBackgroundResource(R.drawable.circle_button_background_red);
                    
                    // 配置ViewPager2通话状态下允许滑动
                    configureViewPagerTouchControl();
                    
                    // Starting a call expands the menu if it is collapsed and enables swiping.
                    // After 100 ms it animates to the press-to-talk page, and onPageSelected lets
                    // it stay because isTalking is already true.
                    if (!isSecondMenuExpanded){
                        toggleMenuVisibility();
                    }

                    // 确保ViewPager切换到第二页
                    viewPager.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skipped if the pager is gone or the activity is finishing by then.
                            if (viewPager != null && !isFinishing()) {
                                viewPager.setCurrentItem(1, true); // 使用true启用动画效果
                                updatePageIndicator(1);
                            }
                        }
                    }, 100);
                } else {
                    // Ending a call stops and hides the wave and jumps to page 0 without
                    // animation. It then locks swiping and collapses the menu if it was open.
                    bt_talk.setImageResource(R.drawable.baseline_call_24);
                    bt_talk.setBackgroundResource(R.drawable.circle_button_background);

                    // 停止音频动画（如果正在运行）
                    if (audioWaveAnimation != null && audioWaveAnimation.isRunning()) {
                        audioWaveAnimation.stop();
                    }
                    if (audioWaveAnimationView != null) {
                        audioWaveAnimationView.setVisibility(View.GONE);
                    }
                    
                    // 非通信状态下设置默认页面
                    viewPager.setCurrentItem(0, false); // 使用false禁用动画
                    
                    // 非通信状态下禁用滑动
                    configureViewPagerTouchControl();
                    updatePageIndicator(0);

                    if (isSecondMenuExpanded){
                        toggleMenuVisibility();
                    }
                }
            }
        });
    }

    @Override
    public void showError(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(),message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    public void showCenterError(String message) {
        // With the overlay present, its text becomes the message and the controls are disabled as
        // when offline; without it a long toast is shown instead. hideLoading posts its own
        // runnable, so the spinner hides just after this one ends.
        runOnUiThread(() -> {
            // 设置UI状态
            if (deviceOfflineLayout != null) {

                hideLoading();
                TextView tvOfflineText = deviceOfflineLayout.findViewById(R.id.tv_device_offline);
                if (tvOfflineText != null) {
                    tvOfflineText.setText(message);
                }
                deviceOfflineLayout.setVisibility(View.VISIBLE);
                disableAllButtons();
            }
            else{

                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * Call state read by paging, the indicators, touch handling and the lifecycle methods.
     * updateTalkStatus is its only writer.
     */
    private boolean isTalking = false;


    @Override
    public void showResolution(String resolution) {
        runOnUiThread(() -> {
            if (isFinishing()) return;

        });
    }


    /**
     * 更新视频旋转状态UI
     * @param rotation 当前旋转角度
     */
    @Override
    public void updateRotationStatus(int rotation) {
        // Turns the rotate button by the given angle in degrees, so its icon tracks the video
        // rotation.
        runOnUiThread(() -> {
            if (!isFinishing()) {
                // 更新按钮旋转状态
                bt_rotate_video.setRotation(rotation);
            }
        });
    }

    @Override
    public void resetTextureViewScale() {
        // Calls the preview view's resetScale on the main thread, skipped once finishing.
        runOnUiThread(() -> {
            if (tv_preview != null && !isFinishing()) {
                tv_preview.resetScale();
            }
        });
    }

    /**
     * 执行截图操作的主方法
     * 1. 检查在线状态和权限
     * 2. 创建文件路径
     * 3. 调用presenter进行截图
     * 4. 显示结果
     */
    private void takeScreenshot() {
        // 确保摄像头在线
        if (!mPresenter.isOnline()) {
            // Offline cameras are rejected before any permission prompt.
            Toast.makeText(this, R.string.camera_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        // 检查存储权限
        if (!PermissionUtils.hasStoragePermission(this)) {
            Log.d(TAG,"requestStoragePermission");
            // Marks the pending storage request, so that onPause leaves the preview running and a
            // grant resumes performScreenshot.
            isRequestPermission = true;
            isStorageForRecording = false;
            // 请求存储权限，由PermissionUtils处理权限请求
            PermissionUtils.requestStoragePermission(this);
            return;
        }
        
        // 执行截图操作
        performScreenshot();
    }
    
    /**
     * 实际执行截图操作的方法
     */
    private void performScreenshot() {
        Log.d(TAG,"performScreenshot");
        // 创建截图文件路径
        String screenshotPath = ScreenshotUtil.createScreenshotFilePath(this, remark);
        // A null path means no file location could be made, so the presenter is never asked.
        if (screenshotPath == null) {
            // 创建文件失败
            Log.d(TAG,"screenshot_failed 1");
            Toast.makeText(this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 调用Presenter截图
        boolean success = mPresenter.captureScreenshot(screenshotPath);
        // captureScreenshot returns its result directly. Only a true result updates
        // lastScreenshotPath, so a failed capture leaves the share link on the previous image.
        if (success) {
            // 保存最后一张截图的路径
            lastScreenshotPath = screenshotPath;
            // 显示提示框
            showScreenshotToast(screenshotPath);
        } else {
            // 截图失败
            Log.d(TAG,"screenshot_failed 2");
            Toast.makeText(this, R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * 显示截图完成的提示框
     * @param screenshotPath 截图文件路径
     */
    private void showScreenshotToast(String screenshotPath) {
        if (screenshotToast == null) return;
        
        // 显示缩略图预览
        if (screenshotThumbnail != null) {
            // Glide loads the saved file and centre-crops it to fill the thumbnail.
            Glide.with(this)
                .load(screenshotPath)
                .centerCrop()
                .into(screenshotThumbnail);
        }
        
        // 显示提示框
        screenshotToast.setVisibility(View.VISIBLE);
        
        // 自动隐藏提示框
        new Handler().postDelayed(() -> {
            // Hidden 3000 ms after showing, on the main looper, unless the activity is finishing.
            if (!isFinishing() && screenshotToast != null) {
                screenshotToast.setVisibility(View.GONE);
            }
        }, 3000);
    }
    
    /**
     * 打开截图画廊
     */
    private void openScreenshotGallery() {
        // Opens the in-app screenshot list, unlike recordings, which go to the system gallery.
        Intent intent = new Intent(this, ScreenshotGalleryActivity.class);
        startActivity(intent);
    }
    
    /**
     * 处理录制按钮点击事件
     */
    private void toggleRecording() {
        // 确保摄像头在线
        if (!mPresenter.isOnline()) {
            Toast.makeText(this, R.string.camera_offline, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 检查存储权限
        if (!PermissionUtils.hasStoragePermission(this)) {
            Log.d(TAG, "requestStoragePermission for recording");
            isRequestPermission = true;
            // Marks recording as the action to resume once storage access is granted.
            isStorageForRecording = true;
            PermissionUtils.requestStoragePermission(this);
            return;
        }
        
        // 执行录制操作
        performToggleRecording();
    }
    
    /**
     * 实际执行录制操作的方法
     */
    private void performToggleRecording() {
        // No UI changes here; the banner and the button follow updateRecordingStatus.
        mPresenter.toggleRecording();
    }
    
    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限列表
     * @param grantResults 授权结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clears isRequestPermission, then dispatches on the request code. An audio grant starts
        // the call, a storage grant resumes whichever action isStorageForRecording names, and a
        // denial shows a toast; other codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // 重置权限请求标志
        isRequestPermission = false;
        
        // 统一处理权限结果
        if (requestCode == PermissionUtils.REQUEST_CODE_AUDIO) {
            // 录音权限
            if (PermissionUtils.handlePermissionResult(requestCode, grantResults)) {
                // 录音权限已获取，可以开始对讲
                mPresenter.startTalk();
            } else {
                // 权限被拒绝，显示提示
                Toast.makeText(this, "对讲功能需要录音权限才能使用", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == PermissionUtils.REQUEST_CODE_STORAGE) {
            // 存储权限
            if (PermissionUtils.handlePermissionResult(requestCode, grantResults)) {
                // 存储权限已获取，根据之前的操作执行对应功能
                if (isStorageForRecording) {
                    // 录像时申请的权限则执行录制
                    performToggleRecording();
                } else {
                    // 否则执行截图
                    performScreenshot();
                }
            } else {
                // 权限被拒绝，显示提示
                Toast.makeText(this, "截图和录像功能需要存储权限才能使用", Toast.LENGTH_SHORT).show();
            }
        }
    }
    
    /**
     * 分享截图到其他应用
     */
    private void shareScreenshot(String screenshotPath) {
        try {
            // Reached when no screenshot has succeeded yet in this activity.
            if (screenshotPath == null) {
                Toast.makeText(this, "截图未找到", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 获取截图文件URI
            File imageFile = new File(screenshotPath);
            
            // 保存图片到媒体库以便分享
            // A screenshot shared before reuses its row (looked up by name); a failed copy deletes it.
            Uri uri = MediaStoreUtils.findOrInsertImage(this, imageFile.getName());
            // The file is copied into the media-store row in 4096-byte chunks, and that row's URI
            // is shared as a JPEG. If no row can be had, the user is told where the file is saved.
            if (uri != null) {
                try (OutputStream outputStream = getContentResolver().openOutputStream(uri);
                     FileInputStream fileInputStream = new FileInputStream(imageFile)) {
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }
                    
                    // 创建分享意图
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    
                    // 启动分享选择器
                    startActivity(Intent.createChooser(shareIntent, "分享截图"));
                } catch (IOException e) {
                    // Rethrown so the outer catch shows the fallback toast with the saved path.
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                Toast.makeText(this, "无法分享图片，已保存至: " + screenshotPath, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            // Any other failure, including a failed chooser launch, ends with the same toast and a
            // logged stack trace.
            Toast.makeText(this, "无法分享图片，已保存至: " + screenshotPath, Toast.LENGTH_LONG).show();
            Log.e(TAG, "分享截图失败: " + e.getMessage(), e);
        }
    }
}

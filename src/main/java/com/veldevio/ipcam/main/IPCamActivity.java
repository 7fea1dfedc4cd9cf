/*
 * Runs the camera side of the app: it shows the camera preview on a TextureView, a QR code and the
 * connection status, and passes user actions on to a presenter created in onCreate. The presenter
 * reports back through the View callbacks, and each one that touches views wraps its work in
 * runOnUiThread. A fake sleep mode dims the window and covers it with a black overlay. The mode
 * starts from a button, a presenter command, or a main-looper timer that each touch-down re-arms,
 * and a tap on the overlay ends it. onResume starts the presenter and logs it in; onPause stops
 * recording, logs out and saves this activity as the startup choice unless the user is leaving.
 */
package com.veldevio.ipcam.main;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.util.PermissionUtils;
import com.veldevio.ipcam.util.QRCodeUtil;
import com.veldevio.ipcam.util.Util;

/**
 * MVP-View: 主视图Activity（View层）
 * 
 * 【MVP模式说明】
 * - View层：只负责UI展示和用户交互，不包含业务逻辑
 * - 实现IPCamContract.View接口，定义View的行为契约
 * - 将所有业务逻辑委托给Presenter处理
 * - 响应Presenter的回调，更新UI界面
 * 
 * 【核心职责】
 * 1. UI展示：摄像头预览、二维码、状态文本
 * 2. 用户交互：按钮点击、屏幕触摸
 * 3. Surface管理：TextureView的生命周期管理
 * 4. 省电功能：假息屏的UI效果实现
 * 5. 权限处理：相机和麦克风权限的申请
 */
public class IPCamActivity extends BaseActivity implements IPCamContract.View {
	/**
	 * Log tag shared by every log call in this activity.
	 */
	private static final String TAG = "IPCamPresenter";

	// 业务逻辑处理器
	IPCamContract.Presenter mPresenter;

	// UI组件
	TextureView tv_show;          // 摄像头预览视图（使用TextureView支持Surface）
	ImageView iv_qrcode;          // 二维码显示视图
	TextView tv_status, tv_background_notice;  // 状态显示文本
	Button bt_close_screen;       // 息屏按钮
	Button bt_switch_camera;      // 切换摄像头按钮
	Button bt_playback;           // 回放按钮
	Button bt_record;             // 录像按钮
	
	/**
	 * Holds the last value passed to setSessionStatus; onResume calls login only while it is still
	 * 0, so a stored 1 (online) or 2 (reconnecting) skips a new login.
	 */
	int sessionStatus = 0;        // 会话状态：未登录
	
	/**
	 * 息屏控制相关变量
	 * 
	 * 【自动息屏机制】
	 * - 3分钟无操作自动进入息屏
	 * - 任意触摸恢复屏幕
	 * - 部分机型（OPPO/华为）禁用自动息屏
	 */
	private static final long AUTO_SLEEP_DELAY = 3 * 60 * 1000; // 3分钟
	/**
	 * Bound to the main looper, so the sleep runnable runs on the UI thread and may change views
	 * directly.
	 */
	private Handler autoSleepHandler;
	private Runnable autoSleepRunnable;
	/**
	 * Full-size black view that initView appends to the decor view; it is visible only while
	 * isFakeSleep is true.
	 */
	private View blackOverlay;
	/**
	 * Read by the touch, click and timer paths to decide whether to enter sleep or restore the
	 * screen.
	 */
	private boolean isFakeSleep = false;
	
	/**
	 * Activity生命周期状态
	 */
	private boolean isFinishing = false; // 是否正在退出
	/**
	 * Matched in onActivityResult so that only results from openVideoPicker lead to playback.
	 */
	private static final int REQUEST_CODE_PICK_VIDEO = 1001; // 视频选择请求码

	/**
	 * Activity创建时初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 创建Presenter，建立View-Presenter连接
		mPresenter = new IPCamPresenter(IPCamActivity.this, this);
		
		// 初始化自动息屏Handler
		autoSleepHandler = new Handler(Looper.getMainLooper());
		// The runnable checks isFakeSleep again because sleep may already have been entered
		// another way before the delay ran out.
		autoSleepRunnable = new Runnable() {
			@Override
			public void run() {
				if (!isFakeSleep) {
					enterFakeSleep();  // 3分钟无操作，自动息屏
				}
			}
		};
		
		// 检查并请求必要权限
		checkRequiredPermissions();
	}
	
	/**
	 * 检查和请求必要权限
	 * 
	 * 检查相机和麦克风权限，如果缺少则请求用户授权
	 */
	private void checkRequiredPermissions() {
		// 检查相机和录音权限
		boolean hasCameraPermission = PermissionUtils.hasCameraPermission(this);
		boolean hasAudioPermission = PermissionUtils.hasAudioPermission(this);
		
		// The dialog appears only when at least one of the two permissions is missing, and it
		// cannot be cancelled, so the user must press the button to continue.
		if (!hasCameraPermission || !hasAudioPermission) {
			// 显示权限引导对话框
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("需要访问相机和麦克风");
			builder.setMessage("嗨，为了让您能够使用摄像头功能，我们需要获取相机和麦克风的使用权限。没有这些权限，摄像头将无法正常工作哦～");
			builder.setCancelable(false);
			
			// 点击确认后请求权限
			builder.setPositiveButton("好的，没问题", (dialog, which) -> {
				// Code 103 asks for both permissions at once; onRequestPermissionsResult matches
				// the same literal 103.
				ActivityCompat.requestPermissions(this, 
					new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 
					103); // 相机和麦克风权限请求码
			});
			
			builder.show();
		}
	}
	

	@Override
	protected void initView() {
		
		tv_show = findViewById(R.id.tv_show);
		iv_qrcode = findViewById(R.id.iv_qrcode);
		Bitmap mg = BitmapFactory.decodeResource(getResources(), R.drawable.sxt);
		
		// 初始化息屏按钮
		bt_close_screen = findViewById(R.id.bt_close_screen);
		
		
		tv_status = findViewById(R.id.tv_status);
		bt_switch_camera = findViewById(R.id.bt_switch_camera);
		bt_playback = findViewById(R.id.bt_playback);
		bt_record = findViewById(R.id.bt_record);
		
		// 获取息屏提示TextView
		tv_background_notice = findViewById(R.id.tv_background_notice);
		
		// OPPO/华为设备特殊处理
		if (Util.isOppoDevice() || Util.isHuaweiDevice()) {
			// On devices matched by either Util check, the sleep button and its notice are hidden,
			// and resetAutoSleepTimer returns early too. On those devices only the presenter's
			// closeScreen can start sleep.
			bt_close_screen.setVisibility(View.GONE);
			tv_background_notice.setVisibility(View.GONE);
		}
		
		// 根据当前屏幕方向设置TextureView的旋转
		checkOrientationAndRotateTextureView();

		// 创建黑色遮罩层
		View decorView = this.getWindow().getDecorView();
		// 设置点击后恢复屏幕
		decorView.setOnClickListener((v) -> {
			// A tap on the window root restores the screen only while sleeping; at other times it
			// does nothing.
			if (isFakeSleep) {
				restoreScreen();
			}
		});
		// The overlay is added last to the decor view, so it draws above the whole layout and
		// catches every tap while it is visible.
		blackOverlay = new View(this);
		// 设置为全屏
		blackOverlay.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		blackOverlay.setBackgroundColor(Color.BLACK);
		blackOverlay.setVisibility(View.GONE);
		// 添加触摸事件
		blackOverlay.setOnClickListener((v) -> {
			// 点击后恢复屏幕
			restoreScreen();
		});
		ViewGroup rootView = (ViewGroup) decorView;
		rootView.addView(blackOverlay);		
		
	}
	
	/**
	 * 根据当前屏幕方向设置TextureView的旋转角度
	 */
	private void checkOrientationAndRotateTextureView() {
		// 获取当前屏幕方向
		int orientation = getResources().getConfiguration().orientation;
		// Landscape turns the preview 270 degrees and portrait sets it back to 0. initView,
		// onResume and onConfigurationChanged all call this, so the rotation follows the current
		// orientation.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// 横屏模式，旋转TextureView确保预览图像正确
			// 270度旋转：手机向左旋转90度后恢复正位时的视角
			tv_show.setRotation(270);
			Log.d(TAG, "横屏检测到，TextureView旋转设置为270度");
		} else {
			// 竖屏模式，恢复为0度旋转
			tv_show.setRotation(0);
			Log.d(TAG, "竖屏检测到，TextureView旋转恢复为0度");
		}
	}

	/**
	 * 进入假息屏模式
	 */
	public void enterFakeSleep() {
		// The flag is set first, so the timer runnable and the touch handler already see the sleep
		// state before the presenter is told.
		isFakeSleep = true;
		// 将屏幕亮度调至最低
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.01f of full brightness applies to this window only; restoreScreen puts back
        // BRIGHTNESS_OVERRIDE_NONE so the system setting applies again.
        lp.screenBrightness = 0.01f;
        // The changed attributes have to be written back to the window before the new brightness
        // takes effect.
        getWindow().setAttributes(lp);
		
		// 显示黑色遮罩
		blackOverlay.setVisibility(View.VISIBLE);

		// 隐藏状态栏，全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		
        // 发送关屏命令
        mPresenter.enterSleep();
	}
	
	/**
	 * 恢复屏幕
	 */
	public void restoreScreen() {
		// 恢复状态栏
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  

		// restoreScreen runs without a check of isFakeSleep, so openScreen from the presenter also
		// calls exitSleep and re-arms the timer even when the screen was awake.
		isFakeSleep = false;
		// 恢复屏幕亮度
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE drops the 0.01f override set in enterFakeSleep.
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        getWindow().setAttributes(lp);
		
		// 隐藏黑色遮罩
		blackOverlay.setVisibility(View.GONE);
		
		// 发送开屏命令
		mPresenter.exitSleep();
		
		// 重置自动息屏计时器
		resetAutoSleepTimer();
	}

	/**
	 * 重置自动息屏计时器
	 */
	private void resetAutoSleepTimer() {
		// OPPO和华为设备不启用自动息屏功能
		if (Util.isOppoDevice() || Util.isHuaweiDevice()) {
			// These devices never get a pending sleep task, so they never enter sleep on their
			// own.
			return;
		}
		// 移除之前的计时任务
		autoSleepHandler.removeCallbacks(autoSleepRunnable);
		// 重新设置计时任务
		autoSleepHandler.postDelayed(autoSleepRunnable, AUTO_SLEEP_DELAY);
	}

	/**
	 * 停止自动息屏计时器
	 */
	private void stopAutoSleepTimer() {
		// Only removes a pending sleep task; unlike resetAutoSleepTimer it posts nothing new, so
		// sleep will not start until the timer is re-armed.
		if (autoSleepHandler != null && autoSleepRunnable != null) {
			autoSleepHandler.removeCallbacks(autoSleepRunnable);
		}
	}

	@Override
	protected void initAction() {
		
		initBaseActionBar(R.color.grey_bg);
		// The second label is the action that switches this device to the monitoring side.
		setActionBarInfo("摄像端", "切到\n监控端");
		setTitleTextColor(R.color.black);
		// The listener clears the saved startup choice so the mode picker shows next time. It sets
		// isFinishing so onPause won't write the choice back, releases the presenter and returns
		// to MainActivity.
		this.setActionBarCallback(null, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// 清除启动设置，确保退出后可以选择模式
				SharedPreferences.Editor editor = getApplication()
					.getSharedPreferences("AppSettings", MODE_PRIVATE).edit();
				editor.remove("startup_activity");
				editor.apply();
				
				// 标记正在退出，避免在onPause中再次保存启动设置
				isFinishing = true;
				
				// 释放presenter资源
				mPresenter.release();
				
				// 直接跳转到主界面
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				// 清除主界面之上的Activity，并复用已存在的主界面
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already in the task
				// instead of stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		this.setActionBarLeftGone();

		tv_show.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
				// Each new texture is wrapped in a Surface and passed to the presenter as the
				// preview target. The screen is kept on only once a preview surface exists.
				mPresenter.setCameraSurface(new Surface(surfaceTexture));
				tv_show.setKeepScreenOn(true);  // 保持屏幕常亮
			}

			// The presenter gets null before the texture goes away, so it stops drawing to a
			// surface that is about to be released.
			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
				// This is called before the SurfaceTexture is destroyed. Complete any
	            // cleanup that's needed before the SurfaceTexture is destroyed.
				mPresenter.setCameraSurface(null);
	            // Return true here indicates that the caller should not access the SurfaceTexture
	            // after this method has been called
	            return true;
			}

			// Size changes need no action here; the preview rotation is handled by
			// checkOrientationAndRotateTextureView.
			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
				
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surface) {
			}			
			
		});

		// 息屏按钮点击事件
		bt_close_screen.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While sleeping the button restores the screen at once; when awake it asks for
				// confirmation before dimming.
				if (isFakeSleep) {
					restoreScreen();
				} else {
					// 显示确认对话框
					showSleepConfirmationDialog();
				}
			}
			
		});

		// 切换摄像头按钮点击事件
		bt_switch_camera.setOnClickListener(new OnClickListener() {

			// Without camera permission it asks for it with REQUEST_CODE_CAMERA;
			// onRequestPermissionsResult switches the camera once it is granted, so the click is
			// not lost.
			@Override
			public void onClick(View v) {
				// 检查相机权限
				if (PermissionUtils.hasCameraPermission(IPCamActivity.this)) {
					// 有权限，调用presenter的方法切换摄像头
					mPresenter.switchCamera();
				} else {
					// 没有权限，请求权限
					ActivityCompat.requestPermissions(IPCamActivity.this, 
						new String[]{Manifest.permission.CAMERA}, PermissionUtils.REQUEST_CODE_CAMERA);
				}
			}
		});
		
		// 回放按钮点击事件
		bt_playback.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 打开视频选择器
				openVideoPicker();
			}
		});

		// 录像按钮点击事件
		bt_record.setOnClickListener(new OnClickListener() {

			// The label flips before the presenter call, so the button responds at once; a later
			// updateRecordingStatus from the presenter can overwrite it.
			@Override
			public void onClick(View v) {
				// 切换录像状态
				if (mPresenter.isRecording()) {
					// 如果正在录像，则停止录像
					updateRecordButtonUI(false);
					mPresenter.stopRecording();
				} else {
					// 如果没有录像，则开始录像
					updateRecordButtonUI(true);
					mPresenter.startRecording();
				}
			}
		});

	}
	
	/**
	 * 更新录像按钮的UI显示
	 */
	private void updateRecordButtonUI(boolean isRecording) {
		// runOnUiThread lets presenter callbacks on worker threads use this method; on the UI
		// thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// true shows a red "stop recording" label, false a grey "start recording" label.
				if (isRecording) {
					// 正在录像状态
					bt_record.setText("停止录像");
					bt_record.setTextColor(getResources().getColor(R.color.red));
				} else {
					// 停止录像状态
					bt_record.setText("开始录像");
					bt_record.setTextColor(getResources().getColor(R.color.grey8));
				}
			}
		});
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.activity_ipcam);
		
	}
	
	/**
	 * 重写触摸事件分发方法，用于重置息屏计时器
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 仅在触摸事件开始时重置息屏计时器，不使用手势检测
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only ACTION_DOWN re-arms the timer, so a gesture counts once. While sleeping it is
			// left to the overlay tap to restore the screen. The event is always passed on to
			// super, so child views still receive it.
			if (!isFakeSleep && !Util.isOppoDevice() && !Util.isHuaweiDevice()) {
				resetAutoSleepTimer();
			}
		}
		// 确保事件传递给所有子视图
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		super.onResume();
		
		// Activity重新获得焦点时的重要操作
		mPresenter.start();  // 启动Presenter的初始化

		// 如果没有登录网络，则需要登录
		if (sessionStatus == 0) {
			// Runs on each resume while no session status other than 0 has been reported.
			mPresenter.login();
		}
		
		// 重置自动息屏计时器
		if (!Util.isOppoDevice() && !Util.isHuaweiDevice()) {
			// Arms the sleep timer on each resume; onPause cancels it, so it never fires while the
			// activity is paused.
			resetAutoSleepTimer();
		}
		
		// 检查屏幕方向并相应地旋转TextureView
		checkOrientationAndRotateTextureView();
		
		// 检查权限并作相应处理
		boolean hasCameraPermission = PermissionUtils.hasCameraPermission(this);
		boolean hasAudioPermission = PermissionUtils.hasAudioPermission(this);
		
		// Unlike the dialog in onCreate, this is only a long toast, and it repeats on every resume
		// while either permission is missing.
		if (!hasCameraPermission || !hasAudioPermission) {
			// 如果权限不足，提示用户
			Toast.makeText(this, "温馨提示：部分功能因权限受限可能无法正常使用", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void showCameraInfo(final int index) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Index 0 sets the label to offer the front camera; any other index offers the
				// back camera.
				if (index == 0) {
					bt_switch_camera.setText("切换前置");
				} else {
					bt_switch_camera.setText("切换后置");
				}
			}
		});
	}
	
	@Override
	public void showInfo(final String info, final int type) {
    }



	@Override
	public void setPresenter(IPCamContract.Presenter presenter) {
    }
	
	@Override
	public void showLocalIP(String ip) {
    }


	@Override
	public void showMsg(final String msg) {
		// Shows a short toast with the application context, and can be called from any thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void setSessionStatus(final int status) {
		
		// The field is set before the UI post, so onResume sees the new value even if the label
		// update is still queued.
		sessionStatus = status;
		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "status = " + status);
				// 1 shows online in black, 2 shows reconnecting in green, and any other value
				// shows connecting in grey.
				if (status == 1) {
					tv_status.setText("设备状态：已上线");
					tv_status.setTextColor(getResources().getColor(R.color.black));
				} else if (status == 2) {
					tv_status.setText("设备状态：重连中");
					tv_status.setTextColor(getResources().getColor(R.color.green7));
				} else {
					tv_status.setText("设备状态：连接中");
					tv_status.setTextColor(getResources().getColor(R.color.grey3));
				}
				
			}
		});
	}

	@Override
	public void showQrCode(String content) {
		
		// The bitmap, with size argument 350 and the camera_02 logo, is built on the calling
		// thread; only setImageBitmap is posted to the UI thread.
		Bitmap qrcodeBitMap = QRCodeUtil.createQRCodeWithLogo(content, 350, BitmapFactory.decodeResource(this.getResources(), R.drawable.camera_02));
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				iv_qrcode.setImageBitmap(qrcodeBitMap);				
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		// 连按两次返回键退出应用
		if (doubleBackToExitPressedOnce) {
			// A second press within the interval sets isFinishing, so the onPause that follows
			// does not save this activity as the startup choice.
			isFinishing = true;
			super.onBackPressed();
			return;
		}
		
		// The first press arms the flag and posts a reset after BACK_PRESS_INTERVAL. For example,
		// presses at 0 ms and 1500 ms exit, but presses at 0 ms and 2500 ms need a third.
		this.doubleBackToExitPressedOnce = true;
		Toast.makeText(this, "再按一次返回键退出应用", Toast.LENGTH_SHORT).show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				doubleBackToExitPressedOnce = false;
			}
		}, BACK_PRESS_INTERVAL);
	}
	
	// 用于记录返回键
	private boolean doubleBackToExitPressedOnce = false;
	/**
	 * 2000 ms window for the second back press.
	 */
	private static final int BACK_PRESS_INTERVAL = 2000; // 2秒内再按一次退出
    
	/**
	 * 权限请求结果回调
	 * 处理所有权限请求的结果，包括：
	 * 1. 切换摄像头权限请求 (请求码: 100)
	 * 2. 存储权限请求 (请求码: 101)
	 * 3. 相机和麦克风权限请求 (请求码: 103)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
		
		// 详细打印所有权限请求的结果
		for (int i = 0; i < permissions.length; i++) {
			String permission = permissions[i];
			int result = grantResults[i];
			Log.d(TAG, "Permission: " + permission + ", Result: " + (result == PackageManager.PERMISSION_GRANTED ? "Granted" : "Denied"));
		}
		
		// 分别处理每个权限请求的结果
		boolean cameraGranted = false;
		boolean storageGranted = false;
		boolean audioGranted = false;
		
		// 单独分析每个权限的结果
		for (int i = 0; i < permissions.length; i++) {
			// A flag becomes true only for a granted entry, so an empty result array, such as a
			// cancelled request, leaves all three false.
			String permission = permissions[i];
			int result = grantResults[i];
			
			if (Manifest.permission.CAMERA.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Camera permission granted");
				cameraGranted = true;
			}
			if (Manifest.permission.RECORD_AUDIO.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Audio permission granted");
				audioGranted = true;
			}
			if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && result == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "Storage permission granted");
				storageGranted = true;
			}
		}
		
		// 处理切换摄像头权限请求 (requestCode == 100)
		if (requestCode == PermissionUtils.REQUEST_CODE_CAMERA || (requestCode == 103 && cameraGranted)) {
			// Reached for the switch button's REQUEST_CODE_CAMERA, or for 103 when the camera was
			// granted. So the first grant from the startup dialog also triggers switchCamera.
			if (cameraGranted) {
				// 摄像头权限已授予，可以继续切换摄像头
				Log.d(TAG, "Camera permission granted, switching camera");
				if (bt_switch_camera != null) {
					mPresenter.switchCamera();
				}
			} else {
				Log.d(TAG, "Camera permission denied");
			}
		}
		
		// 处理存储权限请求 (requestCode == 101)
		if (requestCode == PermissionUtils.REQUEST_CODE_STORAGE) {
			// On API 29 (Q) and above this reports that recording can go ahead even without the
			// storage grant; below that it depends on the grant.
			if (storageGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// 存储权限已授予或在Android 10+设备上不需要存储权限
				Log.d(TAG, "Storage permission granted, can start recording");
				Toast.makeText(this, "存储权限已授予，可以开始录像了", Toast.LENGTH_SHORT).show();
			} else {
				// 存储权限被拒绝
				Log.d(TAG, "Storage permission denied");
				Toast.makeText(this, "没有存储权限，无法录像到相册", Toast.LENGTH_SHORT).show();
			}
		}
		
		// 处理相机和麦克风权限同时请求 (requestCode == 103)
		if (requestCode == 103) {
			// Both must be granted. Otherwise an information dialog points the user to system
			// settings, and no new request is made.
			if (cameraGranted && audioGranted) {
				// 相机和麦克风权限都已授予
				Log.d(TAG, "Camera and audio permissions granted");
			} else {
				// 至少一个权限被拒绝
				Log.d(TAG, "Camera and/or audio permissions denied");
				
				// 显示权限不足提示
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("啊哦，缺少必要权限");
				builder.setMessage("亲爱的用户，摄像头功能需要相机和麦克风权限才能正常工作。如果您想使用这个功能，可以在系统设置中开启这些权限哦～");
				builder.setPositiveButton("我知道了", null);
				builder.show();
			}
		}
	}

	@Override
	public void closeScreen() {
		// A presenter command to enter sleep; it skips the device check, so it also dims devices
		// that have no sleep button.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				enterFakeSleep();
			}
		});
	}

	@Override
	public void openScreen() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Besides undoing the dimming, this re-arms the auto-sleep timer.
				restoreScreen();
			}
		});
	}

	@Override
	public void updateRecordingStatus(boolean isRecording) {
		// Update the record button UI based on the recording status from the presenter
		updateRecordButtonUI(isRecording);
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause");
		super.onPause();
		
		// Activity暂停时停止自动息屏计时器，避免在不可见时触发
		stopAutoSleepTimer();

		// 如果正在录像，则停止录像
		if (mPresenter.isRecording()) {
			// Recording is stopped before logout, and the button is reset so it shows the right
			// label when the activity returns.
			mPresenter.stopRecording();
			updateRecordButtonUI(false);
		}

		// Logs out on every pause; the next onResume logs in again only if sessionStatus has gone
		// back to 0.
		mPresenter.logout();

		// 保存当前Activity到启动设置，除非正在退出应用
		if (!isFinishing) {
			// Saves this class name under startup_activity unless isFinishing was set by a double
			// back press or by the action-bar switch.
			SharedPreferences.Editor editor = getApplication()
				.getSharedPreferences("AppSettings", MODE_PRIVATE).edit();
			editor.putString("startup_activity", IPCamActivity.class.getName());
			editor.apply();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// 停止自动息屏计时器
		stopAutoSleepTimer();
		
		// 释放presenter资源
		mPresenter.release();
	}
	
	/**
	 * 显示息屏确认对话框
	 */
	private void showSleepConfirmationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("进入息屏模式");
		builder.setMessage("进入息屏后，屏幕将调暗至最低亮度，部分机型可能有余光，点击屏幕任意位置即可恢复");
		// Confirming enters sleep at once; the timer is re-armed only when the screen is restored.
		builder.setPositiveButton("确认", (dialog, which) -> {
			// 进入息屏模式
			enterFakeSleep();
		});
		builder.setNegativeButton("取消", (dialog, which) -> {
			// 不做任何处理，关闭对话框
			dialog.dismiss();
		});
		builder.show();
	}
	
	/**
	 * 监听配置变化，特别是屏幕方向变化
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Applies again the 270 or 0 degree rotation that matches the new orientation.
		super.onConfigurationChanged(newConfig);
		// 检查新的屏幕方向并相应地旋转TextureView
		checkOrientationAndRotateTextureView();
	}
	
	/**
	 * 打开系统视频选择器
	 */
	private void openVideoPicker() {
		// Tries ACTION_PICK for video first, then falls back to a chooser over ACTION_GET_CONTENT
		// with CATEGORY_OPENABLE, and shows a toast if neither resolves. Both paths use
		// REQUEST_CODE_PICK_VIDEO, so onActivityResult handles either one.
		try {
			// 创建Intent打开系统视频选择器
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("video/*");
			
			// 检查是否有应用可以处理这个Intent
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivityForResult(intent, REQUEST_CODE_PICK_VIDEO);
			} else {
				// 如果没有可用的应用，尝试使用通用的文件选择器
				Intent fallbackIntent = new Intent(Intent.ACTION_GET_CONTENT);
				fallbackIntent.setType("video/*");
				fallbackIntent.addCategory(Intent.CATEGORY_OPENABLE);
				
				if (fallbackIntent.resolveActivity(getPackageManager()) != null) {
					startActivityForResult(Intent.createChooser(fallbackIntent, "选择视频"), REQUEST_CODE_PICK_VIDEO);
				} else {
					Toast.makeText(this, "无法打开视频选择器", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to open video picker", e);
			Toast.makeText(this, "打开视频选择器失败", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 处理视频选择结果
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Needs the matching code, RESULT_OK and non-null data; a cancelled pick returns with no
		// action.
		if (requestCode == REQUEST_CODE_PICK_VIDEO && resultCode == RESULT_OK && data != null) {
			Uri videoUri = data.getData();
			if (videoUri != null) {
				Log.d(TAG, "Selected video URI: " + videoUri);
				// 直接使用系统播放器播放视频
				playVideoWithSystemPlayer(videoUri);
			}
		}
	}
	
	/**
	 * 使用系统播放器播放视频
	 */
	private void playVideoWithSystemPlayer(Uri videoUri) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(videoUri, "video/*");
			// The read grant lets the chosen player open the content URI that the picker returned.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// 检查是否有应用可以处理这个Intent
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			} else {
				Toast.makeText(this, "没有找到可用的视频播放器", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to play video", e);
			Toast.makeText(this, "播放视频失败", Toast.LENGTH_SHORT).show();
		}
	}

}

/*
 * Shows the cameras found on the local network in a spinner, plays the selected one into a
 * SurfaceView, and passes play, stop, zoom, camera switch and probe requests to a PlayerPresenter.
 * The activity keeps the views and the play toggle flag, while the presenter owns the player and
 * discovery and answers through onEvent, addCamera and clearCameraList. onCreate builds the
 * presenter and the views, and each onResume calls start() to create a player and probe. The
 * surface callback hands the display to that player, and a play click sets the source and
 * resolution before starting. Leaving for the camera screen or closing this screen releases the
 * presenter.
 */
package com.veldevio.ipcam.main;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.veldevio.ipcam.R;
import com.veldevio.ipcam.sdk.Player;
import com.veldevio.ipcam.test.TestGLSurfaceViewActivity;
import com.veldevio.ipcam.test.TestTextureViewActivity;
import com.veldevio.ipcam.util.Util;

import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends AppCompatActivity implements PlayerContract.View {

    /**
     * Set once in onCreate; setPresenter below is empty, so this stays the PlayerPresenter built
     * there.
     */
    PlayerContract.Presenter mPresenter;
    Button bt_open_player;
    Button bt_camera;
    Button bt_get_cam_list;
    Button bt_zoom_add;
    Button bt_zoom_dec;
    SurfaceView sv_player;
    EditText et_url;
    Spinner sp_resolution;
    Spinner sp_camera;
    /**
     * Backs the camera spinner's adapter directly. addCamera and clearCameraList change this list
     * on the UI thread, then re-set the adapter so the spinner shows the change.
     */
    List<String> cameraList = new ArrayList<>();
    /**
     * True from a successful play click until a stop click, the camera button, or a negative
     * player event; it decides whether the play button starts or stops.
     */
    boolean bPlayStatus = false;
    private ArrayAdapter<String> adapter;
    /**
     * Requested together by startRequestPermission under request code 321.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };  //权限

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        bt_open_player = findViewById(R.id.bt_open_player);
        sv_player = findViewById(R.id.sv_player);
        et_url = findViewById(R.id.et_ip);
        bt_camera = findViewById(R.id.bt_camera);
        sp_resolution = findViewById(R.id.sp_resolution);
        bt_get_cam_list = findViewById(R.id.bt_get_cam_list);
        sp_camera = findViewById(R.id.sp_device);
        bt_zoom_add = findViewById(R.id.bt_zoom_add);
        bt_zoom_dec = findViewById(R.id.bt_zoom_dec);
        // The activity is both the Context and the View; the constructor registers the discovery
        // listener at once, before start() runs.
        mPresenter = new PlayerPresenter(this, this);
        // Prefilled with this device's own address. getUrl overwrites it with the selected camera
        // before building the URL.
        et_url.setText(Util.getLocalIpAddress(this));

        // The adapter is built on cameraList, so addCamera and clearCameraList only have to change
        // the list and set the adapter again.
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cameraList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_camera.setAdapter(adapter);

        bt_zoom_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom buttons send +1 or -1 as the step of the presenter's control command; a
                // player from start() must exist.
                mPresenter.setZoom(1);
            }
        });

        bt_zoom_dec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.setZoom(-1);
            }
        });


        // On creation the Surface goes to the current player, and is ignored if none exists yet,
        // and the screen is kept on; on destruction null is passed so the player is detached from
        // the surface.
        sv_player.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                mPresenter.setDisplay(surfaceHolder.getSurface());
                surfaceHolder.setKeepScreenOn(true);
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                mPresenter.setDisplay(null);
            }
        });

        bt_open_player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When stopped, a null URL means nothing is selected, for example after a probe
                // has emptied the list, and only a toast is shown.
                if (bPlayStatus == false) {
                    if (getUrl() == null) {
                        Toast.makeText(getApplicationContext(), R.string.no_camera, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The resolution is set before startPlayer because startPlayer passes the
                    // stored width and height to the player's media source; setting it afterwards
                    // would only apply to the next play.
                    mPresenter.setDataSource(getUrl());
                    updateVideoSource();
                    mPresenter.startPlayer();
                    bt_open_player.setText(R.string.stop);
                    bPlayStatus = true;
                } else {
                    // The presenter stops and resets the player but keeps it, so the next play
                    // click reuses the same instance.
                    mPresenter.stopPlayer();
                    bt_open_player.setText(R.string.play);
                    bPlayStatus = false;
                }


            }
        });
        bt_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player is released before leaving this screen, and the button shows play
                // again. On return, onResume calls start(), which creates a new player.
                mPresenter.release();
                bt_open_player.setText(R.string.play);
                bPlayStatus = false;
                Intent intent = new Intent(getApplicationContext(), IPCamActivity.class);
                startActivity(intent);
            }
        });
        bt_get_cam_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is emptied and the finder probes again; answers arrive later through
                // addCamera.
                mPresenter.probeCamera();
            }
        });

        // Only the first entry, storage, is checked; CAMERA is requested with it only when storage
        // is missing.
        if (ContextCompat.checkSelfPermission(this, PERMISSIONS_STORAGE[0]) != PackageManager.PERMISSION_GRANTED) {
            // 请求权限
            startRequestPermission();
            Log.e("xxx", "权限请求成功");
        }
        // Audio is requested separately under request code 0, independent of the storage check.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    0);
    }

    private String getUrl() {
        int position = sp_camera.getSelectedItemPosition();
        if (position < 0) {
            return null;
        }
        String ip = cameraList.get(position);
        if (ip == null) {
            return null;
        }
        et_url.setText(ip);
        return "tcp://" + et_url.getText().toString() + ":7890";
    }

    /**
     * Index 0 selects 1280x720 and index 1 selects 1920x1080; any other index leaves the
     * presenter's last values, which begin at 1280x720.
     */
    private void updateVideoSource() {
        int index = sp_resolution.getSelectedItemPosition();
        if (index == 0) {
            mPresenter.setVideoResolution(1280, 720);
        } else if (index == 1) {
            mPresenter.setVideoResolution(1920, 1080);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate and on every return from another screen, so each return gets a new
        // player and a fresh probe; the camera button releases the old one before leaving.
        mPresenter.start();
    }

    private void startRequestPermission() {
        // 开始提交请求权限
        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 321);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released first so the player, discovery and camera connection are shut down before the
        // process may exit below.
        mPresenter.release();
        // When the screen is really closed, this ends the whole process, including threads started
        // through the presenter and any other activity of the app. A configuration change only
        // recreates the screen.
        if (!isChangingConfigurations()) {
            System.exit(0);
        }
    }

    /**
     * Called on the thread of the presenter's Handler. A negative event means a failure: the
     * presenter has already reset the player, so the button returns to play. A disconnect only
     * shows a toast and leaves bPlayStatus true, so the next click stops the player.
     */
    @Override
    public void onEvent(int event, int arg1, int arg2) {
        if (event < 0) {
            bt_open_player.setText(R.string.play);
            bPlayStatus = false;
            Toast.makeText(this, R.string.connect_fail, Toast.LENGTH_LONG).show();
        } else if (event == Player.RC_PLAYER_MSG_DISCONNECT) {
            Toast.makeText(this, R.string.disconnect, Toast.LENGTH_LONG).show();
        } else if (event == Player.RC_PLAYER_MSG_PREPARE_SUCCESS) {
            Toast.makeText(this, R.string.connect_success, Toast.LENGTH_LONG).show();
        } else if (event == Player.RC_PLAYER_MSG_RENDERING_START) {
            Toast.makeText(this, R.string.play_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Can be called from the discovery listener's thread; the list, which the spinner reads, is
     * changed on the UI thread. Duplicate addresses and this device's own address are skipped, so
     * each camera appears once.
     */
    @Override
    public void addCamera(String ip) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("Finder", "before " + ip);
                if (cameraList.contains(ip)) {
                    return;
                }
                Log.d("Finder", "after " + ip);
                if (Util.getLocalIpAddress(PlayerActivity.this).equals(ip))
                    return;
                cameraList.add(ip);
                sp_camera.setAdapter(adapter);
            }
        });
    }

    /**
     * The list is emptied and the spinner refreshed on the UI thread.
     */
    @Override
    public void clearCameraList() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cameraList.clear();
                sp_camera.setAdapter(adapter);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 加载菜单布局
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 处理菜单点击事件
     * 当菜单项被选中时，系统会调用onOptionsItemSelected方法
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Switching toggles the presenter's video index between 0 and 1 and restarts the player's
        // media source, so it needs a player from start().
        if (itemId == R.id.switch_camera) {
            //切换摄像头
            mPresenter.switchCamera();
            Toast.makeText(this, R.string.switch_camera, Toast.LENGTH_SHORT).show();
        } else if (itemId == R.id.test_GLSurfaceView) {
            //GLSurfaceView测试
            //跳转到GLSurfaceView测试界面
            Intent intent = new Intent(getApplicationContext(), TestGLSurfaceViewActivity.class);

            //清除目标Activity之上的Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //目标Activity已在栈顶时不再新建
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        } else if (itemId == R.id.test_texture_view) {
            //TextureView测试
            //跳转到TextureView测试界面
            Intent intent = new Intent(getApplicationContext(), TestTextureViewActivity.class);

            //清除目标Activity之上的Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            //目标Activity已在栈顶时不再新建
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            startActivity(intent);
        }
        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Left empty: the presenter is assigned in onCreate and is not replaced through this method.
     */
    @Override
    public void setPresenter(PlayerContract.Presenter presenter) {

    }
}

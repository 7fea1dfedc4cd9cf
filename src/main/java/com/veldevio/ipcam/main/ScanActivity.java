/*
 * Gets a camera ID from a QR code, either by a live scan in a ZXing capture screen or by decoding
 * an image picked from the gallery, and hands the text to a ScanPresenter. Both result launchers
 * are registered in onCreate. The camera path first checks the permission, shows an explanation
 * dialog and requests it, and the answer is handled in onRequestPermissionsResult. The presenter
 * answers through showError or navigateToCameraSetup, and both close this screen. The presenter is
 * started on each resume and destroyed with the activity.
 */
package com.veldevio.ipcam.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.main.setup.CameraSetupActivity;
import com.veldevio.ipcam.util.MyCaptureActivity;
import com.veldevio.ipcam.util.PermissionUtils;
import com.veldevio.ipcam.util.StatusBarUtils;

/**
 * 二维码扫描Activity
 * 支持扫描摄像头二维码和从相册选择二维码图片
 */
public class ScanActivity extends AppCompatActivity implements ScanContract.View {

    /**
     * Created in onCreate; setPresenter can replace it later.
     */
    private ScanContract.Presenter mPresenter;
    
    // UI组件
    private Button mBtnFromGallery;
    private Button mBtnScanCamera;
    
    // Activity结果启动器
    private ActivityResultLauncher<Intent> scanLauncher;
    private ActivityResultLauncher<Intent> galleryLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launchers must be registered here, before the activity reaches the started state, as
        // the Activity Result API requires; later registration throws.
        setContentView(R.layout.activity_scan);
        
        // 设置状态栏颜色
        StatusBarUtils.setWindowStatusBarColor(this, R.color.white);
        
        // 创建Presenter
        mPresenter = new ScanPresenter(this, this);
        
        // 初始化扫描启动器
        initScanLauncher();
        
        // 初始化相册启动器
        initGalleryLauncher();
        
        // 初始化视图
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including returns from the scanner and the gallery.
        mPresenter.start();
    }

    /**
     * 初始化视图
     */
    private void initView() {
        mBtnFromGallery = findViewById(R.id.btn_from_gallery);
        mBtnScanCamera = findViewById(R.id.btn_scan_camera);
        
        // A layout without one of these buttons just leaves that path unreachable instead of
        // failing.
        if (mBtnFromGallery != null) {
            mBtnFromGallery.setOnClickListener(v -> pickImageFromGallery());
        }
        
        if (mBtnScanCamera != null) {
            mBtnScanCamera.setOnClickListener(v -> {
                // 检查并请求相机权限
                checkAndRequestCameraPermission();
            });
        }
    }
    
    /**
     * 检查并请求相机权限
     */
    private void checkAndRequestCameraPermission() {
        // 检查是否有相机权限
        if (PermissionUtils.hasCameraPermission(this)) {
            // 有权限，直接启动扫描
            launchScan();
        } else {
            // 没有权限，显示权限说明Dialog
            showPermissionExplanationDialog();
        }
    }
    
    /**
     * 显示权限说明Dialog
     */
    private void showPermissionExplanationDialog() {
        // Not cancelable, so back and outside taps do nothing; only the two buttons close it, and
        // only the positive one goes on to the permission request.
        new AlertDialog.Builder(this)
                .setTitle("相机权限申请说明")
                .setMessage("本应用需要使用您的相机权限来扫描二维码，以便添加摄像头设备。\n\n" +
                        "权限用途：通过扫描摄像头设备上的二维码，快速添加并连接摄像头设备。\n\n" +
                        "如果拒绝此权限，您将无法使用二维码扫描功能添加摄像头。")
                .setPositiveButton("我已了解，继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 请求相机权限
                        checkCameraPermissionAndLaunchScan();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 取消操作，关闭对话框
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }
    
    /**
     * 检查相机权限并启动扫描
     */
    private void checkCameraPermissionAndLaunchScan() {
        // 使用PermissionUtils处理权限请求
        if (PermissionUtils.requestCameraPermission(this)) {
            // 已有权限，直接启动扫描
            launchScan();
        }
        // 权限请求结果会在onRequestPermissionsResult中处理
    }
    
    /**
     * 初始化扫描启动器
     */
    private void initScanLauncher() {
        // The launcher's result has no request code, so IntentIntegrator's own REQUEST_CODE is
        // passed, because parseActivityResult returns null for a code it does not own. A cancelled
        // scan gives no RESULT_OK and is ignored silently.
        scanLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        // 使用ZXing的IntentIntegrator解析结果
                        IntentResult intentResult = IntentIntegrator.parseActivityResult(
                                IntentIntegrator.REQUEST_CODE, 
                                result.getResultCode(), 
                                result.getData());
                        
                        // Null contents means the scanner returned no text; nothing is shown.
                        if (intentResult != null && intentResult.getContents() != null) {
                            String content = intentResult.getContents();
                            mPresenter.handleScanResult(content);
                        }
                    }
                }
        );
    }
    
    /**
     * 初始化相册启动器
     */
    private void initGalleryLauncher() {
        galleryLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Needs both the result Intent and the image Uri inside it; a cancelled pick
                    // is ignored.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null 
                            && result.getData().getData() != null) {
                        try {
                            // 获取选中的图片Uri
                            android.net.Uri imageUri = result.getData().getData();
                            
                            // 将Uri转换为Bitmap
                            Bitmap bitmap = getBitmapFromUri(imageUri);
                            
                            // A null bitmap, such as a file that is not a decodable image, ends
                            // here without any message.
                            if (bitmap != null) {
                                // 使用ZXing解码二维码
                                String qrCodeContent = decodeQRCodeFromBitmap(bitmap);
                                
                                if (qrCodeContent != null) {
                                    // 识别成功，处理结果
                                    mPresenter.handleScanResult(qrCodeContent);
                                } else {
                                    // 识别失败，提示用户
                                    Toast.makeText(this, "未能识别二维码", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures opening the Uri as well as any other error in this
                            // block.
                            e.printStackTrace();
                            Toast.makeText(this, "图片解析错误", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }
    
    /**
     * 从Uri获取Bitmap
     */
    private Bitmap getBitmapFromUri(android.net.Uri imageUri) throws Exception {
        // openInputStream throws when the Uri cannot be opened, and the caller's catch handles
        // that. The image is decoded at full size, and the stream is closed afterwards.
        try (java.io.InputStream inputStream = getContentResolver().openInputStream(imageUri)) {
            return android.graphics.BitmapFactory.decodeStream(inputStream);
        }
    }
    
    /**
     * 从Bitmap解码二维码内容
     */
    private String decodeQRCodeFromBitmap(Bitmap bitmap) {
        try {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // One int per pixel at full size: a 4000x3000 image needs 12,000,000 ints, about 48
            // MB, on top of the bitmap itself.
            int[] pixels = new int[width * height];
            // Offset 0 and stride width give packed rows, the layout RGBLuminanceSource expects.
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            
            // The colours become luminance, HybridBinarizer turns them into black and white by
            // local thresholds, and the reader tries every supported format because no hints are
            // given.
            RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            MultiFormatReader reader = new MultiFormatReader();
            Result result = reader.decode(binaryBitmap);
            
            // Only the decoded text is returned; the format and result points are dropped.
            return result.getText();
        } catch (NotFoundException e) {
            // 没有找到二维码
            e.printStackTrace();
            // Both failures return null, which the gallery callback turns into the "not
            // recognized" toast.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * 从相册选择图片
     */
    private void pickImageFromGallery() {
        // ACTION_PICK limited to image MIME types; the choice returns to galleryLauncher.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        galleryLauncher.launch(intent);
    }
    
    /**
     * 启动扫描
     */
    private void launchScan() {
        // 创建ZXing的IntentIntegrator，设置自定义扫描Activity
        IntentIntegrator integrator = new IntentIntegrator(this);
        
        // 设置自定义扫描器
        integrator.setCaptureActivity(MyCaptureActivity.class);
        
        // 设置扫描类型为所有类型的条码（包括二维码）
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        
        // 设置扫描提示文本
        integrator.setPrompt("请对准摄像头二维码");
        
        // 设置是否扫描成功后播放提示音
        integrator.setBeepEnabled(true);
        
        // 设置是否保存扫描后的图片
        integrator.setBarcodeImageEnabled(true);
        
        // 获取并启动扫描Intent
        Intent scanIntent = integrator.createScanIntent();
        // Launched through scanLauncher instead of the integrator's own start, so the result
        // reaches the callback registered above.
        scanLauncher.launch(scanIntent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        // Only the camera request code is handled; PermissionUtils decides from grantResults
        // whether the grant succeeded.
        if (requestCode == PermissionUtils.REQUEST_CODE_CAMERA) {
            boolean granted = PermissionUtils.handlePermissionResult(requestCode, grantResults);
            if (granted) {
                // 权限授予，启动扫描
                launchScan();
            } else {
                // 权限拒绝
                Toast.makeText(this, "没有相机权限，无法使用扫描功能", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void setPresenter(ScanContract.Presenter presenter) {
        this.mPresenter = presenter;
    }

    @Override
    public void showError(String message) {
        // 显示错误提示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // runOnUiThread lets this be called from any thread; the application context keeps
                // the toast independent of this activity, which finish() closes right after.
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                // 关闭当前Activity
                finish();
            }
        });
    }

    @Override
    public void navigateToCameraSetup(String cameraId) {
        // 跳转到摄像头设置页面
        Intent intent = new Intent(this, CameraSetupActivity.class);
        // The camera ID and a fixed default name go as extras; finish() below keeps this screen
        // out of the back stack.
        intent.putExtra("camera_id", cameraId);
        intent.putExtra("default_name", "摄像头");
        startActivity(intent);
        
        // 关闭当前Activity
        finish();
    }
    
    /**
     * Left empty; results go through handleScanResult and navigateToCameraSetup instead.
     */
    @Override
    public void showScanResult(String content) {
        // 此方法暂时不使用，保留接口方法
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is destroyed after the superclass call, on every destroy including
        // configuration changes.
        mPresenter.destroy();
    }
}

package com.veldevio.ipcam.preview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.github.chrisbanes.photoview.PhotoView;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.util.MediaStoreUtils;
import com.veldevio.ipcam.util.ScreenshotUtil;
import com.veldevio.ipcam.util.StatusBarUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Shows one screenshot given by the "screenshot_path" extra. The extra is either an http(s) or file
 * URL (an event photo's download URL) or a local file path, and a URL can be viewed and shared but
 * not deleted.
 */
public class ScreenshotViewActivity extends BaseActivity {
    private static final String TAG = "ScreenshotViewActivity";
    private String screenshotPath;
    private boolean isNetworkUrl = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取传递的图片路径或URL
        screenshotPath = getIntent().getStringExtra("screenshot_path");
        // A missing extra closes the activity before any view is set up.
        if (screenshotPath == null) {
            Toast.makeText(this, "无效的图片路径", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 判断是网络URL还是本地路径
        isNetworkUrl = screenshotPath.startsWith("http://") || screenshotPath.startsWith("https://")
                || screenshotPath.startsWith("file://");
        // initView and loadScreenshot both branch on isNetworkUrl, so the flag must be set before
        // either of them runs.
        initView();
        loadScreenshot();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_screenshot_view);
    }

    @Override
    protected void initView() {
        // 使用黑色背景的状态栏
        StatusBarUtils.setWindowStatusBarColor(this, R.color.black);
        TextView tvTitle = findViewById(R.id.tv_title);
        if (tvTitle != null) {
            tvTitle.setText(R.string.screenshot);
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareScreenshot();
            }
        });
        // 网络图片不支持删除操作
        View btnDelete = findViewById(R.id.bt_delete);
        // Only local files get a delete handler; for URLs the button is removed from the layout.
        if (isNetworkUrl) {
            // 网络图片隐藏删除按钮
            btnDelete.setVisibility(View.GONE);
        } else {
            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteScreenshot();
                }
            });
        }
    }

    @Override
    protected void initAction() {
    }

    private void loadScreenshot() {
        PhotoView photoView = findViewById(R.id.photo_view);
        if (isNetworkUrl) {
            // 加载网络图片
            Glide.with(this)
                    .load(screenshotPath)
                    .placeholder(R.drawable.ic_photo_placeholder)
                    .error(R.drawable.ic_photo_placeholder)
                    .into(photoView);
        } else {
            // 加载本地图片
            File file = new File(screenshotPath);
            // Only local paths are checked up front. A failed network load shows the placeholder
            // through Glide's error drawable instead.
            if (!file.exists()) {
                Toast.makeText(this, "图片不存在", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // 使用 Glide 加载图片
            Glide.with(this)
                    .load(Uri.fromFile(file))
                    .into(photoView);
        }
    }

    private void deleteScreenshot() {
        // The activity closes only when the delete reports success, so the viewer is never left
        // open on a deleted file.
        if (ScreenshotUtil.deleteScreenshot(screenshotPath)) {
            Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void shareScreenshot() {
        if (screenshotPath == null) {
            Toast.makeText(this, "截图未找到", Toast.LENGTH_SHORT).show();
            return;
        }
        if (isNetworkUrl) {
            // 分享网络图片：先下载，然后分享
            shareNetworkImage();
        } else {
            // 分享本地文件：使用 ContentResolver
            shareLocalFile();
        }
    }

    /**
     * Downloads the URL as a Bitmap, re-encodes it as JPEG at quality 90 under
     * cache/shared_images, then shares that copy. The file is named after the URL, so sharing the
     * same photo again overwrites it and reuses its MediaStore row.
     */
    private void shareNetworkImage() {
        Toast.makeText(this, "正在下载图片...", Toast.LENGTH_SHORT).show();
        Glide.with(this)
                .asBitmap()
                .load(screenshotPath)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        try {
                            // 保存到缓存目录
                            File cacheDir = new File(getCacheDir(), "shared_images");
                            if (!cacheDir.exists()) {
                                cacheDir.mkdirs();
                            }
                            File shareFile = new File(cacheDir, "shared_image_" + Integer.toHexString(screenshotPath.hashCode()) + ".jpg");
                            FileOutputStream fos = new FileOutputStream(shareFile);
                            resource.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.close();
                            // 使用统一的分享方法
                            shareFileWithUri(shareFile);
                        } catch (Exception e) {
                            Log.e(TAG, "保存网络图片失败: " + e.getMessage(), e);
                            Toast.makeText(ScreenshotViewActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Nothing to clear, because the bitmap is used only inside onResourceReady.
                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        // A failed download only shows a toast; nothing is written or shared.
                        Toast.makeText(ScreenshotViewActivity.this, "下载图片失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * The local file is passed on unchanged; shareFileWithUri copies its bytes into MediaStore.
     */
    private void shareLocalFile() {
        try {
            File file = new File(screenshotPath);
            shareFileWithUri(file);
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "分享本地文件失败: " + e.getMessage(), e);
        }
    }

    /**
     * 统一的文件分享方法，使用 ContentResolver 处理 content URI
     */
    private void shareFileWithUri(File sourceFile) {
        // The file is copied into a MediaStore image row, so the share carries a content URI
        // rather than a file path. A file shared before reuses its row (looked up by name); only a
        // first share inserts one. The type is always image/jpeg, whatever the source file holds.
        // If insert returns null, nothing is shared; a failed copy deletes the row.
        try {
            // 将文件插入到 MediaStore，生成 content URI
            Uri uri = MediaStoreUtils.findOrInsertImage(this, sourceFile.getName());
            if (uri != null) {
                try (OutputStream os = getContentResolver().openOutputStream(uri);
                     FileInputStream fis = new FileInputStream(sourceFile)) {
                    // Copies in 4096-byte chunks; read returns -1 at end of file. The chooser
                    // opens only after every byte has been written.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = fis.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    // 分享 content URI
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/jpeg");
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    startActivity(Intent.createChooser(shareIntent, "分享图片"));
                } catch (IOException e) {
                    getContentResolver().delete(uri, null, null);
                    throw e;
                }
            } else {
                Toast.makeText(this, "无法分享图片", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
            Log.e(TAG, "分享图片失败: " + e.getMessage(), e);
        }
    }
}

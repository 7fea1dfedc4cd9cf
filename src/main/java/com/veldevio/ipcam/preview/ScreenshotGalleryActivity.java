/*
 * Shows saved screenshots as a two-column grid and opens a tapped one in ScreenshotViewActivity.
 * Files come from ScreenshotUtil.getAllScreenshots and are reloaded on creation and on every
 * resume, so the grid reflects files added or removed while the screen was away. An empty result
 * hides the grid and shows a placeholder text instead. The adapter loads thumbnails with Glide and
 * sends the file's absolute path under the "screenshot_path" extra.
 */
package com.veldevio.ipcam.preview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.veldevio.ipcam.BaseActivity;
import com.veldevio.ipcam.R;
import com.veldevio.ipcam.util.ScreenshotUtil;

/**
 * 截屏相册Activity
 */
public class ScreenshotGalleryActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private TextView tvNoScreenshots;
    private ScreenshotAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // loadScreenshots uses recyclerView, tvNoScreenshots and adapter, which initView assigns,
        // so they must exist before this call.
        loadScreenshots();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_screenshot_gallery);
    }

    @Override
    protected void initView() {
        initBaseActionBar(R.color.ThemeColor);
        setActionBarInfo("相册", "");
        // The action bar's back callback just closes the gallery.
        setActionBarCallback(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        }, null);

        recyclerView = findViewById(R.id.recycler_view);
        tvNoScreenshots = findViewById(R.id.tv_no_screenshots);

        // 设置网格布局管理器，每行显示2个item
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new ScreenshotAdapter(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initAction() {

    }
    /**
     * 加载截屏文件
     */
    private void loadScreenshots() {
        java.io.File[] screenshots = ScreenshotUtil.getAllScreenshots(this);

        // On an empty result the placeholder is shown and the grid hidden; the adapter keeps
        // whatever array it had, out of sight.
        if (screenshots.length == 0) {
            tvNoScreenshots.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            tvNoScreenshots.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setScreenshots(screenshots);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 页面恢复时重新加载截屏文件
        loadScreenshots();
    }

    /**
     * 截屏适配器
     */
    private static class ScreenshotAdapter extends RecyclerView.Adapter<ScreenshotAdapter.ViewHolder> {
        /**
         * Starts as an empty array so getItemCount is 0 until setScreenshots is called.
         */
        private java.io.File[] screenshots = new java.io.File[0];
        /**
         * The activity, used both for Glide and to start the viewer activity.
         */
        private Context context;

        public ScreenshotAdapter(Context context) {
            this.context = context;
        }

        public void setScreenshots(java.io.File[] screenshots) {
            // Replaces the array reference; notifyDataSetChanged then rebinds every visible cell.
            this.screenshots = screenshots;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_screenshot, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            java.io.File screenshot = screenshots[position];

            // 使用Glide加载图片
            Glide.with(context)
                    .load(screenshot)
                    .centerCrop()
                    .into(holder.imageView);

            // 设置文件名显示（去掉"cam_"前缀和".jpg"后缀）
            String filename = screenshot.getName();
            // replace removes every occurrence, not just a prefix and suffix: "cam_front.jpg"
            // becomes "front", and "a_cam_b.jpg" becomes "a_b".
            String displayName = filename.replace("cam_", "").replace(".jpg", "");
            holder.textView.setText(displayName);

            // 设置点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 使用ScreenshotViewActivity显示图片
                    Intent intent = new Intent(context, ScreenshotViewActivity.class);
                    // A new listener is set on each bind, so a recycled cell opens the file it
                    // currently shows.
                    intent.putExtra("screenshot_path", screenshot.getAbsolutePath());
                    context.startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return screenshots.length;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            TextView textView;

            public ViewHolder(View itemView) {
                super(itemView);
                // Views are looked up once per holder and reused on every rebind.
                imageView = itemView.findViewById(R.id.iv_screenshot);
                textView = itemView.findViewById(R.id.tv_screenshot_name);
            }
        }
    }
}

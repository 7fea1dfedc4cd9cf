/*
 * Shows a list of recording files in a RecyclerView, one inflated row per file, and passes taps to
 * a registered listener with the file and its position. setRecordingFiles replaces the whole list
 * and redraws every row. Selection is a single index. setSelectedPosition moves it and redraws
 * only the old and new rows. onBindViewHolder compares each position with that index to choose the
 * row background.
 */
package com.veldevio.ipcam.playback;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.veldevio.ipcam.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 录制文件列表适配器
 * 用于在RecyclerView中显示录制文件列表
 */
public class RecordingFilesAdapter extends RecyclerView.Adapter<RecordingFilesAdapter.ViewHolder> {

    /**
     * Holds the list object the caller passed in, so any outside change to it needs a notify call
     * before the next layout.
     */
    private List<RecordingFile> recordingFiles = new ArrayList<>();
    private OnFileClickListener onFileClickListener;
    /**
     * -1 means no row is highlighted; setRecordingFiles leaves this index unchanged.
     */
    private int selectedPosition = -1;

    /**
     * 文件点击监听器接口
     */
    public interface OnFileClickListener {
        void onFileClick(RecordingFile file, int position);
    }

    /**
     * 设置文件点击监听器
     */
    public void setOnFileClickListener(OnFileClickListener listener) {
        this.onFileClickListener = listener;
    }

    /**
     * 设置录制文件列表
     */
    public void setRecordingFiles(List<RecordingFile> files) {
        // A null list becomes an empty one, so getItemCount and the get calls never meet null.
        this.recordingFiles = files != null ? files : new ArrayList<>();
        // A full redraw is used because the new list may differ in every position and in length.
        notifyDataSetChanged();
    }

    /**
     * 设置选中的位置
     */
    public void setSelectedPosition(int position) {
        // The old index is saved before it is overwritten so both rows can be redrawn; passing -1
        // only clears the old highlight.
        int previousSelected = selectedPosition;
        selectedPosition = position;

        // 通知之前选中的项目更新UI
        if (previousSelected != -1) {
            notifyItemChanged(previousSelected);
        }

        // 通知新选中的项目更新UI
        if (selectedPosition != -1) {
            notifyItemChanged(selectedPosition);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recording_file, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        RecordingFile file = recordingFiles.get(position);
        // The highlight is decided only at bind time, so rows not rebound keep their old
        // background; this is why setSelectedPosition notifies both rows.
        boolean isSelected = position == selectedPosition;
        holder.bind(file, isSelected);
    }

    @Override
    public int getItemCount() {
        return recordingFiles.size();
    }

    /**
     * ViewHolder类，用于缓存列表项的视图组件
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvFileName;
        private TextView tvFileInfo;
        private TextView tvFileSize;

        public ViewHolder(View itemView) {
            super(itemView);

            // 获取布局中的视图组件
            tvFileName = itemView.findViewById(R.id.tv_file_name);
            tvFileInfo = itemView.findViewById(R.id.tv_file_info);
            tvFileSize = itemView.findViewById(R.id.tv_file_size);

            // 设置点击监听器
            itemView.setOnClickListener(v -> {
                // The position is read at click time rather than stored, because a holder is
                // reused for different rows; NO_POSITION means the row is no longer bound to an
                // item.
                int position = getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && onFileClickListener != null) {
                    onFileClickListener.onFileClick(recordingFiles.get(position), position);
                }
            });
        }

        /**
         * 绑定数据到视图
         */
        public void bind(RecordingFile file, boolean isSelected) {
            // 设置文件名
            tvFileName.setText(file.getFileName());

            // 设置文件信息（录制时间 + 时长）
            tvFileInfo.setText(file.getDisplayInfo());

            // 设置文件大小
            tvFileSize.setText(file.getFormattedFileSize());

            // 设置选中状态的背景色
            if (isSelected) {
                // Both branches set a background so a recycled holder never keeps the highlight
                // from the row it showed before.
                itemView.setBackgroundResource(R.color.grey_line);
            } else {
                itemView.setBackgroundResource(android.R.color.transparent);
            }
        }
    }
}

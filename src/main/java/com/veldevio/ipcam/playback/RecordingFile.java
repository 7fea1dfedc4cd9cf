/*
 * Wraps one recording file on disk as a value object for the playback list. The constructor reads
 * the name, absolute path and size from the File, then derives the recording time from the name,
 * falling back to the file's last-modified time when the name does not parse. Duration starts at 0
 * and changes only through setDuration. The format methods turn size, time and duration into
 * display strings, and getDisplayInfo joins time and duration for a list row.
 */
package com.veldevio.ipcam.playback;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 录制文件信息实体类
 * 用于存储和显示录制文件的基本信息
 */
public class RecordingFile {
    private String fileName;        // 文件名
    private String filePath;        // 文件路径
    private long fileSize;          // 文件大小（字节）
    private Date recordingTime;     // 录制时间
    private long duration;          // 录制时长（毫秒）
    
    /**
     * The name's base must start with a four-digit year, an underscore, month and day, an
     * underscore, then hour, minute and second; parse reads from the start of the string, so text
     * after that leading part does not stop it matching.
     */
    private static final SimpleDateFormat FILE_NAME_FORMAT = 
        new SimpleDateFormat("yyyy_MMdd_HHmmss", Locale.getDefault());
    private static final SimpleDateFormat DISPLAY_FORMAT = 
        new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss", Locale.getDefault());

    public RecordingFile(File file) {
        this.fileName = file.getName();
        this.filePath = file.getAbsolutePath();
        this.fileSize = file.length();
        // While duration stays 0, getFormattedDuration shows the unknown marker and getDisplayInfo
        // carries it too.
        this.duration = 0; // 默认时长为0，可通过setDuration设置
        
        // 从文件名解析录制时间
        parseRecordingTimeFromFileName();
    }

    /**
     * 从文件名中解析录制时间
     * 文件名格式（不含扩展名）：yyyy_MMdd_HHmmss
     */
    private void parseRecordingTimeFromFileName() {
        try {
            String nameWithoutExtension = fileName;
            // Only the text after the last dot is dropped, so "a.b.mp4" is parsed as "a.b"; a name
            // with no dot is parsed whole.
            if (nameWithoutExtension.contains(".")) {
                nameWithoutExtension = nameWithoutExtension.substring(0, nameWithoutExtension.lastIndexOf("."));
            }
            // On success or through the fallback, recordingTime always ends up non-null, which
            // getFormattedRecordingTime relies on; if the file is gone, lastModified gives 0 and
            // the time becomes the epoch.
            this.recordingTime = FILE_NAME_FORMAT.parse(nameWithoutExtension);
        } catch (ParseException e) {
            // 如果解析失败，使用文件最后修改时间作为录制时间
            this.recordingTime = new Date(new File(filePath).lastModified());
        }
    }

    // Getter 和 Setter 方法
    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public Date getRecordingTime() {
        return recordingTime;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * 获取可读的文件大小
     */
    public String getFormattedFileSize() {
        // Units step by powers of 1024 with one decimal, in the default locale's number format:
        // 1536 bytes gives "1.5KB", 5242880 bytes gives "5.0MB", and 1023 bytes stays "1023B".
        if (fileSize < 1024) {
            return fileSize + "B";
        } else if (fileSize < 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fKB", fileSize / 1024.0);
        } else if (fileSize < 1024 * 1024 * 1024) {
            return String.format(Locale.getDefault(), "%.1fMB", fileSize / (1024.0 * 1024.0));
        } else {
            return String.format(Locale.getDefault(), "%.1fGB", fileSize / (1024.0 * 1024.0 * 1024.0));
        }
    }

    /**
     * 获取可读的录制时间
     */
    public String getFormattedRecordingTime() {
        return DISPLAY_FORMAT.format(recordingTime);
    }

    /**
     * 获取可读的时长
     */
    public String getFormattedDuration() {
        // Zero or negative durations, including the constructor default, show the unknown marker
        // instead of "00:00".
        if (duration <= 0) {
            return "未知";
        }
        
        // Milliseconds are truncated, then split into parts: 3725000 ms is 3725 s, giving 1 h, 2
        // min, 5 s and "01:02:05"; 65000 ms has no hours and gives "01:05".
        long seconds = duration / 1000;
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
     * 获取显示用的简要信息
     */
    public String getDisplayInfo() {
        return getFormattedRecordingTime() + " | 时长: " + getFormattedDuration();
    }
}

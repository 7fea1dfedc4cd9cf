/*
 * Carries four integer device settings, each held as a nullable Integer so that an unset value
 * stays distinct from zero. fromJson copies only the keys present in the input, toJson writes only
 * the fields that are set, and toString lists only the set fields, so absence survives a round
 * trip. The int getters hide absence behind defaults, while the has methods report whether a value
 * was set.
 */
package com.veldevio.ipcam.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备配置数据模型
 */
public class DeviceConfig {
    
    // 视频流控制 (1=视频正常循环播放, 0=停止)
    private Integer videoIndex;
    
    // 哭声识别开关 (0=关闭, 1=开启)
    private Integer babyCryDetection;
    
    // 自动播放音乐 (0=不自动播放, 1=自动播放)
    private Integer autoPlayMusic;
    
    // 版本编码
    private Integer versionCode;
    
    /**
     * All fields start null, meaning unset.
     */
    public DeviceConfig() {
        // 默认构造函数
    }
    
    /**
     * 创建设备配置对象
     * @param videoIndex 视频流控制
     * @param babyCryDetection 哭声识别开关
     * @param autoPlayMusic 自动播放音乐
     * @param versionCode 版本编码
     */
    public DeviceConfig(int videoIndex, int babyCryDetection, int autoPlayMusic, int versionCode) {
        // Every field is set, so all four has methods return true for an object built this way.
        this.videoIndex = videoIndex;
        this.babyCryDetection = babyCryDetection;
        this.autoPlayMusic = autoPlayMusic;
        this.versionCode = versionCode;
    }
    
    /**
     * 从JSON对象创建设备配置对象
     * @param jsonObject JSON对象
     * @return 设备配置对象
     * @throws JSONException JSON解析异常
     */
    public static DeviceConfig fromJson(JSONObject jsonObject) throws JSONException {
        DeviceConfig config = new DeviceConfig();
        
        if (jsonObject.has("videoIndex")) {
            // getInt throws JSONException when the value cannot be read as an int, and that
            // exception propagates to the caller; numeric strings such as "1" are accepted.
            config.setVideoIndex(jsonObject.getInt("videoIndex"));
        }
        if (jsonObject.has("babyCryDetection")) {
            config.setBabyCryDetection(jsonObject.getInt("babyCryDetection"));
        }
        if (jsonObject.has("autoPlayMusic")) {
            config.setAutoPlayMusic(jsonObject.getInt("autoPlayMusic"));
        }
        if (jsonObject.has("versionCode")) {
            config.setVersionCode(jsonObject.getInt("versionCode"));
        }
        
        return config;
    }
    
    /**
     * 转换为JSON对象
     * @return JSON对象
     * @throws JSONException JSON异常
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        
        // Unset fields are omitted rather than written with their getter defaults.
        if (hasVideoIndex()) {
            jsonObject.put("videoIndex", videoIndex);
        }
        if (hasBabyCryDetection()) {
            jsonObject.put("babyCryDetection", babyCryDetection);
        }
        if (hasAutoPlayMusic()) {
            jsonObject.put("autoPlayMusic", autoPlayMusic);
        }
        if (hasVersionCode()) {
            jsonObject.put("versionCode", versionCode);
        }
        
        return jsonObject;
    }
    
    // Getter方法
    
    public int getVideoIndex() {
        // An unset field yields 1, so a caller that needs to know whether the field was actually
        // provided must check hasVideoIndex first.
        return videoIndex != null ? videoIndex.intValue() : 1; // 默认视频正常播放
    }
    
    public int getBabyCryDetection() {
        return babyCryDetection != null ? babyCryDetection.intValue() : 0; // 默认关闭
    }
    
    public int getAutoPlayMusic() {
        return autoPlayMusic != null ? autoPlayMusic.intValue() : 0; // 默认不自动播放
    }
    
    public int getVersionCode() {
        return versionCode != null ? versionCode.intValue() : 0;
    }
    
    // Setter方法
    
    public void setVideoIndex(int videoIndex) {
        // Setters take a primitive int, so once a field is set it cannot be returned to the unset
        // state.
        this.videoIndex = videoIndex;
    }
    
    public void setBabyCryDetection(int babyCryDetection) {
        this.babyCryDetection = babyCryDetection;
    }
    
    public void setAutoPlayMusic(int autoPlayMusic) {
        this.autoPlayMusic = autoPlayMusic;
    }
    
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    
    // 检查字段是否存在
    
    public boolean hasVideoIndex() {
        return videoIndex != null;
    }
    
    public boolean hasBabyCryDetection() {
        return babyCryDetection != null;
    }
    
    public boolean hasAutoPlayMusic() {
        return autoPlayMusic != null;
    }
    
    public boolean hasVersionCode() {
        return versionCode != null;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("DeviceConfig{");
        if (hasVideoIndex()) {
            sb.append("videoIndex=").append(videoIndex);
        }
        if (hasBabyCryDetection()) {
            // The prefix "DeviceConfig{" is 13 characters, so a longer buffer means a field was
            // already appended and a separator is needed; with only autoPlayMusic=1 set, the
            // result is "DeviceConfig{autoPlayMusic=1}".
            if (sb.length() > 13) sb.append(", ");
            sb.append("babyCryDetection=").append(babyCryDetection);
        }
        if (hasAutoPlayMusic()) {
            if (sb.length() > 13) sb.append(", ");
            sb.append("autoPlayMusic=").append(autoPlayMusic);
        }
        if (hasVersionCode()) {
            if (sb.length() > 13) sb.append(", ");
            sb.append("versionCode=").append(versionCode);
        }
        sb.append("}");
        return sb.toString();
    }
}

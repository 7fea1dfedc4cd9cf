/*
 * Holds a device's identity, display remark, online flag, model, battery level and IP address as a
 * plain value object. deviceId is fixed at construction because it has no setter, while every
 * other field can change through its setter.
 */
package com.veldevio.ipcam.sdk.model;

/**
 * 设备信息数据模型
 */
public class DeviceInfo {
    
    private String deviceId;    // 设备ID
    private String remark;      // 设备备注名称
    private boolean online;     // 是否在线
    private String model;       // 设备型号
    private int batteryLevel;   // 电池电量
    private String ipAddress;   // IP地址
    
    /**
     * 创建DeviceInfo实例
     * @param deviceId 设备ID
     * @param remark 设备备注名称
     * @param online 是否在线
     */
    public DeviceInfo(String deviceId, String remark, boolean online) {
        // Fills the fields not given with "unknown" for model and IP address and 0 for battery
        // level, so a battery level of 0 does not tell an empty battery apart from this default.
        this(deviceId, remark, online, "unknown", 0, "unknown");
    }
    
    /**
     * 完整构造函数
     * @param deviceId 设备ID
     * @param remark 设备备注名称  
     * @param online 是否在线
     * @param model 设备型号
     * @param batteryLevel 电池电量
     * @param ipAddress IP地址
     */
    public DeviceInfo(String deviceId, String remark, boolean online, 
                     String model, int batteryLevel, String ipAddress) {
        // No argument is checked for null.
        this.deviceId = deviceId;
        this.remark = remark;
        this.online = online;
        this.model = model;
        // Battery level is stored as given, with no range check.
        this.batteryLevel = batteryLevel;
        this.ipAddress = ipAddress;
    }
    
    // Getters
    public String getDeviceId() {
        return deviceId;
    }
    
    public String getRemark() {
        return remark;
    }
    
    public boolean isOnline() {
        return online;
    }
    
    public String getModel() {
        return model;
    }
    
    public int getBatteryLevel() {
        return batteryLevel;
    }
    
    public String getIpAddress() {
        return ipAddress;
    }
    
    // Setters
    public void setRemark(String remark) {
        this.remark = remark;
    }
    
    public void setOnline(boolean online) {
        this.online = online;
    }
    
    public void setModel(String model) {
        this.model = model;
    }
    
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }
    
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }
    
    @Override
    public String toString() {
        // Lists every field, including the placeholder values filled in by the short constructor.
        return "DeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", remark='" + remark + '\'' +
                ", online=" + online +
                ", model='" + model + '\'' +
                ", batteryLevel=" + batteryLevel +
                ", ipAddress='" + ipAddress + '\'' +
                '}';
    }
}

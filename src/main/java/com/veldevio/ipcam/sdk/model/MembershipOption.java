package com.veldevio.ipcam.sdk.model;

import java.util.List;

/**
 * 会员选项模型
 */
public class MembershipOption {
    
    /**
     * Immutable apart from features. Price is kept as a double.
     */
    private String type;        // 会员类型
    private String name;        // 显示名称
    private double price;       // 价格
    private String duration;    // 有效期
    private int deviceLimit;    // 设备限制
    private List<String> features; // 功能列表
    
    /**
     * 创建MembershipOption实例
     * @param type 会员类型代码
     * @param name 显示名称
     * @param price 价格
     * @param duration 有效期
     * @param deviceLimit 设备限制
     * @param features 功能特性列表
     */
    public MembershipOption(String type, String name, double price, String duration,
                           int deviceLimit, List<String> features) {
        this.type = type;
        this.name = name;
        this.price = price;
        this.duration = duration;
        this.deviceLimit = deviceLimit;
        // The list is stored by reference and getFeatures returns the same object, so changes the
        // caller makes are visible here.
        this.features = features;
    }
    
    // Getters
    public String getType() {
        return type;
    }
    
    public String getName() {
        return name;
    }
    
    public double getPrice() {
        return price;
    }
    
    public String getDuration() {
        return duration;
    }
    
    public int getDeviceLimit() {
        return deviceLimit;
    }
    
    public List<String> getFeatures() {
        return features;
    }
}

/*
 * Holds a read-only snapshot of a membership: validity, end date, type, remaining days, and device
 * count against the device limit. It also maps the type code to a Chinese display name. All fields
 * are set once in the constructor, and there are no setters.
 */
package com.veldevio.ipcam.sdk.model;

/**
 * 会员信息数据模型
 */
public class MembershipInfo {
    
    private boolean valid;          // 会员是否有效
    private String endDate;         // 会员结束日期
    private String type;            // 会员类型
    private int remainingDays;      // 剩余天数
    private int deviceCount;        // 当前设备数量
    private int deviceLimit;        // 设备限制数量
    
    /**
     * 创建MembershipInfo实例
     * @param valid 是否有效
     * @param endDate 结束日期 
     * @param type 会员类型
     * @param remainingDays 剩余天数
     * @param deviceCount 设备数量
     * @param deviceLimit 设备限制
     */
    public MembershipInfo(boolean valid, String endDate, String type, 
                         int remainingDays, int deviceCount, int deviceLimit) {
        this.valid = valid;
        this.endDate = endDate;
        this.type = type;
        this.remainingDays = remainingDays;
        // Count and limit are stored independently; nothing here checks that deviceCount stays
        // within deviceLimit.
        this.deviceCount = deviceCount;
        this.deviceLimit = deviceLimit;
    }
    
    // Getters
    public boolean isValid() {
        return valid;
    }
    
    public String getEndDate() {
        return endDate;
    }
    
    public String getType() {
        return type;
    }
    
    public int getRemainingDays() {
        return remainingDays;
    }
    
    public int getDeviceCount() {
        return deviceCount;
    }
    
    public int getDeviceLimit() {
        return deviceLimit;
    }
    
    /**
     * 获取会员类型显示名称
     * @return 格式化的会员类型名称
     */
    public String getTypeName() {
        // A switch on a String throws NullPointerException when type is null; any other
        // unrecognized code, including "lifetime", returns the unknown-member name.
        switch (type) {
            case "yearly":
                return "年付会员";
            case "quarterly": 
                return "季付会员";
            case "monthly":
                return "月付会员";
            case "trial":
                return "试用会员";
            default:
                return "未知会员";
        }
    }
}

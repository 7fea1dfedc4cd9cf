/*
 * Describes a payment order for a membership purchase: order id, order string, amount, membership
 * type, status and timestamps, plus display-text lookups for type and status. The first
 * constructor builds a new order, starting it as pending with no timestamps. The second rebuilds a
 * recorded order from its status and dates but leaves orderString null. Only the two timestamps
 * can change after construction.
 */
package com.veldevio.ipcam.sdk.model;

/**
 * 支付信息数据模型
 */
public class PaymentInfo {
    
    private String orderId;         // 订单ID
    private String orderString;     // 订单字符串
    private double amount;          // 支付金额
    private String membershipType;  // 会员类型
    private String status;          // 支付状态
    private String createdAt;       // 创建时间
    private String paidAt;          // 支付时间
    
    /**
     * 创建PaymentInfo实例，状态为pending
     * @param orderId 订单ID
     * @param orderString 订单字符串
     * @param amount 支付金额
     * @param membershipType 会员类型
     */
    public PaymentInfo(String orderId, String orderString, double amount, String membershipType) {
        this.orderId = orderId;
        this.orderString = orderString;
        this.amount = amount;
        this.membershipType = membershipType;
        // createdAt and paidAt stay null until their setters are called.
        this.status = "pending";
    }
    
    /**
     * 创建PaymentInfo实例
     * @param orderId 订单ID
     * @param amount 支付金额
     * @param membershipType 会员类型
     * @param status 支付状态
     * @param createdAt 创建时间
     * @param paidAt 支付时间
     */
    public PaymentInfo(String orderId, double amount, String membershipType, 
                       String status, String createdAt, String paidAt) {
        this.orderId = orderId;
        this.amount = amount;
        this.membershipType = membershipType;
        this.status = status;
        this.createdAt = createdAt;
        // orderString is not taken here, so getOrderString and getPaymentString return null for
        // objects built this way.
        this.paidAt = paidAt;
    }
    
    // Getters
    public String getOrderId() {
        return orderId;
    }
    
    public String getOrderString() {
        return orderString;
    }
    
    public String getPaymentString() {
        return orderString; // 别名
    }
    
    public double getAmount() {
        return amount;
    }
    
    public String getMembershipType() {
        return membershipType;
    }
    
    public String getStatus() {
        return status;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public String getPaidAt() {
        return paidAt;
    }
    
    /**
     * 获取会员类型显示名称
     * @return 格式化的会员类型名称
     */
    public String getMembershipTypeName() {
        // A null membershipType throws NullPointerException from the String switch; unlisted codes
        // give the unknown-member name.
        switch (membershipType) {
            case "quarterly":
                return "季付会员";
            case "yearly":
                return "年付会员";
            case "trial":
                return "试用会员";
            case "lifetime":
                return "永久会员";
            case "monthly":
                return "月付会员";
            default:
                return "未知会员";
        }
    }
    
    /**
     * 获取支付状态显示文本
     * @return 格式化的状态文本
     */
    public String getStatusText() {
        // Status is null if the second constructor received null, in which case this switch throws
        // NullPointerException; unknown codes give the unknown-status text.
        switch (status) {
            case "pending":
                return "处理中";
            case "paid":
                return "支付成功";
            case "failed":
                return "支付失败";
            case "refunded":
                return "已退款";
            default:
                return "未知状态";
        }
    }
    
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    public void setPaidAt(String paidAt) {
        this.paidAt = paidAt;
    }
}

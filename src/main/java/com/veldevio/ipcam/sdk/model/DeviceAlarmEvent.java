/*
 * Holds one device alarm event, converts it to and from JSON, and derives a readable message and
 * priority checks from its fields. When a constructor runs without an explicit message, the
 * message is generated from eventType by generateMessage. Every setEventType or setEventData call
 * generates it again, so those setters overwrite a custom message set earlier. Severity defaults
 * to "medium" and a null severity is replaced with that default; isHighPriority and isCritical
 * read it. Identity for equals and hashCode rests on id and deviceId only.
 */
package com.veldevio.ipcam.sdk.model;

import org.json.JSONObject;

/**
 * 设备报警事件数据模型
 */
public class DeviceAlarmEvent {
    
    private long id;                         // 报警事件ID
    private String deviceId;                 // 设备ID
    private String eventType;                // 事件类型 (motion_detected, offline, etc.)
    private JSONObject eventData;            // 事件详细数据
    private long timestamp;                  // 事件时间戳
    private String createdAt;               // 记录创建时间
    private boolean isRead;                 // 是否已读 
    private String severity;                // 严重程度 (medium, high, critical)
    private String message;                 // 格式化消息
    
    /**
     * Sets only the defaults: id is 0, timestamp is the creation time, and message stays null
     * because generateMessage is not run here.
     */
    public DeviceAlarmEvent() {
        this.isRead = false;
        this.severity = "medium";
        this.timestamp = System.currentTimeMillis();
    }
    
    /**
     * 创建DeviceAlarmEvent实例
     * @param id 报警事件ID
     * @param deviceId 设备ID
     * @param eventType 事件类型
     * @param eventData 事件数据
     * @param timestamp 事件时间戳
     * @param createdAt 创建时间
     */
    public DeviceAlarmEvent(long id, String deviceId, String eventType, JSONObject eventData, 
                           long timestamp, String createdAt) {
        this.id = id;
        this.deviceId = deviceId;
        this.eventType = eventType;
        this.eventData = eventData;
        this.timestamp = timestamp;
        this.createdAt = createdAt;
        this.isRead = false;
        this.severity = "medium";
        // Computed last, after eventType is assigned, because generateMessage reads that field.
        this.message = generateMessage();
    }
    
    /**
     * 完整构造函数
     */
    public DeviceAlarmEvent(long id, String deviceId, String eventType, JSONObject eventData, 
                           long timestamp, String createdAt, boolean isRead, String severity, String message) {
        this.id = id;
        this.deviceId = deviceId;
        this.eventType = eventType;
        this.eventData = eventData;
        this.timestamp = timestamp;
        this.createdAt = createdAt;
        this.isRead = isRead;
        // A null severity or message falls back to the default and the generated text; an empty
        // string is kept as given.
        this.severity = severity != null ? severity : "medium";
        this.message = message != null ? message : generateMessage();
    }
    
    // ========== Getters ==========
    
    public long getId() {
        return id;
    }
    
    public String getDeviceId() {
        return deviceId;
    }
    
    public String getEventType() {
        return eventType;
    }
    
    public JSONObject getEventData() {
        return eventData;
    }
    
    public long getTimestamp() {
        return timestamp;
    }
    
    public String getCreatedAt() {
        return createdAt;
    }
    
    public boolean isRead() {
        return isRead;
    }
    
    public String getSeverity() {
        return severity;
    }
    
    public String getMessage() {
        return message;
    }
    
    // ========== Setters ==========
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    
    /**
     * Replaces any message set through setMessage with the text generated for the new type.
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
        // 更新消息
        this.message = generateMessage();
    }
    
    public void setEventData(JSONObject eventData) {
        this.eventData = eventData;
        // 更新消息
        this.message = generateMessage();
    }
    
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
    
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }
    
    public void setRead(boolean read) {
        isRead = read;
    }
    
    public void setSeverity(String severity) {
        // A null argument restores "medium" rather than clearing the field.
        this.severity = severity != null ? severity : "medium";
    }
    
    public void setMessage(String message) {
        this.message = message;
    }
    
    // ========== 工具方法 ==========
    
    /**
     * 生成报警消息
     * @return 格式化的报警消息
     */
    private String generateMessage() {
        // A null type yields a fixed fallback. An empty string, as fromJson produces for a missing
        // key, falls to the default branch and gives "Alarm: " with nothing after it.
        if (eventType == null) {
            return "Unknown alarm event";
        }
        
        switch (eventType) {
            case "motion_detected":
                return "Motion detected";
                
            case "offline":
                return "Device went offline";
                
            case "online":
                return "Device came online";
                
            case "tamper_detected":
                return "Tamper detected";
                
            case "sound_detected":
                return "Sound detected";
                
            case "low_battery":
                return "Low battery warning";
                
            case "storage_full":
                return "Storage full";
                
            case "connection_lost":
                return "Connection lost";
                
            case "system_error":
                return "System error";
                
            case "intrusion_alert":
                return "Intrusion alert";
                
            default:
                // Unlisted types are echoed, so "door_open" gives "Alarm: door_open".
                return "Alarm: " + eventType;
        }
    }
    
    /**
     * 检查是否是高优先级事件
     * @return true如果是高优先级事件
     */
    public boolean isHighPriority() {
        // Comparison is exact and case-sensitive, so "HIGH" or "Critical" do not count as high
        // priority; "medium" and unknown values return false.
        return "high".equals(severity) || "critical".equals(severity);
    }
    
    /**
     * 检查是否是关键事件
     * @return true如果是关键事件
     */
    public boolean isCritical() {
        return "critical".equals(severity);
    }
    
    /**
     * 转换为JSON对象
     * @return JSON对象
     */
    public JSONObject toJson() {
        // Any exception while building is swallowed, and an empty object is returned instead of a
        // partial one.
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("deviceId", deviceId);
            json.put("eventType", eventType);
            json.put("eventData", eventData);
            json.put("timestamp", timestamp);
            json.put("createdAt", createdAt);
            json.put("isRead", isRead);
            json.put("severity", severity);
            json.put("message", message);
            return json;
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    
    /**
     * 从JSON对象创建DeviceAlarmEvent
     * @param json JSON对象
     * @return DeviceAlarmEvent实例
     */
    public static DeviceAlarmEvent fromJson(JSONObject json) {
        // Missing string keys other than message come back as "" rather than null. A missing id
        // becomes 0, a missing timestamp becomes the current time, and a missing isRead becomes
        // false.
        try {
            DeviceAlarmEvent event = new DeviceAlarmEvent();
            event.setId(json.optLong("id", 0));
            event.setDeviceId(json.optString("deviceId"));
            event.setEventType(json.optString("eventType"));
            event.setEventData(json.optJSONObject("eventData"));
            event.setTimestamp(json.optLong("timestamp", System.currentTimeMillis()));
            event.setCreatedAt(json.optString("createdAt"));
            event.setRead(json.optBoolean("isRead", false));
            event.setSeverity(json.optString("severity", "medium"));
            // Runs after setEventType, so the JSON "message" value replaces the generated text; when
            // the key is absent the generated text stays.
            event.setMessage(json.optString("message", event.getMessage()));
            return event;
        } catch (Exception e) {
            // On any failure the caller gets a fresh default event with id 0 and the current
            // timestamp rather than null, so a failed parse cannot be told apart by the return
            // value alone.
            return new DeviceAlarmEvent();
        }
    }
    
    @Override
    public String toString() {
        // eventData is left out of the string; only the scalar fields are shown.
        return "DeviceAlarmEvent{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", eventType='" + eventType + '\'' +
                ", timestamp=" + timestamp +
                ", createdAt='" + createdAt + '\'' +
                ", isRead=" + isRead +
                ", severity='" + severity + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        DeviceAlarmEvent that = (DeviceAlarmEvent) obj;
        // Two events match when their ids are equal and deviceId is non-null and equal; an event
        // with a null deviceId equals only itself, through the identity check above.
        return id == that.id && deviceId != null && deviceId.equals(that.deviceId);
    }
    
    @Override
    public int hashCode() {
        // Adds the id hash and the deviceId hash, consistent with equals; for example, id 5 gives
        // Long.hashCode 5, plus the deviceId's hash, or 0 when deviceId is null.
        int result = Long.hashCode(id);
        result = result + (deviceId != null ? deviceId.hashCode() : 0);
        return result;
    }
}

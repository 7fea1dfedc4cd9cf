/*
 * Builds control commands as a cmd/subcmd pair with an optional payload and serializes them to a
 * JSON object through toJson. The two static factories produce the flash and zoom variants. Fields
 * stay mutable through setters, so toJson reflects whatever values are set at the moment it is
 * called.
 */
package com.veldevio.ipcam.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 控制指令模型类
 * 用于构造可扩展的控制命令
 */
public class ControlCommand {
    private String cmd;
    private String subcmd;
    private Object payload;
    
    public ControlCommand(String cmd, String subcmd) {
        this(cmd, subcmd, null);
    }
    
    public ControlCommand(String cmd, String subcmd, Object payload) {
        this.cmd = cmd;
        this.subcmd = subcmd;
        this.payload = payload;
    }
    
    public JSONObject toJson() throws JSONException {
        JSONObject command = new JSONObject();
        command.put("cmd", this.cmd);
        command.put("subcmd", this.subcmd);
        // The payload key is written only when a payload is set, so two-argument commands such as
        // flash produce just cmd and subcmd.
        if (this.payload != null) {
            command.put("payload", this.payload);
        }
        return command;
    }
    
    // Getters / Setters
    public String getCmd() {
        return cmd;
    }
    
    public void setCmd(String cmd) {
        this.cmd = cmd;
    }
    
    public String getSubcmd() {
        return subcmd;
    }
    
    public void setSubcmd(String subcmd) {
        this.subcmd = subcmd;
    }
    
    public Object getPayload() {
        return payload;
    }
    
    public void setPayload(Object payload) {
        this.payload = payload;
    }
    
    // 静态工厂方法
    public static ControlCommand createFlashCommand(boolean on) {
        return new ControlCommand("flash", on ? "on" : "off");
    }
    
    public static ControlCommand createZoomCommand(double ratio) {
        // The ratio is autoboxed to a Double payload, so a ratio of 1.5 yields cmd "zoom", subcmd
        // "set" and payload 1.5.
        return new ControlCommand("zoom", "set", ratio);
    }
}

package com.milera.plugins.hdkt;

/**
 * EventBus message holding a text value and the action name.
 */
public class PhotoEvent {
    private String value;//消息内容
    private String action;//消息动作

    public PhotoEvent(String value, String action) {
        this.value = value;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}

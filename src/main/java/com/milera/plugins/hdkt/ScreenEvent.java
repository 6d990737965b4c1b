package com.milera.plugins.hdkt;

/**
 * EventBus message for the page: HdktPlugin sends value and action on, and the extra as "url" for
 * COMMAND_SEND_PHOTO.
 */
public class ScreenEvent {
    private String value;//消息内容
    private String action;//消息动作
    private String extra;//附加内容

    public ScreenEvent(String value, String action, String extra) {
        this.value = value;
        this.action = action;
        this.extra = extra;
    }

    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }

    public String getExtra() {
        return extra;
    }
}

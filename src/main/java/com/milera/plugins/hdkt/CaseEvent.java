/*
 * Value and action pair posted on EventBus; CameraCaseActivity acts on the action string.
 */
package com.milera.plugins.hdkt;

public class CaseEvent {

    private String value;
    private String action;

    public CaseEvent(String value, String action){
        this.value=value;
        this.action=action;
    }


    public String getAction() {
        return action;
    }

    public String getValue() {
        return value;
    }
}

/*
 * Outcome of one recognition: a status, a message, an optional Exam and a JSON form of the status
 * and message.
 */
package com.milera.iasnative.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 识别结果：status 0为成功；resultJson带status和msg，成功时再加上识别内容。
 */
public class Result {
    public int status;
    public String msg;
    public Exam exam;
    public JSONObject resultJson = new JSONObject();

    /**
     * resultJson is filled only here, so later changes to status or msg don't reach it. A
     * JSONException is only printed, and the object is still built.
     */
    public Result(int status, String msg) {
        this.status = status;
        this.msg = msg;
        try {
            resultJson.put("status", status);
            resultJson.put("msg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

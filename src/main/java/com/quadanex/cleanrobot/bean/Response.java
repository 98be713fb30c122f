/*
 * Holds the reply to a command: the id of the command it answers, an integer result code, an error
 * string, and a Gson JsonObject carrying any payload. It only stores these values; checking the
 * result code and parsing the payload are left to callers.
 */
package com.quadanex.cleanrobot.bean;

import com.google.gson.JsonObject;

import java.io.Serializable;

public class Response implements Serializable {
    private int cmdId;
    private int result;
    private String errstr;
    /**
     * Stays null when no payload has been set.
     */
    private JsonObject info;

    public int getCmdId() {
        return cmdId;
    }

    @Override
    public String toString() {
        return "Response{" +
                "cmdId=" + cmdId +
                ", result=" + result +
                ", errstr='" + errstr + '\'' +
                ", info=" + info +
                '}';
    }

    public void setCmdId(int cmdId) {
        this.cmdId = cmdId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getErrstr() {
        return errstr;
    }

    public void setErrstr(String errstr) {
        this.errstr = errstr;
    }

    public JsonObject getInfo() {
        return info;
    }

    public void setInfo(JsonObject info) {
        this.info = info;
    }
}

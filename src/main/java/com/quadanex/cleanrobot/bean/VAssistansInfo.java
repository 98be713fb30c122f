package com.quadanex.cleanrobot.bean;

/**
 * One voice-assistant example: what the user says, what the assistant answers, its title and
 * its picture.
 */
public class VAssistansInfo {
    private String mAsk;
    private String mResponse;
    private String mTitle;
    private int mResId;

    public String getAsk() {
        return mAsk;
    }

    public void setAsk(String ask) {
        mAsk = ask;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        mResponse = response;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int getResId() {
        return mResId;
    }

    public void setResId(int resId) {
        mResId = resId;
    }
}

package com.quadanex.cleanrobot.bean;

/**
 * One question of the help pages and its answer.
 */
public class HelpInfo {
    private String mQuestion;
    private String mAnswer;

    public String getQuestion() {
        return mQuestion;
    }

    public void setQuestion(String question) {
        mQuestion = question;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public void setAnswer(String answer) {
        mAnswer = answer;
    }
}

/*
 * Static checks on user input, plus one on the foreground activity. isValidString rejects empty
 * text and anything flagged by hasChinese or hasEmoji, then requires every character to fit
 * RexString. isContainSpicalChar applies the same pattern one character at a time to report the
 * first misfit. Phone and email checks are plain regex matches.
 */
package com.quadanex.cleanrobot.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorrorix.v2.utils.LogUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 验证工具类
 */
public class CheckUtil {

    private final static String TAG = CheckUtil.class.getSimpleName();

    /**
     * Eleven digits: a 1, then a digit from 3 to 9, then nine more. "13812345678" matches and
     * "12812345678" does not.
     */
    private final static String PHONE_CALL_PATTERN = "^[1][3,4,5,6,7,8,9][0-9]{9}$";

    /*允许的字符：字母、数字及常用符号*/
    private static String RexString = "[a-zA-Z0-9@#$%^&*=' '+_-~！@#￥%……&*-_（）——+{}：“|《》·【】；、‘、，。/？~!@#$%^&*(){}:\"|<>?` [ ];'\\,./\\u4E00-\\u9FA5]+";

    /**
     * 验证用户名、密码 规则：字母、数字、符号，不含汉字和表情，长度不限
     *
     * @param text
     * @return
     */
    public static boolean isValidString(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // These checks run before RexString, so CJK characters that its U+4E00–U+9FA5 range
        // accepts are still rejected. hasChinese also catches 、 and 。, which the pattern lists.
        if (hasChinese(text) || hasEmoji(text)) {
            return false;
        }
        Pattern pattern = Pattern.compile(RexString);
        Matcher matcher = pattern.matcher(text);
        Log.e(TAG, "isValidString: " + matcher.matches());
        return matcher.matches();
    }


    //检验是否包含特殊字符
    public static String isContainSpicalChar(String text) {
        // Returns "" for null, empty or fully accepted text. Otherwise it returns a space plus the
        // first rejected character: if only the third character fails, the loop stops at i = 2.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        String strError = "";
        Pattern pattern = Pattern.compile(RexString);
        for (int i = 0; i < text.length(); i++) {
            String strEach = String.valueOf(text.charAt(i));
            Matcher matcher = pattern.matcher(strEach);
            if(!matcher.find()){
                strError = " " + strEach;
                break;
            }
        }
        return strError;
    }


    /**
     * 验证手机号
     *
     * @param mobile
     * @return
     */
    public static boolean checkMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        }
        return Pattern.compile(PHONE_CALL_PATTERN).matcher(mobile).matches();
    }

    /**
     * 验证明邮箱
     *
     * @param email
     * @return
     */
    public static boolean isCorrectEmail(String email) {
        Log.d(TAG, "email = "+email);
        if (TextUtils.isEmpty(email)) {
            return false;
        }
        String str = "^[a-zA-Z0-9_.-]+@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*\\.[a-zA-Z0-9]{2,6}$";
        Pattern p = Pattern.compile(str);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 判断是否是邮箱格式
     */
    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        // Looser than isCorrectEmail: any text containing '@', even "@" alone, returns true.
        if (email.contains("@")) {
            return true;
        }

        return false;
    }

    /**
     * 是否含有表情符号
     *
     * @param source String 字符串
     * @return true 含有emoji, false 不包含
     */
    public static boolean hasEmoji(String source) {
        // The two surrogate ranges cover U+1F000–U+1F7FF and the last covers U+2600–U+27FF. Code
        // points from U+1F800 up are not matched.
        Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]");
        Matcher matcher = pattern.matcher(source);
        return matcher.find();
    }

    /**
     * 验证是否有汉字
     *
     * @param text
     * @return
     */
    public static boolean hasChinese(String text) {
        Pattern pattern = Pattern.compile("[\\u2E80-\\u9FFF]"); //根据Unicode编码完成识别
        Matcher matcher = pattern.matcher(text);
        return matcher.find();
    }

    /**
     * 验证文字长度,是否在[min,max]长度内
     *
     * @param min
     * @param max
     * @param text
     * @return true: 满足, false：不满足
     */
    public static boolean lengthIn(int min, int max, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        // Both bounds are inclusive, and empty text fails even when min is 0. For example,
        // lengthIn(6, 32, "abc") is false.
        if (text.length() >= min && text.length() <= max) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 是否是当前的activity
     *
     * @return
     */
    public static boolean isTopActivity(String classNameSimple, Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        // get(0) throws when the list is empty. On newer Android versions getRunningTasks returns
        // only the caller's own tasks. The check below is a substring test, so a short name can
        // match several classes.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String nowClassName = cn.getClassName();
        LogUtils.i(TAG, "nowClassName : " + nowClassName + ", activityName : " + classNameSimple);
        if (nowClassName.contains(classNameSimple)) {
            return true;
        }
        return false;
    }
}

/*
 * Connection-mode key and values, the name length limit and device type numbers. DEVICE_TYPE_200S
 * has the same value, 4, as in DeviceRsp.
 */
package com.quadanex.cleanrobot.utils;

public class Constant {
    public static final String CONNECT_MODE = "connect_mode";

    public static final int CONNECT_MANUALLY = 1;//手动连接
    public static final int CONNECT_AUTO = 0;//自动连接

    public static final int NAME_MAX_SIZE = 32;//用户名的最大长度为32个字符

    public static final int DEVICE_TYPE_200S = 4;
    public static final int DEVICE_TYPE_200D = 9;
    public static final int DEVICE_TYPE_300 = 20;
}

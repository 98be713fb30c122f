package com.quadanex.cleanrobot.callback;

/**
 * Result of joining the robot's Wi-Fi access point (NetworkUtil.connectDeviceApAboveQ).
 */
public interface RConnectCallBack {

    void doConnect(boolean success);
}

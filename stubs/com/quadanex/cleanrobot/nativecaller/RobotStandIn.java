package com.quadanex.cleanrobot.nativecaller;

/**
 * STAND-IN for the robot behind the native layer (see StandIn).
 */
public class RobotStandIn extends StandIn {
}

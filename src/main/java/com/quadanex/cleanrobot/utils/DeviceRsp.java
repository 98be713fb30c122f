/*
 * Integer codes held as public static constants, with no behaviour. Most request and response ids
 * sit in blocks marked by Begin/End pairs: client 1000–1999, user 2000–2999, device 3000–3999 and
 * record 50000–59999. The device map-data codes 4001–4013 lie outside all of these blocks. A
 * second, smaller numbering holds status, command and mode values, and several numbers are reused
 * across groups. A value alone therefore does not say which constant it came from; its group has
 * to be known from context.
 */
package com.quadanex.cleanrobot.utils;

public class DeviceRsp {
    /*----------------------------Base---------------------------------*/
    public static final int None = 0;

    /**
     * Device model numbers 1–4. The value 4 for 200S matches Constant.DEVICE_TYPE_200S.
     */
    public static final int DEVICE_TYPE_100 = 1;
    public static final int DEVICE_TYPE_200 = 2;
    public static final int DEVICE_TYPE_200A = 3;
    public static final int DEVICE_TYPE_200S = 4;

    /**
     * DeviceBegin and DeviceEnd bound the device block. The codes inside it fill 3001–3048 (3033
     * being UserMapCtrl), 3500–3523 and 3990–3994.
     */
    public static final int DeviceBegin = 3000;
    public static final int DeviceSyncInfo = 3001;
    public static final int DeviceSyncStatus = 3002;
    public static final int DeviceSyncWlanInfo = 3003;
    public static final int DeviceGetFaultInfo = 3004;
    public static final int DeviceQueryCleanRecords = 3005;
    public static final int DeviceDeleteCleanRecords = 3006;
    public static final int DeviceGetIDBySn = 3007;
    /**
     * 50001 lies above DeviceEnd but inside RecordBegin–RecordEnd, so a range test places this
     * code in the record block, not the device block.
     */
    public static final int DeviceGetCleanRecordImage = 50001;

    public static final int RecordBegin = 50000;
    public static final int RecordEnd = 59999;

    /**
     * Source order does not follow value: 3509–3513 are listed between 3008 and 3009.
     */
    public static final int DeviceBackCharge = 3008;
    public static final int DeviceGetOrderInfo = 3511;
    public static final int DeviceSetOrderInfo = 3512;
    public static final int DeviceDeleteOrderInfo = 3513;
    public static final int DeviceSetCheckStatus = 3510;
    public static final int DeviceGetCheckStatus = 3509;
    public static final int DeviceCleanArea = 3009;
    public static final int DeviceCleanAuto = 3010;
    public static final int DeviceCleanNavi = 3011;
    public static final int DeviceCleanManual = 3012;
    public static final int DeviceCleanPoint = 3013;
    public static final int DeviceConfReset = 3014;
    public static final int DeviceCtrlLock = 3015;
    public static final int DeviceCtrlUnlock = 3016;
    public static final int DeviceQueryOrderList = 3017;
    public static final int DeviceSetOrderList = 3018;
    public static final int DeviceModifyOrderList = 3019;
    public static final int DeviceDeleteOrder = 3020;
    public static final int DeviceUpdateInfo = 3021;
    public static final int DeviceGlobalInfo = 3022;
    public static final int DeviceUpdate = 3023;
    public static final int DeviceGetPreferenceInfo = 3024;
    public static final int DeviceModifyPreferenceInfo = 3025;
    public static final int DeviceGetCtrlInfo = 3026;
    public static final int DeviceModifyCtrlInfo = 3027;
    public static final int DeviceSyncTime = 3028;
    public static final int DeviceSetTime = 3029;
    public static final int DeviceGetTime = 3030;
    public static final int DeviceGetAreaInfo = 3031;
    public static final int DeviceSetAreaInfo = 3032;
    public static final int DeviceZeroCalibration = 3034;
    public static final int DeviceSetQuietHours = 3035;
    public static final int DeviceGetQuietHours = 3036;
    public static final int DeviceSetVirwallList = 3037;
    public static final int DeviceGetVirwallList = 3038;
    public static final int DeviceSetVirwallListExt = 3039;
    public static final int DeviceSeekLocaltion = 3040;
    public static final int DeviceBorderClean = 3041;
    public static final int DeviceMopfloorClean = 3042;
    public static final int DeviceScrewClean = 3043;
    public static final int DeviceSetCleanPreference = 3044;
    public static final int DeviceGetPowerValue = 3045;
    public static final int DeviceExploreClean = 3046;
    public static final int DeviceTargetModeRoomClean = 3047;
    public static final int DeviceAutoEcoClean = 3048;
    /**
     * 3518 and the codes below it up to 3523 continue the 3500s run that the MapId constants
     * begin.
     */
    public static final int DeviceArrangeRoom = 3518;
    public static final int DeviceTickoutUser = 3990;

    public static final int DeviceGetConsumablesParams = 3516;
    public static final int DeviceSetWindAndWaterLevel = 3514;
    public static final int DeviceResetConsumablesParams = 3517;
    public static final int DeviceGetGlobalParams = 3515;
    public static final int DeviceGetAllGlobalMap = 3523;
    public static final int DeviceSetWaitingMap = 3520;
    public static final int DeviceGetIntoModeIdle = 3521;
    public static final int DeviceForcerebuildMap = 3522;
    public static final int DeviceIgnoreFirstMapName = 3519;
    public static final int DeviceEnd = 3999;

    /**
     * The MapId codes take 3500–3508, and DeviceGetCheckStatus follows at 3509, so 3500 to 3523 is
     * one unbroken run shared by both prefixes.
     */
    public static final int MapIdSetVirWallInfo = 3501;
    public static final int MapIdPushWorkStatusInfo = 3500;
    public static final int MapIdSetAreaCleanInfo = 3502;
    public static final int MapIdSetNavigatePositionInfo = 3503;
    public static final int MapIdSetClearHistoryMap = 3504;
    public static final int MapIdSetPlanParams = 3505;
    public static final int MapIdSetNameParams = 3506;
    public static final int MapIdSelectHistoryMapParams = 3507;
    public static final int MapIdSelectMapPlan = 3508;

    /**
     * These codes at 3991–3994, together with DeviceTickoutUser at 3990, sit just under DeviceEnd.
     */
    public static final int UpgradeDownloadInfo = 3994;
    public static final int UserSetDeviceLogCtrl = 3993;
    public static final int UserForceCheckUpgrade = 3991;
    public static final int UserGetDeviceLog = 3992;

    /*----------------------------Map User---------------------------------*/
    public static final int UserMapCtrl = 3033;

    /*----------------------------用户---------------------------------*/
    public static final int UserBegin = 2000;
    /**
     * User codes fill 2001–2041 without gaps. UserLogin (2001) is listed after UserAuthLogin
     * (2002), and AppNewestVersion (2027) further down also falls in this block.
     */
    public static final int UserAuthLogin = 2002;
    public static final int UserLogin = 2001;
    public static final int UserLoginAuthCode = 2003;
    public static final int UserLogout = 2004;
    public static final int UserChangePwd = 2005;

    public static final int UserResetPwd = 2006;
    public static final int UserResetPwdAuthCode = 2007;
    public static final int UserModifyProperty = 2009;
    /**
     * 2008 and 2009 appear in the reverse of their numeric order, as do 2025 and 2026 below.
     */
    public static final int UserSyncProperty = 2008;

    public static final int UserRegisterAuthCode = 2010;
    public static final int UserRegister = 2011;
    public static final int UserSyncDeviceList = 2012;
    public static final int UserAddDevice = 2013;

    public static final int UserDeleteDevice = 2014;
    public static final int UserBindEmail = 2015;
    public static final int UserBindEmailAuthCode = 2016;
    public static final int UserUnbindEmail = 2017;

    public static final int UserKickout = 2018;
    public static final int UserCheckNameExit = 2019;
    public static final int UserCheckOnline = 2020;
    public static final int UserBindPhone = 2021;

    public static final int UserGetDeviceOnlineStatus = 2022;
    public static final int UserModifyDeviceName = 2023;
    public static final int UserSetDefaultOptionDevice = 2024;
    public static final int UserSetLanguage = 2026;

    public static final int UserGetLanguage = 2025;
    public static final int UserSharingAsking = 2028;
    public static final int UserSharingAskingConfirm = 2029;
    public static final int UserSharingRemove = 2030;

    public static final int UserSharingRemoveConfirm = 2031;
    public static final int UserSharingAdminTransfer = 2032;
    public static final int UserSharingAdminTransferConfirm = 2033;
    public static final int UserSharingAdminGetUserlist = 2034;

    public static final int UserGetDeviceReadmeInfo = 2035;
    public static final int UserGetAPPReadmeInfo = 2036;
    public static final int UserUpLoadAvatar = 2037;
    public static final int UserDownLoadAvatar = 2038;

    public static final int UserIOSVersionVerityConctrl = 2039;
    public static final int UserDeleteAccount = 2040;
    public static final int UserEditAccount = 2041;

    /**
     * UserEnd closes the block at 2999, leaving 2042–2998 unassigned here.
     */
    public static final int UserEnd = 2999;

    //common
    public static final int COMMON_ZEO = 0;

    /**
     * COMMON_ERROR and the later CommonError both equal 1, and COMMON_ZEO equals None at 0.
     */
    public static final int COMMON_ERROR = 1;

    // 新版本
    public static final int AppNewestVersion = 2027;

    //client
    public static final int ClientBegin = 1000;
    /**
     * Client codes take 1001–1003 inside ClientBegin–ClientEnd. ClientNetStatus (2) lies outside
     * that block and differs from CLIENT_NETSTATUS (6).
     */
    public static final int ClientOnLine = 1001;
    public static final int ClientOffline = 1002;
    public static final int ClientNewestVersion = 1003;
    public static final int ClientNetStatus = 2;
    public static final int ClientEnd = 1999;

    // 网络连接状态
    public static final int CLIENT_NETSTATUS = 6;

    /*扩充错误码*/
    public static final int CommonError = 1;

    /*---------- 用户 ----------*/
    public static final int USER_CODE_EXPIRED_OR_NOT_EXISTS = 10011;
    /**
     * From here until the map-data codes, values belong to a separate numbering below 256, except
     * USER_CODE_EXPIRED_OR_NOT_EXISTS at 10011. None of them falls inside the Begin/End blocks
     * above.
     */
    public static final int USER_REQUEST_AUTHCODE = 22;// 发送验证码
    public static final int USER_KICKOUT = 12;// 踢除用户
    public static final int USER_CHANGE_PASSWORDP = 13;// 更改密码
    public static final int USER_RESET_PASSWORD = 14;// 找回密码
    public static final int USER_GET_PROFILE = 15;// 获取userprofile
    public static final int USER_UNBIND_EMAIL = 16;
    public static final int USER_DEL_DEVICE = 26;// 删除APP绑定关系
    public static final int USER_MODIFY_DEVICE_ALIAS = 28;// 更改设备别名
    public static final int USER_VERIFY_EMAIL_ADDRESS = 23;// 补填邮箱
    public static final int USER_SET_DEVICE_TIME = 112;//设置设备时间
    public static final int USER_GET_DEVICE_TIME = 113;//获取设备时间

    /**
     * Sharing codes run 45–51. The removal confirm takes 47 and the removal 48, the reverse of the
     * asking pair at 45 and 46.
     */
    public static final int USER_DEVICE_SHARING_ASKING = 45;
    public static final int USER_DEVICE_SHARING_ASKING_CONFIRM = 46;
    public static final int USER_DEVICE_SHARING_REMOVING_CONFIRM = 47;
    public static final int USER_DEVICE_SHARING_REMOVING = 48;
    public static final int USER_DEVICE_SHARING_ADMIN_TRANSFER = 49;
    public static final int USER_DEVICE_SHARING_ADMIN_TRANSFER_CONFIRM = 50;
    public static final int USER_DEVICE_SHARING_ADMIN_GET_USERLIST = 51;

    public static final int NEW_USER_NORMAL_REGISTER = 180;//新版注册

    // 版本更新消息
    public static final int QUERY_APP_NEWEST_VERSION = 40;//获取版本更新消息
    /**
     * QUERY_APP_NEWEST_VERSION and PULL_DEVICE_AGENT_SETTING both equal 40. A switch over these
     * codes cannot have a separate case for each, and the value alone cannot tell them apart.
     */
    public static final int PULL_DEVICE_AGENT_SETTING = 40;// 是否使用服务器配置

    /*设备请求*/
    public static final int QUERY_DEVICE_CLEANMAP = 255;// 拉取地图

    /**
     * These values run 0–7 without gaps, so they can index an eight-slot array. By value they
     * overlap None, COMMON_ERROR and the device types.
     */
    public static final int DEVICE_PARAMS_SET_ECO = 0;
    public static final int DEVICE_PARAMS_SET_HIGH_PERFORMANCE = 1;
    public static final int DEVICE_PARAMS_SET_REPEAT = 2;
    public static final int DEVICE_PARAMS_SET_VOICE = 3;
    public static final int DEVICE_PARAMS_SET_VOICE_VALUE = 4;
    public static final int DEVICE_PARAMS_SET_BROKEN_VALUE = 5;
    public static final int DEVICE_PARAMS_SET_CARPET_TURBO = 6;
    public static final int DEVICE_PARAMS_SET_HISTORY_MAP = 7;

    public static final int DEVICE_ORDERLIST_GETTING = 106;//机器向app要预约列表
    public static final int DEVICE_GET_VIRWALL_DATA = 107;//机器向app要虚拟墙数据
    public static final int DEVICE_SAVE_VWALL = 108;//机器向app返回是否保存虚拟墙结果
    public static final int DEVICE_SAVE_VWALL_EXT = 121;//机器向app返回是否保存虚拟墙结果
    public static final int DEVICE_EVENT_REPORT_FAULT = 109;//设备事件上报
    public static final int DEVICE_AREA_CLEAN_SETTING = 105;//指定区域清扫推送设置
    public static final int HISTORY_RECORD_DELETE = 41;//清扫记录删除

    public static final int DEVICE_DELETE_ORDERLIST = 33; //删除预约列表时，将删除的id告诉设备
    public static final int DEVICE_SET_ECO_MODE = 35; //设备新增的清扫设置

    public static final int DEVICE_CONTROL_UNLOCK = 99; //设备控制解锁

    public static final int DEVICE_ZERO_CALIBRATION = 114; //零点校准

    //大车解锁
    public static final int DEVICE_CHARGE = 150;    //回充
    /**
     * 152 and 156 are not assigned between these codes, and the run continues at 157–160 below.
     */
    public static final int DEVICE_AUTO_CLEAN = 151;    //全局
    public static final int DEVICE_NAVIGATION_CLEAN = 153;   //指定位置
    public static final int DEVICE_POINT_CLEAN = 154;   //指定位置
    public static final int DEVICE_RESET_CONF_CTRL = 155;   //恢复初始设置

    // 升级相关
    public static final int DEVICE_UPGRADE_CTRL = 157;    //主控升级
    public static final int DEVICE_TICKUSER_OUT = 158;    // 踢用户下线
    public static final int DEVICE_MAPCTRL = 159;    // 地图控制命令

    // 寻找ip
    public static final int START_SEARCHIP = 160;   // 开始寻找IP

    /**
     * Auth code types 1–6 pair up for register, login and reset, with odd values for mobile and
     * even values for email.
     */
    public static final int CODE_TYPE_REGISTER_MOBILE = 1;  //注册手机验证码
    public static final int CODE_TYPE_REGISTER_EMAIL = 2;   //注册邮箱验证码
    public static final int CODE_TYPE_LOGIN_MOBILE = 3;    //登陆手机验证码
    public static final int CODE_TYPE_LOGIN_EMAIL = 4;  //登陆邮箱验证码
    public static final int CODE_TYPE_RESET_MOBILE_PWD = 5;  //重置手机密码验证码
    public static final int CODE_TYPE_RESET_EMAIL_PWD = 6;  //重置邮箱密码验证码

    /*设备*/
    public static final int DEVICE_MAP_GLOBAL_DATA = 4001;//设备返回地图的数据包
    /**
     * Map-data codes 4001–4013 lie above DeviceEnd (3999), so they fall in none of the Begin/End
     * blocks.
     */
    public static final int DEVICE_MAP_LIDAR_DATA = 4002;//设备返回地图的数据包
    public static final int DEVICE_MAP_POSITION_DATA = 4003;//设备返回地图的数据包
    public static final int DEVICE_MAP_PATH_DATA = 4004;//设备返回地图的数据包
    public static final int DEVICE_MAP_NAVIGATE_DATA = 4005;//设备返回地图的数据包
    public static final int DEVICE_MAP_ROBOT_HISTORY = 4006;//设备返回地图的数据包
    public static final int DEVICE_MAP_RESET = 4007;//设备返回地图的数据包
    public static final int DEVICE_COVER_PATH = 4008;//设备返回地图的数据包
    public static final int DEVICE_ROBOT_HISTORY_EXT = 4009;//设备返回地图的数据包
    public static final int DEVICE_LOCAL_DATA_EXT = 4010;//设备返回地图的数据包
    public static final int DEVICE_COVER_PATH_EXT = 4011;//设备返回地图的数据包
    public static final int DEVICE_MAP_CHARGE_POSITION = 4012;//设备返回地图的数据包
    public static final int DEVICE_MAP_NAVIGATION_POSE = 4013;//设备返回地图的数据包

    //定义地图：与JNI地图相关定义
    public static final int TYPE_NONE_MAP = 0;  //无效地图
    /**
     * Map types skip 5: TYPE_NAVIGATION_LOAD_MAP (6) follows TYPE_ROBOT_POSITION_INFO (4).
     * TYPE_NONE_MAP shares 0 with None.
     */
    public static final int TYPE_GLOBAL_MAP = 1;  //全局地图
    public static final int TYPE_PATH_MAP = 2;  //路径地图
    public static final int TYPE_NAVIGATE_MAP = 3;  //导航地图
    public static final int TYPE_ROBOT_POSITION_INFO = 4;  //机器人位置信息
    public static final int TYPE_NAVIGATION_LOAD_MAP = 6;   //导航负载地图

}

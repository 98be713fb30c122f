/*
 * Gathers fixed connection settings, the text of storage and lookup keys, and device-type codes
 * into static fields shared by the rest of the app. Some fields are final constants. Others, such
 * as deviceType, factoryID, isDebug and the URL strings, are plain public statics. Any code can
 * reassign those at runtime, and every later reader then sees the new value.
 */
package com.quadanex.cleanrobot.utils;

public class UrlInfo {

    /**
     * Ordered list of server names; its fifth entry is the same literal as HOST_LOCAL.
     */
    public static final String[] HOSTS = {
            "primary.cloud-one.example",
            "main.cloud-two.example",
            "west.cloud-two.example",
            "south.cloud-two.example",
            "172.18.39.238",
            "staging.brand-host.example"};
    public static final String HOST_LOCAL = "172.18.39.238";
    public static final String DEVICE_SN_5490 = "5438";
    /**
     * Same host as HOSTS[1].
     */
    public static final String CMD_HOST = "main.cloud-two.example";
    /**
     * Each SSL port below is its plain counterpart plus 1000: 4020 to 5020 for commands, 4030 to
     * 5030 for maps.
     */
    public static final int CMD_PORT = 4020;
    public static final int LOCAL_PORT = 8111;
    public static final int MAP_PORT = 4030;
    public static final int PORT_SSL = 5020;
    public static final int PORT_SSL_MAP = 5030;
    /**
     * The key strings that follow are fixed text, and a few differ from their field names
     * (CacheDevId holds "cacheDevId", app_language holds "language"), so callers must use the
     * constant rather than retype its name.
     */
    public static final String QR_code = "QR_code";
    public static final String CacheDevId = "cacheDevId";
    public static final String isFirstClean = "isFirstClean";
    public static final String debugMode = "debugMode";
    public static final String guideType = "guideType";
    public static final String brokenEnable = "brokenEnable";
    public static final String historyMapEnable = "historyMapEnable";
    public static final String firstClean = "firstClean";
    public static final String firstRecord = "firstRecord";
    public static final String firstPlan = "firstPlan";
    public static final String firstAddSchedule = "firstAddSchedule";
    public static final String firstMapTip = "firstMapTip";
    public static final String chargePositionMap = "chargePositionMap";
    public static final String uid = "uid";
    public static final String sessionid = "sessionid";
    public static final String nickname = "nickname";
    public static final String email = "email";
    public static final String user = "user";
    public static final String volume = "volume";
    public static final String voiceMode = "voiceMode";
    public static final String historyMap = "historyMap";
    public static final String globalMap = "globalMap";
    public static final String localMap = "localMap";
    public static final String memoryMap = "memoryMap";
    public static final String user_info = "user_info";
    /**
     * Unlike their neighbors, these three key names are not final and can be changed at runtime;
     * user_account holds "acount", not "account".
     */
    public static String user_account = "acount";
    public static String user_password = "user_password";
    public static String user_rember_password = "rember_password";
    /**
     * START_SERVICE_TYPE names the value, and the three codes below (0, 1, 2) are the values it is
     * paired with.
     */
    public static final String START_SERVICE_TYPE = "start_service_type";
    public static final int START_SERVICE_DEFAULT = 0;
    public static final int START_SERVICE_LOGIN = 1;
    public static final int START_SERVICE_MAIN = 2;
    public static final String autoUpgrade = "autoUpgrade";
    public static final String mLocalIp = "mLocalIp";
    public static final String sLocalIp = "sLocalIp";
    public static final String configueFile = "configueFile";
    public static final String dftDev = "dftDev";
    public static final String protocol = "protocol";
    public static final String deviceList = "deviceList";
    public static final String app_language = "language";
    public static final String repeatClean = "repeatClean";
    public static final String appConfigue = "appConfigue";
    public static final String app_is_force = "is_force";
    public static final String systemVersion = "systemVersion";
    public static final String isFirstDevice = "isFirstDevice";
    public static final String versionCode = "versionCode";
    public static final String newVersion = "newVersion";
    public static final String cleanRobot = "cleanRobot";
    public static final String weeks = "weeks";
    public static final String carpetTurboEnable = "carpetTurboEnable";
    public static final String alexaMonthlyFlag = "alexaMonthlyFlag";
    public static final String alexaMonthlyFlagNotAsk = "alexaMonthlyFlagNotAsk";
    public static final String congasFlagNotAsk = "congasFlagNotAsk";
    public static final String twiceEnable = "twiceEnable";
    public static final String planFile = "planFile";
    public static final String packageSize = "packageSize";
    public static final String serverUrl = "serverUrl";
    public static final String remoteUrl = "remoteUrl";
    public static final String autoInstall = "autoInstall";
    public static final String otaPackageVersion = "otaPackageVersion";
    public static final String quietEnable = "quietEnable";
    public static final String wuraoEnd = "wuraoEnd";
    public static final String wuraoStart = "wuraoStart";
    public static final String ssid = "ssid";
    public static final String wifi_password = "wifi_password";
    public static final String ecoMode = "ecoMode";
    public static final String cancelVersion = "cancelVersion";

    /**
     * Mutable factory identifier kept as text.
     */
    public static String factoryID = "1003";
    /**
     * Starts equal to DEVICE_TYPE_300 (20). The type codes below are non-final too, so compare
     * against these fields rather than literal numbers.
     */
    public static int deviceType = 20; //当前App所连接的设备类型
    public static int DEVICE_TYPE_200S = 4;
    public static int DEVICE_TYPE_200D = 9;
    public static int DEVICE_TYPE_300 = 20;
    public static int DEVICE_TYPE_300S = 23;
    /**
     * Off by default; it is non-final, so other code can switch it at runtime.
     */
    public static boolean isDebug = false; //调试模式开关

    //配网需要连接的wifi的ssid前缀
    public static String WIFI_SSID_SUFFIX = "Conga";

    //当前APP运行的设备最低版本号
    public static String SUPPORT_VERSION = "4.0";

    //日志上传
    public static String HTTP_URL_LOG_REPORT = "https://logs.cloud-two.example:4401/logreport/applog";

    //设备升级
    public static String HTTP_URL_DEVICE_UPDATE = "https://ota.cloud-two.example:5000/device_update?";

    //app升级检查
    public static String HTTP_URL_APP_UPGRADE = "https://ota.cloud-one.example:8001/service-publish/open/upgrade/try_";
    /**
     * The URL strings around this field end in "?", "try_" or "id=", so each is incomplete until
     * text is appended to it.
     */
    public static String PackageType = "android";

    //跳转Google Play链接，用于更新应用
    public static String HTTP_URL_APP_UPDATE = "https://play.google.com/store/apps/details?id=";
}

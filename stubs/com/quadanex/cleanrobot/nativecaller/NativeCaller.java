package com.quadanex.cleanrobot.nativecaller;

import android.content.Context;
import android.os.SystemClock;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.utils.CheckUtil;
import com.quadanex.cleanrobot.utils.NetworkUtil;
import com.quadanex.cleanrobot.utils.UrlInfo;
import com.quadanex.cleanrobot.utils.VersionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

/**
 * STAND-IN for the native layer's cloud side (see StandIn): the service with its accounts,
 * emailed codes, sessions and the robots bound to each account, each robot's settings, clock,
 * consumables and firmware, and the transport calls of the app. Everything is kept in memory
 * (static, so it outlives an app restart within one process) and every reply is worked out from
 * that state and the call's arguments. The robot's work (cleaning, maps, plans, schedules,
 * records) is RobotStandIn's.
 *
 * Mail: a verification code is not mailed but written to the log under StandIn.TAG as
 * "mail to <email>: verification code <6 digits>".
 *
 * Robots: every Wi-Fi hotspot whose SSID starts with UrlInfo.WIFI_SSID_SUFFIX is a robot waiting
 * to be paired. When the phone is on such a hotspot, ApModeConnect hands that robot the home Wi-Fi;
 * it answers with its serial number (derived from the SSID, so the same hotspot is always the same
 * robot), joins the home network and registers with the service under a new devid. The account
 * whose uid came with ApModeConnect may then select and add it.
 *
 * The service also publishes app releases and robot firmware (publishApp, publishFirmware,
 * withdrawReleases: the operator's side; nothing is published at first) and runs the HTTP services
 * of HttpStandIn. wearParts gives a robot an earlier life: hours of cleaning its parts wore by.
 */
public class NativeCaller extends RobotStandIn {

    /** Results the app tells apart (see the handlers), and a few of the service's own. */
    private static final int OK = 0;
    private static final int WRONG_PASSWORD = 10003;
    private static final int ACCOUNT_EXISTS = 10004;
    private static final int SESSION_EXPIRED = 10007;
    private static final int NO_SUCH_ACCOUNT = 10008;
    private static final int TOO_MANY_TRIES = 10010;
    private static final int WRONG_CODE = 10011;
    private static final int NO_CODE = 10012;
    private static final int CODE_SENT_LATELY = 10017;
    private static final int BAD_PARAMETER = 13002;
    private static final int NOT_YOUR_ROBOT = 12001;
    private static final int ROBOT_OFFLINE = 12002;
    private static final int NOTHING_TO_UPGRADE = 12003;

    /** Failures of robot calls come late: several screens send the same call again at once. */
    private static final int FAIL_DELAY = 3000;
    private static final long CODE_LIFE = 10 * 60 * 1000;
    private static final long CODE_RESEND_GAP = 60 * 1000;
    private static final int MAX_TRIES = 5;
    private static final long LOGIN_LOCK = 10 * 60 * 1000;
    private static final int DOWNLOAD_STEP = 1000;
    private static final int INSTALL_TIME = 20 * 1000;

    /** What a robot comes with from the factory. */
    private static final String FACTORY_FIRMWARE = "V3.6.20";
    private static final String CTRL_VERSION = "4.0.0";
    private static final int FULL_ON_DOCK = 200;
    /** Consumables in the order of the 3516 keys, with the part type DeviceResetConsumables takes. */
    private static final String[] PART_KEYS = {"side_brush_time", "dishcloth_time", "filter_time", "main_brush_time"};
    private static final int[] PART_TYPES = {2, 4, 3, 1};

    private static final SecureRandom sRandom = new SecureRandom();

    private static class Account {
        int uid;
        String email;
        String password;
        String nickname;
        String session = "";
        int language;
        int defaultDevid;
        int failedLogins;
        long lockedUntil;
    }

    /** A code mailed for one purpose to one address. */
    private static class Code {
        String code;
        long sentAt;
        int tries;
    }

    /** The service's record of a robot (its work is RobotStandIn's). */
    private static class RobotRecord {
        String sn;
        int devid;
        String alias;
        String wifiSsid = "";
        boolean online;
        int pairingUid;
        /** uid → device_admin, in the order the accounts added the robot. */
        final Map<Integer, Integer> users = new LinkedHashMap<>();
        String version = FACTORY_FIRMWARE;
        String ota = FACTORY_FIRMWARE;
        int newVersion;
        int forceUpgrade;
        long packageSize;
        boolean downloading;
        int voiceMode;
        int volume;
        int ecoMode;
        int repeatClean;
        int highPower;
        int brokenEnable;
        int carpetTurbo;
        int historyMap;
        int quiet;
        int quietStart;
        int quietEnd;
        int autoInstall = 1;
        int calibrations;
        long clockOffset;
        int timezone;
        /** Cleaning seconds at each consumable's last reset, in PART_KEYS order. */
        final long[] partsResetAt = new long[PART_KEYS.length];

        /** The factory settings, which DeviceResetDefaultSetting brings back. */
        void resetSettings() {
            voiceMode = 1;
            volume = 10;
            ecoMode = 0;
            repeatClean = 0;
            highPower = 0;
            brokenEnable = 1;
            carpetTurbo = 0;
            historyMap = 1;
            quiet = 1;
            quietStart = 22 * 60;
            quietEnd = 7 * 60;
        }
    }

    /** A release of the app or of the robot firmware. */
    static class Release {
        String version;
        int versionCode;
        boolean force;
        long size;
        long time;
        String url;
    }

    private static final Map<String, Account> sAccounts = new HashMap<>();
    private static final Map<Integer, Account> sAccountsByUid = new HashMap<>();
    private static final Map<String, Code> sCodes = new HashMap<>();
    private static final Map<Integer, RobotRecord> sRobots = new TreeMap<>();
    private static final Map<String, RobotRecord> sRobotsBySn = new HashMap<>();
    private static final Map<Long, int[]> sShareRequests = new HashMap<>();
    private static final List<Release> sAppReleases = new ArrayList<>();
    private static Release sFirmware;
    private static final List<Map<String, String>> sLogReports = new ArrayList<>();
    private static int sNextUid = 1001;
    private static int sNextDevid = 5001;
    private static long sNextShareRequest = 1;

    private static boolean sNetworkUp;
    private static int sClientUid;
    private static String sClientSession = "";
    private static int sApSession;
    private static boolean sHttpStarted;

    // ---------------------------------------------------------------- transport

    public static synchronized void NetworkInit(String cmdHost, int cmdPort, String mapHost, int mapPort,
                                                boolean ssl, String certFile, String keyFile, String caFile) {
        LogUtils.i(TAG, "NetworkInit " + cmdHost + ":" + cmdPort + " (served here, not contacted)");
        sNetworkUp = true;
        if (!sHttpStarted) {
            HttpStandIn.start();
            sHttpStarted = true;
        }
    }

    public static synchronized void NetworkUnInit() {
        sNetworkUp = false;
    }

    public static void SetCallbackContext(Context context) {
        LogUtils.i(TAG, "SetCallbackContext " + context);
    }

    /** Without a network the app hears nothing, and the robot's pushes resume on the next SelectedDeviceId. */
    public static synchronized void SetNetStatus(int netType, String ssid, String ip) {
        sNetType = netType;
        if (netType == NetworkUtil.NETWORK_TYPE_NONE) {
            sSelectedDevid = 0;
        }
    }

    public static void SetClientInfo(int factoryId, String appVersion) {
        LogUtils.i(TAG, "client " + factoryId + " " + appVersion);
    }

    public static void SetServerHost(String cmdHost, String mapHost) {
        LogUtils.i(TAG, "SetServerHost " + cmdHost + " (served here, not contacted)");
    }

    /** Up once NetworkInit ran, unless the phone reported no network. */
    public static synchronized boolean NetConnctStatus() {
        return sNetworkUp && sNetType != NetworkUtil.NETWORK_TYPE_NONE;
    }

    // ---------------------------------------------------------------- session

    /** The user (0 for none) and session the client now speaks for; another user drops the selected robot. */
    public static synchronized void SetUserInfo(int uid, String sessionId) {
        if (uid != sClientUid) {
            sSelectedDevid = 0;
        }
        sClientUid = uid;
        sClientSession = sessionId == null ? "" : sessionId;
    }

    public static void ClearupDeviceInfo() {
        sSelectedDevid = 0;
    }

    /** The account of the client's session, or null when it has none or it has ended. */
    private static Account user() {
        Account account = sAccountsByUid.get(sClientUid);
        if (account == null || account.session.isEmpty() || !account.session.equals(sClientSession)) {
            return null;
        }
        return account;
    }

    /** The client's account; without a live session the call is answered with SESSION_EXPIRED. */
    private static Account user(int rsCmd) {
        Account account = user();
        if (account == null) {
            reply(rsCmd, SESSION_EXPIRED, null);
        }
        return account;
    }

    // ---------------------------------------------------------------- accounts

    private static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isEmail(String email) {
        return email != null && CheckUtil.isCorrectEmail(email.trim());
    }

    private static boolean isPassword(String password) {
        return password != null && password.trim().length() >= 6;
    }

    private static void endSession(Account account) {
        account.session = "";
        if (account.uid == sClientUid) {
            sSelectedDevid = 0;
        }
    }

    private static Account createAccount(String email, String password) {
        Account account = new Account();
        account.uid = sNextUid++;
        account.email = email.trim();
        account.password = password.trim();
        account.nickname = account.email.substring(0, account.email.indexOf('@'));
        sAccounts.put(key(email), account);
        sAccountsByUid.put(account.uid, account);
        LogUtils.i(TAG, "account " + account.uid + " " + account.email + " created");
        return account;
    }

    /** 1, 2 register; 3, 4 log in; 5, 6 reset the password (DeviceRsp); the email change has its own. */
    private static String purpose(int codeType) {
        return codeType <= 2 ? "register" : codeType <= 4 ? "login" : "reset";
    }

    /** Makes a code for purpose and mails it, or answers why not (0 when sent). */
    private static int mailCode(String purpose, String email) {
        long now = SystemClock.uptimeMillis();
        Code old = sCodes.get(purpose + " " + key(email));
        if (old != null && now - old.sentAt < CODE_RESEND_GAP) {
            return CODE_SENT_LATELY;
        }
        Code code = new Code();
        code.code = String.format(Locale.ROOT, "%06d", sRandom.nextInt(1000000));
        code.sentAt = now;
        sCodes.put(purpose + " " + key(email), code);
        LogUtils.i(TAG, "mail to " + email.trim() + ": verification code " + code.code);
        return OK;
    }

    /** Checks a mailed code; a right one is used up (0), a wrong one counts against MAX_TRIES. */
    private static int checkCode(String purpose, String email, String given) {
        String id = purpose + " " + key(email);
        Code code = sCodes.get(id);
        if (code == null || SystemClock.uptimeMillis() - code.sentAt > CODE_LIFE) {
            sCodes.remove(id);
            return NO_CODE;
        }
        if (!code.code.equals(given == null ? "" : given.trim())) {
            if (++code.tries >= MAX_TRIES) {
                sCodes.remove(id);
                return TOO_MANY_TRIES;
            }
            return WRONG_CODE;
        }
        sCodes.remove(id);
        return OK;
    }

    public static synchronized void UserGetAuthcode(String account, int codeType, int factoryId, int languageType) {
        int result;
        boolean exists = sAccounts.containsKey(key(account));
        if (!isEmail(account)) {
            result = BAD_PARAMETER;
        } else if (codeType <= 2 && exists) {
            result = ACCOUNT_EXISTS;
        } else if (codeType > 2 && !exists) {
            result = NO_SUCH_ACCOUNT;
        } else {
            result = mailCode(purpose(codeType), account);
        }
        reply(2003, result, null);
    }

    public static synchronized void UserRegister(String account, String password, String code,
                                                 int factoryId, int languageType, boolean flag) {
        int result;
        if (!isEmail(account) || !isPassword(password)) {
            result = BAD_PARAMETER;
        } else if (sAccounts.containsKey(key(account))) {
            result = ACCOUNT_EXISTS;
        } else {
            result = checkCode("register", account, code);
        }
        if (result == OK) {
            createAccount(account, password).language = languageType;
        }
        reply(2011, result, null);
    }

    /** Registers without a mailed code (request 180). */
    public static synchronized void UserNormalRegister(String account, String password, int factoryId, int languageType) {
        int result = !isEmail(account) || !isPassword(password) ? BAD_PARAMETER
                : sAccounts.containsKey(key(account)) ? ACCOUNT_EXISTS : OK;
        if (result == OK) {
            createAccount(account, password).language = languageType;
        }
        reply(180, result, null);
    }

    public static synchronized void UserLogin(String accountName, String password, boolean flag, int factoryId) {
        Account account = sAccounts.get(key(accountName));
        long now = SystemClock.uptimeMillis();
        if (account == null) {
            reply(2001, NO_SUCH_ACCOUNT, null);
        } else if (account.lockedUntil > now) {
            reply(2001, TOO_MANY_TRIES, null);
        } else if (password == null || !account.password.equals(password.trim())) {
            if (++account.failedLogins >= MAX_TRIES) {
                account.failedLogins = 0;
                account.lockedUntil = now + LOGIN_LOCK;
            }
            reply(2001, WRONG_PASSWORD, null);
        } else {
            // One session an account: a new login ends the one before. A client that still
            // speaks for that one is, as the service sees it, another phone: it is kicked out.
            if (user() == account) {
                reply(2018, OK, null);
            }
            account.failedLogins = 0;
            account.session = Long.toHexString(sRandom.nextLong());
            SetUserInfo(account.uid, account.session);
            reply(2001, OK, json("uid", account.uid, "sessionid", account.session,
                    "nickname", account.nickname, "email", account.email));
        }
    }

    public static synchronized void UserLogout() {
        Account account = user();
        if (account != null) {
            endSession(account);
        }
        reply(2004, OK, null);
    }

    public static synchronized void UserResetPassword(String accountName, String code, String newPassword, int factoryId) {
        Account account = sAccounts.get(key(accountName));
        int result = account == null ? NO_SUCH_ACCOUNT
                : !isPassword(newPassword) ? BAD_PARAMETER : checkCode("reset", accountName, code);
        if (result == OK) {
            account.password = newPassword.trim();
            account.failedLogins = 0;
            account.lockedUntil = 0;
            endSession(account);
        }
        reply(2006, result, null);
    }

    public static synchronized void UserChangePassword(String oldPassword, String newPassword) {
        Account account = user(2005);
        if (account == null) {
            return;
        }
        int result = oldPassword == null || !account.password.equals(oldPassword.trim()) ? WRONG_PASSWORD
                : !isPassword(newPassword) ? BAD_PARAMETER : OK;
        if (result == OK) {
            account.password = newPassword.trim();
        }
        reply(2005, result, null);
    }

    /**
     * With no new address and no code: mails a code to the current address. Otherwise moves the
     * account to the new address once the code is right.
     */
    public static synchronized void ModifyEmailOrPhone(boolean isEmail, String current, String newAccount, String code) {
        Account account = user(2041);
        if (account == null) {
            return;
        }
        int result;
        boolean askCode = (newAccount == null || newAccount.isEmpty()) && (code == null || code.isEmpty());
        if (!key(current).equals(key(account.email))) {
            result = NO_SUCH_ACCOUNT;
        } else if (askCode) {
            result = mailCode("email", account.email);
        } else if (!isEmail(newAccount)) {
            result = BAD_PARAMETER;
        } else if (sAccounts.containsKey(key(newAccount)) && !key(newAccount).equals(key(account.email))) {
            result = ACCOUNT_EXISTS;
        } else {
            result = checkCode("email", account.email, code);
        }
        if (result == OK && !askCode) {
            sAccounts.remove(key(account.email));
            account.email = newAccount.trim();
            sAccounts.put(key(account.email), account);
            LogUtils.i(TAG, "account " + account.uid + " now " + account.email);
        }
        reply(2041, result, null);
    }

    public static synchronized void UserDeleteAccount(String arg) {
        Account account = user(2040);
        if (account == null) {
            return;
        }
        for (RobotRecord robot : sRobots.values()) {
            unbind(robot, account);
        }
        endSession(account);
        sAccounts.remove(key(account.email));
        sAccountsByUid.remove(account.uid);
        LogUtils.i(TAG, "account " + account.uid + " deleted");
        reply(2040, OK, null);
    }

    public static synchronized void UserGetPropertyInfo() {
        Account account = user(2008);
        if (account != null) {
            reply(2008, OK, json("uid", account.uid, "nickname", account.nickname,
                    "email", account.email, "language", account.language));
        }
    }

    /** Field 0 is the nickname, the one property an account has besides its address. */
    public static synchronized void UserModifyPropertyInfo(int field, String value) {
        Account account = user(2009);
        if (account == null) {
            return;
        }
        boolean ok = field == 0 && value != null && !value.trim().isEmpty();
        if (ok) {
            account.nickname = value.trim();
        }
        reply(2009, ok ? OK : BAD_PARAMETER, null);
    }

    public static synchronized void UserGetLanguageParams() {
        Account account = user(2025);
        if (account != null) {
            reply(2025, OK, json("language", account.language));
        }
    }

    public static synchronized void UserSetLanguageParams(int language) {
        Account account = user(2026);
        if (account != null) {
            account.language = language;
            reply(2026, OK, null);
        }
    }

    // ---------------------------------------------------------------- app and firmware releases

    /** The operator publishes an app release (read by 2027 and the upgrade HTTP service). */
    public static synchronized void publishApp(String versionName, int versionCode, boolean force) {
        Release release = new Release();
        release.version = versionName;
        release.versionCode = versionCode;
        release.force = force;
        // The app's store page, where the app itself would send the user.
        release.url = UrlInfo.HTTP_URL_APP_UPDATE;
        sAppReleases.add(release);
        LogUtils.i(TAG, "app " + versionName + " (" + versionCode + ") published");
    }

    /** The operator publishes robot firmware (read by the firmware HTTP service and the robots). */
    public static synchronized void publishFirmware(String version, boolean force) {
        Release release = new Release();
        release.version = version;
        release.force = force;
        release.size = 8L * 1024 * 1024 + (version.hashCode() & 0xfffff);
        release.time = System.currentTimeMillis() / 1000;
        sFirmware = release;
        LogUtils.i(TAG, "firmware " + version + " published");
    }

    /** The operator withdraws every published app release and robot firmware. */
    public static synchronized void withdrawReleases() {
        sAppReleases.clear();
        sFirmware = null;
        LogUtils.i(TAG, "releases withdrawn");
    }

    /** The newest app release above versionCode, or null. */
    static synchronized Release appReleaseAbove(int versionCode) {
        Release newest = null;
        for (Release release : sAppReleases) {
            if (release.versionCode > versionCode && (newest == null || release.versionCode > newest.versionCode)) {
                newest = release;
            }
        }
        return newest;
    }

    /** The published firmware if it is newer than version, or null. */
    static synchronized Release firmwareAbove(String version) {
        if (sFirmware == null || version == null) {
            return null;
        }
        return VersionUtil.compareVersion(sFirmware.version, version.replaceAll("[^0-9.]", "")) > 0 ? sFirmware : null;
    }

    static synchronized void keepLogReport(Map<String, String> record) {
        sLogReports.add(record);
        LogUtils.i(TAG, "log report " + sLogReports.size() + " kept: " + record);
    }

    public static synchronized void QueryAppNewestVersion(int factoryId, String appVersion) {
        Release newest = appReleaseAbove(Integer.MIN_VALUE);
        reply(2027, OK, json("app_version", newest == null ? "" : newest.version,
                "is_force", newest != null && newest.force ? 1 : 0));
    }

    // ---------------------------------------------------------------- robots of an account

    /** The robot, if the account has added it or is pairing it. */
    private static RobotRecord robotOf(Account account, int devid) {
        RobotRecord robot = sRobots.get(devid);
        if (robot == null || !robot.users.containsKey(account.uid) && robot.pairingUid != account.uid) {
            return null;
        }
        return robot;
    }

    /** The robot devid of the client's account, online; else the failure goes out (late). */
    private static RobotRecord reachable(int rsCmd, int devid) {
        Account account = user(rsCmd);
        if (account == null) {
            return null;
        }
        RobotRecord robot = robotOf(account, devid);
        if (robot == null || !robot.online) {
            fail(rsCmd, robot == null ? NOT_YOUR_ROBOT : ROBOT_OFFLINE);
            return null;
        }
        return robot;
    }

    /** The selected robot, for the calls that name none. */
    private static RobotRecord selected(int rsCmd) {
        return reachable(rsCmd, sSelectedDevid);
    }

    private static void fail(int rsCmd, int result) {
        later(FAIL_DELAY, () -> reply(rsCmd, result, null));
    }

    private static List<RobotRecord> robotsOf(Account account) {
        List<RobotRecord> robots = new ArrayList<>();
        for (RobotRecord robot : sRobots.values()) {
            if (robot.users.containsKey(account.uid)) {
                robots.add(robot);
            }
        }
        return robots;
    }

    /** Keeps exactly one default robot while the account has any. */
    private static void checkDefault(Account account) {
        List<RobotRecord> robots = robotsOf(account);
        RobotRecord current = sRobots.get(account.defaultDevid);
        if (current == null || !robots.contains(current)) {
            account.defaultDevid = robots.isEmpty() ? 0 : robots.get(0).devid;
        }
    }

    private static void unbind(RobotRecord robot, Account account) {
        Integer admin = robot.users.remove(account.uid);
        if (admin == null) {
            return;
        }
        if (admin == 1 && !robot.users.isEmpty()) {
            robot.users.put(robot.users.keySet().iterator().next(), 1);
        }
        if (robot.devid == sSelectedDevid && account.uid == sClientUid) {
            sSelectedDevid = 0;
        }
        checkDefault(account);
    }

    private static int power(RobotRecord robot) {
        Integer power = sPower.get(robot.devid);
        return power == null ? FULL_ON_DOCK : power;
    }

    private static JSONObject device(RobotRecord robot, Account account) {
        Integer admin = robot.users.get(account.uid);
        return json("devid", robot.devid, "alias", robot.alias, "version", robot.version,
                "ctrlVersion", CTRL_VERSION, "devsn", robot.sn, "device_admin", admin == null ? 0 : admin,
                "deviceType", UrlInfo.DEVICE_TYPE_300, "defaultID", robot.devid == account.defaultDevid ? 1 : 0,
                "status", robot.online ? 1 : 0, "powerValue", power(robot));
    }

    public static synchronized void UserGetDeviceLists(int deviceType) {
        Account account = user(2012);
        if (account == null) {
            return;
        }
        checkDefault(account);
        JSONArray list = new JSONArray();
        if (deviceType <= 0 || deviceType == UrlInfo.DEVICE_TYPE_300) {
            for (RobotRecord robot : robotsOf(account)) {
                list.put(device(robot, account));
            }
        }
        reply(2012, OK, json("devlist", list));
    }

    public static synchronized void DeviceListOnlineStatus(int[] deviceIds, int count) {
        Account account = user(3045);
        if (account == null) {
            return;
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < count && i < deviceIds.length; i++) {
            RobotRecord robot = sRobots.get(deviceIds[i]);
            if (robot != null && robot.users.containsKey(account.uid)) {
                list.put(json("devid", robot.devid, "status", robot.online ? 1 : 0, "powerValue", power(robot)));
            }
        }
        reply(3045, OK, json("devStatus", list));
    }

    /** Takes control of a robot (3015, 0 = connected); also of one being paired, before it is added. */
    public static synchronized void SelectedDeviceId(int deviceId) {
        if (reachable(3015, deviceId) != null) {
            sSelectedDevid = deviceId;
            reply(3015, OK, null);
        }
    }

    public static synchronized void UserSetDefaultOptdevice(int deviceId) {
        Account account = user(2024);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobots.get(deviceId);
        boolean ok = robot != null && robot.users.containsKey(account.uid);
        if (ok) {
            account.defaultDevid = deviceId;
        }
        reply(2024, ok ? OK : NOT_YOUR_ROBOT, null);
    }

    public static synchronized void ModifyDeviceNickname(int deviceId, String alias) {
        Account account = user(2023);
        if (account == null) {
            return;
        }
        RobotRecord robot = robotOf(account, deviceId);
        if (robot == null || alias == null || alias.trim().isEmpty()) {
            fail(2023, robot == null ? NOT_YOUR_ROBOT : BAD_PARAMETER);
            return;
        }
        robot.alias = alias.trim();
        reply(2023, OK, null);
    }

    public static synchronized void UserDeleteDevice(int deviceId) {
        Account account = user(2014);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobots.get(deviceId);
        boolean ok = robot != null && robot.users.containsKey(account.uid);
        if (ok) {
            unbind(robot, account);
            LogUtils.i(TAG, "robot " + robot.sn + " removed from account " + account.uid);
        }
        reply(2014, ok ? OK : NOT_YOUR_ROBOT, null);
    }

    // ---------------------------------------------------------------- pairing

    private static Context context() {
        return RobotApplication.getInstance().getContext();
    }

    /**
     * The phone is on a robot's hotspot (ActivityDeviceConnect checks that first): the robot there
     * takes the home Wi-Fi, answers with its serial number and goes online through that network.
     */
    public static synchronized void ApModeConnect(String ssid, String password, int uid, String extra) {
        String hotspot = new NetworkUtil(context()).getSSID();
        if (!hotspot.startsWith(UrlInfo.WIFI_SSID_SUFFIX)) {
            LogUtils.i(TAG, "ApModeConnect: no robot on \"" + hotspot + "\"");
            return;
        }
        int session = ++sApSession;
        post(() -> apReply(session, hotspot, ssid, uid));
    }

    private static void apReply(int session, String hotspot, String ssid, int uid) {
        RobotRecord robot;
        synchronized (NativeCaller.class) {
            if (session != sApSession) {
                return;
            }
            robot = robotAt(hotspot);
            robot.wifiSsid = ssid == null ? "" : ssid;
            robot.pairingUid = uid;
            if (robot.wifiSsid.isEmpty()) {
                LogUtils.i(TAG, "robot " + robot.sn + " got no network to join");
            } else {
                register(robot);
            }
        }
        BridgeService.ApModeCallback(0, robot.sn);
    }

    /** The robot whose hotspot this is (the same hotspot is always the same robot). */
    private static RobotRecord robotAt(String hotspot) {
        CRC32 crc = new CRC32();
        crc.update(hotspot.getBytes());
        String sn = String.format(Locale.ROOT, "RB%08X", crc.getValue());
        RobotRecord robot = sRobotsBySn.get(sn);
        if (robot == null) {
            robot = new RobotRecord();
            robot.sn = sn;
            robot.alias = hotspot;
            robot.resetSettings();
            sRobotsBySn.put(sn, robot);
        }
        return robot;
    }

    /** The robot is on the home network and reports to the service; it gets its devid the first time. */
    private static void register(RobotRecord robot) {
        if (robot.devid == 0) {
            robot.devid = sNextDevid++;
            sRobots.put(robot.devid, robot);
        }
        robot.online = true;
        LogUtils.i(TAG, "robot " + robot.sn + " (" + robot.devid + ") online through \"" + robot.wifiSsid + "\"");
    }

    public static synchronized void ApModeExit() {
        sApSession++;
    }

    /** 3007: the devid of a robot that has registered, else 0 (not online yet). */
    public static synchronized void UserGetDeviceIDBySN(String sn) {
        if (user(3007) == null) {
            return;
        }
        RobotRecord robot = sRobotsBySn.get(sn);
        reply(3007, OK, json("deviceID", robot != null && robot.online ? robot.devid : 0));
    }

    /** Adds the robot being paired to the account (2013), as its admin when it has none. */
    public static synchronized void UserAddDevice(String sn) {
        Account account = user(2013);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobotsBySn.get(sn);
        if (robot == null || !robot.online || robot.pairingUid != account.uid && !robot.users.containsKey(account.uid)) {
            fail(2013, robot == null || robot.online ? NOT_YOUR_ROBOT : ROBOT_OFFLINE);
            return;
        }
        if (!robot.users.containsKey(account.uid)) {
            robot.users.put(account.uid, robot.users.containsValue(1) ? 0 : 1);
        }
        robot.pairingUid = 0;
        checkDefault(account);
        LogUtils.i(TAG, "robot " + robot.sn + " added to account " + account.uid);
        reply(2013, OK, json("deviceID", robot.devid, "alias", robot.alias, "version", robot.version,
                "ctrlversion", CTRL_VERSION, "deviceType", UrlInfo.DEVICE_TYPE_300));
    }

    // ---------------------------------------------------------------- sharing

    /** The admin asks to share a robot with another account (2028, info.requestId). */
    public static synchronized void UserDeviceSharingAsking(int deviceId, String accountName) {
        Account account = user(2028);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobots.get(deviceId);
        Account other = sAccounts.get(key(accountName));
        int result = robot == null || !Integer.valueOf(1).equals(robot.users.get(account.uid)) ? NOT_YOUR_ROBOT
                : other == null ? NO_SUCH_ACCOUNT : robot.users.containsKey(other.uid) ? ACCOUNT_EXISTS : OK;
        if (result != OK) {
            reply(2028, result, null);
            return;
        }
        long id = sNextShareRequest++;
        sShareRequests.put(id, new int[]{deviceId, other.uid});
        reply(2028, OK, json("requestId", id));
    }

    /** The asked account accepts or declines (2029). */
    public static synchronized void UserDeviceSharingAskingConfirmReply(int deviceId, boolean accept, long requestId) {
        Account account = user(2029);
        if (account == null) {
            return;
        }
        int[] request = sShareRequests.get(requestId);
        if (request == null || request[0] != deviceId || request[1] != account.uid) {
            reply(2029, BAD_PARAMETER, null);
            return;
        }
        sShareRequests.remove(requestId);
        RobotRecord robot = sRobots.get(deviceId);
        if (accept && robot != null) {
            robot.users.put(account.uid, 0);
            checkDefault(account);
        }
        reply(2029, OK, null);
    }

    /** The admin takes a robot away from an account (2030). */
    public static synchronized void UserDeviceSharingRemoving(int deviceId, int uid) {
        Account account = user(2030);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobots.get(deviceId);
        Account other = sAccountsByUid.get(uid);
        boolean ok = robot != null && Integer.valueOf(1).equals(robot.users.get(account.uid))
                && other != null && other != account && robot.users.containsKey(uid);
        if (ok) {
            unbind(robot, other);
        }
        reply(2030, ok ? OK : NOT_YOUR_ROBOT, null);
    }

    /** The accounts a robot is shared with, for its admin (2034, info.userlist). */
    public static synchronized void UserDeviceSharingAdminGetUserLis(int deviceId) {
        Account account = user(2034);
        if (account == null) {
            return;
        }
        RobotRecord robot = sRobots.get(deviceId);
        if (robot == null || !Integer.valueOf(1).equals(robot.users.get(account.uid))) {
            reply(2034, NOT_YOUR_ROBOT, null);
            return;
        }
        JSONArray users = new JSONArray();
        for (Map.Entry<Integer, Integer> entry : robot.users.entrySet()) {
            Account other = sAccountsByUid.get(entry.getKey());
            users.put(json("uid", other.uid, "email", other.email, "device_admin", entry.getValue()));
        }
        reply(2034, OK, json("userlist", users));
    }

    // ---------------------------------------------------------------- robot settings

    /** 3022: the robot's settings and firmware record. */
    public static synchronized void GetdeviceGlobalInfo(int deviceId) {
        RobotRecord robot = reachable(3022, deviceId);
        if (robot == null) {
            return;
        }
        JSONObject info = json("voiceMode", robot.voiceMode, "volume", robot.volume, "ecoMode", robot.ecoMode,
                "repeatClean", robot.repeatClean, "newVersion", robot.newVersion, "forceupgrade", robot.forceUpgrade,
                "packageSize", String.valueOf(robot.packageSize), "otaPackageVersion", robot.ota,
                "systemVersion", robot.version, "remoteUrl", "",
                "brokenEnable", robot.brokenEnable, "CarpetTurbo", robot.carpetTurbo, "is_open", robot.quiet,
                "historymap_enable", robot.historyMap);
        reply(3022, OK, json("devinfo", new JSONArray().put(info)));
    }

    /**
     * 0 eco, 1 high performance, 2 repeat, 3 voice, 4 volume (1-10), 5 broken, 6 carpet turbo,
     * 7 memory map (DeviceRsp). The app waits for 3025 (Settings) or 3027 (Voice): both go out.
     */
    public static synchronized void DeviceParamsSetting(int function, int value) {
        RobotRecord robot = selected(3027);
        if (robot == null) {
            return;
        }
        boolean valid = function == 4 ? value >= 1 && value <= 10 : (value == 0 || value == 1) && function >= 0 && function <= 7;
        if (valid) {
            switch (function) {
                case 0: robot.ecoMode = value; break;
                case 1: robot.highPower = value; break;
                case 2: robot.repeatClean = value; break;
                case 3: robot.voiceMode = value; break;
                case 4: robot.volume = value; break;
                case 5: robot.brokenEnable = value; break;
                case 6: robot.carpetTurbo = value; break;
                default: robot.historyMap = value; break;
            }
        }
        reply(3025, valid ? OK : BAD_PARAMETER, null);
        reply(3027, valid ? OK : BAD_PARAMETER, null);
    }

    /** Quiet hours from start to end, in minutes of the day. */
    public static synchronized void DeviceQuietHours(int enable, int start, int end) {
        RobotRecord robot = selected(3035);
        if (robot == null) {
            return;
        }
        boolean valid = (enable == 0 || enable == 1) && start >= 0 && start < 24 * 60 && end >= 0 && end < 24 * 60;
        if (valid) {
            robot.quiet = enable;
            robot.quietStart = start;
            robot.quietEnd = end;
        }
        reply(3035, valid ? OK : BAD_PARAMETER, null);
    }

    public static synchronized void DeviceResetDefaultSetting(int flag) {
        RobotRecord robot = selected(3014);
        if (robot != null) {
            robot.resetSettings();
            reply(3014, OK, null);
        }
    }

    public static synchronized void DeviceZeroCalibration(int flag) {
        RobotRecord robot = selected(3034);
        if (robot != null) {
            robot.calibrations++;
            LogUtils.i(TAG, "robot " + robot.sn + " calibrated (" + robot.calibrations + ")");
            reply(3034, OK, null);
        }
    }

    /** 3003: the network the robot is on. */
    public static synchronized void DeviceGetWlanInfo() {
        RobotRecord robot = selected(3003);
        if (robot != null) {
            reply(3003, OK, json("ssid", robot.wifiSsid));
        }
    }

    /** 3030: the robot's clock (epoch seconds) and its UTC offset in seconds. */
    public static synchronized void UserGetDeviceTime() {
        RobotRecord robot = selected(3030);
        if (robot != null) {
            reply(3030, OK, json("deviceTime", System.currentTimeMillis() / 1000 + robot.clockOffset,
                    "deviceTimezone", robot.timezone));
        }
    }

    public static synchronized void UserSetDeviceTime(int epochSeconds, int timezone, boolean flag) {
        RobotRecord robot = selected(3029);
        if (robot == null) {
            return;
        }
        boolean valid = Math.abs(timezone) <= 14 * 3600;
        if (valid) {
            robot.clockOffset = epochSeconds - System.currentTimeMillis() / 1000;
            robot.timezone = timezone;
        }
        reply(3029, valid ? OK : BAD_PARAMETER, null);
    }

    /** 3516: hours each consumable has been used, counted from the robot's cleaning time. */
    public static synchronized void DeviceGetConsumablesParams(int deviceId) {
        RobotRecord robot = reachable(3516, deviceId);
        if (robot == null) {
            return;
        }
        JSONObject info = new JSONObject();
        long cleaned = cleanedSeconds(robot);
        for (int i = 0; i < PART_KEYS.length; i++) {
            put(info, PART_KEYS[i], (cleaned - robot.partsResetAt[i]) / 3600);
        }
        reply(3516, OK, info);
    }

    /** Part types: 2 side brush, 4 mop, 3 filter, 1 main brush. */
    public static synchronized void DeviceResetConsumables(int partType) {
        RobotRecord robot = selected(3517);
        if (robot == null) {
            return;
        }
        for (int i = 0; i < PART_TYPES.length; i++) {
            if (PART_TYPES[i] == partType) {
                robot.partsResetAt[i] = cleanedSeconds(robot);
                reply(3517, OK, null);
                return;
            }
        }
        reply(3517, BAD_PARAMETER, null);
    }

    /** The robot's earlier life: it has cleaned hours more than simulated here, and its parts wore with it. */
    public static void wearParts(int deviceId, int hours) {
        sCleanSeconds.merge(deviceId, hours * 3600L, Long::sum);
    }

    private static long cleanedSeconds(RobotRecord robot) {
        Long seconds = sCleanSeconds.get(robot.devid);
        return seconds == null ? 0 : seconds;
    }

    // ---------------------------------------------------------------- firmware

    public static synchronized void DeviceGetAutoInstallParams() {
        RobotRecord robot = selected(3509);
        if (robot != null) {
            reply(3509, OK, json("check_upgrade", robot.autoInstall));
        }
    }

    public static synchronized void DeviceSetAutoInstallParams(int enable) {
        RobotRecord robot = selected(3510);
        if (robot == null) {
            return;
        }
        boolean valid = enable == 0 || enable == 1;
        if (valid) {
            robot.autoInstall = enable;
        }
        reply(3510, valid ? OK : BAD_PARAMETER, null);
    }

    /** 3001: the robot's firmware and control protocol versions. */
    public static synchronized void DeviceCtrlVersion(int deviceId) {
        RobotRecord robot = reachable(3001, deviceId);
        if (robot != null) {
            reply(3001, OK, json("softversion", robot.version, "ctrlversion", CTRL_VERSION));
        }
    }

    /**
     * The robot fetches the published firmware when it is newer than what it holds. With
     * auto-install on it reports the download (3994, process_type 1) and installs at once
     * (process_type 2); otherwise it keeps the package and reports newVersion 1 in 3022.
     */
    public static synchronized void UserForceCheckupgrade(int deviceId, int userInitiated) {
        RobotRecord robot = reachable(3991, deviceId);
        if (robot == null) {
            return;
        }
        Release firmware = firmwareAbove(robot.ota);
        if (firmware == null || robot.downloading) {
            reply(3991, firmware == null ? NOTHING_TO_UPGRADE : OK, null);
            return;
        }
        robot.downloading = true;
        reply(3991, OK, null);
        boolean report = robot.autoInstall == 1;
        for (int step = 0; step <= 5; step++) {
            int percent = step * 20;
            later((long) step * DOWNLOAD_STEP, () -> download(robot, firmware, percent, report));
        }
    }

    private static synchronized void download(RobotRecord robot, Release firmware, int percent, boolean report) {
        if (report && isClientsRobot(robot)) {
            reply(3994, OK, json("percent", percent, "process_type", 1, "otaPackageVersion", firmware.version));
        }
        if (percent < 100) {
            return;
        }
        robot.downloading = false;
        robot.ota = firmware.version;
        robot.packageSize = firmware.size;
        robot.forceUpgrade = firmware.force ? 1 : 0;
        if (robot.autoInstall == 1) {
            install(robot, true);
        } else {
            robot.newVersion = 1;
        }
    }

    /** Installs the package the robot holds (3023). */
    public static synchronized void DeviceEnableUpGrade() {
        RobotRecord robot = selected(3023);
        if (robot == null) {
            return;
        }
        if (robot.newVersion != 1) {
            reply(3023, NOTHING_TO_UPGRADE, null);
            return;
        }
        reply(3023, OK, null);
        install(robot, false);
    }

    /** The robot reboots into the new firmware: offline for INSTALL_TIME, control released. */
    private static void install(RobotRecord robot, boolean report) {
        if (report && isClientsRobot(robot)) {
            reply(3994, OK, json("percent", 100, "process_type", 2, "otaPackageVersion", robot.ota));
        }
        robot.online = false;
        if (sSelectedDevid == robot.devid) {
            sSelectedDevid = 0;
            reply(3016, OK, null);
        }
        later(INSTALL_TIME, () -> {
            synchronized (NativeCaller.class) {
                robot.version = robot.ota;
                robot.newVersion = 0;
                robot.forceUpgrade = 0;
                robot.online = true;
                LogUtils.i(TAG, "robot " + robot.sn + " runs " + robot.version);
            }
        });
    }

    private static boolean isClientsRobot(RobotRecord robot) {
        Account account = user();
        return account != null && robot.users.containsKey(account.uid);
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            put(json, (String) pairs[i], pairs[i + 1]);
        }
        return json;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }
}

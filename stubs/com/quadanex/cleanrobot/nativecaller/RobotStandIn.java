package com.quadanex.cleanrobot.nativecaller;

import android.os.Handler;
import android.os.Looper;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.BridgeService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the robot behind the native layer (see StandIn): the robot's side of the
 * NativeCaller methods, inherited by NativeCaller. Each robot (by device id) is a Robot simulated
 * in memory in the home of HomeMap, with its saved maps, plans, zones, schedules and clean
 * records; every answer is computed from that state and the call's arguments. A ticker on the
 * main looper moves the robots once a second and pushes, for the selected robot (sSelectedDevid),
 * 3500 work status, 4017 pose, 4016 map (every 3 s while it changes) and 4021 when an explored
 * map waits to be saved. Result codes: 0 success, 2 refused (the app treats 1, 10006, 10007 and
 * 10019 specially, so they are never used), 111101 for a room split that does not cut the room.
 */
public class RobotStandIn extends StandIn {

    private static final Map<Integer, Robot> sRobots = new HashMap<>();
    private static Handler sTicker;
    private static int sTicks;
    private static final Runnable TICK = RobotStandIn::tick;

    /** The robot with this device id, made on first use with its home already mapped. */
    private static Robot robot(int did) {
        if (did <= 0) {
            return null;
        }
        Robot robot = sRobots.get(did);
        if (robot == null) {
            robot = new Robot(did);
            sRobots.put(did, robot);
        }
        if (sTicker == null) {
            sTicker = new Handler(Looper.getMainLooper());
        }
        if (!sTicker.hasCallbacks(TICK)) {
            sTicker.postDelayed(TICK, 1000);
        }
        return robot;
    }

    private static Robot selected() {
        return robot(sSelectedDevid);
    }

    private static synchronized void tick() {
        sTicks++;
        for (Robot robot : sRobots.values()) {
            robot.tick();
            sPower.put(robot.did, robot.docked ? 100 + robot.battery : robot.battery);
            if (robot.working()) {
                sCleanSeconds.merge(robot.did, 1L, Long::sum);
            }
            if (robot.did != sSelectedDevid) {
                robot.statusChanged = false;
                robot.moved = false;
                robot.mapChanged = false;
                robot.waitingReady = false;
                continue;
            }
            if (robot.statusChanged || sTicks % 10 == 0) {
                pushStatus(robot);
            }
            if (robot.moved) {
                robot.moved = false;
                replyBinary(4017, MapPayload.pose(robot));
            }
            if (robot.mapChanged && sTicks % 3 == 0) {
                robot.mapChanged = false;
                replyBinary(4016, MapPayload.global(robot, MapPayload.LIVE));
            }
            if (robot.waitingReady) {
                robot.waitingReady = false;
                String text = envelope(4021, 0, json("map_type", robot.maps.isEmpty() ? 1 : 2));
                post(() -> BridgeService.MessageJniCallback(4021, 1, text, new byte[0], 0));
            }
        }
        if (!sRobots.isEmpty()) {
            sTicker.postDelayed(TICK, 1000);
        }
    }

    /** A JSON object of key, value pairs. */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static void pushStatus(Robot robot) {
        robot.statusChanged = false;
        if (robot.did == sSelectedDevid) {
            reply(3500, 0, status(robot));
        }
    }

    /** The 3500 status: the fourteen int keys every status reader needs. */
    private static JSONObject status(Robot r) {
        return json("areaCleanFlag", r.areaCleanFlag(), "workMode", r.workMode,
                "chargeStatus", r.docked ? 1 : 0, "battary", 100 + r.battery,
                "cleanTime", r.cleanSeconds() / 60, "cleanSize", r.cleanCells() / 4,
                "cleanPerference", r.suction, "waterlevel", r.water, "repeatClean", r.twice,
                "map_head_id", r.shown() != null ? r.shown().id : 0, "type", r.warnType,
                "faultCode", r.faultCode, "dustBox_type", r.dustBoxType, "mop_type", r.mopType);
    }

    /** Replies to a work command and pushes the status it led to. */
    private static void command(int rsCmd, int did, int family, int ctrl) {
        Robot robot = robot(did);
        if (robot == null) {
            reply(rsCmd, 2, null);
            return;
        }
        int result = robot.command(family, ctrl);
        LogUtils.i(TAG, "robot " + did + " command " + rsCmd + " ctrl " + ctrl + " -> " + result);
        reply(rsCmd, result, null);
        pushStatus(robot);
    }

    private static void pushMap(Robot robot) {
        robot.mapChanged = false;
        if (robot.did == sSelectedDevid) {
            replyBinary(4016, MapPayload.global(robot, MapPayload.ALL));
        }
    }

    // ------------------------------------------------------------------ work

    public static synchronized void DeviceAutoClean(int did, int ctrl) {
        command(3010, did, Robot.AUTO, ctrl);
    }

    public static synchronized void DeviceAreaClean(int did, int ctrl) {
        command(3009, did, Robot.AREA, ctrl);
    }

    public static synchronized void DeviceBorderClean(int did, int ctrl) {
        command(3041, did, Robot.EDGE, ctrl);
    }

    public static synchronized void DeviceMopFloorClean(int did, int ctrl) {
        command(3042, did, Robot.MOP, ctrl);
    }

    public static synchronized void DeviceScrewCleanInfo(int did, int ctrl) {
        command(3043, did, Robot.SPIRAL, ctrl);
    }

    public static synchronized void DeviceExploreClean(int did, int ctrl) {
        command(3046, did, Robot.EXPLORE, ctrl);
    }

    public static synchronized void DevicePointClean(int did, int ctrl) {
        command(3013, did, Robot.POINT, ctrl);
    }

    /** The first clean, in eco suction. */
    public static synchronized void DeviceAutoEcoClean() {
        Robot robot = selected();
        if (robot == null) {
            reply(3048, 2, null);
            return;
        }
        robot.suction = 1;
        reply(3048, robot.start(Robot.AUTO, null, false), null);
        pushStatus(robot);
    }

    /** Cleans the given rooms of the current map (cleanType as a schedule's clean mode). */
    public static synchronized void DeviceTargetModeRoomClean(int cleanType, int ctrl, int roomCount, byte[] roomIds) {
        Robot robot = selected();
        if (robot == null) {
            reply(3047, 2, null);
            return;
        }
        int family = cleanType == 3 ? Robot.EDGE : cleanType == 4 ? Robot.MOP : Robot.AUTO;
        int result;
        if (ctrl == 1 && roomIds != null && roomCount > 0) {
            byte[] rooms = new byte[Math.min(roomCount, roomIds.length)];
            System.arraycopy(roomIds, 0, rooms, 0, rooms.length);
            result = robot.start(family, rooms, false);
        } else {
            result = robot.command(family, ctrl);
        }
        reply(3047, result, null);
        pushStatus(robot);
    }

    public static synchronized void DeviceBackCharge(int did, boolean isCharge) {
        Robot robot = robot(did);
        if (robot == null) {
            reply(3008, 2, null);
            return;
        }
        reply(3008, robot.backCharge(isCharge), null);
        pushStatus(robot);
    }

    /** Mode 1 auto, 2 navigation, 3 point, 4 spiral, 5 edge, 6 area, 7 mop, 8 explore. */
    public static synchronized void DeviceGetIntoModeIdle(int mode) {
        Robot robot = selected();
        int[] families = {-1, Robot.AUTO, Robot.NAV, Robot.POINT, Robot.SPIRAL, Robot.EDGE, Robot.AREA, Robot.MOP, Robot.EXPLORE};
        if (robot == null || mode < 1 || mode >= families.length) {
            reply(3521, 2, null);
            return;
        }
        robot.stop(families[mode]);
        reply(3521, 0, null);
        pushStatus(robot);
    }

    /** Suction (type 1, 0..4), water (type 1, 10..13, needs tank and mop), twice (type 2, 0/1). */
    public static synchronized void DeviceSetCleanPerferenceInfo(int type, int value) {
        Robot robot = selected();
        int result = 2;
        if (robot != null && type == 1 && value >= 0 && value <= 4) {
            robot.suction = value;
            result = 0;
        } else if (robot != null && type == 1 && value >= 10 && value <= 13
                && robot.mopType == 1 && (robot.dustBoxType == 2 || robot.dustBoxType == 3)) {
            robot.water = value;
            result = 0;
        } else if (robot != null && type == 2 && (value == 0 || value == 1)) {
            robot.twice = value;
            result = 0;
        }
        reply(3044, result, null);
        if (robot != null) {
            pushStatus(robot);
        }
    }

    public static synchronized void GetDeviceWorkStatus() {
        Robot robot = selected();
        if (robot == null) {
            reply(3500, 2, null);
            return;
        }
        pushStatus(robot);
    }

    /** 10 asks for manual mode; then 1 forward, 2 left, 3 right, 4 back, 5 stop. */
    public static synchronized void DeviceManualCtrl(int did, int cmd) {
        Robot robot = robot(did);
        if (robot == null) {
            reply(3012, 2, null);
            return;
        }
        int result = 0;
        if (cmd == 10) {
            robot.enterManual();
        } else {
            result = robot.manual(cmd);
        }
        reply(3012, result, null);
        if (robot.statusChanged) {
            pushStatus(robot);
        }
        if (robot.moved) {
            robot.moved = false;
            replyBinary(4017, MapPayload.pose(robot));
        }
    }

    /** Drives to (x, y) (metres) and stays there; ctrl as the clean commands. */
    public static synchronized void DeviceNavigateMove(int did, int type, int ctrl, float x, float y, float phi) {
        Robot robot = robot(did);
        reply(3011, robot == null ? 2 : goToPoint(robot, Robot.NAV, ctrl, x, y), null);
        if (robot != null) {
            pushStatus(robot);
        }
    }

    /** Drives to (x, y) (metres) and cleans a square around it; (1100, 1100) is no point. */
    public static synchronized void DeviceMapIDNavigateMove(int mapHeadId, int ctrl, float x, float y, float phi) {
        Robot robot = selected();
        int result = robot == null || robot.shown() == null || robot.shown().id != mapHeadId ? 2
                : goToPoint(robot, Robot.SPOT, ctrl, x, y);
        reply(3503, result, null);
        if (robot != null) {
            pushStatus(robot);
        }
    }

    private static int goToPoint(Robot robot, int family, int ctrl, float x, float y) {
        if (ctrl != 1) {
            return robot.command(family, ctrl);
        }
        if (x == 1100 && y == 1100) {
            return 2;
        }
        boolean same = robot.spotX == x && robot.spotY == y;
        float oldX = robot.spotX, oldY = robot.spotY;
        robot.spotX = x;
        robot.spotY = y;
        int result = robot.start(family, null, same);
        if (result != 0) {
            robot.spotX = oldX;
            robot.spotY = oldY;
        }
        return result;
    }

    /** "Where are you?": the robot beeps. */
    public static synchronized void DeviceSeekLocaltion(int did) {
        Robot robot = robot(did);
        if (robot != null) {
            LogUtils.i(TAG, "robot " + did + " beeps");
        }
        reply(3040, robot == null ? 2 : 0, null);
    }

    /** The owner fits or takes out parts: the box (0 none, 1 dust box, 2 water tank, 3 both) and the mop (0/1). */
    public static synchronized void fitParts(int did, int dustBoxType, int mopType) {
        Robot robot = robot(did);
        robot.dustBoxType = dustBoxType;
        robot.mopType = mopType;
        robot.statusChanged = true;
    }

    // ------------------------------------------------------------------ maps

    public static synchronized void DeviceMapIDGetGlobalMapData(int mask) {
        Robot robot = selected();
        if (robot == null) {
            return;
        }
        int idle = (mask & 256) != 0 ? Robot.AREA : (mask & 512) != 0 ? Robot.NAV : -1;
        if (idle >= 0 && robot.path == null && robot.homePath == null && robot.workMode != 2
                && robot.shown() != null) {
            robot.stop(idle);
        }
        replyBinary(4015, MapPayload.global(robot, mask & 0x7fff));
        if (robot.statusChanged) {
            pushStatus(robot);
        }
    }

    /** The live part of the map (the argument's sections, plus grid and pose) as a 4016 push. */
    public static synchronized void PullCleanRealMapData(int mask) {
        Robot robot = selected();
        if (robot != null) {
            replyBinary(4016, MapPayload.global(robot, (mask & 0x7fff) | MapPayload.DATA | MapPayload.ROBOT));
        }
    }

    public static synchronized void DeviceGetAllGlobalMap() {
        Robot robot = selected();
        if (robot == null) {
            reply(3523, 2, null);
            return;
        }
        replyBinary(4022, MapPayload.allMaps(robot));
    }

    /** Keeps (1) or drops (0) the map the last exploring clean made. */
    public static synchronized void DeviceSetWaitingMaps(int save) {
        Robot robot = selected();
        reply(3520, robot == null ? 2 : robot.saveWaiting(save == 1), null);
        if (robot != null) {
            pushStatus(robot);
        }
    }

    /** The next clean explores the home again and makes a new map. */
    public static synchronized void DeviceForceRebuildMap() {
        Robot robot = selected();
        int result = robot == null || robot.working() ? 2 : 0;
        if (result == 0) {
            robot.rebuild = true;
        }
        reply(3522, result, null);
    }

    /** Forgets all saved maps. */
    public static synchronized void DeviceMapIDClearHisttoryMap() {
        Robot robot = selected();
        int result = robot == null ? 2 : robot.clearMaps();
        reply(3504, result, null);
        if (result == 0) {
            pushStatus(robot);
            pushMap(robot);
        }
    }

    /** ctrlType 1 selects, 2 deletes; planId 0 means the map itself. */
    public static synchronized void UserSelectMapPlan(int mapHeadId, int planId, int ctrlType) {
        Robot robot = selected();
        int result = robot == null ? 2 : robot.selectMapPlan(mapHeadId, planId, ctrlType);
        reply(3508, result, json("ctrl_type", ctrlType));
        if (result == 0) {
            pushStatus(robot);
            pushMap(robot);
        }
    }

    /** Renames the map (planId 0) or a plan. */
    public static synchronized void UserChangeNameParams(int mapHeadId, int planId, String name) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        HomeMap.Plan plan = map == null || planId == 0 ? null : map.plan(planId);
        int result = 2;
        if (map != null && name != null && (planId == 0 || plan != null)) {
            if (plan != null) {
                plan.name = name;
            } else {
                map.name = name;
            }
            result = 0;
        }
        reply(3506, result, null);
    }

    /** Makes the map a past clean ran on the current one again (re-adding it, under its id, if it was deleted). */
    public static synchronized void DeviceSetHistoryMap(int mapId, int taskId) {
        Robot robot = selected();
        int result = 2;
        if (robot != null && !robot.working()) {
            for (Robot.Record record : robot.records) {
                if ((int) record.taskId != taskId || record.map == null || record.mapId != mapId) {
                    continue;
                }
                HomeMap map = robot.map(mapId);
                if (map == null && robot.maps.size() < Robot.MAX_MAPS) {
                    map = record.map.copy();
                    robot.maps.add(map);
                }
                if (map != null) {
                    result = robot.selectMapPlan(map.id, 0, 1);
                }
                break;
            }
        }
        reply(3507, result, null);
    }

    /**
     * Saves a plan (plan 1 = the whole home, which also names the map): rooms are 35-byte records
     * (id, name length, 32 name bytes, clean state), walls 92-byte records (id, type, count, 20
     * floats of x,y pairs), little-endian.
     */
    public static synchronized void UserSetPlanParams(int mapHeadId, int planId, String planName, String mapName, int roomCount,
                                         byte[] rooms, int wallCount, byte[] walls) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        HomeMap.Plan plan = map == null ? null : map.plan(planId);
        int result = 0;
        if (map == null || planId <= 0 || rooms == null || (plan == null && map.plans.size() >= HomeMap.MAX_PLANS)) {
            result = 2;
        }
        List<HomeMap.Zone> zones = result == 0 ? decodeZones(walls, wallCount) : null;
        if (zones == null) {
            result = 2;
        }
        if (result == 0) {
            if (plan == null) {
                plan = new HomeMap.Plan(planId, "");
                map.plans.add(plan);
            }
            plan.name = planName == null ? "" : planName;
            Map<Byte, Byte> selected = new HashMap<>();
            for (int i = 0; i + 35 <= rooms.length; i += 35) {
                HomeMap.Room room = map.room(rooms[i]);
                if (room != null) {
                    int length = Math.min(rooms[i + 1] & 0xff, 32);
                    room.name = new String(rooms, i + 2, length, StandardCharsets.UTF_8);
                    selected.put(room.id, rooms[i + 34] > 0 ? (byte) 1 : (byte) 0);
                }
            }
            plan.rooms.clear();
            for (HomeMap.Room room : map.rooms) {
                Byte type = selected.get(room.id);
                plan.rooms.put(room.id, type != null ? type : planId == 1 ? (byte) 1 : (byte) 0);
            }
            plan.walls.clear();
            plan.walls.addAll(zones);
            if (planId == 1 && mapName != null) {
                map.name = mapName;
            }
            robot.mapChanged = true;
        }
        reply(3505, result, null);
    }

    private static List<HomeMap.Zone> decodeZones(byte[] bytes, int count) {
        List<HomeMap.Zone> zones = new ArrayList<>();
        if (bytes == null) {
            return zones;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 92 && zones.size() < HomeMap.MAX_ZONES) {
            int id = buffer.getInt(), type = buffer.getInt(), points = buffer.getInt();
            float[] all = new float[20];
            for (int i = 0; i < 20; i++) {
                all[i] = buffer.getFloat();
            }
            if (points <= 0) {
                continue;
            }
            if (points > 10) {
                return null;
            }
            float[] xy = new float[points * 2];
            System.arraycopy(all, 0, xy, 0, xy.length);
            zones.add(new HomeMap.Zone(id, type, xy));
        }
        return zones;
    }

    public static synchronized void DeviceSetMapIDAreaCleanInfo(int mapHeadId, int mode, int[] type, int[] id, int[] count,
                                                   float[] points, int areaCount) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        List<HomeMap.Zone> zones = map == null ? null : zones(type, id, count, points, areaCount);
        if (zones != null) {
            map.areas.clear();
            map.areas.addAll(zones);
            robot.mapChanged = true;
        }
        reply(3502, zones == null ? 2 : 0, zones == null ? null
                : zoneReply(map.id, mode, "areacount", "AreaList", zones));
    }

    public static synchronized void DeviceSetMapIDVirwallListInfo(int mapHeadId, int mode, int[] type, int[] id, int[] count,
                                                     float[] points, int areaCount) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        List<HomeMap.Zone> zones = map == null ? null : zones(type, id, count, points, areaCount);
        if (zones != null) {
            map.currentPlan().walls.clear();
            map.currentPlan().walls.addAll(zones);
            robot.mapChanged = true;
        }
        reply(3501, zones == null ? 2 : 0, zones == null ? null
                : zoneReply(map.id, map.currentPlanId, "virwallcount", "VirwallList", zones));
    }

    /** The zones sent as parallel arrays; a count of 0 drops that zone. Ids are kept unique. */
    private static List<HomeMap.Zone> zones(int[] type, int[] id, int[] count, float[] points, int n) {
        if (type == null || id == null || count == null || n < 0 || n > type.length || n > id.length
                || n > count.length) {
            return null;
        }
        List<HomeMap.Zone> zones = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        int at = 0;
        for (int i = 0; i < n; i++) {
            if (count[i] < 0 || count[i] > 10 || points == null || at + 2 * count[i] > points.length) {
                return null;
            }
            float[] xy = new float[2 * count[i]];
            System.arraycopy(points, at, xy, 0, xy.length);
            at += xy.length;
            if (count[i] == 0) {
                continue;
            }
            int zoneId = id[i];
            while (zoneId <= 0 || ids.contains(zoneId)) {
                zoneId = zoneId <= 0 ? 1 : zoneId + 1;
            }
            ids.add(zoneId);
            zones.add(new HomeMap.Zone(zoneId, type[i], xy));
        }
        return zones.size() > HomeMap.MAX_ZONES ? null : zones;
    }

    private static JSONObject zoneReply(int mapId, int planId, String countKey, String listKey, List<HomeMap.Zone> zones) {
        JSONArray list = new JSONArray();
        for (HomeMap.Zone zone : zones) {
            JSONArray points = new JSONArray();
            for (int i = 0; i < zone.xy.length; i += 2) {
                points.put(json("PointX", (double) zone.xy[i], "PointY", (double) zone.xy[i + 1]));
            }
            list.put(json("ID", zone.id, "Type", zone.type, "Count", zone.count(), "PointList", points));
        }
        return json("map_head_id", mapId, "clean_plan_id", planId, countKey, zones.size(), listKey, list);
    }

    /**
     * Type 0 merges rooms: data = group count, then per group its size and room ids. Type 1 splits
     * along lines: data = line count, then per line two bytes and four little-endian floats.
     */
    public static synchronized void DeviceArrageRoom(int mapHeadId, int type, int len, byte[] data) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        int result = 2;
        try {
            if (map != null && !robot.working() && data != null && type == 0) {
                List<byte[]> groups = new ArrayList<>();
                int at = 1;
                for (int g = 0; g < data[0]; g++) {
                    byte[] group = new byte[data[at]];
                    System.arraycopy(data, at + 1, group, 0, group.length);
                    groups.add(group);
                    at += 1 + group.length;
                }
                result = map.merge(groups);
            } else if (map != null && !robot.working() && data != null && type == 1) {
                ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                int lines = buffer.get();
                result = 0;
                for (int k = 0; k < lines && result == 0; k++) {
                    buffer.getShort();
                    float sx = buffer.getFloat(), sy = buffer.getFloat(), ex = buffer.getFloat(), ey = buffer.getFloat();
                    int middle = HomeMap.cellAt((sx + ex) / 2, (sy + ey) / 2);
                    result = middle < 0 ? 111101 : map.split(map.grid[middle], sx, sy, ex, ey);
                }
            }
        } catch (RuntimeException e) {
            LogUtils.e(TAG, "DeviceArrageRoom " + type, e);
            result = 2;
        }
        reply(3518, result, null);
        if (result == 0) {
            pushMap(robot);
        }
    }

    /** Splits room roomId along the segment (metres) the room editor drew. */
    public static synchronized void DeviceSplitRoom(int mapHeadId, int type, int roomId, int len, float sx, float sy, float ex, float ey) {
        Robot robot = selected();
        HomeMap map = robot == null ? null : robot.map(mapHeadId);
        int result = map == null || robot.working() ? 2 : map.split((byte) roomId, sx, sy, ex, ey);
        reply(3518, result, null);
        if (result == 0) {
            pushMap(robot);
        }
    }

    // ------------------------------------------------------------------ schedules

    /** The schedules and, for picking one, every map with its plans. */
    public static synchronized void DeviceMapIDGetOrderCleanTask() {
        Robot robot = selected();
        if (robot == null) {
            reply(3511, 2, null);
            return;
        }
        JSONArray maps = new JSONArray();
        for (HomeMap map : robot.maps) {
            JSONArray plans = new JSONArray();
            for (HomeMap.Plan plan : map.plans) {
                plans.put(json("planid", plan.id, "planname", plan.name));
            }
            maps.put(json("mapid", map.id, "mapname", map.name, "planinfolist", plans));
        }
        JSONArray tasks = new JSONArray();
        for (Robot.Order o : robot.orders) {
            tasks.put(json("enable", o.enable, "repeat", o.repeat, "orderid", o.orderId, "weekday", o.weekday,
                    "day_time", o.dayTime, "mapid", o.mapId, "planid", o.planId, "cleanmode", o.cleanMode,
                    "windpower", o.windPower, "waterlevel", o.waterLevel, "twiceclean", o.twiceClean));
        }
        reply(3511, 0, json("mapinfo", maps, "taskList", tasks));
    }

    /**
     * Adds or replaces (same order id) a schedule, 26 bytes little-endian: map id, plan id, order
     * id, minute of day, weekday bits (bit 0 Sunday), then bytes clean mode, suction, water,
     * twice, enable, repeat.
     */
    public static synchronized void DeviceMapIDAddOrderCleanTask(byte[] task) {
        Robot robot = selected();
        int result = 2;
        if (robot != null && task != null && task.length >= 26) {
            ByteBuffer buffer = ByteBuffer.wrap(task).order(ByteOrder.LITTLE_ENDIAN);
            Robot.Order order = new Robot.Order();
            order.mapId = buffer.getInt();
            order.planId = buffer.getInt();
            order.orderId = buffer.getInt();
            order.dayTime = buffer.getInt();
            order.weekday = buffer.getInt();
            order.cleanMode = buffer.get();
            order.windPower = buffer.get();
            order.waterLevel = buffer.get();
            order.twiceClean = buffer.get();
            order.enable = buffer.get();
            order.repeat = buffer.get();
            if (order.planId == 0) {
                order.planId = 1;
            }
            if (order.dayTime >= 0 && order.dayTime < 24 * 60 && (order.weekday & 0x7f) != 0) {
                putOrder(robot, order);
                result = 0;
            }
        }
        reply(3512, result, null);
    }

    private static void putOrder(Robot robot, Robot.Order order) {
        for (int i = 0; i < robot.orders.size(); i++) {
            if (robot.orders.get(i).orderId == order.orderId) {
                robot.orders.set(i, order);
                return;
            }
        }
        robot.orders.add(order);
    }

    public static synchronized void DeviceMapIDDeleteOrderCleanTask(int orderId) {
        Robot robot = selected();
        boolean removed = false;
        if (robot != null) {
            for (Iterator<Robot.Order> it = robot.orders.iterator(); it.hasNext(); ) {
                if (it.next().orderId == orderId) {
                    it.remove();
                    removed = true;
                }
            }
        }
        reply(3513, removed ? 0 : 2, null);
    }

    /**
     * The older schedule form: order id, weekday bits, enabled, repeating, minute of day, clean
     * mode; it runs on the current map's whole-home plan with the robot's present settings.
     */
    public static synchronized void UserSetdeviceOrderRecord(int orderId, int weekday, boolean enable, boolean repeat, int dayTime,
                                                int cleanMode) {
        Robot robot = selected();
        int result = 2;
        if (robot != null && dayTime >= 0 && dayTime < 24 * 60 && (weekday & 0x7f) != 0) {
            Robot.Order order = new Robot.Order();
            order.mapId = robot.current != null ? robot.current.id : 0;
            order.planId = 1;
            order.orderId = orderId;
            order.weekday = weekday;
            order.enable = enable ? 1 : 0;
            order.repeat = repeat ? 1 : 0;
            order.dayTime = dayTime;
            order.cleanMode = cleanMode;
            order.windPower = robot.suction;
            order.waterLevel = robot.water;
            order.twiceClean = robot.twice;
            putOrder(robot, order);
            result = 0;
        }
        reply(3018, result, null);
    }

    /** The older delete: (device id, order id). */
    public static synchronized void UserDeletedeviceOrderRecord(int did, int orderId) {
        Robot robot = robot(did);
        boolean removed = false;
        if (robot != null) {
            for (Iterator<Robot.Order> it = robot.orders.iterator(); it.hasNext(); ) {
                if (it.next().orderId == orderId) {
                    it.remove();
                    removed = true;
                }
            }
        }
        reply(3020, removed ? 0 : 2, null);
    }

    // ------------------------------------------------------------------ records

    public static synchronized void GetdeviceCleanRecords() {
        Robot robot = selected();
        if (robot == null) {
            reply(3005, 2, null);
            return;
        }
        JSONArray tasks = new JSONArray();
        for (Robot.Record r : robot.records) {
            tasks.put(json("taskId", r.taskId, "beginTime", r.begin, "endTime", r.end, "totalArea", r.area,
                    "cleanRate", r.minutes, "cleanType", r.cleanType, "Status", r.status, "ecoMode", r.ecoMode,
                    "repeatClean", r.repeat, "waterLevel", r.waterLevel, "mapId", r.mapId, "mapName", r.mapName,
                    "planName", r.planName));
        }
        reply(3005, 0, json("cleantask", tasks));
    }

    /** The record's map picture: JSON {taskid} with the PNG (type 2), or a type-0 error. */
    public static synchronized void GetdeviceCleanRecordImage(int taskId) {
        Robot robot = selected();
        if (robot != null) {
            for (Robot.Record record : robot.records) {
                if ((int) record.taskId == taskId) {
                    byte[] image = record.image;
                    String text = envelope(50001, 0, json("taskid", record.taskId));
                    post(() -> BridgeService.MessageJniCallback(50001, 2, text, image, image.length));
                    return;
                }
            }
        }
        reply(50001, 2, json("taskid", taskId));
    }

    public static synchronized void DeleteCleanRecordByTaskid(int taskId) {
        Robot robot = selected();
        boolean removed = robot != null && robot.records.removeIf(record -> (int) record.taskId == taskId);
        reply(3006, removed ? 0 : 2, null);
    }

    /** Deletes the records begun between from and to (Unix seconds, both included). */
    public static synchronized void DeleteCleanRecordByTime(int from, int to) {
        Robot robot = selected();
        if (robot != null) {
            robot.records.removeIf(record -> record.begin >= from && record.begin <= to);
        }
        reply(3006, robot == null ? 2 : 0, null);
    }
}

package com.quadanex.cleanrobot.nativecaller;

import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * STAND-IN part (see RobotStandIn): one simulated robot and what it keeps. It lives in the home of
 * HomeMap.buildHome, keeps up to MAX_MAPS saved maps of it, and works in steps of one second
 * (tick): a job drives a path over the grid, brushing the cells within CleanPath.REACH of it,
 * drains the battery, then goes back to the dock, which charges it. Each finished job leaves a
 * clean record; a job run without a saved map explores the home and leaves a map waiting to be
 * saved. Schedules start jobs at their minute.
 */
final class Robot {

    static final int AUTO = 0;
    static final int EDGE = 1;
    static final int SPIRAL = 2;
    static final int MOP = 3;
    static final int AREA = 4;
    static final int SPOT = 5;
    static final int POINT = 6;
    static final int EXPLORE = 7;
    static final int NAV = 8;

    /** Work status per family: working, paused, idle, going home. */
    private static final int[][] MODES = {
            {1, 4, 0, 5}, {25, 27, 29, 26}, {20, 23, 23, 21}, {36, 37, 40, 38}, {30, 31, 35, 32},
            {6, 9, 14, 13}, {6, 9, 22, 13}, {45, 46, 49, 47}, {7, 9, 14, 12}};
    /** Clean type of a record per family, and when a low battery ended the job. */
    private static final int[] RECORD_TYPE = {1, 7, 6, 8, 9, 3, 3, 1, 3};
    private static final int[] LOW_POWER_TYPE = {4, 40, 20, 30, 20, 20, 20, 4, 20};

    static final int MAX_MAPS = 5;
    static final int MAX_RECORDS = 50;
    /** Cells driven a second, and seconds per percent of battery used or charged. */
    static final int SPEED = 10;
    static final int DRAIN = 12;
    static final int CHARGE = 6;
    static final int LOW_BATTERY = 15;
    static final int TRAIL = 100;

    static final class Record {
        long taskId;
        long begin;
        long end;
        int area;
        int minutes;
        int cleanType;
        int status;
        int ecoMode;
        int repeat;
        int waterLevel;
        int mapId;
        String mapName = "";
        String planName = "";
        byte[] image;
        HomeMap map;
    }

    static final class Order {
        int mapId;
        int planId;
        int orderId;
        int dayTime;
        int weekday;
        int cleanMode;
        int windPower;
        int waterLevel;
        int twiceClean;
        int enable;
        int repeat;
    }

    final int did;
    final byte[] home = HomeMap.buildHome();
    final List<HomeMap> maps = new ArrayList<>();
    HomeMap current;
    HomeMap waiting;
    int nextMapId = 1;
    /** The last job explored the home (its grid is shown instead of the current map). */
    boolean explore;
    /** The next job explores even with a saved map (DeviceForceRebuildMap). */
    boolean rebuild;
    final boolean[] seen = new boolean[home.length];
    final boolean[] cover = new boolean[home.length];

    int family = AUTO;
    int workMode;
    boolean docked = true;
    int battery = 100;
    int suction = 2;
    int water = 11;
    int twice;
    int dustBoxType = 3;
    int mopType = 1;
    int warnType;
    int faultCode;
    int cell = HomeMap.DOCK_Y * HomeMap.SIZE_X + HomeMap.DOCK_X;
    float phi = (float) Math.PI;
    float spotX = 1100;
    float spotY = 1100;
    int poseId;
    final ArrayDeque<float[]> trail = new ArrayDeque<>();

    /** The job: its path, where the brushing part starts, the cells it is to clean. */
    int[] path;
    int pathPos;
    int cleanFrom;
    boolean[] target;
    boolean paused;
    boolean secondPass;
    int jobFamily;
    int jobPlanId;
    long jobBegin;
    int jobSeconds;
    int covered;
    int[] homePath;
    int homePos;
    boolean offerWaiting;
    private boolean[] plannedTarget;
    private int plannedCleanFrom;
    private int drainTicks;
    private long lastMinute;

    final List<Record> records = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();

    /** What changed since the last pushes (RobotStandIn sends 3500, 4017, 4016, 4021). */
    boolean statusChanged;
    boolean moved;
    boolean mapChanged;
    boolean waitingReady;

    /**
     * A robot that already knows its home: its map "Home" with named rooms, current, and an
     * older map of the same home, from before the kitchen was told apart from the living room.
     */
    Robot(int did) {
        this.did = did;
        HomeMap map = HomeMap.fromGrid(nextMapId++, home.clone(), HomeMap.HOME_ROOM_NAMES);
        map.name = "Home";
        HomeMap older = HomeMap.fromGrid(nextMapId++, home.clone(), HomeMap.HOME_ROOM_NAMES);
        older.merge(java.util.Collections.singletonList(new byte[]{10, 11}));
        older.name = "Old map";
        maps.add(map);
        maps.add(older);
        current = map;
        java.util.Arrays.fill(seen, true);
    }

    private final long wallAtStart = System.currentTimeMillis();
    private final long elapsedAtStart = SystemClock.elapsedRealtime();

    /** The robot's clock (ms): runs with the system's elapsed time (the test clock in Robolectric). */
    long now() {
        return wallAtStart + SystemClock.elapsedRealtime() - elapsedAtStart;
    }

    // ------------------------------------------------------------------ what the app reads

    boolean exploring() {
        return explore || current == null;
    }

    /** The map the app is shown: the current one, or none (id 0) while exploring. */
    HomeMap shown() {
        return exploring() ? null : current;
    }

    int areaCleanFlag() {
        return shown() != null ? 1 : 0;
    }

    int cleanSeconds() {
        return path != null ? jobSeconds : lastSeconds;
    }

    int cleanCells() {
        return path != null ? covered : lastCovered;
    }

    private int lastSeconds;
    private int lastCovered;

    /** The grid as the app draws it: room cells brushed by the last job carry id + 50. */
    byte[] viewGrid() {
        byte[] out = new byte[home.length];
        HomeMap map = shown();
        for (int i = 0; i < out.length; i++) {
            if (map == null) {
                byte v = home[i];
                out[i] = !seen[i] || v == 0 ? 0 : v == HomeMap.WALL ? HomeMap.WALL : cover[i] ? (byte) 2 : HomeMap.FLOOR;
            } else {
                byte v = map.grid[i];
                out[i] = cover[i] && HomeMap.isRoom(v) ? (byte) (v + 50) : cover[i] && v == HomeMap.FLOOR ? 2 : v;
            }
        }
        return out;
    }

    float x() {
        return HomeMap.worldX(cell);
    }

    float y() {
        return HomeMap.worldY(cell);
    }

    HomeMap map(int mapId) {
        for (HomeMap map : maps) {
            if (map.id == mapId) {
                return map;
            }
        }
        return null;
    }

    boolean working() {
        return path != null && !paused;
    }

    void warn(int type, int code) {
        warnType = type;
        faultCode = code;
        statusChanged = true;
    }

    // ------------------------------------------------------------------ commands

    /** ctrl 1 start or resume, 2 pause, 3 pause to edit, 0 stop into the family's idle. */
    int command(int fam, int ctrl) {
        switch (ctrl) {
            case 1:
                return start(fam, null, true);
            case 2:
            case 3:
                return pause();
            case 0:
                stop(fam);
                return 0;
            default:
                return 2;
        }
    }

    /**
     * Starts a job of family fam, or resumes the paused one of that family when resume is set;
     * rooms, if given, replaces the current plan's rooms.
     */
    int start(int fam, byte[] rooms, boolean resume) {
        if (path != null && jobFamily == fam && resume) {
            if (paused) {
                paused = false;
                workMode = pathPos < cleanFrom && fam == SPOT ? MODES[NAV][0] : MODES[fam][0];
                statusChanged = true;
            }
            return 0;
        }
        if (battery < LOW_BATTERY) {
            warn(1, 502);
            return 2;
        }
        if (fam == MOP && !(mopType == 1 && (dustBoxType == 2 || dustBoxType == 3))) {
            warn(1, 503);
            return 2;
        }
        boolean exploreJob = fam == EXPLORE || current == null || rebuild;
        if (fam == AREA && (exploreJob || current.areas.isEmpty())) {
            return 2;
        }
        int[] newPath = plan(fam, rooms, exploreJob);
        if (newPath == null) {
            return 2;
        }
        float sx = spotX, sy = spotY;
        endJob(2, 0);
        spotX = sx;
        spotY = sy;
        homePath = null;
        explore = exploreJob;
        rebuild = false;
        if (exploreJob) {
            java.util.Arrays.fill(seen, false);
            reveal(cell);
        }
        java.util.Arrays.fill(cover, false);
        path = newPath;
        target = plannedTarget;
        cleanFrom = plannedCleanFrom;
        pathPos = 0;
        paused = false;
        secondPass = false;
        jobFamily = fam;
        family = fam == NAV || fam == POINT ? family : fam;
        jobPlanId = current != null ? current.currentPlanId : 0;
        // Records carry the wall clock the phone reads (the app compares them with its own), not
        // the simulated clock that runs the schedules.
        jobBegin = System.currentTimeMillis() / 1000;
        jobSeconds = 0;
        covered = 0;
        trail.clear();
        docked = false;
        workMode = fam == SPOT ? MODES[NAV][0] : MODES[fam][0];
        warn(0, 0);
        mapChanged = true;
        return 0;
    }

    /** The path of a new job, or null when there is nothing it could clean or reach. */
    private int[] plan(int fam, byte[] rooms, boolean exploreJob) {
        HomeMap map = exploreJob ? null : current;
        boolean[] blocked = new boolean[home.length];
        if (map != null) {
            for (HomeMap.Zone wall : map.currentPlan().walls) {
                mark(blocked, wall);
            }
        }
        CleanPath planner = new CleanPath(home, blocked);
        List<Integer> way = new ArrayList<>();
        boolean[] target = new boolean[home.length];
        plannedCleanFrom = 0;
        switch (fam) {
            case SPIRAL:
            case POINT:
                target = planner.square(cell, 24);
                planner.spiral(way, cell, cell, 21);
                break;
            case SPOT:
            case NAV: {
                int goal = HomeMap.cellAt(spotX, spotY);
                if (goal < 0 || !planner.passable(goal) || !planner.goTo(way, cell, goal)) {
                    return null;
                }
                plannedCleanFrom = way.size();
                if (fam == SPOT) {
                    target = planner.square(goal, 24);
                    planner.spiral(way, cell, goal, 21);
                }
                break;
            }
            case AREA:
                for (HomeMap.Zone zone : map.areas) {
                    boolean[] region = new boolean[home.length];
                    mark(region, zone);
                    for (int i = 0; i < region.length; i++) {
                        region[i] &= planner.passable(i);
                        target[i] |= region[i];
                    }
                    planner.lanes(way, cell, region, CleanPath.REACH);
                }
                break;
            default: {
                byte[] seg = map == null ? home : map.grid;
                List<Byte> ids = new ArrayList<>();
                if (rooms != null) {
                    for (byte id : rooms) {
                        ids.add(id);
                    }
                } else if (map == null) {
                    for (int v = HomeMap.FIRST_ROOM; v <= HomeMap.LAST_ROOM; v++) {
                        ids.add((byte) v);
                    }
                } else {
                    HomeMap.Plan p = map.currentPlan();
                    for (java.util.Map.Entry<Byte, Byte> e : p.rooms.entrySet()) {
                        if (e.getValue() == 1) {
                            ids.add(e.getKey());
                        }
                    }
                }
                int at = cell;
                while (!ids.isEmpty()) {
                    byte next = nearestRoom(seg, ids, at);
                    ids.remove((Byte) next);
                    boolean[] region = new boolean[home.length];
                    boolean any = false;
                    for (int i = 0; i < region.length; i++) {
                        region[i] = seg[i] == next && planner.passable(i);
                        target[i] |= region[i];
                        any |= region[i];
                    }
                    if (!any) {
                        continue;
                    }
                    if (fam == EDGE) {
                        planner.outline(way, cell, region);
                    } else {
                        planner.lanes(way, cell, planner.inner(region), 0);
                    }
                    if (!way.isEmpty()) {
                        at = way.get(way.size() - 1);
                    }
                }
            }
        }
        if (way.isEmpty()) {
            return null;
        }
        plannedTarget = target;
        int[] out = new int[way.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = way.get(i);
        }
        return out;
    }

    private byte nearestRoom(byte[] seg, List<Byte> ids, int from) {
        int fx = from % HomeMap.SIZE_X, fy = from / HomeMap.SIZE_X;
        byte best = ids.get(0);
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < seg.length; i++) {
            if (ids.contains(seg[i])) {
                long dx = i % HomeMap.SIZE_X - fx, dy = i / HomeMap.SIZE_X - fy;
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = seg[i];
                }
            }
        }
        return best;
    }

    /** Marks the cells inside a zone, or along it when it is a line (two points). */
    private static void mark(boolean[] mask, HomeMap.Zone zone) {
        if (zone.count() == 2) {
            HomeMap.markSegment(mask, zone.xy[0], zone.xy[1], zone.xy[2], zone.xy[3]);
            return;
        }
        for (int i = 0; i < mask.length; i++) {
            if (zone.contains(HomeMap.worldX(i), HomeMap.worldY(i))) {
                mask[i] = true;
            }
        }
    }

    int pause() {
        if (path != null) {
            if (!paused) {
                paused = true;
                workMode = MODES[jobFamily][1];
                statusChanged = true;
            }
            return 0;
        }
        if (homePath != null) {
            homePath = null;
            workMode = MODES[family][2];
            statusChanged = true;
            return 0;
        }
        return 2;
    }

    /** Ends any job or way home and stands still in the idle status of fam. */
    void stop(int fam) {
        endJob(2, 0);
        homePath = null;
        family = fam == NAV || fam == POINT || fam == SPOT ? family : fam;
        if (fam == NAV || fam == SPOT) {
            spotX = 1100;
            spotY = 1100;
            mapChanged = true;
        }
        workMode = MODES[fam][2];
        statusChanged = true;
    }

    int backCharge(boolean charge) {
        if (charge) {
            if (docked) {
                return 0;
            }
            endJob(2, 0);
            goHome(MODES[family][3]);
            warn(3, 2104);
        } else if (homePath != null) {
            homePath = null;
            workMode = MODES[family][2];
            warn(0, 0);
        }
        return 0;
    }

    void enterManual() {
        endJob(2, 0);
        homePath = null;
        family = AUTO;
        workMode = 2;
        statusChanged = true;
    }

    /** 1 forward, 2 turn left, 3 turn right, 4 back, 5 stop; only in manual mode (2). */
    int manual(int cmd) {
        if (workMode != 2) {
            return 2;
        }
        if (cmd == 2 || cmd == 3) {
            phi += (float) (cmd == 2 ? Math.PI / 6 : -Math.PI / 6);
            moved = true;
        } else if (cmd == 1 || cmd == 4) {
            int steps = cmd == 1 ? 4 : -2;
            CleanPath planner = new CleanPath(home, null);
            for (int k = 1; k <= Math.abs(steps); k++) {
                float d = Integer.signum(steps) * k * HomeMap.RES;
                int next = HomeMap.cellAt(x() + d * (float) Math.cos(phi), y() + d * (float) Math.sin(phi));
                if (!planner.passable(next)) {
                    break;
                }
                cell = next;
                docked = false;
                moved = true;
                statusChanged = true;
            }
        } else if (cmd != 5) {
            return 2;
        }
        return 0;
    }

    // ------------------------------------------------------------------ time

    void tick() {
        if (path != null && !paused) {
            for (int k = 0; k < SPEED && pathPos < path.length; k++) {
                step(path[pathPos++], pathPos > cleanFrom);
            }
            if (jobFamily == SPOT && workMode == MODES[NAV][0] && pathPos > cleanFrom) {
                workMode = MODES[SPOT][0];
            }
            jobSeconds++;
            statusChanged = true;
            use();
            if (path != null && pathPos >= path.length) {
                jobDone();
            }
        } else if (homePath != null) {
            for (int k = 0; k < SPEED && homePos < homePath.length; k++) {
                step(homePath[homePos++], false);
            }
            statusChanged = true;
            use();
            if (homePath != null && homePos >= homePath.length) {
                dock();
            }
        } else if (docked && battery < 100 && ++drainTicks >= CHARGE) {
            drainTicks = 0;
            battery++;
            statusChanged = true;
        }
        long minute = now() / 60000;
        if (minute != lastMinute) {
            lastMinute = minute;
            runOrders();
        }
    }

    private void step(int next, boolean brushing) {
        int dx = next % HomeMap.SIZE_X - cell % HomeMap.SIZE_X, dy = next / HomeMap.SIZE_X - cell / HomeMap.SIZE_X;
        if (dx != 0 || dy != 0) {
            phi = (float) Math.atan2(dy, dx);
        }
        cell = next;
        moved = true;
        if (explore && path != null) {
            reveal(next);
        }
        if (brushing && target != null) {
            int x = next % HomeMap.SIZE_X, y = next / HomeMap.SIZE_X;
            for (int ny = Math.max(0, y - CleanPath.REACH); ny <= Math.min(HomeMap.SIZE_Y - 1, y + CleanPath.REACH); ny++) {
                for (int nx = Math.max(0, x - CleanPath.REACH); nx <= Math.min(HomeMap.SIZE_X - 1, x + CleanPath.REACH); nx++) {
                    int c = ny * HomeMap.SIZE_X + nx;
                    if (target[c] && !cover[c]) {
                        cover[c] = true;
                        covered++;
                        mapChanged = true;
                    }
                }
            }
        }
        trail.add(new float[]{x(), y(), brushing ? (secondPass ? 2 : 1) : 0});
        if (trail.size() > TRAIL) {
            trail.poll();
        }
        poseId++;
    }

    /** Battery use while driving; too low ends the job and sends the robot home. */
    private void use() {
        docked = false;
        if (++drainTicks >= DRAIN) {
            drainTicks = 0;
            battery = Math.max(0, battery - 1);
        }
        if (path != null && battery <= LOW_BATTERY) {
            int fam = jobFamily;
            endJob(2, LOW_POWER_TYPE[fam]);
            goHome(MODES[family][3]);
            warn(2, 2003);
        }
    }

    private void jobDone() {
        if (jobFamily == NAV) {
            path = null;
            workMode = MODES[NAV][2];
            statusChanged = true;
            return;
        }
        boolean repeatable = jobFamily == AUTO || jobFamily == EDGE || jobFamily == MOP || jobFamily == AREA;
        if (twice == 1 && !secondPass && repeatable) {
            int[] again = plan(jobFamily, null, explore);
            if (again != null) {
                path = again;
                target = plannedTarget;
                cleanFrom = plannedCleanFrom;
                pathPos = 0;
                secondPass = true;
                warn(3, 2109);
                return;
            }
        }
        int homeStatus = jobFamily == AUTO || jobFamily == EXPLORE ? 10 : MODES[jobFamily][3];
        endJob(1, 0);
        goHome(homeStatus);
        warn(3, 2102);
    }

    /** Ends the job, if any, with a record (status 1 done, 2 cancelled). */
    private void endJob(int status, int cleanType) {
        if (path == null) {
            return;
        }
        boolean exploreJob = explore;
        int fam = jobFamily;
        path = null;
        paused = false;
        lastSeconds = jobSeconds;
        lastCovered = covered;
        if (fam == SPOT || fam == NAV) {
            spotX = 1100;
            spotY = 1100;
        }
        if (fam != NAV && jobSeconds > 0) {
            addRecord(status, cleanType != 0 ? cleanType : RECORD_TYPE[fam], exploreJob);
        }
        if (exploreJob && status == 1) {
            byte[] grid = new byte[home.length];
            for (int i = 0; i < grid.length; i++) {
                grid[i] = seen[i] ? home[i] : 0;
            }
            waiting = HomeMap.fromGrid(0, grid, null);
            offerWaiting = true;
        }
        mapChanged = true;
        statusChanged = true;
    }

    private void addRecord(int status, int cleanType, boolean exploreJob) {
        Record record = new Record();
        record.begin = jobBegin;
        record.end = System.currentTimeMillis() / 1000;
        record.taskId = jobBegin;
        for (Record other : records) {
            record.taskId = Math.max(record.taskId, other.taskId + 1);
        }
        record.area = Math.round(covered * HomeMap.RES * HomeMap.RES * 100);
        record.minutes = (jobSeconds + 59) / 60;
        record.cleanType = cleanType;
        record.status = status;
        record.ecoMode = suction == 0 ? 3 : suction == 1 ? 2 : suction == 2 ? 1 : 0;
        record.repeat = twice;
        record.waterLevel = mopType == 1 && (dustBoxType == 2 || dustBoxType == 3) ? water : 0;
        if (!exploreJob && current != null) {
            record.mapId = current.id;
            record.mapName = current.name;
            HomeMap.Plan plan = current.plan(jobPlanId);
            record.planName = plan != null ? plan.name : "";
            record.map = current.copy();
        }
        record.image = MapPayload.png(viewGrid());
        records.add(0, record);
        while (records.size() > MAX_RECORDS) {
            records.remove(records.size() - 1);
        }
    }

    private void goHome(int status) {
        int dock = HomeMap.DOCK_Y * HomeMap.SIZE_X + HomeMap.DOCK_X;
        workMode = status;
        statusChanged = true;
        List<Integer> way = new ArrayList<>();
        if (!new CleanPath(home, null).goTo(way, cell, dock) || way.isEmpty()) {
            dock();
            return;
        }
        homePath = new int[way.size()];
        for (int i = 0; i < homePath.length; i++) {
            homePath[i] = way.get(i);
        }
        homePos = 0;
    }

    private void dock() {
        homePath = null;
        docked = true;
        phi = (float) Math.PI;
        workMode = family == EDGE || family == SPIRAL || family == MOP || family == AREA ? MODES[family][2] : 0;
        if (family != EDGE && family != SPIRAL && family != MOP && family != AREA) {
            family = AUTO;
        }
        warn(0, 0);
        moved = true;
        if (offerWaiting) {
            offerWaiting = false;
            waitingReady = true;
        }
    }

    /** Marks what the robot sees from cell: floor within 30 cells it can drive to, and its walls. */
    private void reveal(int from) {
        int fx = from % HomeMap.SIZE_X, fy = from / HomeMap.SIZE_X;
        CleanPath planner = new CleanPath(home, null);
        boolean[] done = new boolean[home.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        queue.add(from);
        done[from] = true;
        while (!queue.isEmpty()) {
            int c = queue.poll();
            seen[c] = true;
            int x = c % HomeMap.SIZE_X, y = c / HomeMap.SIZE_X;
            for (int ny = Math.max(0, y - 1); ny <= Math.min(HomeMap.SIZE_Y - 1, y + 1); ny++) {
                for (int nx = Math.max(0, x - 1); nx <= Math.min(HomeMap.SIZE_X - 1, x + 1); nx++) {
                    int q = ny * HomeMap.SIZE_X + nx;
                    if (done[q]) {
                        continue;
                    }
                    if (home[q] == HomeMap.WALL) {
                        seen[q] = true;
                    } else if (planner.passable(q) && Math.abs(nx - fx) <= 30 && Math.abs(ny - fy) <= 30) {
                        done[q] = true;
                        queue.add(q);
                    }
                }
            }
        }
    }

    // ------------------------------------------------------------------ maps

    /** DeviceSetWaitingMaps: keep (as a new current map) or drop the explored map. */
    int saveWaiting(boolean save) {
        if (waiting == null) {
            return 2;
        }
        if (save) {
            if (maps.size() >= MAX_MAPS) {
                return 2;
            }
            HomeMap map = HomeMap.fromGrid(nextMapId++, waiting.grid, null);
            maps.add(map);
            current = map;
        }
        waiting = null;
        explore = false;
        java.util.Arrays.fill(cover, false);
        mapChanged = true;
        statusChanged = true;
        return 0;
    }

    /** Selects map and plan, or deletes one (ctrl 2); planId 0 acts on the map. */
    int selectMapPlan(int mapId, int planId, int ctrl) {
        HomeMap map = map(mapId);
        if (map == null || working()) {
            return 2;
        }
        if (ctrl == 1) {
            if (planId != 0 && map.plan(planId) == null) {
                return 2;
            }
            endJob(2, 0);
            if (current != map) {
                java.util.Arrays.fill(cover, false);
            }
            current = map;
            if (planId != 0) {
                map.currentPlanId = planId;
            }
            explore = false;
        } else if (ctrl == 2) {
            if (planId == 0) {
                maps.remove(map);
                if (current == map) {
                    endJob(2, 0);
                    current = maps.isEmpty() ? null : maps.get(0);
                    java.util.Arrays.fill(cover, false);
                    if (current == null) {
                        forgetHome();
                    }
                }
            } else {
                HomeMap.Plan plan = map.plan(planId);
                if (plan == null || planId == 1) {
                    return 2;
                }
                map.plans.remove(plan);
                if (map.currentPlanId == planId) {
                    map.currentPlanId = 1;
                }
            }
            for (int i = orders.size() - 1; i >= 0; i--) {
                Order order = orders.get(i);
                if (order.mapId == mapId && (planId == 0 || order.planId == planId)) {
                    orders.remove(i);
                }
            }
        } else {
            return 2;
        }
        mapChanged = true;
        statusChanged = true;
        return 0;
    }

    /** DeviceMapIDClearHisttoryMap: forgets every saved map and what refers to them. */
    int clearMaps() {
        if (working()) {
            return 2;
        }
        endJob(2, 0);
        maps.clear();
        current = null;
        waiting = null;
        explore = false;
        orders.clear();
        java.util.Arrays.fill(cover, false);
        forgetHome();
        mapChanged = true;
        statusChanged = true;
        return 0;
    }

    /** With no map left, only what the robot sees from where it stands is known. */
    private void forgetHome() {
        java.util.Arrays.fill(seen, false);
        reveal(cell);
    }

    // ------------------------------------------------------------------ schedules

    private void runOrders() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(now());
        int minuteOfDay = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int day = 1 << (now.get(Calendar.DAY_OF_WEEK) - 1);
        for (Order order : orders) {
            if (order.enable != 1 || order.dayTime != minuteOfDay || (order.weekday & day) == 0 || working()) {
                continue;
            }
            HomeMap map = map(order.mapId);
            if (map != null) {
                current = map;
                explore = false;
                if (map.plan(order.planId) != null) {
                    map.currentPlanId = order.planId;
                }
            }
            if (order.windPower >= 0 && order.windPower <= 4) {
                suction = order.windPower;
            }
            if (order.waterLevel >= 10 && order.waterLevel <= 13) {
                water = order.waterLevel;
            }
            twice = order.twiceClean == 1 ? 1 : 0;
            int result;
            if (order.cleanMode == 5) {
                result = backCharge(true);
            } else {
                int[] families = {AUTO, AUTO, AREA, EDGE, MOP, AUTO, SPIRAL};
                int fam = order.cleanMode >= 0 && order.cleanMode < families.length ? families[order.cleanMode] : AUTO;
                result = start(fam, null, false);
            }
            if (result == 0 && order.cleanMode != 5) {
                warn(3, 2107);
            }
            if (order.repeat == 0) {
                order.enable = 0;
            }
        }
    }
}

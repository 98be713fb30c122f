package com.quadanex.cleanrobot.nativecaller;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * STAND-IN part (see RobotStandIn): one map the stand-in robot keeps of its home, and the home
 * itself. A map is a grid of SIZE_X x SIZE_Y cells of RES metres, row 0 at MIN_Y: 0 outside or
 * unknown, -1 wall or obstacle, 1 floor of no room, 10..59 floor of the room with that id. It
 * holds the rooms (names), the clean plans (plan 1 = the whole home) with their virtual walls, and
 * the zones for area cleaning. Room merges and splits are done here.
 */
final class HomeMap {

    static final int SIZE_X = 168;
    static final int SIZE_Y = 128;
    static final float RES = 0.05f;
    static final float MIN_X = -4.2f;
    static final float MIN_Y = -3.2f;
    static final byte WALL = -1;
    static final byte FLOOR = 1;
    static final int FIRST_ROOM = 10;
    static final int LAST_ROOM = 59;
    static final int MAX_PLANS = 10;
    static final int MAX_ZONES = 10;

    /** Where the dock stands and where the robot sits on it (cells of the home below). */
    static final int CHARGER_X = 5;
    static final int CHARGER_Y = 64;
    static final int DOCK_X = 8;
    static final int DOCK_Y = 64;

    static final class Room {
        byte id;
        String name;

        Room(byte id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A virtual wall or an area-clean zone: a polygon (or a line for type 2), x,y in metres. */
    static final class Zone {
        int id;
        int type;
        float[] xy;

        Zone(int id, int type, float[] xy) {
            this.id = id;
            this.type = type;
            this.xy = xy;
        }

        int count() {
            return xy.length / 2;
        }

        boolean contains(float x, float y) {
            int n = count();
            if (n < 3) {
                return false;
            }
            boolean in = false;
            for (int i = 0, j = n - 1; i < n; j = i++) {
                float xi = xy[2 * i], yi = xy[2 * i + 1], xj = xy[2 * j], yj = xy[2 * j + 1];
                if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                    in = !in;
                }
            }
            return in;
        }
    }

    static final class Plan {
        int id;
        String name;
        /** Room id to clean type (1 = cleaned by this plan), in the map's room order. */
        final Map<Byte, Byte> rooms = new LinkedHashMap<>();
        final List<Zone> walls = new ArrayList<>();

        Plan(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    final byte[] grid;
    int id;
    String name = "";
    final List<Room> rooms = new ArrayList<>();
    final List<Plan> plans = new ArrayList<>();
    int currentPlanId = 1;
    final List<Zone> areas = new ArrayList<>();

    HomeMap(int id, byte[] grid) {
        this.id = id;
        this.grid = grid;
    }

    /**
     * A map made from a segmented grid: one room per id found, named by namer, and plan 1 with
     * every room.
     */
    static HomeMap fromGrid(int id, byte[] grid, String[] names) {
        HomeMap map = new HomeMap(id, grid);
        TreeSet<Byte> ids = new TreeSet<>();
        for (byte v : grid) {
            if (v >= FIRST_ROOM && v <= LAST_ROOM) {
                ids.add(v);
            }
        }
        Plan whole = new Plan(1, "");
        for (byte roomId : ids) {
            int index = roomId - FIRST_ROOM;
            String name = names != null && index < names.length ? names[index] : "room" + roomId;
            map.rooms.add(new Room(roomId, name));
            whole.rooms.put(roomId, (byte) 1);
        }
        map.plans.add(whole);
        return map;
    }

    /**
     * The home the stand-in robot lives in, 8.4 m x 6.4 m: a living room on the west side (sofa
     * inside, dock on its west wall), kitchen and bathroom in the middle, study and bedroom (bed
     * inside) on the east side, with doors between them. Floor cells carry the id of their room.
     * Inner walls are three cells thick, as a scan shows them: wall faces with unseen cells between.
     */
    static byte[] buildHome() {
        byte[] g = new byte[SIZE_X * SIZE_Y];
        fill(g, 4, 4, 163, 123, WALL);
        fill(g, 5, 5, 73, 122, (byte) 10);    // living room
        fill(g, 77, 5, 113, 59, (byte) 11);   // kitchen
        fill(g, 77, 63, 113, 122, (byte) 12); // bathroom
        fill(g, 117, 5, 162, 68, (byte) 13);  // study
        fill(g, 117, 72, 162, 122, (byte) 14); // bedroom
        fill(g, 75, 5, 75, 122, (byte) 0);    // inside the inner walls
        fill(g, 115, 5, 115, 122, (byte) 0);
        fill(g, 76, 61, 114, 61, (byte) 0);
        fill(g, 116, 70, 162, 70, (byte) 0);
        fill(g, 74, 20, 76, 35, (byte) 10);   // doors, each given to the room west or south of it
        fill(g, 74, 90, 76, 105, (byte) 10);
        fill(g, 114, 20, 116, 35, (byte) 11);
        fill(g, 114, 90, 116, 105, (byte) 12);
        fill(g, 130, 69, 145, 71, (byte) 13);
        fill(g, 30, 95, 50, 106, WALL);       // sofa
        fill(g, 132, 100, 156, 122, WALL);    // bed
        return g;
    }

    static final String[] HOME_ROOM_NAMES = {"Living room", "Kitchen", "Bathroom", "Study", "Bedroom"};

    static void fill(byte[] g, int x0, int y0, int x1, int y1, byte v) {
        for (int y = y0; y <= y1; y++) {
            for (int x = x0; x <= x1; x++) {
                g[y * SIZE_X + x] = v;
            }
        }
    }

    static float worldX(int cell) {
        return MIN_X + (cell % SIZE_X + 0.5f) * RES;
    }

    static float worldY(int cell) {
        return MIN_Y + (cell / SIZE_X + 0.5f) * RES;
    }

    /** The cell holding world point (x, y), or -1 outside the grid. */
    static int cellAt(float x, float y) {
        int cx = (int) Math.floor((x - MIN_X) / RES);
        int cy = (int) Math.floor((y - MIN_Y) / RES);
        if (cx < 0 || cy < 0 || cx >= SIZE_X || cy >= SIZE_Y) {
            return -1;
        }
        return cy * SIZE_X + cx;
    }

    /** Marks the cells the segment (sx,sy)-(ex,ey) (metres) passes through. */
    static void markSegment(boolean[] mask, float sx, float sy, float ex, float ey) {
        int steps = (int) (Math.hypot(ex - sx, ey - sy) / (RES / 4)) + 1;
        for (int k = 0; k <= steps; k++) {
            int cell = cellAt(sx + (ex - sx) * k / steps, sy + (ey - sy) * k / steps);
            if (cell >= 0) {
                mask[cell] = true;
            }
        }
    }

    static boolean isRoom(byte v) {
        return v >= FIRST_ROOM && v <= LAST_ROOM;
    }

    HomeMap copy() {
        HomeMap map = new HomeMap(id, grid.clone());
        map.name = name;
        for (Room room : rooms) {
            map.rooms.add(new Room(room.id, room.name));
        }
        for (Plan plan : plans) {
            Plan p = new Plan(plan.id, plan.name);
            p.rooms.putAll(plan.rooms);
            p.walls.addAll(plan.walls);
            map.plans.add(p);
        }
        map.currentPlanId = currentPlanId;
        map.areas.addAll(areas);
        return map;
    }

    Room room(int roomId) {
        for (Room room : rooms) {
            if (room.id == roomId) {
                return room;
            }
        }
        return null;
    }

    Plan plan(int planId) {
        for (Plan plan : plans) {
            if (plan.id == planId) {
                return plan;
            }
        }
        return null;
    }

    Plan currentPlan() {
        Plan plan = plan(currentPlanId);
        return plan != null ? plan : plans.get(0);
    }

    /** Room id to the room's label position (the room cell nearest its centroid), in cells. */
    int labelCell(byte roomId) {
        long sx = 0, sy = 0, n = 0;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == roomId) {
                sx += i % SIZE_X;
                sy += i / SIZE_X;
                n++;
            }
        }
        if (n == 0) {
            return 0;
        }
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] == roomId) {
                long dx = (i % SIZE_X) * n - sx, dy = (i / SIZE_X) * n - sy;
                long d = dx * dx + dy * dy;
                if (d < bestDistance) {
                    bestDistance = d;
                    best = i;
                }
            }
        }
        return best;
    }

    /** links[i][j]: room i touches room j (through a door or a split line), in room order. */
    boolean[][] links() {
        int n = rooms.size();
        boolean[][] links = new boolean[n][n];
        Map<Byte, Integer> index = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            index.put(rooms.get(i).id, i);
        }
        for (int i = 0; i < grid.length; i++) {
            Integer a = index.get(grid[i]);
            if (a == null) {
                continue;
            }
            int x = i % SIZE_X;
            Integer right = x + 1 < SIZE_X ? index.get(grid[i + 1]) : null;
            Integer up = i + SIZE_X < grid.length ? index.get(grid[i + SIZE_X]) : null;
            for (Integer b : new Integer[]{right, up}) {
                if (b != null && !b.equals(a)) {
                    links[a][b] = true;
                    links[b][a] = true;
                }
            }
        }
        return links;
    }

    /**
     * The contour of each room as the CHAIN section carries it: for each room (in room order) the
     * outline cells in tracing order, each with -1 or, where the cell touches another room, the id
     * of that door (one id per pair of rooms). Returns per room an int[] of x, y, value triples.
     */
    List<int[]> chains() {
        List<int[]> chains = new ArrayList<>();
        List<String> doors = new ArrayList<>();
        for (Room room : rooms) {
            boolean[] mask = new boolean[grid.length];
            for (int i = 0; i < grid.length; i++) {
                mask[i] = grid[i] == room.id;
            }
            List<Integer> contour = trace(mask);
            int[] points = new int[contour.size() * 3];
            for (int k = 0; k < contour.size(); k++) {
                int cell = contour.get(k);
                int other = touchingRoom(cell, room.id);
                int value = -1;
                if (other != 0) {
                    String key = Math.min(other, room.id) + "-" + Math.max(other, room.id);
                    if (!doors.contains(key)) {
                        doors.add(key);
                    }
                    value = doors.indexOf(key);
                }
                points[3 * k] = cell % SIZE_X;
                points[3 * k + 1] = cell / SIZE_X;
                points[3 * k + 2] = value;
            }
            chains.add(points);
        }
        return chains;
    }

    private int touchingRoom(int cell, byte roomId) {
        int x = cell % SIZE_X, y = cell / SIZE_X;
        int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] s : steps) {
            int nx = x + s[0], ny = y + s[1];
            if (nx >= 0 && ny >= 0 && nx < SIZE_X && ny < SIZE_Y) {
                byte v = grid[ny * SIZE_X + nx];
                if (isRoom(v) && v != roomId) {
                    return v;
                }
            }
        }
        return 0;
    }

    /** Directions clockwise (y up), starting west. */
    private static final int[] DX = {-1, -1, 0, 1, 1, 1, 0, -1};
    private static final int[] DY = {0, 1, 1, 1, 0, -1, -1, -1};

    /**
     * Outer outline of the first region of mask (in scan order), traced clockwise by Moore
     * neighbours: the list of its boundary cells.
     */
    static List<Integer> trace(boolean[] mask) {
        List<Integer> contour = new ArrayList<>();
        int start = -1;
        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                start = i;
                break;
            }
        }
        if (start < 0) {
            return contour;
        }
        contour.add(start);
        int p = start;
        int back = 0;
        int limit = 4 * mask.length;
        while (contour.size() < limit) {
            int px = p % SIZE_X, py = p / SIZE_X;
            int next = -1;
            for (int k = 1; k <= 8; k++) {
                int d = (back + k) % 8;
                int qx = px + DX[d], qy = py + DY[d];
                if (qx >= 0 && qy >= 0 && qx < SIZE_X && qy < SIZE_Y && mask[qy * SIZE_X + qx]) {
                    int prev = (d + 7) % 8;
                    int bx = px + DX[prev] - qx, by = py + DY[prev] - qy;
                    for (int b = 0; b < 8; b++) {
                        if (DX[b] == bx && DY[b] == by) {
                            back = b;
                        }
                    }
                    next = qy * SIZE_X + qx;
                    break;
                }
            }
            if (next < 0 || next == start) {
                break;
            }
            contour.add(next);
            p = next;
        }
        return contour;
    }

    /**
     * Merges each group of rooms into its lowest id: the cells, the plans (cleaned if any part
     * was) and the names (the lowest id's). Every room of a group must exist and the group must be
     * connected through links. Returns 0 or an error code.
     */
    int merge(List<byte[]> groups) {
        for (byte[] group : groups) {
            if (group.length < 2) {
                return 2;
            }
            for (byte roomId : group) {
                if (room(roomId) == null) {
                    return 2;
                }
            }
            if (!connected(group)) {
                return 2;
            }
        }
        for (byte[] group : groups) {
            byte keep = group[0];
            for (byte roomId : group) {
                keep = (byte) Math.min(keep, roomId);
            }
            for (byte roomId : group) {
                if (roomId == keep) {
                    continue;
                }
                for (int i = 0; i < grid.length; i++) {
                    if (grid[i] == roomId) {
                        grid[i] = keep;
                    }
                }
                rooms.remove(room(roomId));
                for (Plan plan : plans) {
                    Byte type = plan.rooms.remove(roomId);
                    if (type != null && type == 1) {
                        plan.rooms.put(keep, (byte) 1);
                    }
                }
            }
        }
        return 0;
    }

    private boolean connected(byte[] group) {
        boolean[][] links = links();
        List<Byte> ids = new ArrayList<>();
        for (Room room : rooms) {
            ids.add(room.id);
        }
        List<Byte> reached = new ArrayList<>();
        reached.add(group[0]);
        for (int k = 0; k < reached.size(); k++) {
            int a = ids.indexOf(reached.get(k));
            for (byte roomId : group) {
                if (!reached.contains(roomId) && links[a][ids.indexOf(roomId)]) {
                    reached.add(roomId);
                }
            }
        }
        return reached.size() == group.length;
    }

    /**
     * Splits a room along the segment (sx,sy)-(ex,ey) (metres): the cells the segment crosses
     * become a cut, the room's cells fall into pieces around it, and the pieces on the left of the
     * segment get a new room id (the lowest free one), named "room" + id, added to every plan with
     * the old room's clean type. Returns 0, or 111101 when the segment does not cut the room in two.
     */
    int split(byte roomId, float sx, float sy, float ex, float ey) {
        Room old = room(roomId);
        if (old == null) {
            return 2;
        }
        byte newId = 0;
        for (int v = FIRST_ROOM; v <= LAST_ROOM && newId == 0; v++) {
            if (room(v) == null) {
                newId = (byte) v;
            }
        }
        float length = (float) Math.hypot(ex - sx, ey - sy);
        if (newId == 0 || length < RES) {
            return 111101;
        }
        boolean[] cut = new boolean[grid.length];
        markSegment(cut, sx, sy, ex, ey);
        int[] piece = new int[grid.length];
        int pieces = 0;
        List<Integer> leftPieces = new ArrayList<>();
        for (int i = 0; i < grid.length; i++) {
            if (grid[i] != roomId || cut[i] || piece[i] != 0) {
                continue;
            }
            pieces++;
            long side = 0;
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(i);
            piece[i] = pieces;
            while (!queue.isEmpty()) {
                int c = queue.poll();
                float cross = (ex - sx) * (worldY(c) - sy) - (ey - sy) * (worldX(c) - sx);
                side += cross > 0 ? 1 : -1;
                int x = c % SIZE_X;
                int[] next = {x > 0 ? c - 1 : -1, x + 1 < SIZE_X ? c + 1 : -1, c - SIZE_X, c + SIZE_X};
                for (int q : next) {
                    if (q >= 0 && q < grid.length && grid[q] == roomId && !cut[q] && piece[q] == 0) {
                        piece[q] = pieces;
                        queue.add(q);
                    }
                }
            }
            if (side > 0) {
                leftPieces.add(pieces);
            }
        }
        if (pieces < 2 || leftPieces.isEmpty() || leftPieces.size() == pieces) {
            return 111101;
        }
        for (int i = 0; i < grid.length; i++) {
            if (piece[i] != 0 && leftPieces.contains(piece[i])) {
                grid[i] = newId;
            }
        }
        rooms.add(rooms.indexOf(old) + 1, new Room(newId, "room" + newId));
        for (Plan plan : plans) {
            Byte type = plan.rooms.get(roomId);
            Map<Byte, Byte> reordered = new LinkedHashMap<>();
            for (Map.Entry<Byte, Byte> e : plan.rooms.entrySet()) {
                reordered.put(e.getKey(), e.getValue());
                if (e.getKey() == roomId) {
                    reordered.put(newId, plan.id == 1 ? (byte) 1 : type);
                }
            }
            plan.rooms.clear();
            plan.rooms.putAll(reordered);
        }
        return 0;
    }
}

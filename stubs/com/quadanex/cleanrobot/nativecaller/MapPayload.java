package com.quadanex.cleanrobot.nativecaller;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * STAND-IN part (see RobotStandIn): the binary payloads the stand-in robot sends, in the layouts
 * the map library reads (com.dorrorix.v2.common.RobotMapApi and com.dorrorix.v2.bean), all
 * little-endian. 4015/4016 (global info) and 4022 (all maps) are zlib streams, as
 * ViewDataCommon.uncompress inflates them; the 4017 robot pose is raw.
 */
final class MapPayload {

    static final int STATUS = 1;
    static final int DATA = 2;
    static final int HISTORY = 4;
    static final int CHARGE = 8;
    static final int WALL = 16;
    static final int AREA = 32;
    static final int SPOT = 64;
    static final int ROBOT = 128;
    static final int CLEAN_PLAN = 2048;
    static final int ROOM_LINK = 4096;
    static final int ROOM_ENABLE = 8192;
    static final int CHAIN = 16384;
    /** Every section (RobotMapApi.MAP_DATA_ALL); bits 256, 512 and 1024 carry no section. */
    static final int ALL = 0x78FF;
    /** What changes while the robot works: sent every few seconds as 4016. */
    static final int LIVE = STATUS | DATA | HISTORY | ROBOT;

    /** Little-endian writer. */
    private static final class Out extends ByteArrayOutputStream {
        Out i8(int v) {
            write(v);
            return this;
        }

        Out i16(int v) {
            return i8(v).i8(v >> 8);
        }

        Out i32(int v) {
            return i16(v).i16(v >> 16);
        }

        Out f32(float v) {
            return i32(Float.floatToIntBits(v));
        }

        /** A name: uint8 length, then 32 bytes of UTF-8, zero padded. */
        Out name(String name) {
            byte[] text = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
            int length = Math.min(text.length, 32);
            i8(length);
            write(text, 0, length);
            for (int i = length; i < 32; i++) {
                i8(0);
            }
            return this;
        }
    }

    /**
     * The 4015/4016 payload: int32 mask, then the sections of the mask in bit order. ROOM_LINK
     * rows follow the CLEAN_PLAN rooms, so asking for ROOM_LINK brings CLEAN_PLAN along.
     */
    static byte[] global(Robot r, int mask) {
        if ((mask & ROOM_LINK) != 0) {
            mask |= CLEAN_PLAN;
        }
        HomeMap map = r.shown();
        int headId = map != null ? map.id : 0;
        int planId = map != null ? map.currentPlanId : 0;
        Out out = new Out();
        out.i32(mask);
        if ((mask & STATUS) != 0) {
            out.i32(headId).i32(r.workMode).i32(r.areaCleanFlag());
        }
        if ((mask & DATA) != 0) {
            mapHead(out, headId, r.viewGrid());
        }
        if ((mask & HISTORY) != 0) {
            out.i32(headId).i32(r.poseId).i32(r.trail.size());
            for (float[] pose : r.trail) {
                out.f32(pose[0]).f32(pose[1]).i32((int) pose[2]);
            }
        }
        if ((mask & CHARGE) != 0) {
            charger(out, headId);
        }
        if ((mask & WALL) != 0) {
            zones(out, headId, planId, map != null ? map.currentPlan().walls : null);
        }
        if ((mask & AREA) != 0) {
            zones(out, headId, planId, map != null ? map.areas : null);
        }
        if ((mask & SPOT) != 0) {
            out.i32(headId).i32(r.spotX == 1100 ? 0 : 1).f32(r.spotX).f32(r.spotY).f32(0);
        }
        if ((mask & ROBOT) != 0) {
            pose(out, r, headId);
        }
        if ((mask & CLEAN_PLAN) != 0) {
            cleanPlan(out, r, map);
        }
        if ((mask & ROOM_LINK) != 0 && map != null) {
            for (boolean[] row : map.links()) {
                for (boolean link : row) {
                    out.i8(link ? 1 : 0);
                }
            }
        }
        if ((mask & ROOM_ENABLE) != 0) {
            int size = map != null ? Math.min(map.rooms.size(), 50) : 0;
            out.i32(headId).i8(size);
            for (int i = 0; i < 50; i++) {
                out.i8(i < size ? map.rooms.get(i).id : 0);
            }
        }
        if ((mask & CHAIN) != 0) {
            List<int[]> chains = map != null ? map.chains() : java.util.Collections.emptyList();
            out.i32(chains.size());
            for (int k = 0; k < chains.size(); k++) {
                int[] points = chains.get(k);
                out.i32(map.rooms.get(k).id).i32(points.length / 3);
                for (int i = 0; i < points.length; i += 3) {
                    out.i16(points[i]).i16(points[i + 1]).i8(points[i + 2]);
                }
            }
        }
        return zlib(out.toByteArray());
    }

    /**
     * The 4022 payload: int32 map count, (int32 map id, int32 blob length) per map, then the
     * blobs: int32 mask (DATA | CLEAN_PLAN), MapHeadInfo, CleanPlanInfo.
     */
    static byte[] allMaps(Robot r) {
        Out out = new Out();
        out.i32(r.maps.size());
        byte[][] blobs = new byte[r.maps.size()][];
        for (int i = 0; i < blobs.length; i++) {
            HomeMap map = r.maps.get(i);
            Out blob = new Out();
            blob.i32(DATA | CLEAN_PLAN);
            mapHead(blob, map.id, map.grid);
            cleanPlan(blob, r, map);
            blobs[i] = blob.toByteArray();
            out.i32(map.id).i32(blobs[i].length);
        }
        for (byte[] blob : blobs) {
            out.write(blob, 0, blob.length);
        }
        return zlib(out.toByteArray());
    }

    /** The 4017 push: RobotPoseInfo, 20 bytes. */
    static byte[] pose(Robot r) {
        Out out = new Out();
        HomeMap map = r.shown();
        pose(out, r, map != null ? map.id : 0);
        return out.toByteArray();
    }

    private static void pose(Out out, Robot r, int headId) {
        out.i32(headId).f32(r.x()).f32(r.y()).f32(r.phi).i32(r.working() ? (r.secondPass ? 2 : 1) : 0);
    }

    private static void charger(Out out, int headId) {
        int cell = HomeMap.CHARGER_Y * HomeMap.SIZE_X + HomeMap.CHARGER_X;
        out.i32(headId).f32(HomeMap.worldX(cell)).f32(HomeMap.worldY(cell)).f32((float) (Math.PI / 2));
    }

    /** MapHeadInfo: id, valid, type, size x/y, min x/y, max x/y, resolution, then the grid. */
    private static void mapHead(Out out, int headId, byte[] grid) {
        out.i32(headId).i32(1).i32(1).i32(HomeMap.SIZE_X).i32(HomeMap.SIZE_Y);
        out.f32(HomeMap.MIN_X).f32(HomeMap.MIN_Y);
        out.f32(HomeMap.MIN_X + HomeMap.SIZE_X * HomeMap.RES).f32(HomeMap.MIN_Y + HomeMap.SIZE_Y * HomeMap.RES);
        out.f32(HomeMap.RES);
        out.write(grid, 0, grid.length);
    }

    /** AreaListInfo: map id, plan id, count, then 92 bytes a zone (10 x,y slots). */
    private static void zones(Out out, int headId, int planId, List<HomeMap.Zone> zones) {
        int count = zones != null ? zones.size() : 0;
        out.i32(headId).i32(planId).i32(count);
        for (int k = 0; k < count; k++) {
            HomeMap.Zone zone = zones.get(k);
            int points = Math.min(zone.count(), 10);
            out.i32(zone.id).i32(zone.type).i32(points);
            for (int i = 0; i < 20; i++) {
                out.f32(i < points * 2 ? zone.xy[i] : 0);
            }
        }
    }

    /** CleanPlanInfo of map (an empty one, id 0, when there is none). */
    private static void cleanPlan(Out out, Robot r, HomeMap map) {
        out.i32(map != null ? map.id : 0).i32(map != null ? map.currentPlanId : 0);
        out.i32(r.maps.size());
        for (HomeMap m : r.maps) {
            out.i32(m.id).name(m.name);
        }
        if (map == null) {
            out.i32(0).i32(0);
            return;
        }
        out.i32(map.rooms.size());
        for (HomeMap.Room room : map.rooms) {
            int label = map.labelCell(room.id);
            out.i8(room.id).name(room.name).i8(0).f32(HomeMap.worldX(label)).f32(HomeMap.worldY(label));
        }
        out.i32(map.plans.size());
        for (HomeMap.Plan plan : map.plans) {
            out.i32(plan.id).name(plan.name).i32(plan.rooms.size());
            for (Map.Entry<Byte, Byte> e : plan.rooms.entrySet()) {
                out.i8(e.getKey()).i8(e.getValue());
            }
            zones(out, map.id, plan.id, plan.walls);
        }
    }

    static byte[] zlib(byte[] raw) {
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 4 + 64);
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            out.write(buffer, 0, count);
        }
        deflater.end();
        return out.toByteArray();
    }

    /**
     * A clean record's picture (50001): one pixel a cell, north up, in the four colours the record
     * screen recolours: background, floor, brushed floor, wall.
     */
    static byte[] png(byte[] grid) {
        int[] pixels = new int[grid.length];
        for (int y = 0; y < HomeMap.SIZE_Y; y++) {
            for (int x = 0; x < HomeMap.SIZE_X; x++) {
                byte v = grid[y * HomeMap.SIZE_X + x];
                int colour = 0xFFE3E3E6;
                if (v == HomeMap.WALL) {
                    colour = 0xFF7B87AB;
                } else if (v == 2 || v >= 60) {
                    colour = 0xFFD0EAF1;
                } else if (v == HomeMap.FLOOR || HomeMap.isRoom(v)) {
                    colour = 0xFFFFFFFF;
                }
                pixels[(HomeMap.SIZE_Y - 1 - y) * HomeMap.SIZE_X + x] = colour;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, HomeMap.SIZE_X, HomeMap.SIZE_Y, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}

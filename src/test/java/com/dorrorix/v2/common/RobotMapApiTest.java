/*
 * Builds a deflate-compressed, little-endian map payload by hand, passes it to
 * RobotMapApi.parseMapData and checks what reached the listener, the parsed map info and the map
 * view. The listener appends every map list and plan list it receives to the two instance lists,
 * so their sizes count deliveries. The final assertions check that a second parse of identical
 * content, sent under the push command, leaves both counts at one.
 */
package com.dorrorix.v2.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.FrameLayout;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * A 4015 map payload goes through RobotMapApi.parseMapData into its listener and its map view.
 */
@RunWith(RobolectricTestRunner.class)
public class RobotMapApiTest {

    /**
     * MAP_ID is written at the head of each section; SIZE_X by SIZE_Y gives a grid of 48 one-byte
     * cells.
     */
    private static final int MAP_ID = 7;
    private static final int SIZE_X = 8;
    private static final int SIZE_Y = 6;

    /**
     * Each listener call appends here, so the size of a list is the number of calls.
     */
    private final List<List<CleanPlanInfo.MapInfo>> mMapLists = new ArrayList<>();
    private final List<List<CleanPlanInfo.RoomCleanPlan>> mPlanLists = new ArrayList<>();

    @Test
    public void mapPayloadReachesListenerAndViewOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RobotMapApi api = new RobotMapApi();
        api.initMapView(context, new FrameLayout(context));
        api.setMapListener(new RobotMapApi.MapListener() {
            @Override
            public void onUpdateMapList(List<CleanPlanInfo.MapInfo> mapList) {
                mMapLists.add(mapList);
            }

            @Override
            public void onUpdateCleanPlanList(int curPlanId, List<CleanPlanInfo.RoomCleanPlan> roomCleanPlanList) {
                mPlanLists.add(roomCleanPlanList);
            }

            @Override
            public void onMemoryMapList(ArrayList<MemoryMap> mapList) {
            }

            @Override
            public void onFirstCleanListener() {
            }
        });
        // Kept so the second parse can get a clone: a separate array with equal bytes, so the skip
        // cannot depend on the array being the same object.
        byte[] payload = payload();

        api.parseMapData(RobotMapApi.MAP_GET_GLOBAL_INFO, payload);

        assertEquals(1, mMapLists.size());
        assertEquals(MAP_ID, mMapLists.get(0).get(0).getMapHeadId());
        assertEquals("Home", mMapLists.get(0).get(0).getMapName());
        assertEquals(1, mPlanLists.get(0).get(0).getRoomCleanPlanId());
        assertEquals(MAP_ID, api.getMapHeadId());
        assertEquals(SIZE_X, api.getMapInfo().getSizeX());
        assertEquals(SIZE_Y, api.getMapInfo().getSizeY());
        List<CleanPlanInfo.CleanRoom> rooms = api.getCleanPlanInfo().getCleanRoomList();
        assertEquals(2, rooms.size());
        assertEquals("Kitchen", rooms.get(0).getCleanName());
        assertEquals(11, rooms.get(1).getRoomId());
        // The cast unboxes the element, so the numeric assertEquals overload compares it with 11
        // rather than comparing two boxed objects of different types.
        assertEquals(11, (byte) rooms.get(0).getLinkRoomList().get(0));
        // The view got the grid, both room labels and the virtual wall.
        assertTrue(api.isMapInitialized());
        // Two rooms were written, so two labels are expected; the single wall rectangle gives the
        // area count of one below.
        assertEquals(2, api.getRoomTextList().size());
        assertEquals(1, api.getAreaNumber(true));

        // The same bytes again are recognised by their MD5 and skipped.
        api.parseMapData(RobotMapApi.MAP_PUSH_GLOBAL_INFO, payload.clone());

        assertEquals(1, mMapLists.size());
        assertEquals(1, mPlanLists.size());
    }

    /**
     * A compressed payload with mask DATA | WALL | CLEAN_PLAN | ROOM_LINK.
     */
    private static byte[] payload() throws Exception {
        // 2048 bytes is more than the body needs; only the bytes up to position() are compressed.
        ByteBuffer buffer = ByteBuffer.allocate(2048).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(RobotMapApi.MAP_DATA | RobotMapApi.MAP_WALL | RobotMapApi.MAP_CLEAN_PLAN | RobotMapApi.MAP_ROOM_LINK);
        // DATA: head, then the grid row by row from minY: a wall ring, room 10 left, room 11 right.
        buffer.putInt(MAP_ID).putInt(1).putInt(1).putInt(SIZE_X).putInt(SIZE_Y);
        // The spans -0.4 to 0.4 and -0.3 to 0.3, each divided by the last value 0.1, give 8 and 6,
        // matching SIZE_X and SIZE_Y.
        buffer.putFloat(-0.4f).putFloat(-0.3f).putFloat(0.4f).putFloat(0.3f).putFloat(0.1f);
        for (int y = 0; y < SIZE_Y; y++) {
            for (int x = 0; x < SIZE_X; x++) {
                boolean edge = x == 0 || y == 0 || x == SIZE_X - 1 || y == SIZE_Y - 1;
                // Border cells get -1; inner cells left of x = 4 get room 10 and the rest get room
                // 11, e.g. (1,1) is 10, (4,1) is 11 and (0,3) is -1.
                buffer.put((byte) (edge ? -1 : x < SIZE_X / 2 ? 10 : 11));
            }
        }
        // WALL: one rectangle.
        buffer.putInt(MAP_ID).putInt(1).putInt(1);
        // Four corner (x, y) pairs spanning -0.2 to 0 in x and 0 to 0.2 in y.
        putArea(buffer, 1, new float[]{-0.2f, 0.2f, -0.2f, 0f, 0f, 0f, 0f, 0.2f});
        // CLEAN_PLAN: map list, rooms, one plan with both rooms and no walls.
        buffer.putInt(MAP_ID).putInt(1);
        buffer.putInt(1).putInt(MAP_ID);
        putName(buffer, "Home");
        buffer.putInt(2);
        putRoom(buffer, 10, "Kitchen", -0.2f, 0f);
        putRoom(buffer, 11, "Hall", 0.2f, 0f);
        buffer.putInt(1).putInt(1);
        // An empty name still takes 33 bytes: a zero length byte and 32 zero bytes.
        putName(buffer, "");
        // Two room entries, each a room id byte followed by a byte of 1.
        buffer.putInt(2).put((byte) 10).put((byte) 1).put((byte) 11).put((byte) 1);
        buffer.putInt(MAP_ID).putInt(1).putInt(0);
        // ROOM_LINK: the two rooms touch.
        buffer.put(new byte[]{0, 1, 1, 0});

        // Closing the deflater in try-with-resources finishes the stream, so out holds the
        // complete compressed data before it is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(buffer.array(), 0, buffer.position());
        }
        return out.toByteArray();
    }

    private static void putName(ByteBuffer buffer, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        // Writes a length byte and then pads the name to 32 bytes, e.g. "Home" takes 1 + 4 + 28
        // bytes; a name longer than 32 bytes makes the padding size negative and throws.
        buffer.put((byte) bytes.length).put(bytes).put(new byte[32 - bytes.length]);
    }

    private static void putRoom(ByteBuffer buffer, int id, String name, float x, float y) {
        buffer.put((byte) id);
        putName(buffer, name);
        // Each room record is 43 bytes: the id byte, 33 name bytes, a zero byte and two floats.
        buffer.put((byte) 0).putFloat(x).putFloat(y);
    }

    private static void putArea(ByteBuffer buffer, int id, float[] points) {
        // Always writes 20 floats whatever the point count, padding with zeros; values past the
        // twentieth would be dropped.
        buffer.putInt(id).putInt(0).putInt(points.length / 2);
        for (int i = 0; i < 20; i++) {
            buffer.putFloat(i < points.length ? points[i] : 0f);
        }
    }
}

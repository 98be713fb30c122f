package com.dorrorix.v2.main;

import android.content.Context;

import com.dorrorix.v2.bean.MapHeadInfo;
import com.dorrorix.v2.glview.GlobalView;

import java.util.List;

/**
 * A line the user places to split a room, drawn like a door. It is kept as a centre, a half
 * length and an angle (degrees), all in view units except the angle; the end points handed to
 * DoorLine follow from them.
 */
public class DividerLine extends DoorLine {
    /**
     * Half length in metres of a new line.
     */
    private static final float HALF_LENGTH = 0.5f;
    /**
     * Distance in metres within which a touch picks the line.
     */
    private static final float TOUCH_DISTANCE = 0.25f;
    private static final float LINE_Z = 0.8f;

    private float mCenterX;
    private float mCenterY;
    private float mHalfLength;
    private float mAngle;
    private int mRoomId;
    private MapHeadInfo mMapHeadInfo;

    public DividerLine(Context context) {
        super(context);
    }

    private float toView(float metres) {
        return metres * GlobalView.mScreenResolution / mResolution;
    }

    /**
     * A new horizontal line centred on the point (view units).
     */
    public void addDividerLine(float centerX, float centerY) {
        mCenterX = centerX;
        mCenterY = centerY;
        mHalfLength = toView(HALF_LENGTH);
        mAngle = 0f;
        updateLine();
    }

    /**
     * A line between two grid cells of room roomId.
     */
    public void addDividerLine(MapHeadInfo mapHeadInfo, byte[] map, int sizeX, int sizeY,
                               int startX, int startY, int endX, int endY, int roomId) {
        mMapHeadInfo = mapHeadInfo;
        mRoomId = roomId;
        float res = mapHeadInfo.getResolution();
        float x1 = toView(mapHeadInfo.getMinX() + (startX + 0.5f) * res);
        float y1 = toView(mapHeadInfo.getMinY() + (startY + 0.5f) * res);
        float x2 = toView(mapHeadInfo.getMinX() + (endX + 0.5f) * res);
        float y2 = toView(mapHeadInfo.getMinY() + (endY + 0.5f) * res);
        mCenterX = (x1 + x2) / 2f;
        mCenterY = (y1 + y2) / 2f;
        mHalfLength = (float) Math.hypot(x2 - x1, y2 - y1) / 2f;
        mAngle = (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
        fitToRoom(map, sizeX, sizeY);
    }

    /**
     * Moves the line by the drag from one point to the other (view units).
     */
    public void editDividerLine(MapHeadInfo mapHeadInfo, int roomId, float[] originalLoc, float[] targetLoc) {
        mMapHeadInfo = mapHeadInfo;
        mCenterX += targetLoc[0] - originalLoc[0];
        mCenterY += targetLoc[1] - originalLoc[1];
        updateLine();
    }

    public void setDividerRotate(float angle) {
        mAngle = angle;
        updateLine();
    }

    /**
     * Remembers the room under the finger when the line is picked.
     */
    public void setDividerDownPoint(int roomId) {
        mRoomId = roomId;
    }

    /**
     * When the finger lifts over room roomId, the line is stretched or cut to span that room
     * along its direction. Each line is fitted on its own; the other lines are not consulted.
     */
    public void setDividerUpPoint(int roomId, List<DividerLine> dividerLines) {
        mRoomId = roomId;
        if (mMapHeadInfo != null) {
            fitToRoom(mMapHeadInfo.getMap(), mMapHeadInfo.getSizeX(), mMapHeadInfo.getSizeY());
        } else {
            updateLine();
        }
    }

    /**
     * From the centre, walks both ways in half-cell steps while the cells belong to the room (its
     * id or its cleaned value id + 50), and puts the ends on the last such cells. Without a room
     * under the centre the line keeps its length.
     */
    private void fitToRoom(byte[] map, int sizeX, int sizeY) {
        if (mMapHeadInfo == null || map == null || mRoomId < 10 || roomAt(map, sizeX, sizeY, mCenterX, mCenterY) != mRoomId) {
            updateLine();
            return;
        }
        float step = toView(mMapHeadInfo.getResolution()) / 2f;
        // A zero step (no screen resolution yet) would never leave the room.
        if (!(step > 0f) || Float.isInfinite(step)) {
            updateLine();
            return;
        }
        float dx = (float) Math.cos(Math.toRadians(mAngle)) * step;
        float dy = (float) Math.sin(Math.toRadians(mAngle)) * step;
        int forward = 0;
        while (roomAt(map, sizeX, sizeY, mCenterX + dx * (forward + 1), mCenterY + dy * (forward + 1)) == mRoomId) {
            forward++;
        }
        int backward = 0;
        while (roomAt(map, sizeX, sizeY, mCenterX - dx * (backward + 1), mCenterY - dy * (backward + 1)) == mRoomId) {
            backward++;
        }
        mCenterX += dx * (forward - backward) / 2f;
        mCenterY += dy * (forward - backward) / 2f;
        mHalfLength = Math.max(step * (forward + backward) / 2f, step);
        updateLine();
    }

    /**
     * Room id of the cell under a point in view units, with cleaned cells mapped back to their
     * room; -1 off the grid.
     */
    private int roomAt(byte[] map, int sizeX, int sizeY, float x, float y) {
        float res = mMapHeadInfo.getResolution();
        int cellX = (int) Math.floor((x * mResolution / GlobalView.mScreenResolution - mMapHeadInfo.getMinX()) / res);
        int cellY = (int) Math.floor((y * mResolution / GlobalView.mScreenResolution - mMapHeadInfo.getMinY()) / res);
        if (cellX < 0 || cellX >= sizeX || cellY < 0 || cellY >= sizeY || cellY * sizeX + cellX >= map.length) {
            return -1;
        }
        int value = map[cellY * sizeX + cellX];
        return value >= 60 ? value - 50 : value;
    }

    /**
     * True when the point (view units) lies within the touch distance of the segment.
     */
    public boolean isInDivideLine(float x, float y) {
        float x1 = getDoorStartX2();
        float y1 = getDoorStartY2();
        float x2 = getDoorEndX2();
        float y2 = getDoorEndY2();
        float lengthSquared = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        float t = lengthSquared == 0f ? 0f : ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / lengthSquared;
        t = Math.max(0f, Math.min(1f, t));
        float distance = (float) Math.hypot(x - (x1 + t * (x2 - x1)), y - (y1 + t * (y2 - y1)));
        return distance <= toView(TOUCH_DISTANCE);
    }

    /**
     * Rebuilds the end points and the dashed strip; the edit state is kept.
     */
    private void updateLine() {
        float dx = (float) Math.cos(Math.toRadians(mAngle)) * mHalfLength;
        float dy = (float) Math.sin(Math.toRadians(mAngle)) * mHalfLength;
        setDoorStartX(mCenterX - dx);
        setDoorStartY(mCenterY - dy);
        setDoorEndX(mCenterX + dx);
        setDoorEndY(mCenterY + dy);
        boolean edit = isEdit();
        updateDoorLine(mCenterX - dx, mCenterY - dy, mCenterX + dx, mCenterY + dy, LINE_Z);
        setIsEdit(edit);
    }
}

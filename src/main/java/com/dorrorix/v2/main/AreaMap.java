package com.dorrorix.v2.main;

import android.content.Context;

import com.dorrorix.v2.glview.GlobalView;

/**
 * One slot for a virtual wall or a clean area, drawn from the smaller layers: a tiled fill, an
 * outline, four corner handles, a delete button and the size text.
 * <p>
 * The pose is 8 floats in view units: a rectangle's corners top-left, bottom-left, bottom-right,
 * top-right (y up), or for a line (type 2) its two ends followed by the same two in reverse. Flag
 * -1 marks a free slot. The type is the shape (1 rectangle, 2 line); the clean type is the value
 * exchanged with the robot as the area's "type" (0 for areas drawn here).
 */
public class AreaMap extends BaseMap {
    /**
     * What isInCircle returns for a touch on the delete button.
     */
    public static final int DELETE_INDEX = 4;
    private static final int TYPE_LINE = 2;
    private static final int TYPE_RECT = 1;
    private static final float DEFAULT_SCALE = 1.6f;
    /**
     * Sizes in metres: half the side of a new rectangle, the smallest side a drag leaves, the
     * reach of a touch around a handle, and the gap between the top edge and the delete button.
     */
    private static final float NEW_HALF_SIZE = 0.5f;
    private static final float MIN_SIZE = 0.3f;
    private static final float TOUCH_DISTANCE = 0.3f;
    private static final float DELETE_GAP = 0.4f;

    private final WallTexture mWallTexture;
    private final CleanedTexture mCleanedTexture;
    private final WallLine mWallLine;
    private final SizeTexture mSizeTexture;
    private final DeleteRect mDeleteRect;
    /**
     * Handles in pose order: top-left, bottom-left, bottom-right, top-right.
     */
    private final BaseMap[] mCorners;

    private int mIndex;
    private int mFlag = -1;
    private int mId = -1;
    private int mType = TYPE_RECT;
    private int mCleanType;
    private boolean mIsWall;
    private boolean mIsEdit;
    private boolean mIsChange;
    private boolean mIsFromServer;
    private int mEditCornerId = -1;
    private float[] mPose = new float[8];
    private float[] mPoseBak;

    public AreaMap(Context context) {
        super(context);
        mWallTexture = new WallTexture(context);
        mCleanedTexture = new CleanedTexture(context);
        mWallLine = new WallLine(context);
        mSizeTexture = new SizeTexture(context);
        mDeleteRect = new DeleteRect(context);
        mCorners = new BaseMap[]{new PointTopLeft(context), new PointBottomLeft(context),
                new PointBottomRight(context), new PointTopRight(context)};
    }

    @Override
    public int createTexture() {
        mWallTexture.createTexture();
        mCleanedTexture.createTexture();
        mDeleteRect.createTexture();
        for (BaseMap corner : mCorners) {
            corner.createTexture();
        }
        return 0;
    }

    @Override
    public void onDestroy() {
        mWallTexture.onDestroy();
        mCleanedTexture.onDestroy();
        mSizeTexture.onDestroy();
        mDeleteRect.onDestroy();
        for (BaseMap corner : mCorners) {
            corner.onDestroy();
        }
    }

    @Override
    public void setResolution(float resolution) {
        super.setResolution(resolution);
        mWallTexture.setResolution(resolution);
        mCleanedTexture.setResolution(resolution);
        mWallLine.setResolution(resolution);
        mSizeTexture.setResolution(resolution);
        mDeleteRect.setResolution(resolution);
        for (BaseMap corner : mCorners) {
            corner.setResolution(resolution);
        }
    }

    public void setScale(float scale) {
        mSizeTexture.setScale(scale);
    }

    private float toView(float metres) {
        return metres * GlobalView.mScreenResolution / mResolution;
    }

    private float toMetres(float view) {
        return view * mResolution / GlobalView.mScreenResolution;
    }

    /**
     * A new area drawn here: a square (type 1) or a horizontal line (type 2) centred on the point
     * (view units). A slot that never held a robot area gets id index + 1. The robot, spot and
     * dock poses are checked when the user lets go (updateRectPose and the like), not here.
     */
    public void init(boolean isWall, int type, float resolution, float[] center, float[] robotPose,
                     float[] spotPose, float[] chargePose) {
        mIsWall = isWall;
        mType = type == TYPE_LINE ? TYPE_LINE : TYPE_RECT;
        mCleanType = 0;
        if (mId < 0) {
            mId = mIndex + 1;
        }
        setResolution(resolution);
        float half = toView(NEW_HALF_SIZE);
        float left = center[0] - half;
        float right = center[0] + half;
        if (mType == TYPE_LINE) {
            setLine(left, center[1], right, center[1]);
        } else {
            setRect(left, center[1] + half, right, center[1] - half);
        }
        mSizeTexture.setPaintColor(isWall);
        mFlag = 0;
        changeRectPose(mPose);
    }

    /**
     * An area from the robot: points are x,y pairs in metres. Two points make a line, more make
     * a rectangle over their bounds; fewer leave the slot free. The pose is backed up for
     * restoreArea.
     */
    public void initFromServer(boolean isWall, int id, int type, float[] points, float resolution,
                               float[] robotPose, float[] chargePose) {
        if (points == null || points.length < 4) {
            return;
        }
        mIsWall = isWall;
        mId = id;
        mCleanType = type;
        setResolution(resolution);
        if (points.length == 4) {
            mType = TYPE_LINE;
            setLine(toView(points[0]), toView(points[1]), toView(points[2]), toView(points[3]));
        } else {
            mType = TYPE_RECT;
            float left = points[0], right = points[0], top = points[1], bottom = points[1];
            for (int i = 2; i + 1 < points.length; i += 2) {
                left = Math.min(left, points[i]);
                right = Math.max(right, points[i]);
                top = Math.max(top, points[i + 1]);
                bottom = Math.min(bottom, points[i + 1]);
            }
            setRect(toView(left), toView(top), toView(right), toView(bottom));
        }
        mSizeTexture.setPaintColor(isWall);
        mFlag = 0;
        mIsFromServer = true;
        mIsEdit = false;
        mIsChange = false;
        mPoseBak = mPose.clone();
        changeRectPose(mPose);
    }

    private void setRect(float left, float top, float right, float bottom) {
        mPose = new float[]{left, top, left, bottom, right, bottom, right, top};
    }

    private void setLine(float x1, float y1, float x2, float y2) {
        mPose = new float[]{x1, y1, x2, y2, x2, y2, x1, y1};
    }

    private float left() {
        return Math.min(mPose[0], mPose[4]);
    }

    private float right() {
        return Math.max(mPose[0], mPose[4]);
    }

    private float top() {
        return Math.max(mPose[1], mPose[3]);
    }

    private float bottom() {
        return Math.min(mPose[1], mPose[3]);
    }

    /**
     * Takes the pose (view units) and rebuilds every layer from it.
     */
    public void changeRectPose(float[] pose) {
        mPose = pose;
        mWallTexture.processPose(pose);
        mCleanedTexture.processPose(pose);
        mWallLine.processPose(pose);
        mSizeTexture.processPose(pose);
        for (int i = 0; i < mCorners.length; i++) {
            mCorners[i].processPose(new float[]{toMetres(pose[i * 2]), toMetres(pose[i * 2 + 1])});
        }
        float centerX = (pose[0] + pose[4]) / 2f;
        mDeleteRect.processPose(new float[]{toMetres(centerX), toMetres(top()) + DELETE_GAP});
    }

    /**
     * Index of the handle under the point (view units) of the area in edit: 0..3 for a corner,
     * which also becomes the corner to drag, DELETE_INDEX for the delete button, -1 for none.
     */
    public int isInCircle(float x, float y) {
        if (!mIsEdit) {
            return -1;
        }
        float reach = toView(TOUCH_DISTANCE);
        int corners = mType == TYPE_LINE ? 2 : 4;
        for (int i = 0; i < corners; i++) {
            if (Math.hypot(x - mPose[i * 2], y - mPose[i * 2 + 1]) <= reach) {
                mEditCornerId = i;
                return i;
            }
        }
        float deleteX = (mPose[0] + mPose[4]) / 2f;
        float deleteY = top() + toView(DELETE_GAP);
        if (Math.hypot(x - deleteX, y - deleteY) <= reach) {
            mEditCornerId = -1;
            return DELETE_INDEX;
        }
        return -1;
    }

    /**
     * True when the point (view units) is on the area: inside the rectangle, or near the line.
     */
    public boolean detectPressPoint(float x, float y) {
        if (mType == TYPE_LINE) {
            return distanceToLine(x, y) <= toView(TOUCH_DISTANCE);
        }
        return contains(x, y);
    }

    private boolean contains(float x, float y) {
        return x >= left() && x <= right() && y >= bottom() && y <= top();
    }

    private float distanceToLine(float x, float y) {
        float x1 = mPose[0], y1 = mPose[1], x2 = mPose[2], y2 = mPose[3];
        float lengthSquared = (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
        float t = lengthSquared == 0f ? 0f : ((x - x1) * (x2 - x1) + (y - y1) * (y2 - y1)) / lengthSquared;
        t = Math.max(0f, Math.min(1f, t));
        return (float) Math.hypot(x - (x1 + t * (x2 - x1)), y - (y1 + t * (y2 - y1)));
    }

    /**
     * Moves the corner picked by isInCircle by the drag (view units). A rectangle stays upright
     * and keeps at least MIN_SIZE a side; a line moves that end.
     */
    public void dragCorner(float[] startPose, float[] endPose) {
        float dx = endPose[0] - startPose[0];
        float dy = endPose[1] - startPose[1];
        if (mType == TYPE_LINE) {
            float[] ends = {mPose[0], mPose[1], mPose[2], mPose[3]};
            int end = mEditCornerId == 0 ? 0 : 2;
            ends[end] += dx;
            ends[end + 1] += dy;
            setLine(ends[0], ends[1], ends[2], ends[3]);
        } else {
            float min = toView(MIN_SIZE);
            float left = left(), right = right(), top = top(), bottom = bottom();
            if (mEditCornerId == 0 || mEditCornerId == 1) {
                left = Math.min(left + dx, right - min);
            } else {
                right = Math.max(right + dx, left + min);
            }
            if (mEditCornerId == 0 || mEditCornerId == 3) {
                top = Math.max(top + dy, bottom + min);
            } else {
                bottom = Math.min(bottom + dy, top - min);
            }
            setRect(left, top, right, bottom);
        }
        changeRectPose(mPose);
    }

    /**
     * Moves the whole area by the drag (view units).
     */
    public void dragAreaMap(float[] startPose, float[] endPose) {
        float dx = endPose[0] - startPose[0];
        float dy = endPose[1] - startPose[1];
        float[] pose = new float[8];
        for (int i = 0; i < 8; i += 2) {
            pose[i] = mPose[i] + dx;
            pose[i + 1] = mPose[i + 1] + dy;
        }
        changeRectPose(pose);
    }

    /**
     * True when the robot (view units) is inside the area.
     */
    public boolean updateRectPose(float[] robotPose) {
        return contains(robotPose[0], robotPose[1]);
    }

    /**
     * True when the spot (view units) is inside the area.
     */
    public boolean updateSpotRectPose(float[] spotPose) {
        return contains(spotPose[0], spotPose[1]);
    }

    /**
     * True when the dock (view units) is inside the area.
     */
    public boolean updateChargeBasePoseRectPose(float[] chargePose) {
        return contains(chargePose[0], chargePose[1]);
    }

    public void drawArea(int positionHandle, int coordinateHandle) {
        if (mType == TYPE_LINE) {
            return;
        }
        if (mIsWall) {
            mWallTexture.drawNormalMap(positionHandle, coordinateHandle);
        } else {
            mCleanedTexture.drawNormalMap(positionHandle, coordinateHandle);
        }
    }

    public void drawEditArea(int positionHandle, int coordinateHandle) {
        if (mType == TYPE_LINE) {
            return;
        }
        if (mIsWall) {
            mWallTexture.drawEditMap(positionHandle, coordinateHandle);
        } else {
            mCleanedTexture.drawNormalMap(positionHandle, coordinateHandle);
        }
    }

    public void drawWallLine(int positionHandle, int colorHandle, int sizeHandle, float scale) {
        mWallLine.drawNormalMap(positionHandle, colorHandle, sizeHandle, scale / DEFAULT_SCALE, mIsWall);
    }

    public void drawEditWallLine(int positionHandle, int colorHandle, int sizeHandle, float scale) {
        mWallLine.drawEditMap(positionHandle, colorHandle, sizeHandle, scale / DEFAULT_SCALE, mIsWall);
    }

    public void drawEdit(int positionHandle, int coordinateHandle) {
        int corners = mType == TYPE_LINE ? 2 : 4;
        for (int i = 0; i < corners; i++) {
            mCorners[i].drawMap(positionHandle, coordinateHandle);
        }
    }

    public void drawDelete(int positionHandle, int coordinateHandle) {
        mDeleteRect.drawMap(positionHandle, coordinateHandle);
    }

    public void drawText(int positionHandle, int coordinateHandle) {
        if (mType == TYPE_RECT) {
            mSizeTexture.drawMap(positionHandle, coordinateHandle);
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setFlag(int flag) {
        mFlag = flag;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public int getType() {
        return mType;
    }

    public int getCleanType() {
        return mCleanType;
    }

    public float[] getPose() {
        return mPose;
    }

    public void setPose(float[] pose) {
        mPose = pose;
    }

    public float[] getPoseBak() {
        return mPoseBak;
    }

    public void setPoseBak(float[] poseBak) {
        mPoseBak = poseBak;
    }

    public boolean isFormServer() {
        return mIsFromServer;
    }

    public void setFormServer(boolean formServer) {
        mIsFromServer = formServer;
    }

    public boolean isEdit() {
        return mIsEdit;
    }

    public void setEdit(boolean edit) {
        mIsEdit = edit;
    }

    public boolean isChange() {
        return mIsChange;
    }

    public void setChange(boolean change) {
        mIsChange = change;
    }

    public int getEditCornerId() {
        return mEditCornerId;
    }

    public void setEditCornerId(int editCornerId) {
        mEditCornerId = editCornerId;
    }
}

/*
 * Turns a robot grid map (one signed byte per cell) into an RGBA pixel array and draws it with
 * OpenGL ES 2.0 as one textured quad in world coordinates scaled by GlobalView.mScreenResolution /
 * mResolution. updateGlobalMap loads the grid, sets the map bounds and builds the colors. The
 * other update methods repaint cells of mColorData in place for room selection, renaming and
 * coverage. Each of them pushes the colors into mBitmap through updateBitmap and sets
 * mIsDataChange. drawMap then rebuilds the texture on its next call and clears the flag, so
 * updateGlobalMap must run before the other updates and before drawing shows anything.
 */
package com.dorrorix.v2.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.dorrorix.v2.glview.GlobalView;
import com.dorrorix.v2.prender.GlobalRender;
import com.dorrorix.v2.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class GridMap extends BaseMap {
    private static final String TAG = "Robot/GridMap";

    /**
     * Grid size in cells, zero while no map is loaded; updateBitmap also compares against these to
     * decide whether mBitmap must be recreated.
     */
    private int mSizeX, mSizeY;
    /**
     * World-coordinate bounds of the loaded grid, used to turn world or screen positions into cell
     * indices and back.
     */
    private float mMinX, mMinY, mMaxX, mMaxY;
    /**
     * Four bytes per cell in R, G, B, A order, so cell i occupies indices i*4 to i*4+3.
     */
    private byte[] mColorData;
    /**
     * Raw cell values kept row-major, cell (x, y) at y * mSizeX + x; the repaint methods read them
     * to decide colors.
     */
    private byte[] mGridData;

    /**
     * Set by every repaint path and cleared only by drawMap (after rebuilding the texture) and
     * resetMap; updateBitmap does nothing while it is false.
     */
    private boolean mIsDataChange = false;

    private Bitmap mBitmap;
    private int mCurrentMode;
    /**
     * Texture coordinates paired one-to-one with the four vertices built in updatePosition, so
     * texture row 0 (grid row 0) lands on the minY edge.
     */
    private float[] mCoordinate = new float[]{0, 1, 0, 0, 1, 1, 1, 0};

    /**
     * Previous pose passed to updateCoverMap; the third element is a state value compared against
     * 0, 1 and 2.
     */
    private float[] mLastPose;

    public static final int INT_R_BG = 5, INT_G_BG = 23, INT_B_BG = 26;
    private static final byte ALPHA = -1;
    /**
     * These byte constants equal the components of the matching int colors, e.g. COLOR_WALL
     * 0xFF434C4D splits into 0x43=67, 0x4C=76, 0x4D=77 and alpha 0xFF=-1, so updateCoverHistoryMap
     * can recognise painted wall and background cells byte by byte.
     */
    private static final byte R_BG = (byte) INT_R_BG, G_BG = (byte) INT_G_BG, B_BG = (byte) INT_B_BG, A_BG = ALPHA;
    private static final byte R_AREA = -1, G_AREA = -1, B_AREA = -1, A_AREA = ALPHA;
    private static final byte R_COVER = 62, G_COVER = -79, B_COVER = -56, A_COVER = ALPHA;
    private static final byte R_WALL = 67, G_WALL = 76, B_WALL = 77, A_WALL = ALPHA;

    public static final int COLOR_BG = 0xFF05171A;
    public static final int COLOR_AREA = 0xFF313A3B;
    public static final int COLOR_COVER = 0xFF3EB1C8;
    public static final int COLOR_COVER_TWICE = 0xFFFFFFFF;

    public static final int COLOR_WALL = 0xFF434C4D;

    private static final int HIGH_LIGHT = 0xFFFFFFFF;
    private static final int HIGH_LIGHT_BLUE = 0xFF53777E;
    private static final int THEME_COLOR = 0xFF4A8C98;

    public static final int[] ROOM_COLOR_A = {
            0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B
    };

    /**
     * Palette indexed by a room value minus 10 or minus 60, modulo its six entries; for example
     * cell value 63 picks index (63-60)%6 = 3.
     */
    public static final int[] ROOM_COLOR = {
            0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B, 0xFF313A3B
    };

    public GridMap(Context context) {
        super(context);

        // GL client-side vertex arrays need a direct buffer in native byte order; 4 bytes per
        // float.
        ByteBuffer bb = ByteBuffer.allocateDirect(mCoordinate.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mCoordinateBuffer = bb.asFloatBuffer();
        mCoordinateBuffer.put(mCoordinate);
        mCoordinateBuffer.position(0);

        LogUtils.i(TAG, "mScreenResolution : "+GlobalView.mScreenResolution);
    }

    /**
     * Only affects colors chosen by later repaints; cells already painted keep their color until
     * repainted.
     */
    public void setCurrentMode (int mode){
        mCurrentMode = mode;
    }

    public boolean isMapInitialized() {
        return mSizeX > 0 && mSizeY > 0;
    }

    public void updateGlobalMap(final int sx, final int sy,
                                final float maxX, final float maxY, final float minX, final float minY,
                                final float res, final byte[] gridData) {
        LogUtils.i(TAG, "updateGlobalMap -> sx : " + sx + ", sy : " + sy + ", minX : " + minX + ", minY : " + minY +
                ", maxX : " + maxX + ", maxY : " + maxY + ", res : " + res + ", gridData : " + gridData.length);

        // mResolution must be set before updatePosition, which divides by it and leaves the quad
        // untouched when it is zero.
        mResolution = res;
        updatePosition(maxX, maxY, minX, minY);

        Set<Byte> set = new HashSet<>();

        // A new array is zero-filled, so any cell value that no branch below matches stays fully
        // transparent (all four bytes 0).
        mColorData = new byte[gridData.length * 4];
        // map each grid value to an RGBA color
        for (int i = 0; i < gridData.length; i++) {
            set.add(gridData[i]);
            // Branches are tested in order, so a value in -108..-60 is highlighted before the >=
            // 60 and >= 10 room ranges are checked.
            if (gridData[i] >= -108 && gridData[i] <= -60) {
                setColorData(i, HIGH_LIGHT);
            } else if (gridData[i] >= 60) {
                if (mCurrentMode >= GlobalRender.CLEAN_MODE_MAP_NAME) {
                    // In modes at or above CLEAN_MODE_MAP_NAME rooms get palette colors, otherwise
                    // they use the plain cover or area color.
                    setColorData(i, ROOM_COLOR[(gridData[i] - 60) % ROOM_COLOR.length]);
                } else {
                    setColorData(i, COLOR_COVER);
                }
            } else if (gridData[i] >= 10 ) {
                if (mCurrentMode >= GlobalRender.CLEAN_MODE_MAP_NAME) {
                    setColorData(i, ROOM_COLOR[(gridData[i] - 10) % ROOM_COLOR.length]);
                } else {
                    setColorData(i, COLOR_AREA);
                }
            } else if (gridData[i] == 3 || (gridData[i] >= -108 && gridData[i] <= -60)) {
                setColorData(i, HIGH_LIGHT);
            } else if (gridData[i] == 2) {
                setColorData(i, COLOR_COVER);
            } else if (gridData[i] == 1) {
                setColorData(i, COLOR_AREA);
            } else if (gridData[i] == 0) {
                setColorData(i, COLOR_BG);
            } else if (gridData[i] == -1) {
                setColorData(i, COLOR_WALL);
            }
        }

        LogUtils.i(TAG, "updateGlobalMap set : " + set);

        // Must be set before updateBitmap, which returns early while the flag is false.
        mIsDataChange = true;
        // The size fields are assigned only after this call, so updateBitmap still sees the old
        // size, notices a change and recreates mBitmap at sx by sy.
        updateBitmap(sx, sy, mColorData);

        mSizeX = sx;
        mSizeY = sy;
        mMinX = minX;
        mMinY = minY;
        mMaxX = maxX;
        mMaxY = maxY;
        mGridData = gridData;
    }

    /**
     * Recolors the whole map for a plan selection, painting cells whose value is in roomIds blue
     * except when planId is 1; it does nothing before a map is loaded.
     */
    public void updateGridMap(List<Byte> roomIds, int planId) {
        Log.e(TAG, "updateGridMap: "+ roomIds.toString() );
        if (mGridData == null) {
            return;
        }

        for (int i = 0; i < mGridData.length; i++) {
            // Checked before the roomIds test, so a value of 60 or more is never highlighted even
            // if it appears in roomIds.
            if(mGridData[i] >= 60){
                if (mCurrentMode >= GlobalRender.CLEAN_MODE_MAP_NAME) {
                    setColorData(i, ROOM_COLOR[(mGridData[i] - 60) % ROOM_COLOR.length]);
                } else {
                    setColorData(i, COLOR_COVER);
                }
            } else
            if (roomIds.contains(mGridData[i])) {
                // highlight selected rooms unless plan 1 (whole home)
                if (planId != 1) {
                    setColorData(i, HIGH_LIGHT_BLUE);
                }
            } else if (mGridData[i] >= 10) {
                if (mCurrentMode >= GlobalRender.CLEAN_MODE_MAP_NAME) {
                    setColorData(i, ROOM_COLOR[(mGridData[i] - 10) % ROOM_COLOR.length]);
                } else {
                    setColorData(i, COLOR_AREA);
                }
            }
        }

        mIsDataChange = true;
        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    /**
     * Paints one room's cells (value roomId or roomId+50) in the theme color on select, only in
     * the five editing and plan modes listed, or back to its palette color on deselect.
     */
    public void updateGridMap(int roomId, boolean select) {
        if (mGridData == null) {
            return;
        }
        Log.i(TAG, "updateGridMap: " + roomId + " , " + select + " , " + mGridData.length + " , mCurrentMode=" + mCurrentMode);

        for (int i = 0; i < mGridData.length; i += 1) {
            // cells of the room, including its id shifted by 50
            if (mGridData[i] == roomId || mGridData[i] == roomId + 50) {

                if (select) {
                    if (mCurrentMode == GlobalRender.CLEAN_MODE_ROOM_MERGE
                            ||mCurrentMode == GlobalRender.CLEAN_MODE_ROOM_SPLIT
                            ||mCurrentMode == GlobalRender.CLEAN_MODE_PLAN_SELECT
                            ||mCurrentMode == GlobalRender.CLEAN_MODE_ROOM_EDIT
                            ||mCurrentMode == GlobalRender.CLEAN_MODE_PLAN_WALL){
                        setColorData(i,THEME_COLOR);
                    }
                } else
                if (roomId >= 10) {
                    setColorData(i, ROOM_COLOR[(roomId - 10) % ROOM_COLOR.length]);
                }
            }
        }

        mIsDataChange = true;
        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    /**
     * Restores palette colors for every room cell regardless of mode; values of 60 or more are
     * also indexed by value minus 10 here, and cells below 10 keep their color.
     */
    public void updateGridMapReset() {
        if (mGridData == null) {
            return;
        }

        for (int i = 0; i < mGridData.length; i++) {
             if (mGridData[i] >= 10 ) {
                 setColorData(i, ROOM_COLOR[(mGridData[i]  - 10) % ROOM_COLOR.length]);
            }
        }

        mIsDataChange = true;
        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    /**
     * Maps a screen-space point to the cell under it and returns that cell's value widened to int,
     * or 0 when no consistent map is loaded or the point is outside it.
     */
    public int selectRoomId(float[] point) {
        int roomId = 0;
        if (mGridData != null && mSizeX != 0 && mSizeY != 0 && mSizeX * mSizeY == mGridData.length) {
            // point * mResolution / mScreenResolution undoes the scaling in updatePosition to get
            // world units; e.g. world x 1.0 with mMinX -10 and resolution 0.05 gives (1.0+10)/0.05
            // = column 220.
            int x = (int) (((point[0] * mResolution / GlobalView.mScreenResolution - mMinX) / mResolution));
            int y = (int) (((point[1] * mResolution / GlobalView.mScreenResolution - mMinY) / mResolution));

            Log.e(TAG, "selectRoomId: x "+x +" , y "+ y);

            // The int cast truncates toward zero, so values just below 0 become column or row 0
            // and pass this check.
            if (x < 0 || x >= mSizeX || y < 0 || y >= mSizeY) {
                return roomId;
            }

            roomId = mGridData[y * mSizeX + x];

            Log.i(TAG, "selectRoomId: id " + roomId);
        }
        return roomId;
    }

    /**
     * Repaints cells whose value is roomId, or is 60 or more and equals roomId+50, with the
     * ROOM_COLOR_A entry for the new id, e.g. newRoomID 14 picks index 4.
     */
    public void changeRoom(byte roomId, byte newRoomID) {
        int color = ROOM_COLOR_A[(newRoomID - 10) % ROOM_COLOR.length];
        for (int i = 0; i < this.mGridData.length; i += 1) {
            if ((this.mGridData[i] >= 60 && this.mGridData[i] - 50 == roomId) || this.mGridData[i] == roomId) {
                setColorData(i, color);
            }
        }

        mIsDataChange = true;
        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    /**
     * Splits an ARGB int into R, G, B, A bytes; COLOR_COVER 0xFF3EB1C8 becomes 0x3E, 0xB1, 0xC8,
     * 0xFF.
     */
    private void setColorData(int offset, int color) {
        mColorData[offset * 4] = (byte)(color >> 16);
        mColorData[offset * 4 + 1] = (byte)(color >> 8);
        mColorData[offset * 4 + 2] = (byte)(color);
        mColorData[offset * 4 + 3] = (byte)(color >> 24);
    }

    /**
     * Inverse of setColorData, so an int stored there reads back equal, including the sign from
     * alpha 0xFF.
     */
    private int getColorData(int offset) {
        int r = (0xff&mColorData[offset * 4]);
        int g = (0xff&mColorData[offset * 4 + 1]);
        int b = (0xff&mColorData[offset * 4 + 2]);
        int a = (0xff&mColorData[offset * 4 + 3]);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Builds the quad corners in screen units; with zero resolution the previous positions are
     * kept.
     */
    private void updatePosition(float maxX, float maxY, float minX, float minY) {
        if( mResolution == 0 ){
            return;
        }
        final float scale = GlobalView.mScreenResolution / mResolution;
        // Vertex order (minX,maxY), (minX,minY), (maxX,maxY), (maxX,minY) forms a two-triangle
        // strip and matches the texture coordinates in mCoordinate.
        mPosition[0] = minX * scale;
        mPosition[1] = maxY * scale;
        mPosition[2] = minX * scale;
        mPosition[3] = minY * scale;
        mPosition[4] = maxX * scale;
        mPosition[5] = maxY * scale;
        mPosition[6] = maxX * scale;
        mPosition[7] = minY * scale;
        mPositionBuffer.put(mPosition);
        mPositionBuffer.position(0);
        LogUtils.i(TAG, "mPosition : " + Arrays.toString(mPosition));
    }

    /**
     * Finds the bounding box of all non-zero cells and returns its center, its size in screen
     * units and its size in cells, or null when the map is missing or inconsistent.
     */
    public float[] getValidArea() {
        if (mGridData == null || mSizeX == 0 || mSizeY == 0 || mSizeX * mSizeY != mGridData.length) {
            return null;
        }

        int minX = mSizeX, maxX = 0, minY = mSizeY, maxY = 0;
        for (int y = 0; y < mSizeY; y++) {
            for (int x = 0; x < mSizeX; x++) {
                if (mGridData[y * mSizeX + x] != 0) {
                    minX = x < minX ? x : minX;
                    maxX = x > maxX ? x : maxX;
                    minY = y < minY ? y : minY;
                    maxY = y > maxY ? y : maxY;
                }
            }
        }

        // Empty grids leave minX = mSizeX > maxX = 0 and fail here, as do boxes one cell wide or
        // tall.
        if (minX < maxX && minY < maxY) {
            float mx1 = getGlX(minX);
            float mx2 = getGlX(maxX);
            float my1 = getGlY(minY);
            float my2 = getGlY(maxY);
            // Layout: center x, center y, width, height in screen units, then width and height in
            // cells, e.g. cells 2..8 give 6 for the fifth entry.
            return new float[] {(mx1 + mx2) / 2f, (my1 + my2) / 2f, mx2 - mx1, my2 - my1, maxX - minX, maxY - minY};
        }else {
            return null;
        }
    }

    /**
     * Same bounding-box scan as getValidArea, but returns the edges.
     */
    public float[] getValidAreaSide() {
        if (mGridData == null || mSizeX == 0 || mSizeY == 0 || mSizeX * mSizeY != mGridData.length) {
            return null;
        }

        int minX = mSizeX, maxX = 0, minY = mSizeY, maxY = 0;
        for (int y = 0; y < mSizeY; y++) {
            for (int x = 0; x < mSizeX; x++) {
                if (mGridData[y * mSizeX + x] != 0) {
                    minX = x < minX ? x : minX;
                    maxX = x > maxX ? x : maxX;
                    minY = y < minY ? y : minY;
                    maxY = y > maxY ? y : maxY;
                }
            }
        }

        if (minX < maxX && minY < maxY) {
            float mx1 = getGlX(minX);
            float mx2 = getGlX(maxX);
            float my1 = getGlY(minY);
            float my2 = getGlY(maxY);
            // Edges in screen units ordered left, top (maxY side), right, bottom.
            return new float[] {mx1, my2, mx2, my1};
        }else {
            return null;
        }
    }

    private float getGlX (int x) {
        // E.g. mMinX -5, mMaxX 5, mSizeX 200, x 50 gives world -5 + 10*50/200 = -2.5, then scaled
        // like updatePosition.
        return (mMinX + (mMaxX - mMinX) * x / mSizeX  ) * GlobalView.mScreenResolution / mResolution;
    }

    private float getGlY (int y) {
        return (mMinY + (mMaxY - mMinY) * y / mSizeY ) * GlobalView.mScreenResolution / mResolution;
    }

    /**
     * Overlays a coverage grid whose origin may differ from the loaded map; cells equal to 0 in it
     * are painted cover unless they currently show wall or background.
     */
    public void updateCoverHistoryMap(final int sx, final int sy,
                                      final float maxX, final float maxY, final float minX, final float minY,
                                      final float res, final byte[] gridData) {
        LogUtils.i(TAG, "UpdateCoverHistoryMap -> sx : " + sx + ", sy : " + sy + ", minX : " + minX + ", minY : " + minY +
                ", maxX : " + maxX + ", maxY : " + maxY + ", res : " + res + ", gridData : " + gridData.length);

        // Cell offset of the overlay inside the map, e.g. minX -3, mMinX -5, res 0.05 gives sx0 =
        // 40.
        final int sx0 = (int) ((minX - mMinX) / res), sy0 = (int) ((minY - mMinY) / res);
        for (int y = 0; y < sy; y++) {
            for (int x = 0; x < sx; x++) {
                if (gridData[y * sx + x] == 0) {
                    // The bounds below keep the column inside the map and the offset inside the
                    // array; offsets are multiples of 4 and the length is too, so offset+2 in
                    // range implies offset+3 is.
                    int offset = (y + sy0) * mSizeX * 4 + (x + sx0) * 4;
                    // skip wall and background cells
                    if (offset + 2 < mColorData.length && offset >= 0 && x + sx0 >= 0 && x + sx0 < mSizeX
                            && !(mColorData[offset] == R_WALL && mColorData[offset + 1] == G_WALL && mColorData[offset + 2] == B_WALL && mColorData[offset + 3] == A_WALL)
                            && !(mColorData[offset] == R_BG && mColorData[offset + 1] == G_BG && mColorData[offset + 2] == B_BG && mColorData[offset + 3] == A_BG)) {
                        // The flag is set only when a cell is actually repainted, so an overlay
                        // that changes nothing adds no texture rebuild.
                        mColorData[offset] = R_COVER;
                        mColorData[offset + 1] = G_COVER;
                        mColorData[offset + 2] = B_COVER;
                        mColorData[offset + 3] = A_COVER;
                        mIsDataChange = true;
                    }
                }
            }
        }

        updateBitmap(mSizeX, mSizeY, mColorData);
    }

    /**
     * Paints coverage between consecutive poses; poses whose third element is 0 are only
     * remembered, never painted from.
     */
    public void updateCoverMap(float[] coverPose) {
        if ( coverPose ==  null){
            return;
        }

        if (mLastPose == null || coverPose[2] == 0 || mLastPose[2] == 0) {
            mLastPose = coverPose;
            return;
        }

        if (mCurrentMode < GlobalRender.CLEAN_MODE_MAP_NAME) {
            // True when both state values are 1 or 2 and at least one is 2; that selects the
            // double-cover color.
            if ((coverPose[2] == 1 && mLastPose[2] == 2) || (coverPose[2] == 2 && mLastPose[2] == 1) || (coverPose[2] == 2 && mLastPose[2] == 2)) {
                updateCoverMapExt(mLastPose, coverPose,true);
            } else {
                updateCoverMapExt(mLastPose, coverPose,false);
            }
        }

        // The caller's array itself is kept, not a copy, so later changes to it by the caller
        // alter the remembered pose.
        mLastPose = coverPose;
    }

    public void updateCoverMapExt(float[] lastPose, float[] coverPose, boolean flag) {

            LogUtils.i(TAG, "updateCoverMapExt -> poseFirst : " + Arrays.toString(lastPose) + ", poseSecond : " + Arrays.toString(coverPose));
            // World positions become cell indices by offset and resolution, rounded to the nearest
            // cell.
            int x0 = Math.round((lastPose[0] - mMinX) / mResolution);
            int y0 = Math.round((lastPose[1] - mMinY) / mResolution);
            int x1 = Math.round((coverPose[0] - mMinX) / mResolution);
            int y1 = Math.round((coverPose[1] - mMinY) / mResolution);

            // Cell distance back in world units; e.g. 10 cells at 0.05 is 0.5, above 0.3, so a
            // third square is painted at the midpoint.
            float distance = (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1) ) * mResolution;
            // for poses far apart, also cover the midpoint
            if (distance > 0.3) {
                coverMap(x0, y0, 3,flag);
                coverMap(x1, y1, 3,flag);
                coverMap((x0 + x1) / 2, (y0 + y1) / 2, 3,flag);
            } else {
                coverMap(x0, y0, 3,flag);
                coverMap(x1, y1, 3,flag);
            }

            // Runs even if no cell changed; updateBitmap then returns early unless an earlier
            // change is still pending.
            updateBitmap(mSizeX, mSizeY, mColorData);

    }

    @Override
    public void resetMap() {
        // Clears the grid and colors but keeps mBitmap; the zero size makes the next
        // updateGlobalMap recreate it and makes drawMap skip drawing.
        LogUtils.i(TAG, "resetMap");
        mSizeX = 0;
        mSizeY = 0;
        mMinX = 0;
        mMinY = 0;
        mResolution = 0;
        mIsDataChange = false;
        mColorData = null;
        mGridData = null;
    }

    // paints the square of radius pix around (x, y), clamped to the map, skipping walls and background
    private void coverMap(int x, int y, int pix,boolean flag) {
        // Clamping to the map edges; a center far outside the map leaves start above end, so the
        // loops paint nothing. pix 3 gives at most a 7 by 7 block.
        int xSmall = (x - pix) < 0 ? 0 : (x - pix);
        int ySmall = (y - pix) < 0 ? 0 : (y - pix);
        int xBig = (x + pix) > (mSizeX - 1) ? (mSizeX - 1) : (x + pix);
        int yBig = (y + pix) > (mSizeY - 1) ? (mSizeY - 1) : (y + pix);

        for (int xIndex = xSmall; xIndex <= xBig; xIndex++) {
            for (int yIndex = ySmall; yIndex <= yBig ; yIndex++) {
                int offset = mSizeX * yIndex + xIndex;
                int color = getColorData(offset);
                // Walls and background are never painted over, while highlight and room colors
                // are.
                if (color != COLOR_WALL && color != COLOR_BG) {
                    if(flag){
                        setColorData(offset, COLOR_COVER_TWICE);
                    }else{
                        setColorData(offset, COLOR_COVER);
                    }
                    mIsDataChange = true;
                }
            }
        }
    }

    /**
     * Converts the RGBA bytes into ARGB ints and copies them into mBitmap; the texture itself is
     * rebuilt later in drawMap.
     */
    private void updateBitmap(int sx, int sy, byte[] colors) {
        if (sx == 0 || sy == 0) {
            LogUtils.i(TAG, "sx == 0 or sy == 0");
            return;
        }

        if (!mIsDataChange) {
            LogUtils.i(TAG, "mIsDataChange is false");
            return;
        }

        // Only updateGlobalMap passes a size that can differ from the stored one; other callers
        // pass mSizeX and mSizeY.
        if (mSizeX != sx || mSizeY != sy) {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            LogUtils.i(TAG, "createBitmap");
            mBitmap = Bitmap.createBitmap(sx, sy, Bitmap.Config.ARGB_8888);
        }

        // Same packing as getColorData, done for every cell at once.
        int[] intColors = new int[sx * sy];
        for (int i = 0; i < intColors.length; i++) {
            int r = (0xff&colors[i * 4]);
            int g = (0xff&colors[i * 4 + 1]);
            int b = (0xff&colors[i * 4 + 2]);
            int a = (0xff&colors[i * 4 + 3]);
            intColors[i] = a << 24 | r << 16 | g << 8 | b;
        }

        if (!mBitmap.isRecycled()) {
            mBitmap.setPixels(intColors, 0, sx, 0, 0, sx, sy);
        }
    }

    @Override
    public void drawMap(int positionHandle, int textureCoordHandle) {
        // No grid loaded yet, or reset.
        if (mSizeX == 0) {
            return;
        }

        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colors are added unscaled by alpha, so fully transparent cells (all bytes zero)
        // leave what is behind unchanged.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(textureCoordHandle);

        // Rebuilt only when a repaint happened since the last draw; the flag is cleared here so
        // later frames reuse the texture.
        if (mIsDataChange) {
            // rebuild the texture from the updated bitmap
            GLES20.glDeleteTextures(1, new int[] {mTextureId}, 0);
            mTextureId = createTexture();
            mIsDataChange = false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);

        // Two floats per vertex from the buffers filled in updatePosition and the constructor.
        GLES20.glVertexAttribPointer(positionHandle, 2,
                GLES20.GL_FLOAT, false,
                0, mPositionBuffer);
        GLES20.glVertexAttribPointer(textureCoordHandle, 2, GLES20.GL_FLOAT, false,
                0, mCoordinateBuffer);

        // Four vertices in strip order draw the whole map as one rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(textureCoordHandle);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    @Override
    public int createTexture() {
        int[] textures = new int[1];
        // Without a usable bitmap 0 is returned, and binding texture 0 in drawMap selects no map
        // texture.
        if (null != mBitmap && !mBitmap.isRecycled()) {
            GLES20.glGenTextures(1, textures, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
            // Nearest filtering keeps each cell a sharp block instead of blending neighbouring
            // cell colors when scaled.
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
            return textures[0];
        } else {
            return 0;
        }
    }
}

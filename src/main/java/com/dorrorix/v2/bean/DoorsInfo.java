/*
 * Parses a door list from a ByteBuffer: three ints (map id, data length, door count), then that
 * many doors of 20 bytes each. Each door is an int id followed by two points of two floats. The
 * nested Door and Point read straight from the shared buffer in that order.
 */
package com.dorrorix.v2.bean;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Within this class, Door means the nested DoorsInfo.Door, not com.dorrorix.v2.bean.Door.
 */
public class DoorsInfo {

    private int mapID;
    private int dataLen;
    private int doorsCount;

    List<Door> mDoorsList;

    public DoorsInfo(ByteBuffer buffer) {
        mapID = buffer.getInt();
        dataLen = buffer.getInt();

        doorsCount = buffer.getInt();

        mDoorsList = new ArrayList<>( );

        // Example: a count of 2 consumes 12 + 2*20 = 52 bytes. A count larger than the data makes
        // a read throw BufferUnderflowException, and a zero or negative count gives an empty list.
        for (int i = 0; i < doorsCount; i++) {

            mDoorsList.add(new Door(buffer));

        }

    }

    public class Point {
        private float x;
        private float y;

        public Point(ByteBuffer buffer) {
            x = buffer.getFloat();
            y = buffer.getFloat();
        }

        @Override
        public String toString( ) {
            return "{" +
                    "x=" + x +
                    ", y=" + y +
                    '}';
        }
    }

    public class Door {
        private int doorID;
        private Point begin;
        private Point end;

        public Door(ByteBuffer buffer) {
            doorID = buffer.getInt();
            begin = new Point(buffer);
            end = new Point(buffer);
        }

        @Override
        public String toString( ) {
            return "{" +
                    "doorID=" + doorID +
                    ", begin=" + begin +
                    ", end=" + end +
                    '}';
        }
    }

    @Override
    public String toString( ) {
        return "{" +
                "mapID=" + mapID +
                ", dataLen=" + dataLen +
                ", doorsCount=" + doorsCount +
                ", mDoorsList=" + mDoorsList +
                '}';
    }
}

/*
 * Mutable holder for one door: an id, a begin and an end point, and an edit flag.
 */
package com.dorrorix.v2.bean;

import android.graphics.PointF;

public class Door {

    private int    doorId;
    /**
     * Both endpoints start as (0,0) rather than null. The setters keep the passed PointF object
     * itself, so later changes to that object show here.
     */
    private PointF begin = new PointF();
    private PointF end   = new PointF();
    private boolean isEdit;

    public void setDoorId( int doorId ) {
        this.doorId = doorId;
    }


    public PointF getBegin( ) {
        return begin;
    }

    public void setBegin( PointF begin ) {
        this.begin = begin;
    }

    public PointF getEnd( ) {
        return end;
    }

    public void setEnd( PointF end ) {
        this.end = end;
    }

    public boolean isEdit( ) {
        return isEdit;
    }

    public void setEdit( boolean edit ) {
        isEdit = edit;
    }

    @Override
    public String toString( ) {
        return "{" +
                "doorId=" + doorId +
                ", begin=" + begin +
                ", end=" + end +
                ", isEdit=" + isEdit +
                '}';
    }
}

/*
 * Orders PlanTimeInfo entries ascending by getDayTime, by subtracting the two values.
 */
package com.quadanex.cleanrobot.utils;

import com.quadanex.cleanrobot.bean.PlanTimeInfo;

import java.util.Comparator;

public class PlanTimeOrder implements Comparator<PlanTimeInfo>{

    @Override
    public int compare(PlanTimeInfo planTimeInfo1, PlanTimeInfo planTimeInfo2) {
        return planTimeInfo1.getDayTime()-planTimeInfo2.getDayTime();
    }
}

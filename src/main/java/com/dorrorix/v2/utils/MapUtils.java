package com.dorrorix.v2.utils;

import java.util.Random;

public class MapUtils {

    private static final Random RANDOM = new Random();

    /**
     * Id for a new clean plan: from 2 up, since 1 is the whole-home plan.
     */
    public static int getRandomId() {
        return 2 + RANDOM.nextInt(Integer.MAX_VALUE - 2);
    }
}

/*
 * Writes an int as four little-endian bytes, lowest first, and writes a float through its IEEE 754
 * bit pattern. For example, 0x12345678 gives 78 56 34 12.
 */
package com.quadanex.cleanrobot.utils;

/**
 * 通用的int,float转byte
 */
public class ByteUtils {
    public static byte[] getByteArray(int i) {
        byte[] b = new byte[4];
        b[3] = (byte) ((i & 0xff000000) >> 24);
        b[2] = (byte) ((i & 0x00ff0000) >> 16);
        b[1] = (byte) ((i & 0x0000ff00) >> 8);
        b[0] = (byte) (i & 0x000000ff);
        return b;
    }
    public static byte[] getByteArray(float value) {
        return getByteArray(Float.floatToIntBits(value));
    }
}

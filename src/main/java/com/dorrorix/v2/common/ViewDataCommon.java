package com.dorrorix.v2.common;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Helpers for the binary map payloads.
 */
public class ViewDataCommon {

    /**
     * Inflates a zlib stream (RFC 1950, as java.util.zip.Deflater or Python's zlib.compress write
     * it): the form of every 4015, 4016 and 4022 payload. Throws on a broken or cut stream.
     */
    public static byte[] uncompress(byte[] data) throws DataFormatException {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("incomplete zlib stream");
                }
                out.write(buffer, 0, count);
            }
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}

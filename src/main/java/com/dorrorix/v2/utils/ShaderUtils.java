/*
 * Turns two GLSL raw resources into a linked GL program: readRaw loads each as UTF-8 text,
 * loadShader compiles it, and createProgram attaches both shaders and links them. Each step checks
 * its status, logs the GL info log on failure, deletes the objects made so far and returns 0, so
 * callers must treat 0 as no program.
 */
package com.dorrorix.v2.utils;

import android.content.res.Resources;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Builds GL programs from GLSL sources kept in res/raw. Must run on the GL thread.
 */
public class ShaderUtils {
    private static final String TAG = "ShaderUtils";

    /**
     * Compiles the two raw resources and links them. Returns the program handle, or 0 when a
     * step fails (the reason is logged).
     */
    public static int createProgram(Resources res, int vertexRawId, int fragmentRawId) {
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, readRaw(res, vertexRawId));
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, readRaw(res, fragmentRawId));
        // glDeleteShader ignores 0, so both are deleted without checking which compile failed.
        if (vertex == 0 || fragment == 0) {
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        int program = GLES20.glCreateProgram();
        if (program == 0) {
            LogUtils.e(TAG, "glCreateProgram failed");
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            return 0;
        }
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        // Deleting after linking only flags the shaders; they live on while attached and go with
        // the program.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "link failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return 0;
        }
        return program;
    }

    private static int loadShader(int type, String source) {
        // Null means readRaw already failed and logged the cause.
        if (source == null) {
            return 0;
        }
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            LogUtils.e(TAG, "glCreateShader failed, type " + type);
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            LogUtils.e(TAG, "compile failed, type " + type + ": " + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    private static String readRaw(Resources res, int rawId) {
        // The stream is closed on both the normal and the error path.
        try (InputStream in = res.openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // The whole source is collected before decoding, so no UTF-8 character is split across
            // 1 KB chunks.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | Resources.NotFoundException e) {
            LogUtils.e(TAG, "cannot read shader " + rawId, e);
            return null;
        }
    }
}

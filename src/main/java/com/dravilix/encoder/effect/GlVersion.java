package com.dravilix.encoder.effect;

import javax.microedition.khronos.opengles.GL10;

/**
 * The OpenGL ES version of the render thread's context, read once the surface exists.
 */
public class GlVersion {
    private static int majorVersion = 2;

    /** Parses "OpenGL ES 3.1 ..." (or "OpenGL ES-CM 1.1") into the major version; keeps 2 if unreadable. */
    public static void loadGlVersion(GL10 gl) {
        String version = gl == null ? null : gl.glGetString(GL10.GL_VERSION);
        if (version == null) {
            return;
        }
        for (String part : version.split(" ")) {
            int dot = part.indexOf('.');
            if (dot > 0) {
                try {
                    majorVersion = Integer.parseInt(part.substring(0, dot));
                    return;
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }
}

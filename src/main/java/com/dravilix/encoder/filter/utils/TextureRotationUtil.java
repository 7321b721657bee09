package com.dravilix.encoder.filter.utils;

/**
 * Vertex and texture coordinates for drawing a texture over the whole target, as triangle-strip
 * corners: bottom-left, bottom-right, top-left, top-right.
 */
public class TextureRotationUtil {
    public static final float[] CUBE = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    /** Maps texture corner to target corner, so a copy keeps the texture's layout. */
    public static final float[] TEXTURE_NO_ROTATION = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };

    /**
     * Texture coordinates that crop the input, centred, to the output's aspect ratio, so it fills
     * the output without stretching. Example: input 1280x720 into output 720x720 keeps x from
     * 0.21875 to 0.78125.
     */
    public static float[] updateTextureCoords(int inputWidth, int inputHeight, int outputWidth, int outputHeight) {
        float cropX = 0f;
        float cropY = 0f;
        if (inputWidth > 0 && inputHeight > 0 && outputWidth > 0 && outputHeight > 0) {
            float inputRatio = (float) inputWidth / inputHeight;
            float outputRatio = (float) outputWidth / outputHeight;
            if (inputRatio > outputRatio) {
                cropX = (1f - outputRatio / inputRatio) / 2f;
            } else {
                cropY = (1f - inputRatio / outputRatio) / 2f;
            }
        }
        return new float[]{
                cropX, cropY,
                1f - cropX, cropY,
                cropX, 1f - cropY,
                1f - cropX, 1f - cropY,
        };
    }
}

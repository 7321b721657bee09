/*
 * Hands the edge shader below to YfEffectFilter, which puts the shared header in front of it, so
 * the shader can read textureCoordinate, inputImageTexture and the inputSize uniform that is set
 * before each draw.
 */
package com.dravilix.encoder.filter;

/**
 * 黑魔法 (black magic): the image's edges (Sobel over luminance, one input pixel apart) glow in
 * the image's colours over black.
 */
public class YfBlackMagicFilter extends YfEffectFilter {
    /**
     * Each lum call steps offset times one texel (1/inputSize), and max keeps the texel finite
     * while inputSize is still zero; gx and gy are the Sobel sums. A hard black-to-white vertical
     * step gives gx = 4, clamped to edge 1, while a gradient of length 0.1 gives edge 0.2; a black
     * pixel on a full edge shows at 0.5 grey, a white one at 1, and alpha is kept.
     */
    private static final String EDGE_FRAGMENT_SHADER = ""
            + "const vec3 W = vec3(0.2125, 0.7154, 0.0721);\n"
            + "float lum(vec2 offset)\n"
            + "{\n"
            + "    vec2 texel = 1.0 / max(inputSize, vec2(1.0));\n"
            + "    return dot(texture2D(inputImageTexture, textureCoordinate + offset * texel).rgb, W);\n"
            + "}\n"
            + "void main()\n"
            + "{\n"
            + "    float tl = lum(vec2(-1.0, 1.0));\n"
            + "    float t = lum(vec2(0.0, 1.0));\n"
            + "    float tr = lum(vec2(1.0, 1.0));\n"
            + "    float l = lum(vec2(-1.0, 0.0));\n"
            + "    float r = lum(vec2(1.0, 0.0));\n"
            + "    float bl = lum(vec2(-1.0, -1.0));\n"
            + "    float b = lum(vec2(0.0, -1.0));\n"
            + "    float br = lum(vec2(1.0, -1.0));\n"
            + "    float gx = tr + 2.0 * r + br - tl - 2.0 * l - bl;\n"
            + "    float gy = tl + 2.0 * t + tr - bl - 2.0 * b - br;\n"
            + "    float edge = clamp(length(vec2(gx, gy)) * 2.0, 0.0, 1.0);\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = vec4(edge * (0.5 + 0.5 * color.rgb), color.a);\n"
            + "}";

    public YfBlackMagicFilter() {
        super(EDGE_FRAGMENT_SHADER);
    }
}

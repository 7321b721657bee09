package com.dravilix.encoder.filter;

/**
 * 抖动 (shake): every 0.7 s the image zooms in by up to a tenth while its red and blue drift
 * apart from the green, then snaps back.
 */
public class YfShakeFilter extends YfEffectFilter {
    private static final String SHAKE_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    float progress = fract(time / 0.7);\n"
            + "    float scale = 1.0 + 0.1 * progress;\n"
            + "    vec2 split = vec2(0.02) * progress;\n"
            + "    vec2 uv = vec2(0.5) + (textureCoordinate - vec2(0.5)) / scale;\n"
            + "    vec4 red = texture2D(inputImageTexture, uv + split);\n"
            + "    vec4 blue = texture2D(inputImageTexture, uv - split);\n"
            + "    vec4 color = texture2D(inputImageTexture, uv);\n"
            + "    gl_FragColor = vec4(red.r, color.g, blue.b, color.a);\n"
            + "}";

    public YfShakeFilter() {
        super(SHAKE_FRAGMENT_SHADER);
    }
}

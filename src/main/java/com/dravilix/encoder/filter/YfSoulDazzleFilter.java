package com.dravilix.encoder.filter;

/**
 * 灵魂出窍 (soul out of the body): a copy of the image grows from the centre and fades out over
 * the image, once a second.
 */
public class YfSoulDazzleFilter extends YfEffectFilter {
    private static final String SOUL_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    float progress = fract(time);\n"
            + "    float scale = 1.0 + 0.8 * progress;\n"
            + "    vec2 soulCoord = vec2(0.5) + (textureCoordinate - vec2(0.5)) / scale;\n"
            + "    vec4 soul = texture2D(inputImageTexture, soulCoord);\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    gl_FragColor = mix(color, soul, 0.4 * (1.0 - progress));\n"
            + "}";

    public YfSoulDazzleFilter() {
        super(SOUL_FRAGMENT_SHADER);
    }
}

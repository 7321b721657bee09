package com.dravilix.encoder.filter;

/**
 * Whirlpool: the image swirls around the centre, most at the centre and not at all past the
 * radius; the twist breathes with time.
 */
public class YfWhirlpoolFilter extends YfEffectFilter {
    private static final String WHIRLPOOL_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    float aspect = inputSize.y > 0.0 ? inputSize.x / inputSize.y : 1.0;\n"
            + "    float radius = 0.5;\n"
            + "    vec2 d = textureCoordinate - vec2(0.5);\n"
            + "    d.x *= aspect;\n"
            + "    float dist = length(d);\n"
            + "    if (dist < radius) {\n"
            + "        float percent = (radius - dist) / radius;\n"
            + "        float angle = percent * percent * (6.0 + 2.0 * sin(time * 2.0));\n"
            + "        float s = sin(angle);\n"
            + "        float c = cos(angle);\n"
            + "        d = vec2(d.x * c - d.y * s, d.x * s + d.y * c);\n"
            + "    }\n"
            + "    d.x /= aspect;\n"
            + "    gl_FragColor = texture2D(inputImageTexture, vec2(0.5) + d);\n"
            + "}";

    public YfWhirlpoolFilter() {
        super(WHIRLPOOL_FRAGMENT_SHADER);
    }
}

package com.dravilix.encoder.filter;

/**
 * Tartan: a woven check of red and green bands with thin yellow lines, a sett every 48 input
 * pixels, laid over the image at a third of its strength.
 */
public class YfTartanFilter extends YfEffectFilter {
    private static final String TARTAN_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n"
            + "    vec2 f = fract(textureCoordinate * inputSize / 48.0);\n"
            + "    vec3 red = vec3(0.75, 0.1, 0.1);\n"
            + "    vec3 green = vec3(0.05, 0.35, 0.15);\n"
            + "    vec3 warp = mix(red, green, step(0.5, f.x));\n"
            + "    vec3 weft = mix(red, green, step(0.5, f.y));\n"
            // twill: warp and weft threads take turns along diagonals
            + "    float twill = step(0.5, fract((gl_FragCoord.x + gl_FragCoord.y) / 4.0));\n"
            + "    vec3 cloth = mix(warp, weft, twill);\n"
            + "    float line = max(step(abs(f.x - 0.25), 0.03), step(abs(f.y - 0.25), 0.03));\n"
            + "    cloth = mix(cloth, vec3(0.95, 0.8, 0.2), line);\n"
            + "    gl_FragColor = vec4(mix(color.rgb, cloth, 0.35), color.a);\n"
            + "}";

    public YfTartanFilter() {
        super(TARTAN_FRAGMENT_SHADER);
    }
}

/*
 * Gives YfEffectFilter a ripple shader that reads the shared time and inputSize uniforms.
 */
package com.dravilix.encoder.filter;

/**
 * Wave ripple: rings spread from the centre and bend the image, fading towards the edges.
 */
public class YfWaveFilter extends YfEffectFilter {
    /**
     * Scaling d.x by the aspect ratio and dividing dir.x back keeps the rings circular; with
     * sin(dist*60 - time*8) the rings move outward about 0.13 units a second. The zero-dist check
     * avoids dividing by zero at the centre.
     */
    private static final String WAVE_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    float aspect = inputSize.y > 0.0 ? inputSize.x / inputSize.y : 1.0;\n"
            + "    vec2 d = textureCoordinate - vec2(0.5);\n"
            + "    d.x *= aspect;\n"
            + "    float dist = length(d);\n"
            + "    float offset = 0.015 * sin(dist * 60.0 - time * 8.0) * (1.0 - smoothstep(0.0, 0.7, dist));\n"
            + "    vec2 dir = dist > 0.0 ? d / dist : vec2(0.0);\n"
            + "    dir.x /= aspect;\n"
            + "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate + dir * offset);\n"
            + "}";

    public YfWaveFilter() {
        super(WAVE_FRAGMENT_SHADER);
    }
}

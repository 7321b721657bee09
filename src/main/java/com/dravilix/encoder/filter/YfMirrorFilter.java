package com.dravilix.encoder.filter;

/**
 * 镜像 (mirror): the left half as it is, the right half its mirror image.
 */
public class YfMirrorFilter extends YfEffectFilter {
    private static final String MIRROR_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    vec2 uv = textureCoordinate;\n"
            + "    if (uv.x > 0.5) {\n"
            + "        uv.x = 1.0 - uv.x;\n"
            + "    }\n"
            + "    gl_FragColor = texture2D(inputImageTexture, uv);\n"
            + "}";

    public YfMirrorFilter() {
        super(MIRROR_FRAGMENT_SHADER);
    }
}

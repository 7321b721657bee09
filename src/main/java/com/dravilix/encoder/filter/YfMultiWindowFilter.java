package com.dravilix.encoder.filter;

/**
 * 多窗口 (multiple windows): the whole image repeated in a 3 by 3 grid.
 */
public class YfMultiWindowFilter extends YfEffectFilter {
    private static final String MULTI_WINDOW_FRAGMENT_SHADER = ""
            + "void main()\n"
            + "{\n"
            + "    gl_FragColor = texture2D(inputImageTexture, fract(textureCoordinate * 3.0));\n"
            + "}";

    public YfMultiWindowFilter() {
        super(MULTI_WINDOW_FRAGMENT_SHADER);
    }
}

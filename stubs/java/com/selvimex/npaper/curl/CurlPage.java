// Stand-in for the page-curl renderer's CurlPage (the OpenGL renderer is not rebuilt): holds the
// bitmap or colour of each side of one page.
package com.selvimex.npaper.curl;

import android.graphics.Bitmap;

public class CurlPage {
    public static final int SIDE_FRONT = 1;
    public static final int SIDE_BACK = 2;

    Bitmap front, back;
    int frontColor, backColor;

    public void setTexture(Bitmap texture, int side) {
        if (side == SIDE_FRONT) front = texture;
        else back = texture;
    }

    public void setColor(int color, int side) {
        if (side == SIDE_FRONT) frontColor = color;
        else backColor = color;
    }
}

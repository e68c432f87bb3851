/*
 * Stand-in for the phone maker's own Canvas class, which no registry serves. It holds only what
 * GameCanvas calls: it is a plain MIDP Canvas, and getFont hands on to Font.getFont.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

public abstract class CanvasPlus extends Canvas {

    public static Font getFont(int face, int style, int size) {
        return Font.getFont(face, style, size);
    }
}

// Stand-in for Nokia's UI API (com.nokia.mid.ui.DirectUtils), which no registry serves: it has no Nokia drawing extensions, so it hands none out.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return null;
    }
}

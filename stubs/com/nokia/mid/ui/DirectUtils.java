// Replacement for the Nokia UI API's DirectUtils, which no registry serves: only the
// createImage(w, h, argb) that GameEngine.createImage calls, built on plain MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {
    public static Image createImage(final int width, final int height, final int argb) {
        final Image image = Image.createImage(width, height);
        final Graphics g = image.getGraphics();
        // Alpha is lost; Nokia's keeps transparency.
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return image;
    }
}

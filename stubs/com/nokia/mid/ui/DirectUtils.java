// Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils (not in MicroEmulator).
// getDirectGraphics draws through the given MIDP Graphics. Alpha is not blended: 0 draws
// nothing, any other alpha draws opaque.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
            if ((argb >>> 24) == 0) {
                return;
            }
            int old = g.getColor();
            g.setColor(argb & 0xFFFFFF);
            g.fillTriangle(x1, y1, x2, y2, x3, y3);
            g.setColor(old);
        }
    }
}

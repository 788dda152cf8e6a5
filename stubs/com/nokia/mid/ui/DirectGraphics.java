// Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics (not in MicroEmulator).
// Only the member TelneTia calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** Fills the triangle in the colour argb (0xAARRGGBB). */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb);
}

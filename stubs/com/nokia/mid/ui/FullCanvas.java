// Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas (not in MicroEmulator):
// a Canvas that covers the whole screen. Only what TelneTia uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand is not overridden, unlike Nokia's FullCanvas, which throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

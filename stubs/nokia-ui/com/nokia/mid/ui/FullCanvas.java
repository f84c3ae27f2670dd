/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only
 * what the game calls: a Canvas whose constructor makes it full screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}

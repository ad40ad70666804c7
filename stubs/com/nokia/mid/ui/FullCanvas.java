package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it): a Canvas that takes the whole
 * screen.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode( true );
    }
}

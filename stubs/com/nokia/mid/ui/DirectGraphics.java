package com.nokia.mid.ui;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it): reads and draws raw pixels of
 * a Graphics, 16 bits a pixel.
 */
public interface DirectGraphics
{
    void getPixels( short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format );

    void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                     int height, int manipulation, int format );
}

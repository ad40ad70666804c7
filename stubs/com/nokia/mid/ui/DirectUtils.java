package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it), on MicroEmulator's Graphics.
 * Pixels are handed over in the one format the game uses, 4444: 4 bits each of alpha, red, green
 * and blue.
 */
public class DirectUtils
{
    public static DirectGraphics getDirectGraphics( Graphics g )
    {
        return new PixelGraphics( g );
    }

    /** A mutable Image holding the decoded picture. */
    public static Image createImage( byte[] data, int offset, int length )
    {
        Image decoded = Image.createImage( data, offset, length );
        Image image = Image.createImage( decoded.getWidth(), decoded.getHeight() );
        image.getGraphics().drawImage( decoded, 0, 0, Graphics.TOP | Graphics.LEFT );
        return image;
    }

    static class PixelGraphics implements DirectGraphics
    {
        private final Graphics g;

        PixelGraphics( Graphics g )
        {
            this.g = g;
        }

        /**
         * Reads the pixels of the image under the Graphics: MicroEmulator's Graphics is an
         * org.microemu.device.DisplayGraphics, whose getImage() is called by name, as MicroEmulator's
         * MIDlet class loader holds a copy of that interface of its own.
         */
        public void getPixels( short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format )
        {
            int[] argb = new int[ width * height ];
            try
            {
                ( ( Image ) g.getClass().getMethod( "getImage" ).invoke( g ) ).getRGB( argb, 0, width, x, y, width, height );
            }
            catch ( ReflectiveOperationException e )
            {
                throw new IllegalArgumentException( "no image under this Graphics" );
            }
            for ( int row = 0; row < height; row++ )
                for ( int col = 0; col < width; col++ )
                {
                    int c = argb[ row * width + col ];
                    pixels[ offset + row * scanlength + col ] = ( short ) ( ( ( c >>> 28 ) << 12 )
                        | ( ( ( c >> 20 ) & 0xF ) << 8 ) | ( ( ( c >> 12 ) & 0xF ) << 4 ) | ( ( c >> 4 ) & 0xF ) );
                }
        }

        public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                                int height, int manipulation, int format )
        {
            int[] argb = new int[ width * height ];
            for ( int row = 0; row < height; row++ )
                for ( int col = 0; col < width; col++ )
                {
                    int p = pixels[ offset + row * scanlength + col ];
                    // Each 4-bit channel n becomes the 8-bit n * 17 (0xF gives 0xFF).
                    argb[ row * width + col ] = ( ( ( p >> 12 ) & 0xF ) * 0x11000000 ) | ( ( ( p >> 8 ) & 0xF ) * 0x110000 )
                        | ( ( ( p >> 4 ) & 0xF ) * 0x1100 ) | ( ( p & 0xF ) * 0x11 );
                }
            g.drawRGB( argb, 0, width, x, y, width, height, transparency );
        }
    }
}

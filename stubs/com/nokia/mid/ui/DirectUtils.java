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
         * The image under the Graphics: MicroEmulator's Graphics is an
         * org.microemu.device.DisplayGraphics, whose getImage() is called by name, as MicroEmulator's
         * MIDlet class loader holds a copy of that interface of its own.
         */
        private Image image()
        {
            try
            {
                return ( Image ) g.getClass().getMethod( "getImage" ).invoke( g );
            }
            catch ( ReflectiveOperationException e )
            {
                throw new IllegalArgumentException( "no image under this Graphics" );
            }
        }

        public void getPixels( short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format )
        {
            // format is ignored and 4444 is always written; Nokia's getPixels honours the format
            // asked for.
            int[] argb = new int[ width * height ];
            image().getRGB( argb, 0, width, x, y, width, height );
            for ( int row = 0; row < height; row++ )
                for ( int col = 0; col < width; col++ )
                {
                    int c = argb[ row * width + col ];
                    pixels[ offset + row * scanlength + col ] = ( short ) ( ( ( c >>> 28 ) << 12 )
                        | ( ( ( c >> 20 ) & 0xF ) << 8 ) | ( ( ( c >> 12 ) & 0xF ) << 4 ) | ( ( c >> 4 ) & 0xF ) );
                }
        }

        /**
         * Draws the part inside the clip and the image (MicroEmulator's drawRGB heeds neither); with
         * transparency each pixel is blended over the one beneath by its alpha.
         */
        public void drawPixels( short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
                                int height, int manipulation, int format )
        {
            // manipulation is ignored, so nothing is flipped or rotated, and format is read as
            // 4444, unlike Nokia's drawPixels.
            Image target = image();
            int x0 = Math.max( Math.max( x, g.getClipX() ), 0 ), y0 = Math.max( Math.max( y, g.getClipY() ), 0 );
            int x1 = Math.min( Math.min( x + width, g.getClipX() + g.getClipWidth() ), target.getWidth() );
            int y1 = Math.min( Math.min( y + height, g.getClipY() + g.getClipHeight() ), target.getHeight() );
            if ( x1 <= x0 || y1 <= y0 )
                return;
            int w = x1 - x0, h = y1 - y0;
            int[] argb = new int[ w * h ];
            target.getRGB( argb, 0, w, x0, y0, w, h );
            for ( int row = 0; row < h; row++ )
                for ( int col = 0; col < w; col++ )
                {
                    int p = pixels[ offset + ( y0 - y + row ) * scanlength + x0 - x + col ];
                    int alpha = transparency ? ( p >> 12 ) & 0xF : 0xF, under = argb[ row * w + col ], c = 0xFF000000;
                    for ( int shift = 0; shift < 24; shift += 8 )
                    {
                        // Each 4-bit channel n is the 8-bit n * 17 (0xF gives 0xFF).
                        int channel = ( ( p >> ( shift / 2 ) ) & 0xF ) * 17;
                        c |= ( ( channel * alpha + ( ( under >> shift ) & 0xFF ) * ( 15 - alpha ) ) / 15 ) << shift;
                    }
                    argb[ row * w + col ] = c;
                }
            g.drawRGB( argb, 0, w, x0, y0, w, h, false );
        }
    }
}

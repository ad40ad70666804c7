/*
 * Loads sprite sheets from the SavageScreen resource stream, cuts them into a grid of frames and
 * draws one frame at a time. load builds or reuses a cached image and fills frameX/frameY with
 * cell origins. drawFrame and drawEx then clip to one cell and shift the whole sheet so that cell
 * lands on the target point. prescaleObj and prescaleCar instead copy the image into 16-bit pixel
 * arrays, one shrinking copy per scale step, and drop the image, so later drawing must take the
 * pixel path chosen by flag 0x10.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
    public Image imgSrc;
    /**
     * One pixel array per frame, row-major with row length frameWidth, in PIXEL_FORMAT; only the
     * prescale methods fill it.
     */
    public short imgPixels[][];
    public int nFrames;
    /**
     * For grid sheets, a cell's origin in the sheet; for prescaled frames, the shift that centres
     * the shrunk frame in a full-size cell.
     */
    public int frameX[];
    /**
     * For grid sheets, a cell's top in the sheet; for prescaled frames, the shift that puts the
     * frame's bottom on the cell's bottom.
     */
    public int frameY[];
    public int frameWidth[];
    public int frameHeight[];
    /**
     * Shared by all sprites; each drawFrame or drawEx call adds one.
     */
    public static int numSprites = 0;
    public SavageScreen pScreen;
    public int nFlags;
    public int x;
    public int y;
    /**
     * Fraction bits in x and y, removed by drawFrame before drawing; 0 means whole pixels.
     */
    public int precision;
    /**
     * After load, the width of one grid cell; prescaleCar narrows it to one of its three columns.
     */
    public int nWidth;
    public int nHeight;
    public int nBitDepth;
    public int nColourKey;
    /**
     * Row of sequences that maps frame numbers before drawing, or -1 to use them directly.
     */
    public int nSequence;
    public byte sequences[][];
    public byte pbImage[];
    public byte pbPalette[];
    /**
     * 4444 is the DirectGraphics 16-bit ARGB format, so each short holds one pixel and a zero
     * short is fully transparent.
     */
    public static int PIXEL_FORMAT;

    public Sprite()
    {
        imgSrc = null;
        imgPixels = null;
        nFlags = 0;
        x = 0;
        y = 0;
        precision = 0;
        nSequence = -1;
    }

    public final void destroy()
    {
        imgSrc = null;
        imgPixels = null;
    }

    /**
     * Builds len copies of the whole image, each smaller than the last, and needs imgSrc, nWidth
     * and nHeight set by load; any exception is printed and leaves the frames filled so far.
     */
    public final void prescaleObj(int len)
    {
        int ox = 0;
        int oy = 0;
        int rx = 0;
        int ry = 0;
        int step = 0;
        // Scale in 8.8 fixed point: 0x100 is full size and each step drops it by 256/len, so len 4
        // gives 256, 192, 128, 64.
        int z = 0x100;
        int tpitch = 0;
        try
        {
            short source[] = new short[nWidth * nHeight];
            Graphics g = imgSrc.getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            dg.getPixels(source, 0, nWidth, 0, 0, nWidth, nHeight, PIXEL_FORMAT);
            // The image is read once and dropped here, so a second prescale call finds no image.
            imgSrc = null;
            System.gc();
            nFrames = len;
            frameX = new int[nFrames];
            frameY = new int[nFrames];
            frameWidth = new int[nFrames];
            frameHeight = new int[nFrames];
            imgPixels = new short[nFrames][];
            System.gc();
            int i = 0;
            do
            {
                if(i >= len)
                    break;
                // A 64-wide image at z 128 gives tw 32; the floor of 1 keeps rx from dividing by
                // zero.
                int tw = (nWidth * z) >> 8;
                int th = (nHeight * z) >> 8;
                if(tw < 1)
                    tw = 1;
                if(th < 1)
                    th = 1;
                // Source pixels per output pixel in 8.8: 64 wide into 32 gives rx 512, so every
                // second source pixel is kept.
                rx = (nWidth << 8) / tw;
                ry = (nHeight << 8) / th;
                frameX[step] = nWidth - tw >> 1;
                frameY[step] = nHeight - th;
                frameWidth[step] = tw;
                frameHeight[step] = th;
                imgPixels[step] = new short[tw * th];
                int dest = 0;
                ox = 0;
                oy = 0;
                for(int y = 0; y < nHeight; y++)
                {
                    // Each source row adds 256; a row is copied only once the sum reaches ry,
                    // which drops rows in the same ratio as columns.
                    oy += 256;
                    if(oy >= ry)
                    {
                        tpitch = dest;
                        int source_p = 0;
                        do
                        {
                            if(source_p >= nWidth)
                                break;
                            ox += 256;
                            if(ox >= rx)
                            {
                                // The bounds test keeps rounding from writing past the frame; the
                                // skipped pixel still moves dest on.
                                if(dest < imgPixels[step].length && y * nWidth + source_p < source.length)
                                    imgPixels[step][dest] = source[y * nWidth + source_p];
                                dest++;
                                ox -= rx;
                            }
                            source_p++;
                        } while(true);
                        // Jumping to the next output row leaves any pixels the row did not fill at
                        // zero, which draws as transparent.
                        dest = tpitch + tw;
                        oy -= ry;
                    }
                }

                System.gc();
                step++;
                i++;
                tpitch += nWidth;
                z -= 256 / len;
            } while(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        System.gc();
    }

    /**
     * Builds len scale steps of three frames each from the image beside its mirror, then fills
     * sequences so that each column has its own run of frames from large to small.
     */
    public final void prescaleCar(int len)
    {
        int ox = 0;
        int oy = 0;
        int rx = 0;
        int ry = 0;
        int step = 0;
        int z = 0x100;
        int tpitch = 0;
        try
        {
            // The buffer is twice as wide as the image: the original goes on the left and its
            // mirror on the right.
            short source[] = new short[nWidth * 2 * nHeight];
            System.gc();
            Graphics g = imgSrc.getGraphics();
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            // row pitch of the buffer holding the original and the mirrored image side by side
            tpitch = nWidth * 2;
            // The scan length of tpitch makes getPixels fill only the left half of each buffer
            // row.
            dg.getPixels(source, 0, tpitch, 0, 0, nWidth, nHeight, PIXEL_FORMAT);
            imgSrc = null;
            System.gc();
            int source_p = 0;
            // mirror each row into the right half of the buffer
            for(int i = 0; i < nHeight; i++)
            {
                for(int j = 0; j < nWidth; j++)
                    source[source_p + nWidth + j] = source[source_p + (nWidth - 1 - j)];

                source_p += nWidth * 2;
            }

            System.gc();
            nFrames = len * 3;
            frameX = new int[nFrames];
            frameY = new int[nFrames];
            frameWidth = new int[nFrames];
            frameHeight = new int[nFrames];
            imgPixels = new short[nFrames][];
            // The doubled strip is cut into three equal columns: a 90-wide image gives a 180 strip
            // and frames starting at columns 0, 60 and 120.
            nWidth = (nWidth * 2) / 3;
            System.gc();
            int i = 0;
            source_p = 0;
            do
            {
                if(i >= len)
                    break;
                int tw = (nWidth * z) >> 8;
                int th = (nHeight * z) >> 8;
                if(tw < 1)
                    tw = 1;
                if(th < 1)
                    th = 1;
                rx = (nWidth << 8) / tw;
                ry = (nHeight << 8) / th;
                for(int f = 0; f < 3; f++)
                {
                    frameX[step] = nWidth - tw >> 1;
                    frameY[step] = nHeight - th;
                    frameWidth[step] = tw;
                    frameHeight[step] = th;
                    imgPixels[step] = new short[tw * th];
                    int dest = 0;
                    ox = 0;
                    oy = 0;
                    source_p = 0;
                    for(int y = 0; y < nHeight; y++)
                    {
                        oy += 256;
                        if(oy >= ry)
                        {
                            // Column f starts f times the new nWidth into the current doubled row.
                            int x = source_p + f * nWidth;
                            int rowStart = dest;
                            int source_x = 0;
                            do
                            {
                                if(source_x >= nWidth)
                                    break;
                                ox += 256;
                                if(ox >= rx)
                                {
                                    if(dest < imgPixels[step].length && x < source.length)
                                        imgPixels[step][dest] = source[x];
                                    dest++;
                                    ox -= rx;
                                }
                                source_x++;
                                x++;
                            } while(true);
                            dest = rowStart + tw;
                            oy -= ry;
                        }
                        // Rows are stepped by the full doubled pitch, whether or not the row was
                        // copied.
                        source_p += tpitch;
                    }

                    System.gc();
                    step++;
                }

                i++;
                source_p += nHeight;
                z -= 256 / len;
            } while(true);
            // Frame numbers run scale-major, so sequences[f][t] = f + 3t; with len 4 each frame is
            // written twice, giving column 1 the run 1,1,4,4,7,7,10,10. Other len values leave the
            // rows null.
            sequences = new byte[3][];
            if(len == 8)
            {
                for(int f = 0; f < 3; f++)
                {
                    sequences[f] = new byte[8];
                    for(int t = 0; t < 8; t++)
                        sequences[f][t] = (byte)(f + t * 3);

                }

            }
            if(len == 4)
            {
                for(int f = 0; f < 3; f++)
                {
                    sequences[f] = new byte[8];
                    for(int t = 0; t < 4; t++)
                    {
                        sequences[f][t << 1] = (byte)(f + t * 3);
                        sequences[f][(t << 1) + 1] = (byte)(f + t * 3);
                    }

                }

            }
            System.gc();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns null only for a negative resno; a failure while reading the header or building the
     * image is printed and the sprite is still returned and cut into an x by y grid.
     */
    public static Sprite load(int x, int y, int resno, int res2, SavageScreen pScreen, int flags)
        throws IOException
    {
        byte palette[] = null;
        // A non-negative res2 names a separate palette resource that replaces the palette stored
        // with the image.
        if(res2 >= 0)
            palette = pScreen.resLoad(res2);
        if(resno < 0)
            return null;
        else
        {
            Sprite s = new Sprite();
            s.pScreen = pScreen;
            s.nFlags = flags;
            pScreen.resSeek(resno);
            try
            {
                // Header fields are read in order: tag and image size as two-byte big-endian
                // values, palette count as one byte, then width and height as two bytes each, then
                // bit depth and colour key as one byte each.
                int tag = pScreen.resReadByte() << 8 | pScreen.resReadByte();
                int imsize = pScreen.resReadByte() << 8 | pScreen.resReadByte();
                int palsize = pScreen.resReadByte();
                s.nWidth = pScreen.resReadByte() << 8 | pScreen.resReadByte();
                s.nHeight = pScreen.resReadByte() << 8 | pScreen.resReadByte();
                s.nBitDepth = pScreen.resReadByte();
                s.nColourKey = pScreen.resReadByte();
                // Tags above 12 store the grid size, which overrides the x and y arguments, and a
                // counted list of frame sequences, each with a length byte.
                if(tag > 12)
                {
                    x = pScreen.resReadByte();
                    y = pScreen.resReadByte();
                    int nCount = pScreen.resReadByte();
                    s.sequences = new byte[nCount][];
                    for(int i = 0; i < nCount; i++)
                    {
                        int nLen = pScreen.resReadByte();
                        s.sequences[i] = pScreen.resReadBytes(nLen);
                    }

                }
                // Cache key with resno in the low 16 bits and res2 in the high 16; res2 of -1 puts
                // 0xFFFF in the high half.
                int idx = resno & 0xffff | (res2 & 0xffff) << 16;
                s.imgSrc = pScreen.cacheFindImage(idx);
                if(s.imgSrc == null)
                {
                    s.pbImage = pScreen.resReadBytes(imsize);
                    if(palette != null)
                        s.pbPalette = palette;
                    else
                        s.pbPalette = pScreen.resReadBytes(palsize * 3);
                    s.imgSrc = SavageScreen.createImageEx(s.nWidth, s.nHeight, s.nBitDepth, s.nColourKey, s.pbImage, s.pbPalette, flags);
                    // The raw bytes are dropped once the image exists; the cache keeps the image
                    // for later loads of the same pair.
                    s.pbImage = null;
                    s.pbPalette = null;
                    pScreen.cacheAddImage(idx, s.imgSrc);
                }
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            // A 96x64 sheet in a 3x2 grid gives 32x32 cells, frameX 0,32,64,0,32,64 and frameY
            // 0,0,0,32,32,32.
            s.nFrames = x * y;
            s.frameX = new int[s.nFrames];
            s.frameY = new int[s.nFrames];
            s.nWidth /= x;
            s.nHeight /= y;
            int j = 0;
            for(int i = 0; i < y; i++)
            {
                for(int l = 0; l < x; l++)
                {
                    s.frameX[j] = l * s.nWidth;
                    s.frameY[j++] = i * s.nHeight;
                }

            }

            return s;
        }
    }

    /**
     * Draws at the fixed-point position in x and y and leaves the clip set to the cell on
     * curGraphics.
     */
    public final void drawFrame(int nFrame)
    {
        boolean bWithAlpha = true;
        // The clip is one cell wide and high, so only the chosen cell of the full sheet shows.
        pScreen.curGraphics.setClip(x >> precision, y >> precision, nWidth, nHeight);
        if(nSequence >= 0)
            nFrame = sequences[nSequence][nFrame];
        // Without flag 0x10 the whole sheet is moved up and left by the cell's origin; with it,
        // the frame's own pixels are drawn, moved right and down by the centring offsets.
        if((nFlags & 0x10) == 0)
            pScreen.curGraphics.drawImage(imgSrc, (x >> precision) - frameX[nFrame], (y >> precision) - frameY[nFrame], Graphics.TOP | Graphics.LEFT);
        else
            pScreen.curDirectGraphics.drawPixels(imgPixels[nFrame], bWithAlpha, 0, frameWidth[nFrame], (x >> precision) + frameX[nFrame], (y >> precision) + frameY[nFrame], frameWidth[nFrame], frameHeight[nFrame], 0, PIXEL_FORMAT);
        numSprites++;
    }

    /**
     * Like drawFrame but with whole-pixel coordinates from the caller; it draws nothing if load
     * found no image and no prescale has run.
     */
    public final void drawEx(int x, int y, int frame, int flags)
    {
        boolean bWithAlpha = true;
        if(imgSrc == null && imgPixels == null)
            return;
        // Flag 8 keeps the caller's clip instead of clipping to one cell.
        if((flags & 8) == 0)
            pScreen.curGraphics.setClip(x, y, nWidth, nHeight);
        if(nSequence >= 0)
            frame = sequences[nSequence][frame];
        if((nFlags & 0x10) == 0)
            pScreen.curGraphics.drawImage(imgSrc, x - frameX[frame], y - frameY[frame], Graphics.TOP | Graphics.LEFT);
        else
            pScreen.curDirectGraphics.drawPixels(imgPixels[frame], bWithAlpha, 0, frameWidth[frame], x + frameX[frame], y + frameY[frame], frameWidth[frame], frameHeight[frame], 0, PIXEL_FORMAT);
        numSprites++;
    }

    public final void setSequence(int n)
    {
        nSequence = n;
    }

    static 
    {
        PIXEL_FORMAT = 4444;
    }
}

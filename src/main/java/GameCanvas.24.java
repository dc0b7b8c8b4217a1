/*
 * Drawing helpers for a canvas that may be shown rotated: clipped tile fills, one-pixel outlines,
 * linear gradient fills, and a per-sprite effect stage for scaling, fading or a moving shine band.
 * All state is static and shared by every caller. resetLayers allocates the parameter slots in
 * barLayout and must run before applyFilter reads them. enableFlag and disableFlag toggle bits in
 * layerFlags, which applyFilter tests in the fixed order scale, fade, shine. applyFilter either
 * draws the result itself and returns null, returns the pixels unchanged, or returns a filled work
 * buffer described by filterWidth, filterHeight and filterAlpha for the caller to draw.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Also a GameListener and a Runnable; every member below is static, so effect and layer state is
 * not held per instance.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable
{
    private static int[] lookupTable;
    static int[] primaryValues;
    static int[] secondaryValues;
    private static int[] workBuffer;
    private static int[] auxValues;
    /**
     * Target of drawGradientRect; drawTiledRect also compares the Graphics it is given against
     * this one.
     */
    public static Graphics screenGraphics = null;
    private static int screenWidth = Config.SCREEN_WIDTH;
    static int screenHeight = Config.SCREEN_HEIGHT;
    private static Image backBuffer2 = null;
    private static Graphics backBufferGraphics = null;
    /**
     * Source pixels copied for every tile by drawTiledRect, read from index 0 with the tile size,
     * or the clipped width for small areas, as scan length.
     */
    private static int[] tilePixels;
    private static boolean layerBufferEnabled = false;
    private static boolean layersReady = false;
    /**
     * Bit n is set by enableFlag(n); applyFilter tests 0x800 (bit 11) for scaling, 0x400 (bit 10)
     * for fading, and 0x100 (bit 8) for shine only while 0x80 (bit 7) is clear.
     */
    static int layerFlags = 0;
    /**
     * Indexed by the same bit numbers; resetLayers allocates only slots 8, 10 and 11, each only
     * when its feature is enabled. Element [0] of each picks the alpha mode: 1 replaces alpha, 2
     * multiplies it, and any other value uses the caller's defaultBlend.
     */
    static int[][] barLayout = null;
    /**
     * Written by applyFilter to describe the buffer it returns: whether it carries alpha, and its
     * width and height after any transform.
     */
    static boolean filterAlpha;
    static int filterWidth;
    static int filterHeight;
    private static Image layerImage = null;
    private static Graphics layerGraphics = null;
    /**
     * Mirrors bits 0 to 4 of layerFlags; enableFlag and disableFlag keep it in step with them.
     */
    private static int layerMask = 0;
    
	/**
	 * Fills a rectangle with repeated copies of tilePixels, limited to its overlap with the
	 * current clip; the clip is narrowed while drawing and restored to its saved value before
	 * returning.
	 */
	public static void drawTiledRect(Graphics graphics, int x1, int y1, int w, int h)
	{
		int gx, gy, gw, gh;
		// Worked example: with screenHeight 320, a rectangle at y1 10 with height 50 maps to gx
		// 260 (320 - 10 - 50) and gy equal to x1, and its width and height are exchanged.
		if( Config.rotated )	// rotated display: swap the axes
		{
			gx = screenHeight - y1 - h;
			gy = x1;
			gw = h;
			gh = w;
		}
		else
		{
			gx = x1;
			gy = y1;
			gw = w;
			gh = h;
		}
				
	    int cx, cy, cw, ch;			
		
		// The clip is saved before it is narrowed, so it can be restored after the tiles are
		// drawn.
		cx = graphics.getClipX();
		cy = graphics.getClipY();
		cw = graphics.getClipWidth();
		ch = graphics.getClipHeight();

		// Intersection with the clip, for example gx 10 and gw 100 against cx 0 and cw 64 gives
		// x1_ 10, x2_ 64 and w_ 54.
		int x1_ = gx; if( x1_ <= cx ) { x1_ = cx; }
		int y1_ = gy; if( y1_ <= cy ) { y1_ = cy; }

		int x2_ = gx + gw; if( x2_ >= cx + cw ) { x2_ = cx + cw; }
		int y2_ = gy + gh; if( y2_ >= cy + ch ) { y2_ = cy + ch; }

		int w_ = x2_ - x1_;
		int h_ = y2_ - y1_;

		// An empty or negative overlap means nothing is visible; returning here happens before the
		// clip is changed, so nothing needs restoring.
		if( w_ <= 0 || h_ <= 0 )
			return;
		
		if( Config.rotated )
			setClipRect(graphics, x1_, y1_, w_, h_, false, screenHeight);
		else
		{
			boolean useScreenBuffer = true;
			if( Config.rotated && graphics != screenGraphics )
				useScreenBuffer = false;
			
			setClipRect(graphics, x1_, y1_, w_, h_, useScreenBuffer, screenHeight);			
		}

		// An overlap smaller than one tile's area is drawn once from the top left of tilePixels;
		// larger ones are covered in tile-size steps.
		if( w_ * h_ < Config.tileSize * Config.tileSize )
		{
			if( Config.rotated )
				drawRgb(graphics, tilePixels, 0, w_, x1_, y1_, w_, h_, true, true, 0, -1, false);			
			else
				drawRgb(graphics, tilePixels, 0, w_, x1_, y1_, w_, h_, true, true, 0, -1, true);
		}
		else
		{
			int ix1 = x1_;
			int iy1 = y1_;
			int ix2 = x1_ + w_;
			int iy2 = y1_ + h_;
			
			// With a tile size of 32 and a 100 by 50 overlap, columns start at offsets 0, 32, 64
			// and 96 and rows at 0 and 32, giving eight draws. Blocks that overhang the right or
			// bottom edge are cut by the clip set above.
			for( int ix = ix1; ix < ix2; ix += Config.tileSize )
			{
				for( int iy = iy1; iy < iy2; iy += Config.tileSize )
				{
					if( Config.rotated )
						drawRgb(graphics, tilePixels, 0, Config.tileSize, ix, iy, Config.tileSize, Config.tileSize, true, true, 0, -1, false);					
					else
						drawRgb(graphics, tilePixels, 0, Config.tileSize, ix, iy, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
				}
			}
		}

		// Restoring the saved clip keeps later drawing on the same Graphics from being limited to
		// this rectangle.
		if( Config.rotated )
			setClipRect(graphics, cx, cy, cw, ch, false, screenHeight);
		else
		{
			boolean useScreenBuffer = true;
			if( Config.rotated && graphics != screenGraphics )
				useScreenBuffer = false;
			
			setClipRect(graphics, cx, cy, cw, ch, useScreenBuffer, screenHeight);			
		}
	}
	
	/**
	 * Outlines a rectangle in a colour whose top byte is its alpha; each edge goes through
	 * drawGradientLine with equal start and end alpha, so every edge has one flat alpha. For
	 * example 0x80FF0000 gives alpha 128 and colour 0xFF0000.
	 */
	static void drawRectOutline(Graphics graphics, int sx, int sy, int width, int height, int color)
	{
		int alpha = color >>> 24;
		color &= 0x00FFFFFF;

		drawGradientLine( graphics,
							sx + 1, sy,
							sx + width, sy,
							color, alpha, alpha );

		drawGradientLine( graphics,
							sx, sy,
							sx, sy + height,
							color, alpha, alpha);
		
      drawGradientLine( graphics,
					        sx + width, sy + height,
                            sx + width, sy,                           
                            color, alpha, alpha );

      drawGradientLine( graphics,
					        sx + width + 1, sy + height,
                            sx, sy + height,                            
                            color, alpha, alpha );
	}

	/**
	 * Drawing call used by applyFilter; it forwards to drawRgb, always reading rgb from index 0,
	 * with the final flag false on a rotated display and true otherwise.
	 */
	private static final void drawPixels(final Graphics graphics, final int[] rgb, final int offset, int scanlength, int x, int y, int width, int height, final boolean processAlpha)
	{
		if( Config.rotated )
			drawRgb(graphics, rgb, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, false);
		else
			drawRgb(graphics, rgb, 0, scanlength, x, y, width, height, processAlpha, true, 0, -1, true);
	}
	
    /**
     * Rebuilds the effect state: clears all flags and the mask, gives each enabled effect its
     * parameter array (shine 6 ints, fade 2, scale 3) and fills in defaults through setupLayer.
     * applyFilter reads these slots without null checks, so this must run before those flags are
     * enabled.
     */
    private static void resetLayers()
    {
        layerFlags = 0;
        barLayout = new int[13][];
        if(Config.shineEnabled)
        {
            barLayout[8] = new int[6];
            setupLayer(8);
        }
        if(Config.fadeEnabled)
        {
            barLayout[10] = new int[2];
            setupLayer(10);
        }
        if(Config.scaleEnabled)
        {
            barLayout[11] = new int[3];
            setupLayer(11);
        }
        // With the layer buffer on, the layer image either shares backBuffer2 and its Graphics, so
        // both names draw into the same image, or is a new screen-sized image.
        if(layerBufferEnabled)
          if(Config.reuseBackBuffer)
          {
              layerImage = backBuffer2;
              layerGraphics = backBufferGraphics;
          } else
          {
              layerImage = Image.createImage(screenWidth, screenHeight);
              layerGraphics = layerImage.getGraphics();
          }
        layerMask = 0;
        layersReady = true;
    }

    /**
     * Writes defaults. Slot 8 gets band start 0, band width 40, white, an absolute start position
     * and shift 8, which gives a peak alpha of 255. Slot 10 gets alpha 255. Slot 11 gets 100
     * percent with alpha -1, the pair applyFilter treats as no scaling. Every [0] is -1, which
     * selects the caller's defaultBlend. Other layer numbers have no parameters.
     */
    private static void setupLayer(int layer)
    {
        switch(layer)
        {
        case 8:
            if(Config.shineEnabled)
            {
                barLayout[8][1] = 0;
                barLayout[8][2] = 40;
                barLayout[8][3] = 0xffffff;
                barLayout[8][4] = 0;
                barLayout[8][5] = 8;
                barLayout[8][0] = -1;
                return;
            }
            break;

        case 10:
            if(Config.fadeEnabled)
            {
                barLayout[10][1] = 255;
                barLayout[10][0] = -1;
                return;
            }
            break;

        case 11:
            if(Config.scaleEnabled)
            {
                barLayout[11][1] = 100;
                barLayout[11][2] = -1;
                barLayout[11][0] = -1;
            }
            break;

        case 0:
        case 1:
        case 7:
        case 9:
        case 12:
        default:
            return;
        }
    }

    /**
     * Sets the layer's bit. When the layer buffer is off, any layer in mask 0x27f (bits 0 to 6 and
     * 9) clears that whole group, including the bit just set. Layers 0 to 4 are also recorded in
     * layerMask. Example: layer 3 with the buffer off sets and then clears value 8 in layerFlags,
     * yet layerMask still gains 8.
     */
    static final void enableFlag(int layer, boolean flag)
    {
        layerFlags |= 1 << layer;
        if(!layerBufferEnabled && ((1 << layer) & 0x27f) != 0)
            layerFlags &= ~0x27f;
        if(((1 << layer) & 0x1f) != 0)
            layerMask |= 1 << layer;
    }

    /**
     * Clears the layer's bit and, for layers 0 to 4, its copy in layerMask.
     */
    static final void disableFlag(int layer, boolean flag)
    {
        layerFlags &= ~(1 << layer);
        if(((1 << layer) & 0x1f) != 0)
            layerMask &= ~(1 << layer);
    }

    /**
     * Applies the first active effect among scale, fade and shine to an ARGB image. Scaling draws
     * in place and returns null. Fade and shine return the work buffer with filterAlpha set. With
     * no active effect, or with an active flag whose feature is disabled, it returns null.
     */
    static final int[] applyFilter(Graphics graphics, int[] pixels, int x, int y, int width, int height, int transform, boolean useAlpha, boolean defaultBlend)
    {
        filterAlpha = useAlpha;
        filterWidth = width;
        filterHeight = height;
        // 0x1d80 covers bits 7, 8, 10, 11 and 12. If any is set, pixels go through
        // Sprite.transform first. Transform bit 4 exchanges width and height, and filterWidth and
        // filterHeight follow, so the caller sees the size after the transform.
        if((layerFlags & 0x1d80) != 0)
        {
            if((transform & 4) != 0)
            {
                filterWidth = height;
                filterHeight = width;
                width = filterWidth;
                height = filterHeight;
            }
            pixels = Sprite.transform(pixels, width, height, transform);
        }
        // Destination for fade and shine, which write width times height entries, and the
        // row-chunk buffer for scaling.
        int[] buffer = Sprite.obtainBuffer(pixels, width, height);
        if((layerFlags & 0x800) != 0)
        {
            if(Config.scaleEnabled)
            {
                boolean blendAlpha;

                switch(barLayout[11][0])
                {
                case 0:
                default:
                    blendAlpha = defaultBlend;
                    break;

                case 1:
                    blendAlpha = false;
                    break;

                case 2:
                    blendAlpha = true;
                    break;
                }

                // 100 percent with alpha -1 is the setupLayer default; the pixels, already
                // transformed if needed, are returned for the caller to draw.
                if(barLayout[11][1] == 100 && barLayout[11][2] == -1)
                    return pixels;
                int scale = barLayout[11][1];
                int alpha = barLayout[11][2];

                int length = pixels.length;
                int outIndex = 0;
                // The destination size is the scaled size plus one, so width 40 at 50 percent
                // gives 21. Nothing is drawn when destW is not positive.
                int destW = width * scale / 100 + 1;
                int destH = height * scale / 100 + 1;
                if(destW > 0)
                {
                    // the scaled image is drawn in chunks of rows that fit into the buffer
                    int destRows = buffer.length / destW;
                    int rowsLeft = destRows;
                    int destY = y;

                    // Fixed-point source steps per destination pixel, scaled by Config.FIXED_SHIFT;
                    // shifting a running sum right by fixedShift gives the source column or row,
                    // which is nearest-neighbour sampling.
                    int stepX = fixedDivide(width << Config.FIXED_SHIFT, destW << Config.FIXED_SHIFT);
                    int stepY = fixedDivide(height << Config.FIXED_SHIFT, destH << Config.FIXED_SHIFT);

                    // A negative alpha copies source pixels with their own alpha, filling from the
                    // last pixel backwards so the bottom rows are flushed first.
                    if(alpha < 0)
                    {
                        // fill from the bottom row upwards
                        int chunkSize = destRows * destW;
                        int lastColumn = (destW - 1) * stepX;
                        // The first chunk flushed is the leftover rows at the bottom. destH 21
                        // with destRows 8 leaves 5 rows drawn at y + 16, then 8 rows at y + 8 and
                        // 8 at y. A zero remainder means destH is an exact multiple, so the first
                        // chunk is full.
                        int chunkRows = destH - destH / destRows * destRows;
                        if(chunkRows == 0)
                            chunkRows = destRows;
                        int drawRows = chunkRows;
                        int bufIndex = chunkRows * destW;
                        int chunkY = y + destH - chunkRows;
                        int row = destH;
                        int srcY = destH * stepY;
                        while(--row >= 0)
                        {
                            srcY -= stepY;
                            // srcIndex stays in fixed point: the source row start scaled up plus
                            // the offset of the last column. Each step subtracts stepX, and
                            // shifting down yields the array index.
                            int srcIndex = ((srcY >> Config.FIXED_SHIFT) * width << Config.FIXED_SHIFT) + lastColumn;
                            int col = destW;
                            while(--col >= 0)
                            {
                                bufIndex--;
                                buffer[bufIndex] = pixels[srcIndex >> Config.FIXED_SHIFT];
                                srcIndex -= stepX;
                            }

                            // When a chunk is full it is drawn, the next chunk is placed destRows
                            // higher, and writing restarts at the end of the buffer.
                            if(--chunkRows == 0)
                            {
                                drawPixels(graphics, buffer, 0, destW, x, chunkY, destW, drawRows, useAlpha);
                                drawRows = destRows;
                                chunkY -= destRows;
                                chunkRows = destRows;
                                bufIndex = chunkSize;
                            }
                        }

                    } else
                    {
                        // Replace mode: source RGB with the fixed alpha from slot [2]. Samples
                        // past the end of pixels become 0, fully transparent.
                        if(!blendAlpha && !useAlpha)
                        {
                            int alphaBits = alpha << 24;
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                        buffer[outIndex++] = alphaBits | pixels[srcIndex] & 0xffffff;
                                    else
                                        buffer[outIndex++] = 0;
                                    srcX += stepX;
                                }

                                // A full chunk is drawn and the buffer is refilled from its start
                                // for the rows below.
                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        } else
                        if(!blendAlpha && useAlpha)
                        {
                            // magenta is the transparent colour key
                            int alphaBits = alpha << 24;
                            // Pixels whose RGB equals the key are written as 0, so they stay
                            // transparent whatever alpha is set.
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                    {
                                        int rgb = pixels[srcIndex] & 0xffffff;
                                        if(rgb != 0xff00ff)
                                            buffer[outIndex++] = alphaBits | rgb;
                                        else
                                            buffer[outIndex++] = 0;
                                    } else
                                    {
                                        buffer[outIndex++] = 0;
                                    }
                                    srcX += stepX;
                                }

                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        } else
                        {
                            // Multiply mode: source alpha times alpha, shifted right by 8. Source
                            // 255 with alpha 128 gives 127.
                            int srcY = 0;
                            for(int row = 0; row < destH; row++)
                            {
                                int rowStart = (srcY >> Config.FIXED_SHIFT) * width;
                                int srcX = 0;
                                for(int col = 0; col < destW; col++)
                                {
                                    int srcIndex = rowStart + (srcX >> Config.FIXED_SHIFT);
                                    if(srcIndex < length)
                                    {
                                        int srcAlpha = pixels[srcIndex] >>> 24;
                                        int scaledAlpha = srcAlpha * alpha >> 8;
                                        buffer[outIndex++] = (scaledAlpha & 0xff) << 24 | pixels[srcIndex] & 0xffffff;
                                    } else
                                    {
                                        buffer[outIndex++] = 0;
                                    }
                                    srcX += stepX;
                                }

                                if(--rowsLeft == 0)
                                {
                                    drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows, true);
                                    destY += destRows;
                                    rowsLeft = destRows;
                                    outIndex = 0;
                                }
                                srcY += stepY;
                            }

                        }
                        // Draws the rows left after the last full chunk; destH 21 with destRows 8
                        // leaves 5 rows at y + 16.
                        if(rowsLeft != destRows)
                            drawPixels(graphics, buffer, 0, destW, x, destY, destW, destRows - rowsLeft, true);
                    }
                }
                // Scaling has already drawn everything, so null tells the caller there is nothing
                // left to draw.
                return null;
            }
        } else
        if((layerFlags & 0x400) != 0)
        {
            if(Config.fadeEnabled)
            {
                boolean blendAlpha;

                switch(barLayout[10][0])
                {
                case 0:
                default:
                    blendAlpha = defaultBlend;
                    break;

                case 1:
                    blendAlpha = false;
                    break;

                case 2:
                    blendAlpha = true;
                    break;
                }

                // The fade alpha is clamped to 0..255 before it is placed in the top byte, so
                // out-of-range settings cannot spill into other bits.
                int count = width * height;
                int alpha = barLayout[10][1];

                if(alpha < 0)
                    alpha = 0;
                if(alpha > 255)
                    alpha = 255;
                alpha &= 0xff;

                if(blendAlpha)
                {
                    // Multiplies each source alpha by the fade alpha; 200 with 128 gives 200 * 128
                    // >> 8 = 100.
                    while(--count >= 0) 
                    {
                        int srcAlpha = pixels[count] >>> 24;
                        srcAlpha = srcAlpha * alpha >> 8;
                        buffer[count] = pixels[count] & 0xffffff | (srcAlpha & 0xff) << 24;
                    }
                } else
                {
                    if(useAlpha)
                    {
                        // Replace mode that keeps the magenta colour key transparent by writing 0
                        // for key pixels.
                        int alphaBits = alpha << 24;
                        while(--count >= 0) 
                            if((pixels[count] & 0xffffff) != 0xff00ff)
                                buffer[count] = pixels[count] & 0xffffff | alphaBits;
                            else
                                buffer[count] = 0;

                    } else
                    {
                        int alphaBits = alpha << 24;
                        while(--count >= 0) 
                            buffer[count] = pixels[count] & 0xffffff | alphaBits;

                    }
                }
                // Every fade path writes explicit alpha into the buffer, so the caller must draw
                // it with alpha on.
                filterAlpha = true;
                return buffer;
            }
        } else
        if((layerFlags & 0x80) == 0 && (layerFlags & 0x100) != 0 && Config.shineEnabled)
        {
            boolean blendAlpha;

            switch(barLayout[8][0])
            {
            case 0:
            default:
                blendAlpha = defaultBlend;
                break;

            case 1:
                blendAlpha = false;
                break;

            case 2:
                blendAlpha = true;
                break;
            }
            if(Config.shineEnabled)
            {
                // Slot 8 holds band start [1], band width [2], colour [3], a relative-position
                // flag [4] and shift [5]. The peak alpha is (1 << shift) - 1, which is 255 for
                // shift 8.
                int boneIndexA = barLayout[8][1];
                int boneIndexB = barLayout[8][2];
                int color = barLayout[8][3] & 0xffffff;
                int shift = barLayout[8][5];
                int alpha = (1 << shift) - 1;
                int index = 0;
                // A nonzero [4] makes [1] the band's centre on screen. For example [1] 100, x 60
                // and width 40 give a start of 20, so the band covers columns 21 to 59, centred on
                // screen column 100.
                if(barLayout[8][4] != 0)
                {
                    boneIndexA -= x;
                    boneIndexA -= boneIndexB >> 1;
                }
                // The source image is drawn first; the returned buffer is a colour overlay for the
                // caller to draw on top of it.
                drawPixels(graphics, pixels, 0, width, x, y, width, height, true);
                if(!blendAlpha)
                {
                    for(int row = 0; row < height; row++)
                    {
                        for(int col = 0; col < width; col++)
                        {
                            int bandAlpha = 0;
                            // Only columns strictly inside the band, on pixels with nonzero alpha,
                            // get alpha, falling from the peak at the centre. With start 0 and
                            // width 40: column 10 gives (2560 - 1) / 20 = 127 and alpha 128; the
                            // centre, column 20, gives -1 / 20 = 0 under Java truncation and alpha
                            // 255.
                            if(col > boneIndexA && col < boneIndexA + boneIndexB && (pixels[index] & 0xff000000) != 0)
                            {
                                int dist = col - (boneIndexA + (boneIndexB >> 1));
                                if(dist < 0)
                                    dist = -dist;
                                dist = (dist << shift) - 1;
                                dist /= boneIndexB >> 1;
                                bandAlpha = alpha - dist;
                            }
                            // Pixels outside the band or fully transparent get the band colour
                            // with alpha 0.
                            buffer[index] = color | (bandAlpha & 0xff) << 24;
                            index++;
                        }

                    }

                } else
                {
                    for(int row = 0; row < height; row++)
                    {
                        for(int col = 0; col < width; col++)
                        {
                            int bandAlpha = 0;
                            if(col > boneIndexA && col < boneIndexA + boneIndexB && (pixels[index] & 0xff000000) != 0)
                            {
                                int dist = col - (boneIndexA + (boneIndexB >> 1));
                                if(dist < 0)
                                    dist = -dist;
                                // Multiply variant, without the -1: column 10 gives 2560 / 20 =
                                // 128 and band alpha 127, which a source alpha of 255 then scales
                                // to 255 * 127 >> 8 = 126.
                                dist <<= shift;
                                dist /= boneIndexB >> 1;
                                bandAlpha = alpha - dist;
                            }
                            int srcAlpha = pixels[index] >>> 24;
                            srcAlpha = srcAlpha * bandAlpha >> 8;
                            buffer[index] = color | (srcAlpha & 0xff) << 24;
                            index++;
                        }

                    }

                }
                filterAlpha = true;
                return buffer;
            }
            return null;
        }
        // Also reached when the fade or scale flag is set but its feature is disabled.
        return null;
    }

    /**
     * Fills a rectangle on screenGraphics with a linear gradient, one line per column or row.
     * Direction 4 starts the start colour at the right edge, 8 at the left, 16 at the bottom and
     * 32 at the top; any other value draws nothing. The size along the gradient minus one is a
     * divisor, so it must be at least 2 pixels.
     */
    public static void drawGradientRect(int originX, int originY, int rectWidth, int rectHeight, int startColor, int endColor, int direction)
    {
		final int r1, g1, b1;
		final int r2, g2, b2;
		
	    r1 = (startColor >> 16) & 0xff;
        g1 = (startColor >> 8) & 0xff;
        b1 = startColor & 0xff;
        r2 = (endColor >> 16) & 0xff;
        g2 = (endColor >> 8) & 0xff;
        b2 = endColor & 0xff;
		
        int rd = r2 - r1;
        int gd = g2 - g1;
        int bd = b2 - b1;

        int maxX = originX + rectWidth - 1;
        int maxY = originY + rectHeight - 1;

        // Channels are kept in 16.16 fixed point. Black to 0xFF0000 across 256 columns gives dist
        // 255 and dr (255 << 16) / 255 = 65536, so red rises by exactly one per column and reaches
        // 255 in the last column.
        int r = r1 << 16;
        int g = g1 << 16;
        int b = b1 << 16;

        if (direction == 4)     {
            int dist = maxX - originX;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16) / dist;
            int db = (bd << 16) / dist;
            for (int cx = maxX; cx >= originX; --cx) {
                // Shifting right by 16 drops each channel's fraction; alpha is always forced to
                // opaque.
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, cx, originY, cx, maxY);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 8)     {
            int dist = maxX - originX;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16) / dist;
            int db = (bd << 16) / dist;
            for (int cx = originX; cx <= maxX; ++cx) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, cx, originY, cx, maxY);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 16)     {
            int dist = maxY - originY;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16)  / dist;
            int db = (bd << 16) / dist;
            for (int cy = maxY; cy >= originY; --cy) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, originX, cy, maxX, cy);
                r += dr;
                g += dg;
                b += db;
            }
        } else if (direction == 32)     {
            int dist = maxY - originY;
            int dr = (rd << 16) / dist;
            int dg = (gd << 16)  / dist;
            int db = (bd << 16) / dist;
            for (int cy = originY; cy <= maxY; ++cy) {
                screenGraphics.setColor(0xff000000 | (r >> 16 << 16) | (g >> 16 << 8) | (b >> 16));
                drawLineMirrored(screenGraphics, originX, cy, maxX, cy);
                r += dr;
                g += dg;
                b += db;
            }
        }
    }

}

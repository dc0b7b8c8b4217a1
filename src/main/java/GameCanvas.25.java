/*
 * Draws gradient shapes on a MIDP Canvas by building ARGB pixels in a shared int buffer taken from
 * Sprite and passing them to drawRgb with alpha processing on. fillGradientRect interpolates each
 * channel in 16.16 fixed point along one axis and repeats each colour across the other axis,
 * drawing in strips when the buffer is too small; it always targets the static screenGraphics,
 * which must be set first. drawGradientLine steps along the line's major axis, splitting coverage
 * between two neighbouring pixels while its alpha fades between two end values.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable {
  /**
   * Drawing target used by fillGradientRect; it is never assigned in this class, so callers must
   * set it first.
   */
  public static Graphics screenGraphics = null;
  private static int[] pixelBuffer;

  // draw gradient rectangle; align 4/8 blend along the width, 16/32 along the height, 4/16 swap the colours
  private static void fillGradientRect(int x, int y, int width, int height, int color0, int color1, int align) {
    int gradientLen = width;
    int paintLen = height;
    if (align == 16 || align == 32) {
      gradientLen = height;
      paintLen = width;
    }
    int temp;
    if (align == 4) {
      temp = color0;
      color0 = color1;
      color1 = temp;
    } else if (align == 16) {
      temp = color0;
      color0 = color1;
      color1 = temp;
    }
    int[] iArr = Sprite.acquireBuffer(null);
    // Only as many lines as fit in the buffer are built; e.g. a 4096-entry buffer and gradientLen
    // 100 give 40 lines, and the loops at the end draw that strip repeatedly until paintLen is
    // covered.
    int paintread = paintLen;
    if (paintLen >= iArr.length / gradientLen) {
      paintread = iArr.length / gradientLen;
    }
    int a0 = color0 >>> 24;
    int r0 = (color0 >> 16) & 255;
    int g0 = (color0 >> 8) & 255;
    int b0 = color0 & 255;
    // per-step colour deltas in 16.16 fixed point
    int step = ((color1 >>> 24) - a0 << 16) / (gradientLen - 1);
    int rStep = (((color1 >> 16) & 255) - r0 << 16) / (gradientLen - 1);
    int gStep = (((color1 >> 8) & 255) - g0 << 16) / (gradientLen - 1);
    int bStep = ((color1 & 255) - b0 << 16) / (gradientLen - 1);
    int counter = 0;
    int xStep = 1;
    if (align == 4 || align == 8) {
      // colours change along a row, so each colour is written down a column
      xStep = width;
      // Moves back to the top of the next column: with width 3 and paintread 2, writes land at 0
      // and 3, index reaches 6, and adding -5 gives 1.
      counter = (-width * paintread) + 1;
    }
    int index = 0;
    int x0 = a0 << 16;
    int r1 = r0 << 16;
    int g1 = g0 << 16;
    int b1 = b0 << 16;
    for (int k = 0; k < gradientLen; k++) {
      int i2 = paintread;
      while (true) {
        i2--;
        if (i2 < 0) {
          break;
        }
        iArr[index] = color0;
        index += xStep;
      }
      x0 += step;
      r1 += rStep;
      g1 += gStep;
      b1 += bStep;
      // Repacks the integer parts of the fixed-point channels; shifting alpha left 8 moves its
      // bits 16-23 into 24-31.
      color0 = (x0 << 8) & -16777216;
      int r2 = r1 & 16711680;
      int g2 = (g1 >> 8) & 65280;
      int b2 = (b1 >> 16) & 255;
      color0 |= r2;
      color0 |= g2;
      color0 |= b2;
      index += counter;
    }
    if (align == 4 || align == 8) {
      while (paintLen > 0) {
        // Every strip reuses the same buffer; the last one is clipped to the rows still left.
        drawRgb(screenGraphics, iArr, 0, width, x, y, width, paintread <= paintLen ? paintread : paintLen, true, true, 0, -1, true);
        paintLen -= paintread;
        y += paintread;
      }
      return;
    }
    if (align == 16 || align == 32) {
      while (paintLen > 0) {
        // Here each buffer row of paintread entries holds one colour, so the buffer is drawn as
        // paintread columns by height rows.
        drawRgb(screenGraphics, iArr, 0, paintread, x, y, paintread <= paintLen ? paintread : paintLen, height, true, true, 0, -1, true);
        paintLen -= paintread;
        x += paintread;
      }
    }
  }

  // draw anti-aliased line whose alpha fades from lineColor0 to lineColor1
  private static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int lineRGB, int lineColor0, int lineColor1) {
    int dx = x1 - x0;
    int dy = y1 - y0;
    // Steps along the longer axis so every step advances the minor axis by at most one pixel.
    if ((dx >= 0 ? dx : -dx) > (dy >= 0 ? dy : -dy)) {
      // Swapping makes x increase; the alpha ends are swapped too so the fade keeps its direction.
      if (x1 < x0) {
        int temp = x0;
        x0 = x1;
        x1 = temp;
        temp = y0;
        y0 = y1;
        y1 = temp;
        temp = lineColor0;
        lineColor0 = lineColor1;
        lineColor1 = temp;
      }
      int dx2 = x1 - x0;
      int dy2 = y1 - y0;
      int dyPerDx = 0;
      if (dx2 != 0) {
        dyPerDx = (dy2 << 16) / dx2;
      }
      int y = y0 << 16;
      y += dyPerDx;
      int ex = x1;
      int ey = 0;
      if (dx2 != 0) {
        ey = ((lineColor1 - lineColor0) << 16) / dx2;
      }
      int[] iArr = Sprite.acquireBuffer(null);
      int color = lineColor0 << 16;
      int px = x0;
      while (px < ex) {
        // Integer row and 16-bit fraction; pixel ey2 gets coverage 1 minus the fraction, the one
        // below gets the fraction.
        int ey2 = y >> 16;
        int py = y & 65535;
        int pyc = 65535 - py;
        // split the coverage between the two pixels straddling the line
        iArr[0] = ((pyc >> 8) * color) & -16777216 | lineRGB;
        // Coverage (0-255) times the 16.16 alpha leaves the scaled alpha in the top byte; any
        // alpha bits in lineRGB would be ORed into it.
        iArr[1] = ((py >> 8) * color) & -16777216 | lineRGB;
        // Draws the two values as a one-pixel-wide column spanning rows ey2 and ey2+1.
        drawRgb(g, iArr, 0, 1, px, ey2, 1, 2, true, true, 0, -1, true);
        y += dyPerDx;
        color += ey;
        px++;
      }
      return;
    }
    if (y1 < y0) {
      int temp = x0;
      x0 = x1;
      x1 = temp;
      temp = y0;
      y0 = y1;
      y1 = temp;
      temp = lineColor0;
      lineColor0 = lineColor1;
      lineColor1 = temp;
    }
    int dx2 = x1 - x0;
    int dy2 = y1 - y0;
    int dxPerDy = 0;
    if (dy2 != 0) {
      dxPerDy = (dx2 << 16) / dy2;
    }
    int x = x0 << 16;
    x += dxPerDy;
    int ey = y1;
    int ex = 0;
    if (dy2 != 0) {
      ex = ((lineColor1 - lineColor0) << 16) / dy2;
    }
    int color = lineColor0 << 16;
    // This branch writes two entries into Sprite.scratchLine rather than the acquired buffer.
    int[] iArr = Sprite.scratchLine;
    int px = y0;
    while (px < ey) {
      int ey2 = x >> 16;
      int py = x & 65535;
      int pxc = 65535 - py;
      iArr[0] = ((pxc >> 8) * color) & -16777216 | lineRGB;
      iArr[1] = ((py >> 8) * color) & -16777216 | lineRGB;
      // In the steep case the pair is drawn side by side, at columns ey2 and ey2+1 of row px.
      drawRgb(g, iArr, 0, 2, ey2, px, 2, 1, true, true, 0, -1, true);
      x += dxPerDy;
      color += ex;
      px++;
    }
  }

  /**
   * Calls Canvas's own implementation directly, bypassing any override.
   */
  private int super$getWidth() {
    return super.getWidth();
  }

  private int super$getHeight() {
    return super.getHeight();
  }
}

/*
 * Wraps and draws text, and turns a vector into one of eight directions, for a canvas that also
 * implements GameListener and Runnable. drawWrappedText gets line breaks from a sprite and
 * rebuilds the string with newlines, moving punctuation across line ends. It then draws the result
 * through the shared screenGraphics, changing sprites[153] for the duration. directionOf converts
 * (dx, dy) to an angle in angleScale units, using a lazily built table when Config.useAngleTable
 * is set, and rounds that angle to an octant.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameListener, Runnable
{
   private static int[] pixelBuffer;
   private static int currentLevel;
   private static boolean fontLoaded;
   private static int[] columnY;
   private static int[] angleTableC;
   private static String currentTitle;
   public static Sprite[] sprites;
   public static Graphics screenGraphics = null;
   /**
    * A ratio of the smaller to the larger component is scaled to 0..ANGLE_STEPS, so the table
    * needs ANGLE_STEPS + 1 entries.
    */
   static final int ANGLE_STEPS = 1 << Config.ANGLE_STEP_BITS;
   private static int[] randomTableC;
   /**
    * Quarter, half, three-quarter and full turn in angleScale units; with angleScale 360 these are
    * 90, 180, 270 and 360.
    */
   private static int angle90 = 90 * ((GameCanvas) null).angleScale / 360;
   private static int angle180 = 180 * ((GameCanvas) null).angleScale / 360;
   private static int angle270 = 270 * ((GameCanvas) null).angleScale / 360;
   private static int angle360 = 360 * ((GameCanvas) null).angleScale / 360;

   private static void drawWrappedText(String text, Sprite sprite, int left, int x, int y,
                                        int maxWidth, int colour, int anchor)
   {
      // The mode of sprites[153] is saved and forced to 0 while drawing, then restored at the end.
      int savedOverlay = sprites[153].getMode();
      sprites[153].setMode(0);
      int savedState = sprite.getColour();
      // A zero or negative colour keeps the sprite's current colour.
      if (colour > 0)
      {
         Sprite sprite2 = sprite;
         sprite.colour = colour;
      }
      Graphics graphics = screenGraphics;
      int width = maxWidth;
      Sprite sprite2 = sprite;
      String source = text;
      String result = "";
      Object object = null;
      String carry = "";
      short start = 0;
      String wrapText = source;
      Sprite spriteCopy = sprite2;
      // breaks[0] is the line count; each line takes two entries, or three with
      // Capabilities.styledLines, and the entry at i * stride + 1 is where line i ends.
      short[] breaks = sprite2.computeLineBreaks(wrapText, width, false);
      for (int i = 0; i < breaks[0]; i++)
      {
         // A newline is added between lines unless the source already has '\n' at that point.
         if (start != 0 && (start >= source.length() || source.charAt(start) != '\n'))
         {
            result = result + "\n";
         }
         String segment = carry + source.substring(start,
               breaks[(Capabilities.styledLines ? i * 3 : i << 1) + 1]);
         carry = "";
         char first = segment.charAt(0);
         if (result.length() > 0)
         {
            if (segment.length() == 1)
            {
               // A lone punctuation mark replaces the newline just added, so it stays on the
               // previous line, and the break follows it.
               if (isOpeningPunctuation(first) || isClosingPunctuation(first))
               {
                  String head = result.substring(0, result.length() - 1);
                  result = head + segment + "\n";
               }
               else
               {
                  result += segment;
               }
            }
            else
            {
               String head;
               // A closing mark at the start of a line moves back to the previous line: with p a
               // closing mark, "ab\n" plus "pcd" becomes "abp\ncd".
               if (isClosingPunctuation(first))
               {
                  head = result.substring(0, result.length() - 1);
                  String punct = segment.substring(0, 1);
                  String tail = segment.substring(1, segment.length());
                  result = head + punct + "\n" + tail;
               }
               else
               {
                  result += segment;
               }
               char last;
               // An opening mark ending a line is removed and carried to the front of the next
               // segment, so it is never left at a line end.
               if (isOpeningPunctuation(last = result.charAt(result.length() - 1)))
               {
                  carry = result.substring(result.length() - 1, result.length());
                  result = result.substring(0, result.length() - 1);
               }
            }
         }
         else
         {
            result += segment;
         }
         start = breaks[(Capabilities.styledLines ? i * 3 : i << 1) + 1];
      }
      sprite.drawString(graphics, result, x, y, anchor);
      Sprite overlaySprite;
      (overlaySprite = sprites[153]).colour = savedState;
      sprites[153].setMode(savedOverlay);
   }

   // Returns the octant (0..7) of the direction (dx, dy).
   public static int directionOf(int dxParam, int dyParam)
   {
      int octant;
      // octant is an eighth of a turn and sixteenth is half of that; adding sixteenth before
      // dividing rounds to the nearest octant.
      int sixteenth = (octant = angle90 / 2) / 2;
      int dy = dyParam;
      int dx = dxParam;
      int angle;
      if (Config.useAngleTable)
      {
         // The table is built on the first call and reused afterwards.
         if (randomTableC == null)
         {
            randomTableC = new int[ANGLE_STEPS + 1];
            for (int i = 0; i < ANGLE_STEPS + 1; i++)
            {
               randomTableC[i] = angleFromRatio(ANGLE_STEPS, i);
            }
         }
         // A vertical vector maps by the sign of dy, and (0, 0) yields angle 0, so direction 0.
         if (dx == 0)
         {
            angle = dy > 0 ? angle90 : (dy == 0 ? 0 : angle270);
         }
         else if (dx > 0)
         {
            if (dy >= 0)
            {
               // The smaller component is divided by the larger, so the index stays in
               // 0..ANGLE_STEPS and the divisor is positive; dx 10, dy 5 with ANGLE_STEPS 256
               // gives index 128.
               if (dx >= dy)
               {
                  int idx = dy * ANGLE_STEPS / dx;
                  angle = randomTableC[idx];
               }
               else
               {
                  int idx = dx * ANGLE_STEPS / dy;
                  // Beyond the diagonal the swapped ratio is used and mirrored off the quarter
                  // turn.
                  angle = angle90 - randomTableC[idx];
               }
            }
            else
            {
               int idx = -dy;
               if (dx >= idx)
               {
                  int idx2 = idx * ANGLE_STEPS / dx;
                  angle = angle360 - randomTableC[idx2];
               }
               else
               {
                  int idx2 = dx * ANGLE_STEPS / idx;
                  angle = angle270 + randomTableC[idx2];
               }
            }
         }
         else
         {
            // Negative dx covers the half turn from angle90 to angle270.
            int idx = -dx;
            if (dy >= 0)
            {
               if (idx >= dy)
               {
                  int idx2 = dy * ANGLE_STEPS / idx;
                  angle = angle180 - randomTableC[idx2];
               }
               else
               {
                  int idx2 = idx * ANGLE_STEPS / dy;
                  angle = angle90 + randomTableC[idx2];
               }
            }
            else
            {
               int idx2 = -dy;
               if (idx >= idx2)
               {
                  int idx3 = idx2 * ANGLE_STEPS / idx;
                  angle = angle180 + randomTableC[idx3];
               }
               else
               {
                  int idx3 = idx * ANGLE_STEPS / idx2;
                  angle = angle270 - randomTableC[idx3];
               }
            }
         }
      }
      else
      {
         // Without the table the angle comes straight from dx and dy.
         angle = angleFromRatio(dx, dy);
      }
      int angleValue = angle;
      int remainder;
      int sector;
      // With angleScale 360, angle 30 gives 52 / 45 = 1, and angle 350 gives 372 % 360 = 12, so 0.
      return (sector = (remainder = (angleValue + sixteenth) % angle360) / octant) % 8;
   }

   private static void setLevel(int level)
   {
      // Key and input state are cleared before the new level is stored and fontLoaded is set.
      clearKeys();
      resetInput();
      currentLevel = level;
      fontLoaded = true;
   }
}

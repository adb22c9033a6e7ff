package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance fills only the fields its constructor and role use, and the rest keep Java
 * defaults (zero, false, null). Some code relies on those defaults: drawAccessory's timer x0 and
 * updateAnimation's first random wait both start from zero.
 */
public final class Sprite
{
  /**
   * Rows are indexed [y][x]. Pixels of the key colour stay 0, so drawRGB with alpha processing
   * skips them. In the arm role the three rows hold the move lists read by advanceKeyframe
   * instead.
   */
  public int[][] pixels;       // Source bitmap (ARGB pixels)
  public short  width;
  public short  height;
  /**
   * Textured role: a bufferWidth by bufferHeight square that the triangles are filled into.
   * Background role: an x, y pair per child. Multi-part role: each part's unscaled offset pair.
   */
  public int[]  frameBuffer;   // Rendered scanline buffer
  /**
   * Equal to bufferHeight; both are the longer bitmap side times the constructor's scalar.
   */
  private short bufferWidth;
  public short  bufferHeight;
  /**
   * Textured role: an angle in sine-table steps, 512 to a full turn. Physics body role: the x
   * position with 16 fractional bits. Other roles reuse it as a height or a limit.
   */
  public int    rotation;
  /**
   * Set by any change to the angle or the corner offsets. drawSprite then fills the buffer again
   * before drawing; while it is clear, the existing buffer is drawn as it is.
   */
  public boolean dirty;        // Dirty-flag (recalc geometry if true)
  /**
   * Entries 0..7 are the four corners as x, y pairs with 12 fractional bits, centred on the bitmap
   * middle, in the order top-left, top-right, bottom-right, bottom-left. Entries 8..15 are the
   * matching texture coordinates, where 4096 is the far edge of the bitmap.
   */
  public int[]  points;            // Raw polygon vertices followed by texture coordinates
  /**
   * rebuildPoints rewrites the first eight entries; the last eight keep the texture coordinates
   * the constructor copied in once.
   */
  private int[] transformedPoints; // Post rotation/scale/offset vertices
  /**
   * Added after scaling and before rotation, so each offset turns with the sprite; drawLimb uses
   * them to move the corners onto arbitrary points.
   */
  public int[]  pointOffsets;      // Per vertex offset deltas
  /**
   * While filling, clipMaxX collects the largest y, clipMinY the smallest y and clipMaxY the
   * smallest x, all with 12 fractional bits. redrawScanlines uses the y range to clear rows, and
   * drawSprite uses the smallest x and y to crop. Physics bodies reuse clipMaxX as their previous
   * y and clipMaxY as their last y displacement.
   */
  public int    clipMaxY;
  private int   clipMinY;
  public int    clipMaxX;
  /**
   * Textured role: one zero row, copied over frameBuffer rows to clear them. Scaled-bitmap role:
   * the resampled image. Background role: six streaks of x, y and speed. Multi-part role: the
   * current part offsets after setScale.
   */
  public int[]  scanlineBuffer;
  /**
   * 4096 means unit size. Other roles reuse it as the bitmap width, the mass value, the link rest
   * length, the world's pixel scale or the font height.
   */
  public int    scale;
  public int    flipState;
  /**
   * Working copies of the current triangle, filled and sorted by drawTriangle; each Back field is
   * the texture coordinate that travels with its vertex. Other roles reuse several of these names
   * for positions, sizes and counters.
   */
  public int    x0;
  public int    y0;
  private int   x0Back;
  private int   y0Back;
  public int    x1;
  private int   y1;
  public int    x1Back;
  public int    y1Back;
  public int    x2;
  public int    y2;
  public int    x2Back;
  public int    y2Back;

  /**
   * 512 entries cover a full turn, peaking at 4096 at index 128 and reaching -4096 at index 384.
   * sine masks its index to 0..511, and cosine reads a quarter turn earlier.
   */
  private static final int[] sineTable = {0, 50, 100, 150, 200, 251, 301, 351, 401, 451, 501, 551, 601, 650, 700, 749, 799, 848, 897, 946,
    995, 1043, 1092, 1140, 1189, 1237, 1284, 1332, 1379, 1427, 1474, 1520, 1567, 1613, 1659, 1705, 1751,
    1796, 1841, 1886, 1930, 1975, 2018, 2062, 2105, 2148, 2191, 2233, 2275, 2317, 2358, 2399, 2439, 2480,
    2519, 2559, 2598, 2637, 2675, 2713, 2750, 2787, 2824, 2860, 2896, 2931, 2966, 3000, 3034, 3068, 3101,
    3134, 3166, 3197, 3229, 3259, 3289, 3319, 3348, 3377, 3405, 3433, 3460, 3487, 3513, 3538, 3563, 3588,
    3612, 3635, 3658, 3680, 3702, 3723, 3744, 3764, 3784, 3803, 3821, 3839, 3856, 3873, 3889, 3904, 3919,
    3933, 3947, 3960, 3973, 3985, 3996, 4007, 4017, 4026, 4035, 4043, 4051, 4058, 4065, 4071, 4076, 4080,
    4084, 4088, 4091, 4093, 4094, 4095, 4096, 4095, 4094, 4093, 4091, 4088, 4084, 4080, 4076, 4071, 4065,
    4058, 4051, 4043, 4035, 4026, 4017, 4007, 3996, 3985, 3973, 3960, 3947, 3933, 3919, 3904, 3889, 3873,
    3856, 3839, 3821, 3803, 3784, 3764, 3744, 3723, 3702, 3680, 3658, 3635, 3612, 3588, 3563, 3538, 3513,
    3487, 3460, 3433, 3405, 3377, 3348, 3319, 3289, 3259, 3229, 3197, 3166, 3134, 3101, 3068, 3034, 3000,
    2966, 2931, 2896, 2860, 2824, 2787, 2750, 2713, 2675, 2637, 2598, 2559, 2519, 2480, 2439, 2399, 2358,
    2317, 2275, 2233, 2191, 2148, 2105, 2062, 2018, 1975, 1930, 1886, 1841, 1796, 1751, 1705, 1659, 1613,
    1567, 1520, 1474, 1427, 1379, 1332, 1284, 1237, 1189, 1140, 1092, 1043, 995, 946, 897, 848, 799, 749,
    700, 650, 601, 551, 501, 451, 401, 351, 301, 251, 200, 150, 100, 50, 0, -50, -100, -150, -200, -251,
    -301, -351, -401, -451, -501, -551, -601, -650, -700, -749, -799, -848, -897, -946, -995, -1043, -1092,
    -1140, -1189, -1237, -1284, -1332, -1379, -1427, -1474, -1520, -1567, -1613, -1659, -1705, -1751, -1796,
    -1841, -1886, -1930, -1975, -2018, -2062, -2105, -2148, -2191, -2233, -2275, -2317, -2358, -2399, -2439,
    -2480, -2519, -2559, -2598, -2637, -2675, -2713, -2750, -2787, -2824, -2860, -2896, -2931, -2966, -3000,
    -3034, -3068, -3101, -3134, -3166, -3197, -3229, -3259, -3289, -3319, -3348, -3377, -3405, -3433, -3460,
    -3487, -3513, -3538, -3563, -3588, -3612, -3635, -3658, -3680, -3702, -3723, -3744, -3764, -3784, -3803,
    -3821, -3839, -3856, -3873, -3889, -3904, -3919, -3933, -3947, -3960, -3973, -3985, -3996, -4007, -4017,
    -4026, -4035, -4043, -4051, -4058, -4065, -4071, -4076, -4080, -4084, -4088, -4091, -4093, -4094, -4095,
    -4096, -4095, -4094, -4093, -4091, -4088, -4084, -4080, -4076, -4071, -4065, -4058, -4051, -4043, -4035,
    -4026, -4017, -4007, -3996, -3985, -3973, -3960, -3947, -3933, -3919, -3904, -3889, -3873, -3856, -3839,
    -3821, -3803, -3784, -3764, -3744, -3723, -3702, -3680, -3658, -3635, -3612, -3588, -3563, -3538, -3513,
    -3487, -3460, -3433, -3405, -3377, -3348, -3319, -3289, -3259, -3229, -3197, -3166, -3134, -3101, -3068,
    -3034, -3000, -2966, -2931, -2896, -2860, -2824, -2787, -2750, -2713, -2675, -2637, -2598, -2559, -2519,
    -2480, -2439, -2399, -2358, -2317, -2275, -2233, -2191, -2148, -2105, -2062, -2018, -1975, -1930, -1886,
    -1841, -1796, -1751, -1705, -1659, -1613, -1567, -1520, -1474, -1427, -1379, -1332, -1284, -1237, -1189,
    -1140, -1092, -1043, -995, -946, -897, -848, -799, -749, -700, -650, -601, -551, -501, -451, -401, -351,
    -301, -251, -200, -150, -100, -50};

  // --- Palette: pairs of [line count, RGB colour] ---------------------------
  public static int[] palette = {
    32, 16397575,
    5,  16744731,
    3,  16759835,
    9,  16744731,
    15, 16759835,
    9,  16645989,
    2,  16762823,
    12, 16777215
  };

  /**
   * Supplies the sky jitter and the streak placement in the background role, and the accessory
   * timer in the fighter role.
   */
  public Random random;
  public Image shadowImage;
  /**
   * Sky role: climbs from -10 to 10 to push the bands down, and -10 also means no jitter.
   * Multi-part role: the current frame index. Fighter role: the count of consecutive vertical
   * moves.
   */
  public byte animFrame;
  /**
   * Background role: the number of one-pixel rows in the band image. Multi-part role: the calls
   * spent on the current frame. Fighter role: a counter that flips toggle every 4 draws.
   */
  public byte frameCount;
  public Image[] frames;
  /**
   * Background role: 1 zooms in and 0 zooms out. Multi-part role: the number of parts listed per
   * frame. Fighter role: 0 or 1, choosing between two sets of body parts.
   */
  public byte toggle;
  /**
   * Background role: the zoom step, 0..6. Multi-part role: the number of animation frames, 0 for a
   * static sprite. Fighter role: the vertical stance, 0..2.
   */
  public byte stance;
  /**
   * Background role: sky mode is on. Arm role: true for the front arm, which has three hands. Link
   * role: the link has been taut once and is now always rigid. Rope role: a copy of link 0's flag.
   */
  public boolean finished;
  public Sprite[] children;
  /**
   * Background role: which bg_N.txt was loaded. Body role: the number of limits in joints.
   * Multi-part role: the number of parts. Arm role: the character type. Fighter role: the lean,
   * 0..2. Rope role: the direction of the end's last x motion, 1 or -1.
   */
  public byte partCount;
  public Random partRandom;
  public boolean active;
  /**
   * The inverse mass with 16 fractional bits, computed as 2^32 divided by the mass value. The link
   * solver moves each end in proportion to it, so heavier bodies move less.
   */
  public long mass;
  /**
   * Body role: the acceleration worked out from the force in integrate. World role: velocityY
   * holds the leftover simulation time carried between calls.
   */
  public long velocityX;
  public long velocityY;
  /**
   * The sum of forces for the current step; resetForces clears it at the start of each step.
   */
  public long forceX;
  public long forceY;
  /**
   * Added into the force once, at the next integrate, and then zeroed.
   */
  public long impulseX;
  public long impulseY;
  /**
   * Body role: box limits, with room for 4. Arm role: the limb sprites, with hand sprites from
   * index 2. Multi-part role: the scaled-bitmap parts.
   */
  public Sprite[] joints;
  /**
   * Fighter role: the stack of pending states for updateState. Multi-part role: a per-part flag.
   */
  public byte[] stack;

  // Arm connection points, one row per body type (x, y pairs)
  public static int[][] armPoints = {
    {0, 0, -1966, 15400, 0, 30146},
    {0, 0, -2300, 18019, 0, 35271}
  };

  /**
   * Arm role: its physics world. Fighter role: the background sprite, read for position and zoom.
   * Rope role: the last rope body, which is the loose end.
   */
  public Sprite world;
  /**
   * Link role: the first body. Rope role: the physics world. Fighter role: the multi-part body
   * sprite.
   */
  public Sprite skeleton;
  /**
   * Link role: the second body. Arm role: the background sprite. Rope role: the anchor limit of
   * the first body, null when unanchored. Fighter role: the rope being thrown, null when there is
   * none.
   */
  public Sprite target;
  /**
   * The bytes of the last entry findResource found. closeStream and loadPackedImage clear it, and
   * a lookup that finds nothing leaves it unchanged.
   */
  public static byte[] resourceData;
  /**
   * Running totals of the bytes and entries copied out of packs.
   */
  public static int loadedBytes;
  public static int loadedCount;
  public static boolean loading;
  /**
   * Up to eight packs, indexed by slot; packNames holds the path each slot was loaded from.
   */
  public static byte[][] packData;
  public static String[] packNames;
  public static int packPosition;
  /**
   * For each frame, the part numbers to draw followed by one delay byte.
   */
  public byte[] frameSequence;
  /**
   * Multi-part role: the type of each part, 0 for a plain image and anything else for a scaled
   * bitmap. Font role: six bytes per glyph. Fighter role: the x shift of the accessory for each
   * pose.
   */
  public byte[] boneLengths;
  /**
   * The bodies of a world, in the order they were added; y1Back counts them.
   */
  public Vector bodies;
  /**
   * Rope role: when set, updateRope stops every body by making its previous position equal to its
   * current one.
   */
  public boolean reversed;
  public Sprite bounds;
  /**
   * Rope role: the end moves along a fixed path in advanceLoose instead of being simulated.
   */
  public boolean sleeping;
  /**
   * Fighter role: resetPose sets it, and updateState copies it to both arms as dirty so their
   * physics runs. Rope role: lets updateRope set reversed when the first body and the end share a
   * screen row.
   */
  public boolean grounded;
  /**
   * Rope role: set when the second body lies inside bounds while the end is moving right by at
   * least 655 per step.
   */
  public boolean inBounds;
  /**
   * Rope role: on the next update, link 0's rest length is restored to 52428 before simulating.
   */
  public boolean pendingReset;
  /**
   * Font role: maps a character code 0..255 to the start of its six glyph bytes in boneLengths, or
   * to -1. Fighter role: an (x, y) offset of the front shoulder for each of the 9 poses.
   */
  public short[] armOffsets;
  /**
   * Indexed by character number. The fighter constructor copies [0] to clipMaxX and [1] to y1Back,
   * which moveBody subtracts from x1.
   */
  public static int[][] bodyOffsets = {{20, 61}, {36, 102}, {20, 163}, {45, 98}, {40, 61}};
  /**
   * Pairs of target hand positions for updateState. Characters 1 and 2 read from index 0 and the
   * others from index 6, taking the pair at +0 or at +4; state 3 always reads the pair at index 2.
   */
  public static int[] poseTable = {13107, 19660, 26214, 0, 26214, 26214, 19660, 19660, 26214, 0, 36044, 32768};
  /**
   * Indexed by character number, so entry 0 is blank.
   */
  public static String[] characterNames = {"", "Mei-Mei", "Spark", "Matt", "Pedro"};
  public static int[] scoreLimits = {10000, 20000};
  /**
   * Fighter role: an extra x added to the back arm's shoulder, one per stance.
   */
  public short[] backArmOffsets;
  /**
   * The number of consecutive horizontal moves, counted by moveBody.
   */
  public byte hitCounter;
  public byte characterIndex;
  /**
   * partCount * 3 + stance, 0..8; it selects the arm offsets and the body parts.
   */
  public byte poseIndex;
  /**
   * The current updateState case, 0..5.
   */
  public byte state;
  /**
   * The arm (0 front, 1 back) that holds the rope line and whose moves take from x1 in moveBody.
   */
  public byte activeArm;
  public byte stackTop;

  /**
   * Loads the bitmap into pixels and sets up a square buffer whose side is the longer bitmap side
   * times scalar / 4096. For a 20 by 30 image with scalar 13312 the side is 30 * 13312 >> 12 = 97.
   * The corners start as an unrotated rectangle of the bitmap's size, centred on the origin.
   */
  private Sprite(String filename, String[] names, int scalar)
  {
    // A scalar below 10 is a whole multiple and is turned into 12-bit fixed point, so 3 becomes
    // 12288.
    if(scalar < 10)
      scalar <<= 12;
    Image image = Game.loadImage(filename, names[0]);
    width = ((short) image.getWidth());
    height = ((short) image.getHeight());

    pixels = new int[height][width];
    int[] nextFrame = new int[width];

    for (int y = 0; y < height; y++)
    {
      image.getRGB(nextFrame, 0, width, 0, y, width, 1);

      // pure green is the transparent key colour
      for(int i = 0; i < width; i++)
        if(nextFrame[i] != 0xFF00FF00)
          pixels[y][i] = nextFrame[i];
    }

    System.gc();

    short side = (width > height ? width : height);
    bufferWidth = ((short)(side * scalar >> 12));
    bufferHeight = ((short)(side * scalar >> 12));

    frameBuffer = new int[bufferWidth * bufferHeight];
    scanlineBuffer = new int[bufferWidth]; // blank row used to clear the frame buffer

    // Makes the first drawSprite fill the buffer.
    dirty = true;
    points = new int[16];
    transformedPoints = new int[16];
    points[0] = (-width / 2 << 12);//x0 for source
    points[1] = (-height / 2 << 12);//y0 for source

    points[ 8] = 0;//x0 for destination texture
    points[ 9] = 0;//y0 for destination texture

    points[2] = (width / 2 << 12);//x1 for source
    points[3] = (-height / 2 << 12);//y1 for source

    points[10] = 4096;//x1 for destination texture
    points[11] = 0   ;//y1 for destination texture

    points[4] = (width / 2 << 12);//x2 for source
    points[5] = (height / 2 << 12);//y2 for source

    points[12] = 4096;//x2 for destination texture
    points[13] = 4096;//y2 for destination texture

    points[6] = (-width / 2 << 12);//x3 for source
    points[7] = (height / 2 << 12);//y3 for source

    points[14] = 0;//x3 for destination texture
    points[15] = 4096;//y3 for destination texture

    // The copy puts the texture coordinates into transformedPoints; rebuildPoints never rewrites
    // entries 8..15.
    System.arraycopy(points, 0, transformedPoints, 0, 16);

    pointOffsets = new int[8];
    // Unit scale, so the corners keep their size until the scale is changed.
    scale = 4096;
  }

  /**
   * The single-image form of the bitmap constructor.
   */
  public Sprite(String filename, String imagename, int scalar) {
    this(filename, new String[] {imagename}, scalar);
  }

  /**
   * Drops every array so the bitmap can be collected; the sprite cannot be drawn afterwards.
   */
  public final void release()
  {
    for(int i = 0; i < pixels.length; i++)
      pixels[i] = null;
    pixels = null;
    frameBuffer = null;
    points = null;
    transformedPoints = null;
    pointOffsets = null;
    scanlineBuffer = null;
  }

  /**
   * Clears the rows the previous quad covered, resets the bounding box to empty, recomputes the
   * corners and fills the quad as triangles 0-1-2 and 0-2-3, which share the 0-2 diagonal.
   */
  private void redrawScanlines()
  {
    int i;
    // The end of the rows to clear: the start of the last covered row, capped inside the buffer.
    if((i = (clipMaxX >> 12) * bufferWidth) >= frameBuffer.length)
      i = frameBuffer.length - 1;

    // clear the rows touched by the previous frame
    for(int j = (clipMinY >> 12) * bufferWidth; j < i; j += bufferWidth)
      System.arraycopy(scanlineBuffer, 0, frameBuffer, j, bufferWidth);

    // The box starts inverted (largest y at 0, smallest y and smallest x at the buffer size), so
    // the first triangle's vertices replace all three values.
    clipMaxX = 0;
    clipMinY = bufferHeight << 12;
    clipMaxY = bufferWidth  << 12;

    rebuildPoints();
    drawTriangle(0, 1, 2);
    drawTriangle(0, 2, 3);
  }

  // Mirrors the bitmap horizontally whenever the flip state changes
  public final void setRotation(int flip)
  {
    // Every change of value mirrors the bitmap once more, so going from 0 to 1 and back to 0
    // restores the original. dirty is not set here, so redrawing is left to the caller.
    if(flipState == flip)
      return;
    flipState = flip;
    // The row is copied first because reversing it in place would read pixels that were already
    // overwritten.
    int[] arr = new int[width];
    for(int y = 0; y < height; y++)
    {
      System.arraycopy(pixels[y], 0, arr, 0, width);
      for(int x = 0; x < width; x++)
        pixels[y][x] = arr[width - 1 - x];
    }
  }

  // --- Draw triangle using point indices (i, i1, i2) ------------------------
  private void drawTriangle(int i, int i1, int i2)
  {
    // Load triangle vertices and texture coordinates (20.12 fixed point)
    int i3 = i  << 1;
    // Each vertex is read from transformedPoints at 2 * index, and its texture coordinates sit 8
    // entries later.
    x0 = transformedPoints[i3];
    y0 = transformedPoints[i3 + 1];

    x0Back = transformedPoints[i3  + 8];
    y0Back = transformedPoints[i3  + 9];

    int i4 = i1 << 1;
    x1 = transformedPoints[i4];
    y1 = transformedPoints[i4 + 1];

    x1Back = transformedPoints[i4  + 8];
    y1Back = transformedPoints[i4  + 9];

    int i5 = i2 << 1;
    x2 = transformedPoints[i5];
    y2 = transformedPoints[i5 + 1];

    x2Back = transformedPoints[i5  + 8];
    y2Back = transformedPoints[i5  + 9];

    // The corners are centred on 0, and adding half the buffer moves that centre to the middle of
    // the buffer; a 97-wide buffer adds 48 << 12.
    int halfWidth =  (bufferWidth  >> 1) << 12;
    int halfHeight = (bufferHeight >> 1) << 12;
    x0 += halfWidth;
    x1 += halfWidth;
    x2 += halfWidth;
    y0 += halfHeight;
    y1 += halfHeight;
    y2 += halfHeight;

    // sort vertices by y, swapping texture coordinates along
    if(y1 < y0)
    {
      int t = y1;
      y1 = y0;
      y0 = t;

      t = x1;
      x1 = x0;
      x0 = t;

      t = x1Back;
      x1Back = x0Back;
      x0Back = t;

      t = y1Back;
      y1Back = y0Back;
      y0Back = t;
    }

    // After the first two swaps y0 is the smallest, and the third swap orders y1 against y2. The
    // result is y0 <= y1 <= y2, with each texture coordinate kept on its vertex.
    if(y2 < y0)
    {
      int t = y2;
      y2 = y0;
      y0 = t;

      t = x2;
      x2 = x0;
      x0 = t;

      t = x2Back;
      x2Back = x0Back;
      x0Back = t;

      t = y2Back;
      y2Back = y0Back;
      y0Back = t;
    }

    if(y2 < y1)
    {
      int t = y2;
      y2 = y1;
      y1 = t;

      t = x2;
      x2 = x1;
      x1 = t;

      t = x2Back;
      x2Back = x1Back;
      x1Back = t;

      t = y2Back;
      y2Back = y1Back;
      y1Back = t;
    }
    // These bounds carry over across both triangles of the quad and are read by redrawScanlines
    // and drawSprite.
    if(y0 < clipMinY)
      clipMinY = y0;
    if(y2 > clipMaxX)
      clipMaxX = y2;
    if(clipMinY < 0)
      clipMinY = 0;

    if(x0 < clipMaxY)
      clipMaxY = x0;
    if(x1 < clipMaxY)
      clipMaxY = x1;
    if(x2 < clipMaxY)
      clipMaxY = x2;

    // Flat edges keep zero deltas, which avoids dividing by zero.
    int dx0 = 0, dx1 = 0;
    int du0 = 0, dv0 = 0;
    int du1 = 0, dv1 = 0;
    int dy;

    // Prepare deltas for the edge from vertex 0 to vertex 1
    if((dy = y1 - y0) != 0)
    {
      // inv is 2^24 / dy, so (dx * inv) >> 12 is dx / dy in 12-bit fixed point, the change per
      // scanline. For example, dy of 8 rows (32768) gives inv = 512, and dx of 4 pixels (16384)
      // gives 16384 * 512 >> 12 = 2048, half a pixel per row.
      int inv = 0x1000000 / dy;
      dx0 = (x1 - x0) * inv >> 12;
      du0 = (x1Back - x0Back) * inv >> 12;
      dv0 = (y1Back - y0Back) * inv >> 12;
    }

    // Prepare deltas for the edge from vertex 0 to vertex 2
    if((dy = y2 - y0) != 0)
    {
      int inv = 0x1000000 / dy;
      dx1 = (x2 - x0) * inv >> 12;
      du1 = (x2Back - x0Back) * inv >> 12;
      dv1 = (y2Back - y0Back) * inv >> 12;
    }

    // k and l are row start offsets in frameBuffer, so the loops step by bufferWidth.
    int k = (y0 >> 12) * bufferWidth;
    int l = (y1 >> 12) * bufferWidth;

    // Both edges start at the top vertex: edge 0 follows 0 to 1 and edge 1 follows 0 to 2.
    int px0 = x0;
    int px1 = x0;
    int pu0 = x0Back;
    int pu1 = x0Back;
    int pv0 = y0Back;
    int pv1 = y0Back;

    //top half
    for(; k < l; k += bufferWidth)
    {
      // Draw one span (scanline segment) between the two edges
      if(px0 <= px1)
        drawSpan(k, px0, px1, pu0, pv0, pu1, pv1);
      else
        drawSpan(k, px1, px0, pu1, pv1, pu0, pv0);

      px0 += dx0;
      px1 += dx1;
      pu0 += du0;
      pu1 += du1;
      pv0 += dv0;
      pv1 += dv1;
    }

    // Edge from vertex 1 to vertex 2 for the bottom half
    if((dy = y1 - y2) != 0)
    {
      // Both differences are negated compared with the top half, so the signs cancel and these are
      // per-row steps from vertex 1 toward vertex 2.
      int inv = 0x1000000 / dy;
      dx0 = (x1 - x2) * inv >> 12;
      du0 = (x1Back - x2Back) * inv >> 12;
      dv0 = (y1Back - y2Back) * inv >> 12;
    }
    // Only edge 0 restarts, at vertex 1. Edge 1 and k carry on along 0-to-2 from where the top
    // loop stopped.
    px0 = x1;
    pu0 = x1Back;
    pv0 = y1Back;

    l = (y2 >> 12) * bufferWidth;

    // Draw bottom spans
    for(; k < l; k += bufferWidth)
    {
      if(px0 <= px1)
        drawSpan(k, px0, px1, pu0, pv0, pu1, pv1);
      else
        drawSpan(k, px1, px0, pu1, pv1, pu0, pv0);

      px0 += dx0;
      px1 += dx1;
      pu0 += du0;
      pu1 += du1;
      pv0 += dv0;
      pv1 += dv1;
    }
  }

  // --- Draw one horizontal scanline (span inside triangle) -----------------
  private void drawSpan(int rowOffset, int leftX, int rightX, int uLeft, int vLeft, int uRight, int vRight)
  {
    // Texture coordinates arrive in 0..4096 and are multiplied by the bitmap size minus one, so u
    // >> 12 is a column index. For a 20-pixel-wide bitmap with u going from 0 to 4096 over 16
    // screen pixels, dudx = (4096 << 12) / 65536 * 19 = 4864, and after 16 steps u >> 12 = 19, the
    // last column.
    int startX, endX;

    int u = uLeft * (width - 1);
    int v = vLeft * (height - 1);
    int dudx, dvdx;

    if(rightX - leftX != 0)
    {
      dudx = (uRight - uLeft << 12) / (rightX - leftX) * (width-1);
      dvdx = (vRight - vLeft << 12 ) / (rightX - leftX) * (height-1);
    }
    else
    {
      dudx = 0;
      dvdx = 0;
    }

    // The span ends are truncated to whole pixels, and the pixel at endX is not drawn.
    startX = leftX >> 12;
    endX = rightX >> 12;
    int i = rowOffset;
    // A row offset outside the buffer is pulled back inside, which keeps the writes in range.
    if(i < 0)
      i = 0;
    if(i >= frameBuffer.length)
      i = frameBuffer.length - bufferWidth;

    // Loop across screen row between left and right
    for(int k = startX; k < endX; k++)
    {
      // Columns outside 1..bufferWidth-1 are skipped while u and v still advance, so the texture
      // stays aligned with the screen.
      if(k > 0 && k < bufferWidth)
        frameBuffer[i + k] = pixels[v >> 12][u >> 12];

      u += dudx;
      v += dvdx;
    }
  }

  /**
   * Returns a new array holding the untransformed corner, with 12 fractional bits and without its
   * offset.
   */
  public final int[] getPointPair(int corner)
  {
    int index = corner << 1;
    return (new int[] {
        points[index], points[index + 1]
      });
  }

  /**
   * With whole set, x and y are pixels and are shifted into 12-bit fixed point; otherwise they are
   * already in that form. Either way the quad is filled again on the next draw.
   */
  public final void setCornerOffset(int corner, int x, int y, boolean whole)
  {
    int index = corner << 1;
    if ( whole )
    {
      pointOffsets[index]     = x << 12;
      pointOffsets[index + 1] = y << 12;
    }
    else
    {
      pointOffsets[index]     = x;
      pointOffsets[index + 1] = y;
    }
    dirty = true;
  }

  /**
   * dirty is set only on an actual change, so calling this every frame with the same angle costs
   * nothing.
   */
  public final void setAngle(int angle)
  {
    if(angle == rotation)
      return;
    rotation = angle;
    dirty = true;
  }

  // --- Recalculate vertex transforms with rotation + scale + offset --------
  private void rebuildPoints()
  {
    // The order matters: scale first, then add the offsets, then rotate, so the offsets turn with
    // the sprite.
    dirty = false;
    // Only the 8 corner entries are reset from points; the texture part stays as the constructor
    // set it.
    System.arraycopy(points, 0, transformedPoints, 0, 8);

    // Scale
    for(int i = 0; i < 8; i++)
      transformedPoints[i] = transformedPoints[i] * scale >> 12;

    // Add offsets
    for(int j = 0; j < 8; j++)
      transformedPoints[j] += pointOffsets[j];

    // Rotation matrix (cos, sin using lookup tables)
    long cos = cosine(-rotation);
    // The angle is negated before lookup. For rotation 128, cos = sine(256) = 0 and sin =
    // sine(-128 & 511) = sine(384) = -4096, so (x, y) becomes (y, -x).
    long sin = sine(-rotation);

    // Apply 2D rotation on each vertex (x, y)
    for(int k = 0; k < 8; k += 2)
    {
      // The products are taken in long because a table value times a fixed-point coordinate can
      // exceed the int range.
      int tx = (int)((cos * transformedPoints[k] >> 12) - (sin * transformedPoints[k + 1] >> 12));
      int ty = (int)((sin * transformedPoints[k] >> 12) + (cos * transformedPoints[k + 1] >> 12));
      transformedPoints[k] = tx;
      transformedPoints[k + 1] = ty;
    }
  }

  /**
   * Centres the buffer on (centerX, centerY). flag is drawRGB's alpha switch, so when it is true
   * the pixels left at 0 are skipped.
   */
  public final void drawSprite(Graphics graphics, int centerX, int centerY, boolean flag)
  {
    int i = centerX - (bufferWidth  >> 1);
    int j = centerY - (bufferHeight >> 1);

    if(dirty)
      redrawScanlines();

    // k is the first covered row and l the first covered column, and the same margins are removed
    // from the bottom and the right. A 97-wide buffer with l = 10 draws 77 columns starting at
    // column 10.
    int k = clipMinY >> 12;
    int l = clipMaxY >> 12;
    graphics.drawRGB(frameBuffer, k * bufferWidth + l, bufferWidth, i + l, j + k, bufferWidth - (l << 1), bufferHeight - (k << 1), flag);
  }

  /**
   * The mask wraps any angle, negative ones included: -1 reads entry 511.
   */
  private static int sine(int i)
  {
    return sineTable[i & 0x1ff];
  }

  /**
   * 128 entries are a quarter of the table, so cosine(0) = sine(128) = 4096.
   */
  private static int cosine(int i)
  {
    return sine(128 - i);
  }

  /**
   * Scaled-bitmap form. scale and rotation hold the source width and height, x1 and y1Back the
   * largest output size, and scanlineBuffer the resampled output, which rescaleFrame fills on
   * demand.
   */
  public Sprite(String filename, String imagename, int scalar, int unused)
  {
    if(scalar < 10)
      scalar <<= 12;
    Image image = Game.loadImage(filename, imagename);

    scale = image.getWidth();
    rotation = image.getHeight();

    pixels = new int[rotation][scale];
    int[] arr = new int[scale];
    for(int y = 0; y < rotation; y++)
    {
      image.getRGB(arr, 0, scale, 0, y, scale, 1);
      for(int i = 0; i < scale; i++)
        if(arr[i] != 0xFF00FF00)
          pixels[y][i] = arr[i];
    }

    System.gc();

    // buffer size at the requested scale
    x1 = scale * scalar >> 12;
    y1Back = rotation * scalar >> 12;
    // One buffer of the largest size; rescaleFrame always uses x1 as the row stride, even when the
    // output is smaller.
    scanlineBuffer = new int[x1 * y1Back];
  }

  /**
   * pixels may already be null here.
   */
  public void releasePixels()
  {
    if(pixels != null)
      for(int i = 0; i < pixels.length; i++)
        pixels[i] = null;
    pixels = null;
    scanlineBuffer = null;
  }

  // Resamples the bitmap into the buffer at size clipMaxX x x2Back (nearest neighbour)
  public void rescaleFrame()
  {
    // v walks the source rows and u the source columns, both in 12-bit fixed point.
    int v = 0;
    // Source pixels per output pixel. A 40-pixel source drawn 80 wide gives (40 << 12) / 80 =
    // 2048, so each source column is used twice. clipMaxX and x2Back must be positive.
    int dW = (scale << 12) / clipMaxX;
    int dH = (rotation << 12) / x2Back;

    int cols;
    // The output is capped to the buffer, so a size above the maximum is cut off rather than
    // shrunk.
    if(clipMaxX < x1)
      cols = clipMaxX;
    else
      cols = x1;

    int end;
    if(x2Back < y1Back)
      end = x2Back * x1;
    else
      end = y1Back * x1;

    for(int row = 0; row < end; row += x1)
    {
      int u = 0;
      for(int du = 0; du < cols; du++)
      {
        scanlineBuffer[row + du] = pixels[v >> 12][u >> 12];
        u += dW;
      }
      v += dH;
    }
  }

  /**
   * Vertical limits for drawScaled: rows above top, and rows from bottom downward, are not drawn;
   * 0 turns either limit off.
   */
  public void setOrigin(int top, int bottom)
  {
    flipState = top;
    x1Back = bottom;
  }

  /**
   * Draws centred on (x, y) at newScale by newHeight pixels, resampling only when the size differs
   * from the last call.
   */
  public void drawScaled(Graphics graphics, int x, int y, int newScale, int newHeight, boolean z)
  {
    if(newScale != clipMaxX || newHeight != x2Back)
    {
      clipMaxX = newScale;
      x2Back = newHeight;
      rescaleFrame();
    }
    int left = x - (clipMaxX >> 1);
    int top = y - (x2Back >> 1);
    // The drawn area is capped to the buffer, while the centring above still uses the requested
    // size.
    if(newScale > x1)
      newScale = x1;
    if(newHeight > y1Back)
      newHeight = y1Back;
    // i1 is the number of rows skipped at the top. With top = 20 and a limit of 33, 13 rows are
    // skipped, and drawing starts at y 33 from row 13 of the buffer.
    int i1 = 0;

    // clip against the vertical limits set by setOrigin
    if(flipState != 0 && top < flipState)
      i1 = flipState - top;
    // Trims rows so the image ends just above x1Back.
    if(x1Back != 0 && top + newHeight >= x1Back)
      newHeight -= (top + newHeight) - x1Back;
    graphics.drawRGB(scanlineBuffer, i1 * x1, x1, left, top + i1, newScale, newHeight - i1, z);
  }

  /**
   * percent is a 12-bit factor: 4096 draws at source size and 8192 at twice the size.
   */
  public void drawAtScale(Graphics graphics, int x, int y, int percent, boolean flag)
  {
    drawScaled(graphics, x, y, scale * percent >> 12, rotation * percent >> 12, flag);
  }

  /**
   * Background form. It reads bg_N.txt (band image name, mirror flag, shadow image name, child
   * count, child names), slices the band image into one-pixel rows, loads the children as
   * multi-part sprites and fills in each child's start position and its movement per zoom step.
   */
  public Sprite(int partIndex)
  {
    partCount = ((byte)partIndex);
    random = new Random();
    DataInputStream stream = openResourceStream("/da1", "bg_" + partCount + ".txt");

    String bandName = Util.readLine(stream);
    Image image = Game.loadImage("/da1", bandName);
    // Each row of the band image becomes one frame, and drawScene stretches these rows over the
    // band height.
    frameCount = ((byte)image.getHeight());
    frames = new Image[frameCount];

    int mirrored = Integer.parseInt(Util.readLine(stream));
    Image image2;
    if(mirrored == 0)
    {
      image2 = image;
    } else
    {
      // mirrored copy of the image, built column by column
      image2 = Image.createImage(image.getWidth(), image.getHeight());
      Graphics g = image2.getGraphics();
      for(int k = 0; k < image2.getWidth(); k++)
      {
        g.setClip(k, 0, 1, image2.getHeight());
        g.drawImage(image, 1 - image2.getWidth() + k * 2, 0, 0);
      }
    }
    for(int l = 0; l < frameCount; l++)
    {
      // Each frame is twice as wide: the original row on the left and the mirrored (or repeated)
      // row on the right.
      frames[l] = Image.createImage(image.getWidth() * 2, 1);
      Graphics g1 = frames[l].getGraphics();
      g1.drawImage(image, 0, -l, 0);
      g1.drawImage(image2, image2.getWidth(), -l, 0);
    }

    resourceData = null;
    String shadowName = Util.readLine(stream);
    shadowImage = Game.loadImage("/da1", shadowName);
    int childCount = Integer.parseInt(Util.readLine(stream));
    children = new Sprite[childCount];
    // Two slots per child: frameBuffer holds the current x and y, and points holds the amount
    // added or removed per zoom step.
    frameBuffer = new int[children.length * 2];
    points = new int[children.length * 2];
    for(int j1 = 0; j1 < children.length; j1++)
    {
      String childName = Util.readLine(stream);
      children[j1] = new Sprite("/da1", childName);
    }

    // The last three children always get the fixed movements below, overwriting any switch entry
    // at the same index, so the text file must list at least three children.
    int k1 = childCount * 2;
    switch(partCount)
    {
    case 1:
      points[0] = -1;
      points[1] = 4;
      points[2] = 1;
      points[3] = 4;
      break;

    case 2:
      points[0] = 0;
      points[1] = 4;
      points[2] = -1;
      points[3] = 4;
      points[4] = 1;
      points[5] = 4;
      points[6] = 1;
      points[7] = 6;
      break;

    case 3:
      points[0] = 0;
      points[1] = 4;
      // Background 3 starts child 0 just beyond the right edge, and updateAnimation slides it
      // left.
      frameBuffer[0] = Game.canvas.getWidth();
      partRandom = new Random();
      break;

    case 4:
      points[0] = -1;
      points[1] = 4;
      points[2] = 1;
      points[3] = 4;
      break;

    default:
      break;
    }

    points[k1 - 6] = -6;
    points[k1 - 5] = 5;

    points[k1 - 4] = -6;
    points[k1 - 3] = 5;

    points[k1 - 2] = 6;
    points[k1 - 1] = 5;
    // The bottom margin, also used as the sky's lower limit.
    x2Back = 20;

    // The height of the band area: from the top down to the margin, minus the shadow image.
    rotation = Game.canvas.getHeight() - shadowImage.getHeight() - x2Back;
    bufferHeight = 75;
    y1Back = scale + shadowImage.getHeight() + frameCount - 32;
    // Unit zoom. The fighter reads it to scale its arms and to decide whether poses may change.
    clipMaxX = 4096;
    finished = false;
    closeStream(stream);
    // Six streaks of x, y and speed, set up when the sky appears.
    scanlineBuffer = new int[18];
  }

  /**
   * Releases the band frames and the parts of every child.
   */
  public void releaseFrames()
  {
    frames = null;
    for(int i = 0; i < children.length; i++)
    {
      children[i].releaseParts();
      children[i] = null;
    }

    children = null;
  }

  /**
   * Flips between 1 (zoom in) and 0 (zoom out) and returns the new value.
   */
  public int toggleStance()
  {
    toggle = ((byte)(toggle == 0 ? 1 : 0));
    return toggle;
  }

  /**
   * Takes one zoom step per call toward stance 6 or toward stance 0. Each step moves the shadow by
   * 4, the band height by 5, the zoom by 1024 and each child by its per-step delta, so after six
   * steps from the start the zoom is 4096 + 6 * 1024 = 10240. dirty reports whether a step was
   * taken.
   */
  public void updateAnimation()
  {
    dirty = false;
    if(toggle == 1 && stance < 6)
    {
      dirty = true;
      stance++;
      scale += 4;
      rotation += 5;
      bufferHeight -= 8;
      y1Back += 20;

      clipMaxX += 1024;
      for(int i = 0; i < frameBuffer.length; i++)
        frameBuffer[i] += points[i];
    }
    if(toggle == 0 && stance > 0)
    {
      dirty = true;
      if(stance > 6)
        stance = 6;
      finished = false;
      stance--;
      scale -= 4;
      rotation -= 5;
      bufferHeight += 8;
      y1Back -= 20;

      clipMaxX -= 1024;
      for(int j = 0; j < frameBuffer.length; j++)
        frameBuffer[j] -= points[j];
    }
    // Background 3 waits a random 50..149 calls before sliding child 0: height counts the calls
    // and width holds the wait. Both start at 0, so the first pass begins at once.
    if(partCount == 3 && !active)
    {
      if(height == width)
      {
        // nextInt() % 100 lies in -99..99, and taking the absolute value and adding 50 gives
        // 50..149.
        width = ((short)(partRandom.nextInt() % 100));
        if(width < 0)
          width = ((short)-width);
        width += 50;
        active = true;
        height = 0;
      }
      height++;
    }
    // Moves 16 pixels per call and restarts from the right once it is fully past the left edge.
    if(active)
    {
      frameBuffer[0] -= 16;
      if(frameBuffer[0] < -Game.canvas.getWidth())
      {
        active = false;
        frameBuffer[0] = Game.canvas.getWidth();
      }
    }
  }

  /**
   * Draws the palette bands downward from y 33 plus animFrame, then the same bands again in
   * reverse order, so the gradient mirrors itself. While animFrame is not -10, each band's top may
   * shift by up to one pixel.
   */
  public void drawSky(Graphics g)
  {
    int screenWidth  = Game.canvas.getWidth();
    int screenHeight = Game.canvas.getHeight();
    int d = animFrame + 33;
    int jitter = 0;
    // Fills the gap that the downward shift leaves below y 33.
    if(d > 33)
    {
      g.setColor(palette[1]);
      g.fillRect(0, 33, screenWidth, d - 33);
    }

    // Even entries are row counts and odd entries are colours; the bands total 87 rows in each
    // direction.
    for(int p2 = 0; p2 < palette.length; p2 += 2)
    {
      if(animFrame != -10)
        jitter = random.nextInt() % 2;
      g.setColor(palette[p2 + 1]);
      g.fillRect(0, d - jitter, screenWidth, palette[p2] + jitter);
      d += palette[p2];
    }

    // Walking backwards, p2 is the colour and p2 - 1 the row count.
    for(int p2 = palette.length - 1; p2 >= 0; p2 -= 2)
    {
      if(animFrame != -10)
        jitter = random.nextInt() % 2;
      g.setColor(palette[p2]);
      g.fillRect(0, d - jitter, screenWidth, palette[p2 - 1] + jitter);
      d += palette[p2 - 1];
    }

    int rest;
    // Once d has passed the sky limit, a further rest rows below d are filled in the last colour
    // set, palette[1].
    if((rest = d - (screenHeight - x2Back - 33)) > 0)
      g.fillRect(0, d, screenWidth, rest);
    // animFrame climbs to 10, one step every fourth tick.
    if(animFrame < 10 && (Game.canvas.tick & 3) == 0)
      animFrame++;
    g.setColor(16759835);

    // moving streaks: x, y, speed per entry
    for(int i = 0; i < 18; i += 3)
    {
      g.fillRect(scanlineBuffer[i], scanlineBuffer[i + 1], 73, 1);
      scanlineBuffer[i] -= scanlineBuffer[i + 2];
      if(scanlineBuffer[i] < -73)
      {
        // A streak past the left edge respawns beyond the right edge at a random x, up to a
        // quarter screen either way. It gets a new random height below y 35 and a speed of 24..47.
        scanlineBuffer[i] = screenWidth + (screenWidth >> 2) + random.nextInt() % (screenWidth >> 2);
        int range = screenHeight - 33 - x2Back;
        scanlineBuffer[i + 1] = 35;
        int offset;
        if((offset = random.nextInt() % range) < 0)
          offset = -offset;
        scanlineBuffer[i + 1] += offset;
        int speed;
        if((speed = random.nextInt() % 24) < 0)
          speed = -speed;
        scanlineBuffer[i + 2] = 24 + speed;
      }
    }
  }

  // Draws the scene from background to foreground
  public void drawScene(Graphics g)
  {
    // Once sky mode has started, the scene itself is no longer drawn.
    if(finished)
    {
      drawSky(g);
      return;
    }

    // scale is the shadow's top, which updateAnimation moves.
    g.drawImage(shadowImage, 0, scale, 0);

    int accumulator = 0;
    // 64 frame rows over a 256-pixel band give a step of 1024, so each row is drawn four times.
    int step = (frameCount << 12) / rotation; // maps the frame rows onto the stretched height

    // Ending y-coordinate, clamped within screen height minus x2Back
    int bottom = scale + shadowImage.getHeight() + rotation;
    if(bottom >= Game.canvas.getHeight() - x2Back)
      bottom = Game.canvas.getHeight() - x2Back;

    for(int y = scale + shadowImage.getHeight(); y < bottom; y++)
    {
      g.drawImage(frames[accumulator >> 12], 0, y, 0);
      accumulator += step;
    }

    // Handles drawing of child sprites
    if(children != null)
    {
      // Positions come from the frameBuffer pairs. The third-to-last child is drawn through
      // drawPartPair at the effect level; the others are drawn as static parts or as animations.
      for(int i = 0; i < children.length; i++)
      {
        if(i != children.length - 3)
        {
          // A child without animation frames draws all its parts
          if(children[i].stance == 0)
          {
            for(int j = 0; j < children[i].partCount; j++)
              children[i].drawPart(g, j, frameBuffer[i << 1], frameBuffer[(i << 1) + 1]);
          }
          else
            children[i].drawAnimated(g, frameBuffer[i << 1], frameBuffer[(i << 1) + 1], true);
        }
        else
          // For the third last child, use special drawing
          drawPartPair(g, children[i], frameBuffer[i << 1], frameBuffer[(i << 1) + 1]);
      }
    }

    // At the last stance switch to the sky view and set up its streaks
    if(stance >= 6)
    {
      // Switches to sky mode; animFrame -10 starts the bands high and without jitter. The streaks
      // are spread evenly, with streak n at y 38 + n * spacing.
      finished = true;
      animFrame = -10;

      int h = Game.canvas.getHeight() - x2Back - 33 - 15;
      int spacing = h / 6;

      for(int i = 0; i < 18; i += 3)
      {
        scanlineBuffer[i] = Game.canvas.getWidth()
          + (Game.canvas.getWidth() >> 2)
          + (random.nextInt() % (Game.canvas.getWidth() >> 2));
        scanlineBuffer[i + 1] = 38 + i / 3 * spacing;

        int speed;
        if((speed = random.nextInt() % 24) < 0)
          speed = -speed;
        scanlineBuffer[i + 2] = 24 + speed;
      }
    }
  }

  /**
   * Nothing is drawn at level 0; otherwise part 0 and the part numbered by the level are drawn at
   * the same place.
   */
  public void drawPartPair(Graphics g, Sprite child, int x, int y)
  {
    if(flipState != 0)
    {
      child.drawPart(g, 0, x, y);
      child.drawPart(g, flipState, x, y);
    }
  }

  /**
   * Sets the effect level read by drawPartPair.
   */
  public void setEffectLevel(int part)
  {
    flipState = part;
  }

  // Joint limit: the body is kept within [minX, maxX] x [minY, maxY]
  public Sprite(int minX, int maxX, int minY, int maxY, boolean disabled) {
    // scale is min x, rotation max x, x1 min y and y1Back max y; active set to true turns the
    // limit off.
    scale = minX;
    rotation = maxX;
    x1 = minY;
    y1Back = maxY;
    active = disabled;
  }

  /**
   * Physics body. value is the mass, which gravity also uses. The position is held in rotation (x)
   * and x1 (y), the previous position in y1Back and clipMaxX, the last step's displacement in
   * y2Back and clipMaxY, and up to 4 limits in joints.
   */
  public Sprite(int value, int index)
  {
    scale = value;
    stack = new byte[32];
    // 2^32 / mass: a mass of 32768 gives 131072, its reciprocal with 16 fractional bits.
    mass = 65536L;
    mass <<= 16;
    mass /= scale;
    joints = new Sprite[4];
  }

  public void resetForces()
  {
    forceX = 0L;
    forceY = 0L;
  }

  public void addForce(long forcex, long forcey)
  {
    forceX += forcex;
    forceY += forcey;
  }

  /**
   * Impulses are folded into the force at the next integrate and then cleared, so each one acts
   * for a single step.
   */
  public void accumulateImpulse(long impulsex, long impulsey)
  {
    impulseX += impulsex;
    impulseY += impulsey;
  }

  /**
   * Clamps x into [scale, rotation] and y into [x1, y1Back] of each enabled limit in turn, so
   * where limits disagree the last enabled one has the final say.
   */
  public void clampJoints()
  {
    for (int i = 0; i < partCount; i++)
    {
      // only limits that are not disabled
      if(!joints[i].active)
      {
        if(rotation < joints[i].scale)
          rotation = joints[i].scale;
        if(rotation > joints[i].rotation)
          rotation = joints[i].rotation;
        if(x1 < joints[i].x1)
          x1 = joints[i].x1;
        if(x1 > joints[i].y1Back)
          x1 = joints[i].y1Back;
      }
    }
  }

  // Verlet step: y1Back/clipMaxX keep the previous position
  public void integrate(int d)
  {
    // A zero step leaves the body untouched.
    if (d == 0)
      return;
    if (this.x2Back == 0)
      this.x2Back = d;
    forceX += impulseX;
    forceY += impulseY;
    impulseY = 0L;
    impulseX = 0L;
    // Acceleration is force * 65536 / mass.
    velocityX = (int)((forceX << 16) / scale);
    velocityY = (int)((forceY << 16) / scale);
    // For the world's step of 327, dd = 327 * 327 >> 16 = 1, so an acceleration of 131072 adds 2
    // to the displacement. A body at 1000 that was at 900 moves to 1000 + 100 + 2 = 1102, and 1000
    // becomes its previous position.
    int dd = d * d >> 16;
    int oldX = rotation;
    // The new displacement is the old one plus acceleration times dd. It is kept in y2Back (x) and
    // clipMaxY (y) for damping and for slack links.
    y2Back = (int)(rotation - y1Back + (velocityX * dd >> 16));
    rotation += y2Back;
    y1Back = oldX;
    int oldY = x1;
    clipMaxY = (int)(x1 - clipMaxX + (velocityY * dd >> 16));
    x1 += clipMaxY;
    clipMaxX = oldY;
    this.x2Back = dd;
  }

  /**
   * Arm form: loads the limb and hand sprites and reads moves.txt into three move lists. The front
   * arm gets three hand sprites and the back arm one. Types up to 2 share images, with the front
   * arm using set 1 and the back arm set 1b.
   */
  public Sprite(int type, int x, int y, Sprite target, Image weaponImage, boolean front, int flags)
  {
    partCount = (byte)type;
    this.target = target;
    this.shadowImage = weaponImage;
    this.finished = front;
    joints = new Sprite[5];
    String arm;
    String arms;
    String hand;
    if(type <= 2)
    {
      arm = "/brazo_" + (finished ? "1" : "1b") + ".png";
      arms = "/abrazo_" + (finished ? "1" : "1b") + ".png";
      hand = "/hand_1";
    } else
    {
      arm = "/brazo_" + type + ".png";
      arms = "/abrazo_" + type + ".png";
      hand = "/hand_" + type;
    }

    // joints[0] is the upper arm, joints[1] the forearm and joints[2 + hand] the hand chosen by
    // setHand.
    joints[0] = new Sprite("/db", arm, 13312);
    joints[1] = new Sprite("/db", arms, 13312);
    if(finished)
    {
      for(int p = 0; p < 3; p++)
        joints[2 + p] = new Sprite("/db", hand + (p + 1) + ".png", 14336);
    }
    else
      joints[2] = new Sprite("/db", hand + "1b.png", 14336);

    pixels = new int[3][];
    DataInputStream stream = openResourceStream("/db", "moves.txt");
    // Each list starts with a line giving its number of triples, and three ints are read per
    // triple.
    int phase = Integer.parseInt(Util.readLine(stream)) * 3;
    pixels[0] = Util.readInts(stream, phase);
    phase = Integer.parseInt(Util.readLine(stream)) * 3;
    pixels[1] = Util.readInts(stream, phase);
    phase = Integer.parseInt(Util.readLine(stream)) * 3;
    pixels[2] = Util.readInts(stream, phase);
    closeStream(stream);
    pointOffsets = new int[8];
  }

  /**
   * Empties and drops the arm's world, then releases the limb sprites and the move lists.
   */
  public void disposeArm()
  {
    world.clearLinks();
    world.clearBodies();
    world = null;
    if(joints != null)
      for(int i = 0; i < joints.length; i++)
        if(joints[i] != null)
          joints[i].release();
    joints = null;
    for(int i = 0; i < pixels.length; i++)
      pixels[i] = null;
    pixels = null;
    shadowImage = null;
  }

  /**
   * One arm update. It may first correct the elbow and the hand, then shifts the arm's world by
   * the scene, sets its zoom and runs the physics. The corrections need active (set on the arm
   * holding the pose or rope) and dirty (physics turned on by the fighter).
   */
  public void stepLinkage(int delta)
  {
    if(active && dirty)
    {
      // The shoulder is the first body of link 0, and the hand is the second body of link 1.
      Sprite first = world.children[0].skeleton;
      Sprite second = world.children[1].target;

      int dx = first.rotation - second.rotation;
      int dy = first.x1 - second.x1;

      // reflect the elbow back when the arm bends the wrong way
      if(getElbowSide() < 0)
      {
        // (nx, ny) is the unit normal of the shoulder-to-hand line, with 16 fractional bits. dt is
        // the elbow's signed distance from that line, and subtracting twice that distance along
        // the normal mirrors the elbow to the other side.
        int length = distance(dx, dy);
        int nx = (int)(-((long)dy << 16) / length);
        int ny = (int)(((long)dx << 16) / length);

        int offset = -dot4(nx, ny, first.rotation, first.x1);

        Sprite elbow = world.children[0].target;

        int dt = dot5(nx, ny, offset, elbow.rotation, elbow.x1);

        elbow.rotation -= nx * (dt << 1) >> 16;
        elbow.x1 -= ny * (dt << 1) >> 16;

        // Setting the previous position equal to the new one keeps the jump from turning into
        // velocity.
        elbow.y1Back = elbow.rotation;
        elbow.clipMaxX = elbow.x1;
      }

      Sprite shoulder = world.getChild(0);
      Sprite hand = world.getChild(2);

      int ddx = hand.rotation - shoulder.rotation;
      int ddy = hand.x1 - shoulder.x1;

      int distance;
      // keep a minimum distance between shoulder and hand
      if((distance = distance(ddx, ddy)) < 9830)
      {
        // push is the missing share of the minimum distance. At a distance of 4915 the push is
        // ((9830 - 4915) << 16) / 9830 = 32768, so the hand moves out by half its offset from the
        // shoulder.
        int push = (int)(((long)(9830 - distance) << 16) / 9830L);

        hand.rotation += ddx * push >> 16;
        hand.x1 += ddy * push >> 16;

        hand.y1Back = hand.rotation;
        hand.clipMaxX = hand.x1;
      }

      // The hand's x is kept at or above the shoulder's x plus a per-arm offset, closing a quarter
      // of any shortfall per call.
      int limit;
      if(partCount <= 2)
        limit = shoulder.rotation + (finished ? -13107 : 7864);
      else
        limit = shoulder.rotation + (finished ? -13107 : 6553);

      if(hand.rotation < limit)
        hand.rotation += limit - hand.rotation >> 2;
    }

    // Moves the world origin by values from the scene; drawFighter also assigns these origins
    // outright.
    world.rotation += this.target.bufferHeight;
    world.x1 += this.target.y1Back;
    // The zoom gets 16 fractional bits from the scene's 12-bit zoom: 4096 << 4 = 65536, unit size.
    world.flipState = this.target.clipMaxX << 4;

    if(dirty)
      world.simulate(delta);
  }

  /**
   * Builds the upper arm's perpendicular, divided by link 0's rest length, and dots it with the
   * vector from the hand to the shoulder. The sign tells which side of the upper arm the hand is
   * on, and stepLinkage mirrors the elbow when it is negative.
   */
  public int getElbowSide()
  {
    Sprite shoulder = world.children[0].skeleton;
    Sprite elbow = world.children[0].target;

    int x = (int)(((long) -(elbow.x1 - shoulder.x1) << 16) / world.children[0].scale);
    int y = (int)(((long)(elbow.rotation - shoulder.rotation) << 16) / world.children[0].scale);

    Sprite hand = world.children[1].target;

    return dot4(x, y, shoulder.rotation - hand.rotation, shoulder.x1 - hand.x1);
  }

  /**
   * The back arm has only hand sprite 0, so it always gets 0; clipMaxX picks joints[2 + clipMaxX].
   */
  public void setHand(int hand)
  {
    if(!finished)
      hand = 0;
    this.clipMaxX = hand;
  }

  /**
   * Places the three arm bodies at the character's rest points. The first call builds the world
   * (capacity 6, no gravity), bodies of mass 32768, rigid links and a ±10 box on the shoulder;
   * later calls move the existing bodies and the box.
   */
  public void initPose()
  {
    int flag = 0;
    if(world == null)
    {
      world = new Sprite(6, Game.canvas.getWidth() / 2, false);
      flag = 1;
    }
    int v1 = 0, v2 = 0;

    // Only the back arm is shifted, by an amount that depends on the character type.
    if(!finished)
    {
      v1 = (partCount <= 2) ? 14417 : 28835;
      v2 = (partCount <= 2) ? -3932 : 1310;
    }
    // Row 0 of armPoints is used for types up to 2, row 1 otherwise.
    int k = partCount <= 2 ? 0 : 1;
    for(int l = 0; l < armPoints[0].length; l += 2)
    {
      Sprite b1;
      if(flag != 0)
      {
        b1 = new Sprite(32768, l / 2);
        world.addBody(b1);
      }
      else
        b1 = world.getChild(l / 2);

      // The previous position equals the current one, so each body starts at rest.
      b1.rotation = b1.y1Back = armPoints[k][l] + v1;//x
      b1.x1 = b1.clipMaxX = armPoints[k][l + 1] + v2;//y

      if(l > 0 && flag != 0)//link to the previous body
      {
        Sprite b2 = world.getChild(l / 2 - 1);
        int initBL = distance(b2.rotation - b1.rotation, b2.x1 - b1.x1);
        world.addLink(b2, b1, initBL);
        // Marks the link as taut, so solveConstraint holds it rigid from the start.
        world.children[l / 2 - 1].finished = true;
      }
    }

    Sprite b1 = world.getChild(0);
    if(flag != 0)
      addLimit(b1, b1.rotation - 10, b1.rotation + 10, b1.x1 - 10, b1.x1 + 10, false);
    else
    {
      b1.joints[0].scale     = b1.rotation - 10;
      b1.joints[0].rotation  = b1.rotation + 10;

      b1.joints[0].x1     = b1.x1 - 10;
      b1.joints[0].y1Back = b1.x1 + 10;
    }
    // Resets the move cursor used by advanceKeyframe.
    x1 = 0;
    y1Back = 0;
    if(finished)
    {
      // joints[3] exists only on the front arm.
      joints[3].setAngle(60);
      setHand(1);
    } else
    {
      setHand(0);
    }
    // Turns on moveHand and the link corrections.
    dirty = true;
  }

  // Each move is a list of (dx, dy, frames) triples; x1 is the triple index, y1Back the frame counter
  public boolean advanceKeyframe(int keyframe)
  {
    // A triple (100, 0, 3) moves the hand by 100 on three calls; the fourth call resets the
    // counter and steps x1 to the next triple.
    int q = pixels[keyframe][x1 + 2];
    if(y1Back++ < q)
    {
      moveHand(pixels[keyframe][x1], pixels[keyframe][x1 + 1]);
      setHand(1);
    } else
    {
      y1Back = 0;
      // After the last triple the hand returns to sprite 0, and false tells the caller the move is
      // over.
      if(x1 >= pixels[keyframe].length - 3)
      {
        setHand(0);
        return false;
      }
      x1 += 3;
    }
    return true;
  }

  /**
   * Moves the hand body or the elbow body directly and leaves the links to pull the rest along on
   * the next simulation. Bodies 0, 1 and 2 are the shoulder, elbow and hand.
   */
  public void moveHand(int dx, int dy)
  {
    if(!dirty)
      return;
    Sprite b1 = world.getChild(0);

    Sprite b2 = world.getChild(1);

    Sprite b3 = world.getChild(2);

    // A forward move pushes the hand's x, and while the hand is still left of the shoulder it also
    // adds dx to the hand's y.
    if(dx >= 0)
    {
      b3.rotation += dx;
      if(b3.rotation < b1.rotation)
        b3.x1 += dx;
    }
    else
    {
      // A backward move: when the elbow is within 655 in y of both the hand and the shoulder, the
      // elbow's y grows by -dx instead. Otherwise the elbow's x moves if the hand is below the
      // shoulder, and the hand's x moves if not.
      boolean moveSideways = true;
      int i = b2.x1 - b3.x1;
      if(i < 0)
        i = -i;
      if(i < 655)
      {
        i = b1.x1 - b2.x1;
        if(i < 0)
          i = -i;
        if(i < 655)
        {
          b2.x1 -= dx;
          moveSideways = false;
        }
      }
      if(moveSideways)
      {
        if(b3.x1 > b1.x1)
          b2.rotation += dx;
        else
          b3.rotation += dx;
      }
    }

    // The vertical part always goes straight to the hand.
    b3.x1 += dy;
  }

  public Sprite getBodyChild(int index)
  {
    return world.getChild(index);
  }

  // Builds the four corner offsets of a limb quad along the given link
  public void computeArmPoints(Sprite link, int destWidth, int destHeight)
  {
    // The sizes are scaled by the scene zoom. getDeltaX and getDeltaY give the link direction with
    // 16 fractional bits, divided by the rest length.
    int scaledWidth = destWidth * target.clipMaxX >> 12;
    int scaledHeight = destHeight * target.clipMaxX >> 12;
    int halfHeight = scaledHeight >> 1;

    int dx = link.getDeltaX();
    int dy = link.getDeltaY();

    // Corners 0 and 3 sit half the height back and forward along the link, then half the width to
    // one side along the perpendicular (-dy, dx). Corners 1 and 2 are those same corners moved the
    // full width back along that perpendicular. The result is a quad of pixel offsets around the
    // point drawLimb receives.
    pointOffsets[0] = -(halfHeight * dx >> 16);
    pointOffsets[1] = -(halfHeight * dy >> 16);

    pointOffsets[6] = halfHeight * dx >> 16;
    pointOffsets[7] = halfHeight * dy >> 16;

    int px = -dy;
    int py = dx;
    int halfWidth = scaledWidth >> 1;

    pointOffsets[0] = pointOffsets[0] + (halfWidth * px >> 16);
    pointOffsets[1] = pointOffsets[1] + (halfWidth * py >> 16);

    pointOffsets[6] = pointOffsets[6] + (halfWidth * px >> 16);
    pointOffsets[7] = pointOffsets[7] + (halfWidth * py >> 16);

    pointOffsets[2] = pointOffsets[0] + (scaledWidth * dy >> 16);
    pointOffsets[3] = pointOffsets[1] + (scaledWidth * -dx >> 16);

    pointOffsets[4] = pointOffsets[6] + (scaledWidth * dy >> 16);
    pointOffsets[5] = pointOffsets[7] + (scaledWidth * -dx >> 16);
  }

  /**
   * Draw order: screen positions first, then the upper arm, the hand and the forearm, so the
   * forearm is drawn over the base of the hand.
   */
  public void drawArm(Graphics graphics)
  {
    world.updateJointPositions();

    computeArmPoints(world.children[0], joints[0].width, joints[0].height);

    // The upper arm is centred 1884/4096 of the way from shoulder to elbow, a little under half.
    Sprite start = world.children[0].skeleton;
    Sprite end = world.children[0].target;

    //draw arm(0)
    drawLimb(graphics, start.flipState + ((end.flipState - start.flipState) * 1884 >> 12), start.x1Back + ((end.x1Back - start.x1Back) * 1884 >> 12), 0);

    drawHand(graphics);

    // The forearm takes the forearm sprite's size and is centred 1761/4096 of the way along link
    // 1.
    computeArmPoints(world.children[1], joints[1].width, joints[1].height);

    start = world.children[1].skeleton;
    end = world.children[1].target;

    //draw arm(1)
    drawLimb(graphics, start.flipState + ((end.flipState - start.flipState) * 1761 >> 12), start.x1Back + ((end.x1Back - start.x1Back) * 1761 >> 12), 1);
  }

  /**
   * Places the hand 4710/4096 along the forearm, past its end, and about 2 pixels to the side. It
   * draws the weapon first when the hand is sprite 1, then the hand.
   */
  public void drawHand(Graphics graphics)
  {
    //hand
    Sprite elbow = world.children[1].skeleton;
    Sprite hand = world.children[1].target;

    computeArmPoints(world.children[1], joints[2 + clipMaxX].width, joints[2 + clipMaxX].height);

    switch(clipMaxX)
    {
    case 1:
      // setRotation mirrors only on the first call with 1; later calls do nothing.
      joints[2 + clipMaxX].setRotation(1);
      break;
    default:
      break;
    }

    int alongX = elbow.flipState + ((hand.flipState - elbow.flipState) * 4710 >> 12);
    int alongY = elbow.x1Back + ((hand.x1Back - elbow.x1Back) * 4710 >> 12);
    int dy = world.children[1].getDeltaY();
    int ndx = -world.children[1].getDeltaX();

    int handX = alongX + (dy * 2 >> 16);
    int handY = alongY + (ndx * 2 >> 16);

    //draw weapon
    if(clipMaxX == 1 && shadowImage != null)
    {
      // The weapon's 13 by 13 cell sits about 6 pixels farther out on the same side as the hand
      // offset, and the clip limits drawing to that cell.
      int weaponX = handX - 6 + (dy * 6 >> 16);
      int weaponY = handY - 6 + (ndx * 6 >> 16);

      graphics.setClip(weaponX, weaponY, 13, 13);
      graphics.drawImage(shadowImage, weaponX, weaponY, 0);
      Util.resetClip(graphics);
    }

    drawLimb(graphics, handX, handY, 2 + clipMaxX);
    // Stores a point a quarter of the way from corner 4 toward corner 6. drawFighter starts the rope
    // line there when the active arm is not 0.
    x2Back = handX + pointOffsets[4] + (pointOffsets[6] - pointOffsets[4] >> 2);
    flipState = handY + pointOffsets[5] + (pointOffsets[7] - pointOffsets[5] >> 2);
  }

  /**
   * Each corner's offset is the wanted pixel offset minus the sprite's own corner, so after
   * rebuildPoints at scale 4096, and before any rotation of the sprite itself, corner plus offset
   * lands on pointOffsets. A corner at -10 that should be at -14 gets an offset of -4.
   */
  public void drawLimb(Graphics graphics, int jointx, int jointy, int limbIndex)
  {
    // move each corner of the limb sprite onto the computed arm points
    int[] p0 = joints[limbIndex].getPointPair(0);
    int  dx = pointOffsets[0] - (p0[0] >> 12);
    int  dy = pointOffsets[1] - (p0[1] >> 12);
    joints[limbIndex].setCornerOffset(0, dx, dy, true);

    int[] p1 = joints[limbIndex].getPointPair(1);
    dx = pointOffsets[2] - (p1[0] >> 12);
    dy = pointOffsets[3] - (p1[1] >> 12);
    joints[limbIndex].setCornerOffset(1, dx, dy, true);

    int[] p2 = joints[limbIndex].getPointPair(2);
    dx = pointOffsets[4] - (p2[0] >> 12);
    dy = pointOffsets[5] - (p2[1] >> 12);
    joints[limbIndex].setCornerOffset(2, dx, dy, true);

    int[] p3 = joints[limbIndex].getPointPair(3);
    dx = pointOffsets[6] - (p3[0] >> 12);
    dy = pointOffsets[7] - (p3[1] >> 12);
    joints[limbIndex].setCornerOffset(3, dx, dy, true);

    //draw limb at specified position
    joints[limbIndex].drawSprite(graphics, jointx, jointy, true);
  }

  // Distance constraint between two bodies
  public Sprite(Sprite first, Sprite second, int length, int unused)
  {
    // Distance link: skeleton and target are the bodies, scale is the rest length, and finished
    // tells whether the link has been taut.
    this.skeleton = first;
    this.target = second;
    this.scale = length;
    finished = false;
    stack = new byte[32];
  }

  /**
   * A link shorter than its rest length that has never been taut acts as slack rope: it only adds
   * a force on the end body against that body's motion along the link. Once stretched to length it
   * stays rigid, and each step moves both ends toward the rest length in proportion to their
   * inverse masses.
   */
  public void solveConstraint()
  {
    int dx = this.target.rotation - this.skeleton.rotation;
    int dy = this.target.x1 - this.skeleton.x1;
    int distance;
    // slack link: only damp the end's motion along the link
    if((distance = distance(dx, dy)) < scale && !finished)
    {
      int nx;
      int ny;
      if(distance != 0)
      {
        nx = (dx << 16) / distance;
        ny = (dy << 16) / distance;
      } else
      {
        ny = 0;
        nx = 0;
      }
      // The force uses the end body's last displacement: x from y2Back and y from clipMaxY.
      int fx = -nx * this.target.y2Back >> 16;
      int fy = -ny * this.target.clipMaxY >> 16;
      this.target.addForce(fx, fy);
      return;
    }
    finished = true;
    long l = 32768L;
    // l = (distance - length) / (distance * (m1 + m2)), with inverse masses. With equal masses
    // each end takes half the excess: a link of length 1000 stretched to 1100 pulls each end in by
    // 50.
    if(distance != 0)
      l = (distance - scale << 16) / (distance * (this.skeleton.mass + this.target.mass) >> 16);
    this.skeleton.rotation = (int)(this.skeleton.rotation + ((this.skeleton.mass * dx >> 16) * l >> 16));
    this.target.rotation = (int)(this.target.rotation - ((this.target.mass * dx >> 16) * l >> 16));
    this.skeleton.x1 = (int)(this.skeleton.x1 + ((this.skeleton.mass * dy >> 16) * l >> 16));
    this.target.x1 = (int)(this.target.x1 - ((this.target.mass * dy >> 16) * l >> 16));
  }

  /**
   * Divides by the rest length, not the current distance, so the result is a unit vector only
   * while the link is at its length.
   */
  public int getDeltaX()
  {
    return (int)(((long)(target.rotation - skeleton.rotation) << 16) / scale);
  }

  public int getDeltaY()
  {
    return (int)(((long)(target.x1 - skeleton.x1) << 16) / scale);
  }

  /**
   * A bare instance; callers fill the fields they need.
   */
  public Sprite() {}

  // Loads a resource pack into the first free slot
  public static int loadPack(String pack)
  {
    // Reads a 4-byte little-endian count n, then stores the next n + 4 bytes, which begin with the
    // directory size read by findResource. Returns the slot, or -1 when all eight slots are taken
    // or reading fails.
    if(packData == null)
    {
      packData = new byte[8][];
      packNames = new String[8];
    }
    try
    {
      // getResourceAsStream on a class object looks the path up among the application's resources.
      InputStream resourceAsStream = "".getClass().getResourceAsStream(pack);
      DataInputStream stream = new DataInputStream(resourceAsStream);
      for(int i = 0; i < 8; i++)
      {
        if(packNames[i] == null)
        {
          packNames[i] = pack;
          int size = 4 + (stream.readUnsignedByte() | stream.readUnsignedByte() << 8
                  | stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 24);
          packData[i] = new byte[size];
          for(int j = 0; j < size; j++)
            packData[i][j] = stream.readByte();
          stream.close();
          return i;
        }
      }
      stream.close();
      return -1;
    }
    catch(IOException e) {}
    return -1;
  }

  // Looks up an entry of a pack and copies its bytes into resourceData
  public static int findResource(String pack, String entry)
  {
    // Finds the pack by name, loading it on first use, then scans the 22-byte directory entries
    // for the entry and copies its bytes into resourceData. Returns 1 on success and 0 otherwise.
    int found = 0;
    int slot = 0;
    if(packData != null)
    {
      for(int i = 0; i < 8; i++)
      {
        if(packNames[i] != null && packNames[i].compareTo(pack) == 0)
        {
          found = 1;
          slot = i;
          break;
        }
      }
    }
    else
    {
      packData = new byte[8][];
      packNames = new String[8];
    }
    if(found == 0)
      slot = loadPack(pack);
    // packPosition is one shared cursor for every pack. Only one lookup may be in progress
    // at a time.
    packPosition = 0;
    char[] name = new char[16];
    int total = readInt(slot);
    // each directory entry: 16 name bytes, 2 size bytes, 4 offset bytes
    for(int i = 0; i < total; i += 22)
    {
      int length = 0;
      // Names are zero-padded. length counts the non-zero bytes and only that many are compared,
      // so a stored name equal to entry followed by padding matches.
      for(int j = 0; j < 16; j++)
      {
        name[j] = (char)readByte(slot);
        if(name[j] != '\0')
          length++;
      }
      int match = 1;
      if(length == entry.length())
      {
        for(int j = 0; j < length; j++)
        {
          if(name[j] != entry.charAt(j))
          {
            match = 0;
            break;
          }
        }
      }
      else
        match = 0;
      if(match != 0)
      {
        int size = readByte(slot) & 0xff | (readByte(slot) & 0xff) << 8;
        int offset = readInt(slot);
        resourceData = new byte[size];
        // Skips the rest of the directory so that packPosition reaches its end, where offset is
        // counted from. For a 44-byte directory matched at its first entry, the cursor is at 26
        // after the entry and the loop adds 22 to reach 48, the end of the directory.
        while(i < total - 22)
        {
          i += 22;
          packPosition += 22;
        }
        packPosition += offset;
        for(int j = 0; j < size; j++)
          resourceData[j] = readByte(slot);
        loadedBytes += size;
        loadedCount++;
        loading = false;
        return 1;
      }
      // Skips the size and offset of an entry that does not match.
      packPosition += 6;
    }
    // When nothing matches, resourceData is left as it was.
    loading = false;
    return 0;
  }

  public static byte readByte(int slot)
  {
    return packData[slot][packPosition++];
  }

  /**
   * Little-endian: the bytes 44, 0, 0, 0 give 44.
   */
  public static int readInt(int slot)
  {
    int b0 = packData[slot][packPosition] & 0xff;
    int b1 = packData[slot][packPosition + 1] & 0xff;
    int b2 = packData[slot][packPosition + 2] & 0xff;
    int b3 = packData[slot][packPosition + 3] & 0xff;
    packPosition += 4;
    return b0 | b1 << 8 | b2 << 16 | b3 << 24;
  }

  /**
   * The stream reads from resourceData, and closeStream later drops that array.
   */
  public static DataInputStream openResourceStream(String pack, String name)
  {
    findResource(pack, name);
    return new DataInputStream(new ByteArrayInputStream(resourceData));
  }

  /**
   * Also clears resourceData so the next lookup starts empty.
   */
  public static void closeStream(InputStream stream)
  {
    try
    {
      if(stream != null)
        stream.close();
    }
    catch(Exception e) {}
    resourceData = null;
  }

  /**
   * Creates the image from the found bytes and then clears resourceData. When nothing matches and
   * resourceData was already null, the result is null.
   */
  public static Image loadPackedImage(String pack, String name)
  {
    Image image = null;
    findResource(pack, name);
    if(resourceData != null)
      image = Image.createImage(resourceData, 0, resourceData.length);
    resourceData = null;
    System.gc();
    return image;
  }

  // Sprite made of several parts (images or scaled sprites) described by a text file
  public Sprite(String pack, String name)
  {
    // Multi-part form. It reads the part count, then for each part a name line, a type line (0 for
    // an image, anything else for a scaled bitmap) and seven ints: x, y, a flag, clip x and y
    // offsets, and clip width and height. After the parts come the frame count, the parts per
    // frame and the frame list.
    findResource(pack, name.substring(1));
    DataInputStream stream = openResourceStream(pack, name.substring(1));
    partCount = (byte)Integer.parseInt(Util.readLine(stream));
    frames = new Image[partCount];
    joints = new Sprite[partCount];
    String[] names = new String[partCount];
    scanlineBuffer = new int[partCount * 2];
    frameBuffer = new int[partCount * 2];
    stack = new byte[partCount];
    points = new int[partCount * 4];
    int k = 0;
    boneLengths = new byte[partCount];
    for(int i = 0; i < partCount; i++)
    {
      int found = 0;
      String partName = Util.readLine(stream);
      boneLengths[i] = (byte)Integer.parseInt(Util.readLine(stream));
      // reuse an already loaded part with the same name and type
      int j = 0;
      while(j < partCount)
      {
        // A part matches one already loaded when name and type agree. Names are recorded only for
        // newly loaded parts, so every match leads back to the first load, and matching parts
        // share one object.
        if(names[j] == null || partName.compareTo(names[j]) != 0 || boneLengths[i] != boneLengths[j])
        {
          j++;
          continue;
        }
        found = 1;
        if(boneLengths[i] == 0)
          frames[i] = frames[j];
        else
          joints[i] = joints[j];
        break;
      }
      if(found == 0)
      {
        if(boneLengths[i] == 0)
          frames[i] = Game.loadImage(pack, partName);
        else
        {
          try
          {
            // Scalar 3 makes the buffer room for up to three times the image size.
            joints[i] = new Sprite(pack, partName, 3, 0);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
        }
        names[i] = partName;
      }
      int[] values = Util.readInts(stream, 7);
      scanlineBuffer[k] = values[0];
      scanlineBuffer[k + 1] = values[1];
      stack[i] = (byte)values[2];
      points[i * 4] = values[3];
      points[i * 4 + 1] = values[4];
      points[i * 4 + 2] = values[5];
      points[i * 4 + 3] = values[6];
      k += 2;
      scale = 4096;
    }
    // The unscaled offsets are kept in frameBuffer so that setScale always starts from them.
    System.arraycopy(scanlineBuffer, 0, frameBuffer, 0, scanlineBuffer.length);
    int[] header = Util.readInts(stream, 2);
    stance = (byte)header[0];
    toggle = (byte)header[1];
    if(stance > 0)
    {
      // Each frame holds toggle part numbers and then one delay, so it takes toggle + 1 bytes.
      frameSequence = new byte[stance * (toggle + 1)];
      int[] sequence = Util.readInts(stream, frameSequence.length);
      for(int i = 0; i < frameSequence.length; i++)
        frameSequence[i] = (byte)sequence[i];
    }
    closeStream(stream);
  }

  public void releaseParts()
  {
    frames = null;
    if(joints != null)
    {
      for(int i = 0; i < joints.length; i++)
      {
        if(joints[i] != null)
        {
          joints[i].releasePixels();
          joints[i] = null;
        }
      }
    }
    joints = null;
  }

  /**
   * Recomputes the offsets from the unscaled copy, so repeated calls do not compound: an offset of
   * 20 at 6144 becomes 30 every time.
   */
  public void setScale(int newScale)
  {
    System.arraycopy(frameBuffer, 0, scanlineBuffer, 0, scanlineBuffer.length);
    for(int i = 0; i < partCount << 1; i++)
      scanlineBuffer[i] = scanlineBuffer[i] * newScale >> 12;
    this.scale = newScale;
  }

  public void drawFrame(Graphics graphics, int frame, int x, int y)
  {
    // Skips the part numbers and delays of the earlier frames.
    int base = frame * (toggle + 1);
    for(int i = 0; i < toggle; i++)
      drawPart(graphics, frameSequence[base + i], x, y);
  }

  public void drawAnimated(Graphics graphics, int x, int y, boolean advance)
  {
    drawFrame(graphics, animFrame, x, y);
    if(advance)
      advanceFrame();
  }

  public void advanceFrame()
  {
    // last entry of each frame is its delay
    byte delay = frameSequence[animFrame * (toggle + 1) + toggle];
    // With a delay of 2 the frame changes on the third call, so each frame lasts delay + 1 calls;
    // the index wraps at the frame count held in stance.
    frameCount++;
    if(frameCount > delay)
    {
      frameCount = 0;
      animFrame++;
      if(animFrame == stance)
        animFrame = 0;
    }
  }

  public void drawPart(Graphics graphics, int part, int x, int y)
  {
    drawPartAt(graphics, part, x, y, false);
  }

  /**
   * centered moves an image part so its middle sits at (x, y). Scaled parts are already drawn
   * centred by drawScaled.
   */
  public void drawPartAt(Graphics graphics, int part, int x, int y, boolean centered)
  {
    int clipX = 0;
    int clipY = 0;
    int clipWidth = 0;
    int clipHeight = 0;
    int i7 = part << 1;
    int i8 = part << 2;
    if(centered && boneLengths[part] == 0)
    {
      x -= frames[part].getWidth() >> 1;
      y -= frames[part].getHeight() >> 1;
    }
    // parts with a clip rectangle show only a region of their image
    if(points[i8 + 2] != 0)
    {
      // The current clip is saved so it can be restored after it is narrowed to the part's window.
      clipX = graphics.getClipX();
      clipY = graphics.getClipY();
      clipWidth = graphics.getClipWidth();
      clipHeight = graphics.getClipHeight();
      // The window sits at the part's offset with the given size, and the image is shifted back by
      // the clip offsets so the wanted region shows through it.
      graphics.clipRect(x + scanlineBuffer[i7], y + scanlineBuffer[i7 + 1], points[i8 + 2], points[i8 + 3]);
      rotation = points[i8 + 2];
      x -= points[i8];
      y -= points[i8 + 1];
    }
    if(boneLengths[part] == 0)
    {
      // Image parts with a non-zero flag are not drawn here.
      if(stack[part] != 0)
      {
        rotation = frames[part].getWidth();
      }
      else
        graphics.drawImage(frames[part], x + scanlineBuffer[i7], y + scanlineBuffer[i7 + 1], 0);
    }
    else
      joints[part].drawAtScale(graphics, x + scanlineBuffer[i7], y + scanlineBuffer[i7 + 1], scale, true);
    // clipWidth is non-zero only when a window was set.
    if(clipWidth != 0)
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Physics world holding bodies (in bodies) and links (in children)
  public Sprite(int capacity, int worldScale, boolean gravity)
  {
    // World form. clipMaxX is the capacity for both links and bodies, y1Back counts the bodies and
    // x2Back the links, scale is the pixels per 65536 units, active turns gravity on (off means
    // damping), and flipState is the zoom with 16 fractional bits.
    this.clipMaxX = capacity;
    bodies = new Vector();
    children = new Sprite[this.clipMaxX];
    this.scale = worldScale;
    this.active = gravity;
    flipState = 65536;
  }

  public boolean addBody(Sprite body)
  {
    // Returns false once the body count reaches the capacity.
    if(y1Back == clipMaxX)
      return false;
    y1Back++;
    bodies.addElement(body);
    return true;
  }

  public void clearLinks()
  {
    for(int i = 0; i < x2Back; i++)
    {
      children[i].skeleton = null;
      children[i].target = null;
      children[i] = null;
    }
    x2Back = 0;
  }

  /**
   * Also drops each body's limits.
   */
  public void clearBodies()
  {
    for(int i = 0; i < y1Back; i++)
      ((Sprite)bodies.elementAt(i)).joints = null;
    bodies.removeAllElements();
    y1Back = 0;
  }

  public void addLink(Sprite first, Sprite second, int length)
  {
    for(int i = 0; i < children.length; i++)
    {
      // Does nothing when full. clearLinks empties from index 0, so links stay packed from the
      // front.
      if(children[i] == null)
      {
        children[i] = new Sprite(first, second, length, 0);
        x2Back++;
        return;
      }
    }
  }

  /**
   * Appends to the body's limit array, which has room for 4 limits.
   */
  public static void addLimit(Sprite body, int minX, int maxX, int minY, int maxY, boolean disabled)
  {
    body.joints[body.partCount] = new Sprite(minX, maxX, minY, maxY, disabled);
    body.partCount++;
  }

  public static Sprite getLimit(Sprite body, int index)
  {
    return body.joints[index];
  }

  public Sprite getChild(int index)
  {
    return (Sprite)bodies.elementAt(index);
  }

  // Runs fixed physics steps of 327 time units
  public void simulate(long time)
  {
    // Leftover time carries over: 700 units run two steps and keep 46.
    velocityY += time;
    while(velocityY >= 327L)
    {
      velocityY -= 327L;
      // Each step clears the forces, runs four passes of links then limits, adds gravity or
      // damping, and integrates.
      for(int i = 0; i < y1Back; i++)
        ((Sprite)bodies.elementAt(i)).resetForces();
      for(int i = 0; i < 4; i++)
      {
        for(int j = 0; j < x2Back; j++)
          children[j].solveConstraint();
        for(int j = 0; j < y1Back; j++)
          ((Sprite)bodies.elementAt(j)).clampJoints();
      }
      for(int i = 0; i < y1Back; i++)
      {
        Sprite b1 = (Sprite)bodies.elementAt(i);
        // Gravity is scaled by mass, so every body gets the same acceleration of 642252, which
        // adds 9 per step to the displacement because dd is 1. Without gravity the force opposes
        // the last displacement: a body of mass 32768 moving 1000 per step loses about 61.
        if(active)
          b1.addForce(0L, 642252L * b1.scale >> 16);
        else
          b1.addForce(-b1.y2Back * 2000, -b1.clipMaxY * 2000);
      }
      for(int i = 0; i < y1Back; i++)
        ((Sprite)bodies.elementAt(i)).integrate(327);
    }
  }

  // Projects body positions to screen coordinates (flipState, x1Back)
  public void updateJointPositions()
  {
    for(int i = 0; i < y1Back; i++)
    {
      Sprite b1 = (Sprite)bodies.elementAt(i);
      // Screen x is body x times zoom times scale, all with 16 fractional bits, plus the world
      // origin. At unit zoom with scale 120, 30146 becomes 30146 * 120 >> 16 = 55 pixels from the
      // origin.
      b1.flipState = (int)(((long)b1.rotation * flipState >> 16) * scale >> 16);
      b1.flipState += rotation;
      b1.x1Back = (int)(((long)b1.x1 * flipState >> 16) * scale >> 16);
      b1.x1Back += x1;
    }
  }

  /**
   * The signed distance of (x, y) from the line with normal (nx, ny) and the given offset.
   */
  public static int dot5(int nx, int ny, int offset, int x, int y)
  {
    return dot4(nx, ny, x, y) + offset;
  }

  /**
   * The dot product of two vectors with 16 fractional bits.
   */
  public static int dot4(int ax, int ay, int bx, int by)
  {
    return (int)(((long)ax * bx >> 16) + ((long)ay * by >> 16));
  }

  /**
   * Draws each link between its bodies' screen positions, as set by updateJointPositions.
   */
  public void drawLines(Graphics graphics, int color)
  {
    graphics.setColor(color);
    for(int i = 0; i < x2Back; i++)
    {
      graphics.setColor(color);
      graphics.drawLine(children[i].skeleton.flipState, children[i].skeleton.x1Back, children[i].target.flipState, children[i].target.x1Back);
    }
  }

  // Approximate length of the vector (dx, dy)
  public static int distance(int dx, int dy)
  {
    // Approximates the length without a square root by weighting the larger and smaller parts. For
    // (3, 4): 4 * 1007 + 3 * 441 = 5351, minus 160 because 4 < 48, then (5191 + 512) >> 10 = 5.
    if(dx < 0)
      dx = -dx;
    if(dy < 0)
      dy = -dy;
    int min;
    int max;
    if(dx < dy)
    {
      min = dx;
      max = dy;
    } else
    {
      min = dy;
      max = dx;
    }
    int result = max * 1007 + min * 441;
    // The correction applies unless the vector lies close to an axis, with max at least 16 times
    // min.
    if(max < min << 4)
      result -= max * 40;
    return result + 512 >> 10;
  }

  // Rope between two points
  public Sprite(int x, int y, int unused)
  {
    // Rope form: a gravity world of capacity 32 holding two bodies at (x, y), the second being the
    // heavier end. scale keeps the frame time for simulate, and bounds is a box used both as a
    // rectangle test and as a floor.
    skeleton = new Sprite(32, Game.canvas.getWidth() / 2, true);
    buildRope(x, y, x, y, 2, true);
    skeleton.getChild(0).stack[0] = 1;
    skeleton.getChild(1).stack[0] = 1;
    skeleton.children[0].stack[0] = 1;
    scale = Game.canvas.frameTime;
    active = true;
    dirty = true;
    bounds = new Sprite(-39321, 91751, 67502, 83230, false);
  }

  /**
   * The impulse acts on the end body for one step.
   */
  public void pull(int dx, int dy)
  {
    finished = false;
    world.accumulateImpulse(dx, dy);
  }

  /**
   * Spaces count bodies evenly from the start to the end, makes the last one heavier (9830 against
   * 655) and the loose end, and joins neighbours with links that share 52428 of rest length. count
   * must be at least 2; 16 bodies give 15 links of 3495 each.
   */
  public void buildRope(int x, int y, int endX, int endY, int count, boolean anchored)
  {
    System.gc();
    int stepX = (endX - x) / (count - 1);
    int stepY = (endY - y) / (count - 1);
    Sprite b1 = null;
    for(int i = 0; i < count; i++)
    {
      skeleton.addBody(new Sprite(i != count - 1 ? 655 : 9830, i));
      b1 = skeleton.getChild(i);
      // The previous position equals the current one, so the bodies start at rest.
      b1.y1Back = x;
      b1.rotation = x;
      b1.clipMaxX = y;
      b1.x1 = y;
      if(i > 0)
      {
        Sprite previous = skeleton.getChild(i - 1);
        skeleton.addLink(previous, b1, 52428 / (count - 1));
      }
      x += stepX;
      y += stepY;
    }
    world = b1;
    Sprite first = skeleton.getChild(0);
    // Anchoring boxes the first body within ±10 of its start and keeps that box in target for
    // moveAnchorTo.
    if(anchored)
    {
      addLimit(first, first.rotation - 10, first.rotation + 10, first.x1 - 10, first.x1 + 10, false);
      target = getLimit(first, 0);
    }
  }

  /**
   * One rope update. While sleeping it takes the loose path; otherwise it records the end's x
   * direction, may stop all bodies, tests bounds, simulates and copies the end's screen position
   * into x1 and y1Back.
   */
  public void updateRope()
  {
    if(sleeping)
    {
      advanceLoose();
      return;
    }
    partCount = -1;
    if(world.rotation - world.y1Back > 0)
      partCount = 1;
    // Setting the previous position equal to the current one removes each body's velocity.
    if(reversed)
    {
      for(int i = 0; i < skeleton.y1Back; i++)
      {
        Sprite b1 = skeleton.getChild(i);
        b1.y1Back = b1.rotation;
        b1.clipMaxX = b1.x1;
      }
    }
    if(grounded)
    {
      reversed = false;
      if(skeleton.getChild(0).x1Back == world.x1Back)
        reversed = true;
    }
    Sprite b1 = skeleton.getChild(1);
    inBounds = false;
    // Needs the end moving right by at least 655 per step and the second body inside bounds.
    if(world.y2Back >= 655 && Util.pointInRect(b1.rotation, b1.x1, bounds.scale, bounds.x1, bounds.rotation, bounds.y1Back))
      inBounds = true;
    if(dirty)
    {
      if(pendingReset)
      {
        pendingReset = false;
        // 52428 is the rest length buildRope gives a two-body rope.
        skeleton.children[0].scale = 52428;
      }
      skeleton.simulate(scale);
    }
    skeleton.updateJointPositions();
    x1 = world.flipState;
    y1Back = world.x1Back;
    // Reports whether link 0 has been taut.
    finished = skeleton.children[0].finished;
  }

  /**
   * Puts the end of link 0 exactly at rest length 52428 along its current direction, stops both
   * bodies, clears the end's forces and nudges it 819 in its direction of travel.
   */
  public void snapBack()
  {
    sleeping = false;
    Sprite link = this.skeleton.children[0];
    Sprite first = link.skeleton;
    Sprite second = link.target;
    int dx = second.rotation - first.rotation;
    int dy = second.x1 - first.x1;
    int length = distance(dx, dy);
    int nx = (int)(((long)dx << 16) / length);
    int ny = (int)(((long)dy << 16) / length);
    second.rotation = first.rotation + (int)(nx * 52428L >> 16);
    second.x1 = first.x1 + (int)(ny * 52428L >> 16);
    first.y1Back = first.rotation;
    first.clipMaxX = first.x1;
    second.y1Back = second.rotation;
    second.clipMaxX = second.x1;
    world.resetForces();
    world.rotation += 819 * partCount;
  }

  public void advanceLoose()
  {
    // Each call slides the end 3276 along x and pins its y to the bottom of bounds; x2Back counts
    // the calls.
    world.rotation += 3276 * partCount;
    world.x1 = bounds.y1Back;
    skeleton.updateJointPositions();
    x1 = world.flipState;
    y1Back = world.x1Back;
    x2Back++;
    Sprite b1 = skeleton.getChild(0);
    // Once the end is more than 78642 from the first body, the rope is rebuilt as 16 unanchored
    // bodies, each boxed between x 0 and 196608 and between y 0 and the bottom of bounds.
    if(distance(world.rotation - b1.rotation, world.x1 - b1.x1) > 78642)
    {
      grounded = true;
      reversed = true;
      snapBack();
      target = null;
      b1.partCount = 0;
      rebuildRope(false);
      for(int i = 0; i < skeleton.y1Back; i++)
        addLimit(skeleton.getChild(i), 0, 196608, 0, bounds.y1Back, false);
    }
  }

  public void rebuildRope(boolean anchored)
  {
    // Rebuilds the rope as 16 bodies along the line from the first body to the end. The new
    // bodies' previous positions are spread along the line between the old previous positions, so
    // the motion carries over.
    active = false;
    Sprite b1 = skeleton.getChild(0);
    int startX = b1.rotation;
    int startY = b1.x1;
    int endX = world.rotation;
    int endY = world.x1;
    int prevX = b1.y1Back;
    int prevY = b1.clipMaxX;
    int endPrevX = world.y1Back;
    int endPrevY = world.clipMaxX;
    skeleton.clearLinks();
    skeleton.clearBodies();
    buildRope(startX, startY, endX, endY, 16, anchored);
    b1.y1Back = prevX;
    b1.clipMaxX = prevY;
    // 16 bodies leave 15 gaps.
    int stepX = (endPrevX - prevX) / 15;
    int stepY = (endPrevY - prevY) / 15;
    for(int i = 0; i < 16; i++)
    {
      Sprite b2 = skeleton.getChild(i);
      b2.y1Back = prevX;
      b2.clipMaxX = prevY;
      prevX += stepX;
      prevY += stepY;
    }
  }

  /**
   * factor has 16 fractional bits: 32768 halves a 52428 link to 26214.
   */
  public void scaleLimit(int index, int factor)
  {
    Sprite link = skeleton.children[index];
    link.scale = link.scale * factor >> 16;
  }

  /**
   * Moves the anchor box to ±10 around (x, y). On a rope of more than one link, each body with
   * limits other than the anchor shifts the difference between link 0's rest length and its
   * incoming link's current length out of that link and into the next one, so their total stays
   * the same.
   */
  public void moveAnchorTo(int x, int y)
  {
    if(this.target == null)
      return;
    this.target.scale = x - 10;
    this.target.rotation = x + 10;
    this.target.x1 = y - 10;
    this.target.y1Back = y + 10;
    if(this.skeleton.x2Back == 1)
      return;
    for(int i = 0; i < this.skeleton.y1Back; i++)
    {
      Sprite b1 = this.skeleton.getChild(i);
      if(b1.partCount > 0 && b1.joints[0] != this.target)
      {
        for(int j = 0; j < this.skeleton.x2Back; j++)
        {
          if(b1 == this.skeleton.children[j].target)
          {
            Sprite first = this.skeleton.children[j].skeleton;
            Sprite second = this.skeleton.children[j].target;
            int length = distance(first.rotation - second.rotation, first.x1 - second.x1);
            int diff = this.skeleton.children[0].scale - length;
            this.skeleton.children[j].scale -= diff;
            this.skeleton.children[j + 1].scale += diff;
            break;
          }
        }
      }
    }
  }

  public boolean shorten(int amount)
  {
    // Works only while the rest length stays non-negative. It kicks the end body with an impulse
    // of 2000 times the link direction, pointing from the first body toward the end, then shortens
    // the link. Returns false after shortening and true when amount would take the length below
    // zero.
    if(skeleton.children[0].scale - amount >= 0)
    {
      long dx = skeleton.children[0].skeleton.rotation - skeleton.children[0].target.rotation;
      long dy = skeleton.children[0].skeleton.x1 - skeleton.children[0].target.x1;
      // Divided by the rest length, as in getDeltaX.
      long nx = (dx << 16) / skeleton.children[0].scale;
      long ny = (dy << 16) / skeleton.children[0].scale;
      skeleton.children[0].target.accumulateImpulse(-nx * 2000L, -ny * 2000L);
      skeleton.children[0].scale -= amount;
      return false;
    }
    return true;
  }

  /**
   * Builds a font from a resource path.
   */
  public Sprite(String path)
  {
    this(path, null, 0, 0, 0);
  }

  // Bitmap font: per glyph 6 bytes (x, y, width, height, y offset, advance)
  public Sprite(String path, String unusedName, int unused1, int unused2, int unused3)
  {
    // Format: a kind byte (0 means a length-prefixed image follows), a byte holding the glyph
    // count minus one, then for each glyph a character code and six bytes. Any read failure is
    // swallowed, leaving the font as far as it had loaded.
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
      switch(stream.readByte())
      {
      case 0:
        {
          int length = stream.readInt();
          byte[] bs = new byte[length];
          Game.readFully(stream, bs, 0, length);
          shadowImage = Image.createImage(bs, 0, length);
          break;
        }
      default:
        break;
      }
      int count = (stream.readByte() & 0xff) + 1;
      boneLengths = new byte[count * 6];
      // -1 marks codes that have no glyph.
      armOffsets = new short[256];
      for(int j = 0; j < 256; j++)
        armOffsets[j] = -1;
      // scale ends up as the tallest glyph height and is returned as the font height.
      scale = 0;
      for(int j = 0; j < count; j++)
      {
        int base = j * 6;
        int code = stream.readByte() & 0xff;
        boneLengths[base + 0] = stream.readByte();
        boneLengths[base + 1] = stream.readByte();
        boneLengths[base + 2] = stream.readByte();
        byte h = stream.readByte();
        boneLengths[base + 3] = h;
        if(h > scale)
          scale = boneLengths[base + 3];
        boneLengths[base + 4] = stream.readByte();
        boneLengths[base + 5] = stream.readByte();
        armOffsets[code] = (short)base;
      }
      stream.close();
    }
    catch(Exception e) {}
  }

  public int charAdvance(char c)
  {
    // The five accent characters take no space; drawString draws them over the next glyph.
    if(c != '\u00b4' && c != '\u00a8' && c != '`' && c != '~' && c != '^')
    {
      short glyph;
      // Codes are cut to 8 bits before lookup.
      if((glyph = armOffsets[c & 0xff]) != -1)
        return boneLengths[glyph + 5];
      return 0;
    }
    return 0;
  }

  public int charWidth(char c)
  {
    return glyphWidth(c);
  }

  public int glyphWidth(char c)
  {
    if(c != '\u00b4' && c != '\u00a8' && c != '`' && c != '~' && c != '^')
    {
      short glyph;
      if((glyph = armOffsets[c & 0xff]) != -1)
        return boneLengths[glyph + 2];
      return 0;
    }
    return 0;
  }

  /**
   * Unlike width and advance, accent characters do report a height here.
   */
  public int glyphHeight(char c)
  {
    short glyph;
    if((glyph = armOffsets[c & 0xff]) != -1)
      return boneLengths[glyph + 3];
    return 0;
  }

  public int getFontHeight()
  {
    return scale;
  }

  public int stringWidth(String s)
  {
    int total = 0;
    int index = 0;
    for(int length = s.length(); length != 0; length--)
    {
      int code;
      short glyph;
      // These codes are the same five accent characters as in charAdvance.
      if((code = s.charAt(index) & 0xff) != 180 && code != 168 && code != 96 && code != 126 && code != 94
          && (glyph = armOffsets[code]) != -1)
        total += boneLengths[glyph + 5];
      index++;
    }
    return total;
  }

  /**
   * The low anchor nibble n moves x left by n half advances, so 1 centres and 2 right-aligns: an
   * advance of 8 with n = 2 moves x by 8. The high nibble moves y up by that many half font
   * heights, or, with bit 0x40, by the height of 'H' minus one.
   */
  public void drawChar(Graphics graphics, char c, int x, int y, int anchor)
  {
    if((anchor & 0xf) != 0)
      x -= (charAdvance(c) >> 1) * (anchor & 0xf);
    if((anchor & 0xf0) != 0)
    {
      if((anchor & 0x40) == 0)
        y -= (scale >> 1) * (anchor >> 4 & 0xf);
      else
        y -= glyphHeight('H') - 1;
    }
    short glyph;
    if((glyph = armOffsets[c]) != -1)
    {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      // The clip is the glyph's cell at its y offset, and drawing the atlas shifted by the glyph's
      // atlas x and y places that glyph in the cell.
      graphics.clipRect(x, y + boneLengths[glyph + 4], boneLengths[glyph + 2], boneLengths[glyph + 3]);
      graphics.drawImage(shadowImage, x - (boneLengths[glyph + 0] & 0xff), y + boneLengths[glyph + 4] - boneLengths[glyph + 1], 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
  }

  /**
   * Anchors the same way as drawChar, using the width of the whole string.
   */
  public void drawString(Graphics graphics, String s, int x, int y, int anchor)
  {
    // -1 means no accent is pending.
    short accent = -1;
    if((anchor & 0xf) != 0)
      x -= (stringWidth(s) >> 1) * (anchor & 0xf);
    if((anchor & 0xf0) != 0)
    {
      if((anchor & 0x40) == 0)
        y -= (scale >> 1) * (anchor >> 4 & 0xf);
      else
        y -= glyphHeight('H') - 1;
    }
    int clipX = graphics.getClipX();
    int clipY = graphics.getClipY();
    int clipWidth = graphics.getClipWidth();
    int clipHeight = graphics.getClipHeight();
    int index = 0;
    for(int length = s.length(); length != 0; length--)
    {
      char ch;
      // An accent character sets the pending accent instead of drawing; an accent the font lacks
      // stores -1.
      if((ch = s.charAt(index)) != '\u00b4' && ch != '\u00a8' && ch != '`' && ch != '~' && ch != '^')
      {
        short glyph;
        if((glyph = armOffsets[ch]) != -1)
        {
          // The clip is reset before each glyph because clipRect can only narrow it.
          graphics.setClip(clipX, clipY, clipWidth, clipHeight);
          graphics.clipRect(x, y + boneLengths[glyph + 4], boneLengths[glyph + 2], boneLengths[glyph + 3]);
          graphics.drawImage(shadowImage, x - (boneLengths[glyph + 0] & 0xff), y + boneLengths[glyph + 4] - boneLengths[glyph + 1], 0);
          // a pending accent is drawn over this glyph
          if(accent != -1)
          {
            // The accent is right-aligned with the glyph's advance, at x + advance(glyph) -
            // advance(accent), and placed at its own y offset.
            int ax = x + boneLengths[glyph + 5] - boneLengths[accent + 5];
            int ay = y + boneLengths[accent + 4];
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.clipRect(ax, ay, boneLengths[accent + 2], boneLengths[accent + 3]);
            graphics.drawImage(shadowImage, ax - (boneLengths[accent + 0] & 0xff), ay - boneLengths[accent + 1], 0);
            accent = -1;
          }
          x += boneLengths[glyph + 5];
        }
      }
      else
        accent = armOffsets[ch];
      index++;
    }
    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  // Fighter with a body and two arms
  public Sprite(int type, int x, int y, Sprite scene, Image image, int flags)
  {
    // Fighter form: scale and rotation hold the screen position, and world is the scene. The
    // constructor loads the body, builds both arms, reads the arm offsets and starts the state
    // machine through resetPose.
    characterIndex = (byte)type;
    scale = x;
    rotation = y;
    world = scene;

    System.out.println("/body_" + type + ".tfs");
    skeleton = new Sprite("/db", "/body_" + type + ".tfs");

    // Body parts are clipped between y 33 and 20 pixels above the bottom of the screen.
    for(int i = 0; i < skeleton.joints.length; i++)
    {
      if(skeleton.joints[i] != null)
        skeleton.joints[i].setOrigin(33, Game.canvas.getHeight() - 20);
    }

    children = new Sprite[2];

    // The front arm carries the weapon image and may correct its pose; the back arm has neither.
    children[0] = new Sprite(characterIndex, x, y, scene, image, true, 0);
    children[0].active = true;

    children[1] = new Sprite(characterIndex, x, y, scene, null, false, 0);

    armOffsets = new short[18];
    backArmOffsets = new short[3];

    DataInputStream stream = openResourceStream("/db", "armofs.txt");
    // k++ < characterIndex runs characterIndex - 1 times and skips two lines per earlier
    // character, so character 3 skips four lines.
    int k = 1;
    // skip the entries of the preceding characters
    while(k++ < characterIndex)
    {
      Util.readLine(stream);
      Util.readLine(stream);
    }
    // 18 values: an (x, y) pair for each of the 9 poses.
    int[] offsets = Util.readInts(stream, armOffsets.length);
    for(int i = 0; i < offsets.length; i++)
      armOffsets[i] = (short)offsets[i];
    // One x per stance, added for the back arm.
    int[] backOffsets = Util.readInts(stream, 3);
    for(int i = 0; i < 3; i++)
      backArmOffsets[i] = (short)backOffsets[i];

    closeStream(stream);

    shadowImage = Game.loadImage("/db", "/sombra.png");

    resetPose();

    // Pose p's shift is part 12+p's x offset minus part 12's; the x offset of part n sits at index
    // 2n of scanlineBuffer. Index 0 stays 0.
    boneLengths = new byte[9];
    for(int pose = 1; pose < 9; pose++)
      boneLengths[pose] = (byte)(skeleton.scanlineBuffer[24 + pose * 2] - skeleton.scanlineBuffer[24]);

    // The time passed to both arms' physics on each update.
    clipMaxY = Game.canvas.frameTime;

    clipMaxX = bodyOffsets[characterIndex][0];
    y1Back = bodyOffsets[characterIndex][1];

    random = new Random();
  }

  /**
   * Releases the body, both arms and their worlds; the fighter cannot be drawn afterwards.
   */
  public void disposeWorld()
  {
    target = null;
    world = null;
    skeleton.releaseParts();
    skeleton = null;
    children[0].disposeArm();
    children[1].disposeArm();
    children = null;
  }

  public void pushStack(int nextState)
  {
    // The stack has room for 127 states.
    if(stack == null)
      stack = new byte[127];
    stack[stackTop++] = (byte)nextState;
  }

  public byte popStack()
  {
    // Popping marks the new state as just entered; case 2 relies on active to compute its target
    // only once.
    active = true;
    return stack[--stackTop];
  }

  /**
   * Runs the current state, then steps both arms. State 0 brings the back hand toward a pose and
   * pops only once sleeping is set. State 1 brings the front hand to its pose, dragging the rope's
   * start along. State 2 reaches the back hand a quarter of the way along the rope. State 3 moves
   * the back hand to a pose, dragging the rope. State 4 waits for a key. State 5 brings the hands
   * toward each other and restarts the cycle.
   */
  public void updateState()
  {
    // The arms' physics and corrections run only while grounded is set.
    children[0].dirty = grounded;
    children[1].dirty = grounded;

    // Characters 1 and 2 read poseTable from 0, the others from 6.
    int pose = 0;
    if(characterIndex > 2)
      pose = 6;
    switch(state)
    {
      case 0:
        {
          active = false;
          pendingReset = false;
          if(sleeping)
          {
            sleeping = false;
            state = popStack();
          }
          pose += 4;
          moveArmToward(1, poseTable[pose], poseTable[pose + 1], 6);
          break;
        }

      case 1:
        {
          active = false;
          target.dirty = false;
          if(!moveArmToward(0, poseTable[pose], poseTable[pose + 1], 4))
            state = popStack();
          Sprite hand = getBody(0, 2);
          Sprite ropeStart = target.skeleton.getChild(0);
          ropeStart.rotation = hand.rotation;
          ropeStart.x1 = hand.x1;
          target.moveAnchorTo(ropeStart.rotation, ropeStart.x1);
          break;
        }

      case 2:
        if(active)
        {
          active = false;
          Sprite ropeStart = target.skeleton.getChild(0);
          Sprite end = target.world;
          // 16384 with 16 fractional bits is a quarter.
          x1Back = ropeStart.rotation + ((end.rotation - ropeStart.rotation) * 16384 >> 16);
          y2Back = ropeStart.x1 + ((end.x1 - ropeStart.x1) * 16384 >> 16);
        }
        // Returns to the stack once the hand's remaining step is within 65; the back arm then
        // holds the rope.
        if(!moveArmToward(1, x1Back, y2Back, 4))
        {
          state = popStack();
          activeArm = 1;
          children[1].active = true;
        }
        break;

      case 3:
        {
          boolean flag = moveArmToward(1, poseTable[2], poseTable[3], 5);
          Sprite hand = getBody(1, 2);
          Sprite ropeStart = target.skeleton.getChild(0);
          ropeStart.rotation = hand.rotation;
          ropeStart.x1 = hand.x1;
          target.moveAnchorTo(ropeStart.rotation, ropeStart.x1);
          // When moveArmToward returns true, link 0 is scaled and the rope is re-enabled before
          // the next state is popped; otherwise the rope's bodies are stopped on its next update.
          if(flag)
          {
            if(characterIndex <= 2)
              target.scaleLimit(0, 32768);
            else
              target.scaleLimit(0, 29491);
            target.dirty = true;
            state = popStack();
            break;
          }
          target.reversed = true;
          break;
        }

      case 4:
        pendingReset = false;
        if(Game.keyDown(32))
          state = popStack();
        break;

      case 5:
        {
          Sprite frontHand = getBody(0, 2);
          boolean flag1 = moveArmToward(1, frontHand.rotation, frontHand.x1, 6);
          Sprite backHand = getBody(1, 2);
          boolean flag2 = moveArmToward(0, backHand.rotation, backHand.x1, 6);
          // Stays in this state while both hands are still taking steps larger than 65.
          if(flag1 && flag2)
            break;
          // Otherwise the cycle restarts: the scene's zoom direction flips, the rope is told to
          // reset its length, and the states are pushed again so that 0 comes out first.
          activeArm = 0;
          target.pendingReset = true;
          this.world.toggleStance();
          pushStack(5);
          pushStack(4);
          pushStack(3);
          pushStack(2);
          pushStack(1);
          pushStack(0);
          children[1].active = false;
          state = popStack();
          break;
        }

      default:
        break;
    }
    // Both arms step every time, so their worlds follow the scene even while their physics is off.
    children[0].stepLinkage(clipMaxY);
    children[1].stepLinkage(clipMaxY);
  }

  public void setStateFight()
  {
    state = 5;
  }

  /**
   * Moves an arm's hand 1/2^speed of the way to the target: a gap of 6400 with speed 4 gives a
   * step of 400. The step is kept in x2Back and flipState, and the result is true while either
   * step exceeds 65 in size, so callers treat false as arrival.
   */
  public boolean moveArmToward(int armIndex, int targetX, int targetY, int speed)
  {
    Sprite hand = getBody(armIndex, 2);
    int startX = hand.rotation;
    int startY = hand.x1;
    // An arithmetic shift rounds toward minus infinity, so a gap of -10 with speed 4 still steps
    // by -1.
    x2Back = targetX - hand.rotation >> speed;
    flipState = targetY - hand.x1 >> speed;
    moveBody(armIndex, x2Back, flipState, false);
    int movedX = startX - hand.rotation;
    int movedY = startY - hand.x1;

    if(movedX > 65 && movedX < -65
       && movedY > 65 && movedY < -65)
      return false;
    if(x2Back  > 65 || x2Back  < -65)
      return true;
    return flipState  > 65 || flipState  < -65;
  }

  /**
   * Returns a body of the given arm's world: 0 shoulder, 1 elbow, 2 hand.
   */
  public Sprite getBody(int armIndex, int armSplit)
  {
    return children[armIndex].getBodyChild(armSplit);
  }

  /**
   * Pushes states 5 down to 0 so they pop as 0, 1, 2 and so on. Both arms must already exist,
   * because both are re-posed here.
   */
  public void resetPose()
  {
    stackTop = 0;
    pushStack(5);
    pushStack(4);
    pushStack(3);
    pushStack(2);
    pushStack(1);
    pushStack(0);
    state = popStack();
    // No rope is attached after a reset.
    target = null;
    grounded = true;

    children[0].initPose();
    children[1].initPose();
  }

  /**
   * Steps the front arm's move list and returns false once the list has ended.
   */
  public boolean stepKeyframe(int keyframe)
  {
    return children[0].advanceKeyframe(keyframe);
  }

  public void setBodyCharge(int arm, int amount)
  {
    children[arm].setHand(amount);
  }

  /**
   * Moves one arm's hand. With tracking on, four consecutive horizontal calls shift the lean
   * (partCount, 0..2) by one step and two consecutive vertical calls shift the stance (0..2); a
   * call without movement resets its counter.
   */
  public void moveBody(int arm, int right, int up, boolean tracking)
  {
    // Moving the active arm takes y1Back from x1, which never goes below 0.
    if(arm == activeArm)
      x1 -= y1Back;

    if(x1 < 0)
      x1 = 0;
    children[arm].moveHand(right, up);

    if(tracking)
    {
      if(right != 0)
        hitCounter++;
      else
        hitCounter = 0;
      if(up != 0)
        animFrame++;
      else
        animFrame = 0;
      if(hitCounter >= 4)
      {
        hitCounter = 0;
        if(right < 0 && partCount > 0)
          partCount--;
        if(right > 0 && partCount < 2)
          partCount++;
      }
      if(animFrame >= 2)
      {
        animFrame = 0;
        if(up > 0 && stance > 0)
          stance--;
        if(up < 0 && stance < 2)
          stance++;
      }
    }
  }

  /**
   * Sets the accessory mode for drawAccessory: 1 and 2 select special parts, and any other value
   * shows only the timed idle part.
   */
  public void setLimit(int mode)
  {
    y2 = mode;
  }

  /**
   * Draws the fighter at the scene's position and zoom in this order: shadow, back arm, body
   * parts, accessory, rope, front arm. It also flips toggle every fourth call.
   */
  public void drawFighter(Graphics g)
  {
    scale       = this.world.bufferHeight;
    rotation    = this.world.y1Back;
    // Away from unit zoom the pose is fixed at lean 2, stance 2 and toggle 0.
    if(this.world.clipMaxX != 4096)
    {
      partCount = 2;
      stance = 2;
      toggle = 0;
    }

    g.drawImage(shadowImage, scale, rotation + 38, Graphics.HCENTER | Graphics.TOP);

    // The pose is 0..8: lean 2 with stance 1 gives pose 7, which reads armOffsets[14] and [15].
    poseIndex = ((byte)(partCount * 3 + stance));
    int k = poseIndex << 1;
    // Each shoulder origin is the pose offset scaled by the scene zoom plus the body position; the
    // back arm also adds its stance offset in x.
    children[0].world.rotation = (armOffsets[k] * this.world.clipMaxX >> 12) + scale;
    children[0].world.x1 = (armOffsets[k + 1] * this.world.clipMaxX >> 12) + rotation;

    children[1].world.rotation = ((armOffsets[k] + backArmOffsets[stance]) * this.world.clipMaxX >> 12) + scale;
    children[1].world.x1 = (armOffsets[k + 1] * this.world.clipMaxX >> 12) + rotation;

    // The rope's world origin follows the front shoulder at unit zoom and the back shoulder
    // otherwise, and takes the scene zoom.
    if(target != null)
    {
      target.skeleton.rotation = getHandX();
      target.skeleton.x1 = getHandY();
      target.skeleton.flipState = this.world.clipMaxX << 4;
    }

    // Rescales the body part offsets to the zoom before they are drawn.
    skeleton.setScale(this.world.clipMaxX);

    children[1].drawArm(g);

    // Parts 0..2 are chosen by lean, 3..11 by pose, and 12..29 by pose and toggle.
    skeleton.drawPartAt(g, 0 + partCount, scale, rotation, true);
    skeleton.drawPartAt(g, 3 + poseIndex, scale, rotation, true);
    skeleton.drawPartAt(g, 12 + poseIndex + toggle * 9, scale, rotation, true);

    // The accessory shows only at unit zoom, shifted by the pose's x shift.
    if(this.world.clipMaxX == 4096)
      drawAccessory(g, scale + boneLengths[poseIndex], rotation, y2);

    if(target != null)
    {
      // An active rope that is taut is drawn as one line from the holding hand to its end;
      // otherwise each link is drawn.
      if(target.active && target.finished)
      {
        Sprite b1 = getBody(activeArm, 2);
        int x;
        int y;
        if(activeArm != 0)
        {
          x = children[activeArm].x2Back;
          y = children[activeArm].flipState;
        }
        else
        {
          x = b1.flipState;
          y = b1.x1Back;
        }
        Sprite end = target.world;
        g.setColor(16777215);
        g.drawLine(x, y, end.flipState, end.x1Back);
        // From state 3 onward a second line runs to the other arm's hand.
        if(state >= 3)
        {
          Sprite b2 = getBody(activeArm + 1 & 1, 2);
          g.drawLine(x, y, b2.flipState, b2.x1Back);
        }
      }
      else
      {
        target.skeleton.drawLines(g, 16777215);
      }
    }

    children[0].drawArm(g);

    frameCount++;
    if(frameCount == 4)
    {
      toggle = (byte)(toggle == 0 ? 1 : 0);
      frameCount = 0;
    }
  }

  /**
   * Returns the front arm's shoulder origin at unit zoom and the back arm's otherwise.
   */
  public int getHandX()
  {
    if(world.clipMaxX == 4096)
      return children[0].world.rotation;
    return children[1].world.rotation;
  }

  public int getHandY()
  {
    if(world.clipMaxX == 4096)
      return children[0].world.x1;
    return children[1].world.x1;
  }

  /**
   * Mode 1 draws part 35 (always for character 1, otherwise only while toggle is 0) and lengthens
   * the idle display for character 1. Mode 2 alternates parts 31/32 and 33/34 and skips the idle
   * part.
   */
  public void drawAccessory(Graphics g, int x, int y, int mode)
  {
    boolean drawIdle = true;
    int limit = 1;
    switch(mode)
    {
    case 1:
      if(characterIndex == 1 || toggle == 0)
        skeleton.drawPart(g, 35, x, y);
      if(characterIndex == 1)
        limit = 10;
      break;

    case 2:
      drawIdle = false;
      skeleton.drawPart(g, 31 + toggle, x, y);
      skeleton.drawPart(g, 33 + toggle, x, y);
      break;

    default:
      break;
    }
    // x0 is a timer, and the idle part 30 shows while x0 is positive. With limit 1 it shows for x0
    // = 1, 2 and 3; at 3 the timer jumps back to between -39 and -10, which gives a random pause.
    if(drawIdle)
    {
      if(x0 > 0)
        skeleton.drawPart(g, 30, x, y);
      // restart after a random pause
      if(x0 >= 3 * limit)
      {
        x0 = random.nextInt() % 30;
        if(x0 > 0)
          x0 = -x0;
        x0 -= 10;
      }
    }
    x0++;
  }
}

/*
 * Loads the bitmap font once from /font.fnt in the headless host and checks its metrics. It also
 * checks where drawString and drawChar put lit pixels on black images. Glyphs advance 6 pixels and
 * stand 7 rows tall, and accents take no width and are drawn above the glyph that follows them.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FontTest
{
  private static Sprite font;

  @BeforeClass
  public static void host() throws Exception
  {
    Host.start();
    font = new Sprite("/font.fnt");
  }

  @Test
  public void metricsLeaveAccentsOut()
  {
    assertEquals(7, font.getFontHeight());
    // Each glyph advances 6, one more than charWidth's 5 for M, so 7 characters give 42, and the
    // acute accent before the e adds nothing.
    assertEquals(42, font.stringWidth("Mei-Mei"));
    assertEquals(6, font.stringWidth("\u00b4e"));
    assertEquals(5, font.charWidth('M'));
    assertEquals(0, font.charWidth('^'));
    // The precomposed é measures 0.
    assertEquals(0, font.stringWidth("\u00e9"));
    for(int i = 1; i < Sprite.characterNames.length; i++)
      assertEquals(6 * Sprite.characterNames[i].length(), font.stringWidth(Sprite.characterNames[i]));
  }

  @Test
  public void drawStringPutsGlyphsAndAccentsOverTheNextGlyph()
  {
    Image image = Host.black();
    Graphics g = image.getGraphics();
    font.drawString(g, "ab", 10, 10, 0);
    assertEquals(0xffffff, Host.pixel(image, 10, 10));
    // The a fills x 10 to 14 and rows 10 to 16, and the b starts at 16 after a one-column gap.
    assertEquals(0xffffff, Host.pixel(image, 14, 16));
    assertEquals(0, Host.pixel(image, 15, 10));
    assertEquals(0xffffff, Host.pixel(image, 16, 10));
    assertEquals(0, Host.pixel(image, 22, 10));

    font.drawString(g, "\u00b4e", 10, 30, 0);
    // The accent's pixel on row 27 sits above the e, which starts on row 30 at the given y, with
    // row 29 left dark.
    assertEquals(0xffffff, Host.pixel(image, 12, 27));
    assertEquals(0, Host.pixel(image, 12, 29));
    assertEquals(0xffffff, Host.pixel(image, 12, 30));
    assertEquals(0, Host.pixel(image, 16, 30));

    // 0x11 centres on the point, on both axes
    font.drawString(g, "ab", 88, 50, 0x11);
    // ab is 12 wide and 7 tall, so centring it on 88,50 puts its corner at 88 - 6 = 82 and 50 - 3
    // = 47.
    assertEquals(0xffffff, Host.pixel(image, 82, 47));
    assertEquals(0, Host.pixel(image, 81, 47));
    assertEquals(0, Host.pixel(image, 82, 46));
    // After the draw the clip is back to the full width of 176 pixels.
    assertEquals(176, g.getClipWidth());
  }

  @Test
  public void drawCharAlignsOnTheHeightOfH()
  {
    Image image = Host.black();
    font.drawChar(image.getGraphics(), 'H', 100, 100, 0x40);
    // With 0x40 the H's top row is 94, so its 7 rows end on the given y of 100.
    assertEquals(0xffffff, Host.pixel(image, 100, 94));
    assertEquals(0, Host.pixel(image, 100, 93));
    font.drawChar(image.getGraphics(), 'x', 50, 50, 0x2);
    assertEquals(0xffffff, Host.pixel(image, 44, 50));
    assertEquals(0, Host.pixel(image, 43, 50));
  }
}

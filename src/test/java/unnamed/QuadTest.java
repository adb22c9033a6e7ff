/*
 * Puts a hand-built pack holding one 8x4 PNG into the first free slot of Sprite's pack table, then
 * checks by pixel the quad and scaled-bitmap sprites made from it. Columns 0, 1 and 3 are red,
 * column 2 is the green key and columns 4 to 7 are blue. The colour seen at a point therefore
 * shows which half of the texture was drawn there, and which way round. A scale of 8192 draws the
 * texture at double size.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class QuadTest
{
  private static final int RED = 0xff0000;
  private static final int BLUE = 0x0000ff;

  // Packs an 8x4 PNG, red left and blue right with a green key column, as /t in a free slot
  @BeforeClass
  public static void testPack() throws Exception
  {
    Host.start();
    BufferedImage texture = new BufferedImage(8, 4, BufferedImage.TYPE_INT_RGB);
    for(int y = 0; y < 4; y++)
      for(int x = 0; x < 8; x++)
        texture.setRGB(x, y, x == 2 ? 0x00ff00 : x < 4 ? RED : BLUE);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(texture, "png", png);
    byte[] data = png.toByteArray();
    // The array starts at the directory length, 22, so it holds what follows Pack's leading total.
    // That is one 22-byte entry, with the name at 4, the u16 size at 20 and offset 0 at 22,
    // followed by the PNG at 26.
    byte[] pack = new byte[4 + 22 + data.length];
    pack[0] = 22;
    "q.png".getBytes(0, 5, pack, 4);
    pack[20] = (byte)data.length;
    pack[21] = (byte)(data.length >> 8);
    System.arraycopy(data, 0, pack, 26, data.length);
    int slot = 0;
    while(Sprite.packNames[slot] != null)
      slot++;
    Sprite.packNames[slot] = "/t";
    Sprite.packData[slot] = pack;
  }

  @Test
  public void greenIsTheKeyAndSetRotationMirrorsOncePerChange()
  {
    Sprite quad = new Sprite("/t", "/q.png", 3);
    // Green becomes 0, which is fully transparent, and red stays opaque as 0xffff0000.
    assertEquals(0, quad.pixels[1][2]);
    assertEquals(0xffff0000, quad.pixels[1][0]);
    assertEquals(24, quad.frameBuffer.length / 24);
    quad.setRotation(1);
    assertEquals(0xff0000ff, quad.pixels[1][0]);
    // Mirroring puts blue at column 0 and moves the key column from 2 to 7 - 2 = 5. A second
    // setRotation(1) leaves it as it is, and setRotation(0) mirrors it back.
    assertEquals(0, quad.pixels[1][5]);
    quad.setRotation(1);
    assertEquals(0xff0000ff, quad.pixels[1][0]);
    quad.setRotation(0);
    assertEquals(0xffff0000, quad.pixels[1][0]);
  }

  @Test
  public void theQuadDrawsRotatedAndScaledAroundItsCentre()
  {
    Sprite quad = new Sprite("/t", "/q.png", 3);
    Image image = Host.black();
    quad.drawSprite(image.getGraphics(), 50, 50, true);
    // Red shows left of the centre and blue right of it, with nothing at 50,53, below the quad's 4
    // rows.
    assertEquals(RED, Host.pixel(image, 47, 50));
    assertEquals(BLUE, Host.pixel(image, 52, 50));
    assertEquals(0, Host.pixel(image, 50, 53));

    // half a turn puts red on the right
    quad.setAngle(256);
    image = Host.black();
    quad.drawSprite(image.getGraphics(), 50, 50, true);
    assertEquals(BLUE, Host.pixel(image, 47, 50));
    assertEquals(RED, Host.pixel(image, 52, 50));

    // a quarter turn stands it upright, and double scale doubles it
    quad.setAngle(128);
    quad.scale = 8192;
    quad.dirty = true;
    image = Host.black();
    quad.drawSprite(image.getGraphics(), 50, 50, true);
    assertEquals(0, Host.pixel(image, 43, 50));
    assertTrue(Host.pixel(image, 50, 43) != 0 && Host.pixel(image, 50, 56) != 0);
    assertTrue(Host.pixel(image, 50, 43) != Host.pixel(image, 50, 56));

    // offsets that take it from row 6 past the buffer's bottom; the next draw clears whole rows
    quad.scale = 12288;
    for(int c = 0; c < 4; c++)
      quad.setCornerOffset(c, -6, 0, true);
    quad.drawSprite(image.getGraphics(), 50, 50, true);
    quad.dirty = true;
    image = Host.black();
    quad.drawSprite(image.getGraphics(), 50, 50, true);
    assertEquals(BLUE, Host.pixel(image, 50, 47));
  }

  @Test
  public void theScaledBitmapResamplesAndKeepsToItsVerticalLimits()
  {
    Sprite bitmap = new Sprite("/t", "q.png", 3, 0);
    // 24 and 12 are the 8x4 texture's sides times 3.
    assertEquals(24, bitmap.x1);
    assertEquals(12, bitmap.y1Back);
    Image image = Host.black();
    bitmap.drawScaled(image.getGraphics(), 50, 50, 16, 8, true);
    assertEquals(RED, Host.pixel(image, 42, 46));
    assertEquals(BLUE, Host.pixel(image, 57, 53));
    // A 16x8 image centred on 50,50 covers x 42 to 57 and rows 46 to 53, so 58,53 and 42,54 stay
    // dark.
    assertEquals(0, Host.pixel(image, 58, 53));
    assertEquals(0, Host.pixel(image, 42, 54));

    image = Host.black();
    bitmap.drawAtScale(image.getGraphics(), 50, 50, 8192, true);
    // Scale 8192 gives the same 16x8 result as drawScaled with 16 and 8.
    assertEquals(RED, Host.pixel(image, 42, 46));

    bitmap.setOrigin(48, 52);
    image = Host.black();
    bitmap.drawAtScale(image.getGraphics(), 50, 50, 8192, true);
    // After setOrigin(48, 52) only rows 48 to 51 of the 46 to 53 span are drawn.
    assertEquals(0, Host.pixel(image, 42, 47));
    assertEquals(RED, Host.pixel(image, 42, 48));
    assertEquals(RED, Host.pixel(image, 42, 51));
    assertEquals(0, Host.pixel(image, 42, 52));
  }
}

/*
 * Checks the packs that Pack builds against the source folders under src/main/packs, using
 * Sprite's slot table, lookup, streams and image loading. findResource leaves the bytes of the
 * entry it finds in the shared Sprite.resourceData. The tests therefore clear it, or check that it
 * is null after closeStream and after failed lookups.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class PackTest
{
  @BeforeClass
  public static void host() throws Exception
  {
    Host.start();
  }

  @Test
  public void theBuildPacksEveryFileOfAFolderAsAnEntry() throws Exception
  {
    for(String pack : new String[] {"db", "da1"})
    {
      for(File file : new File("src/main/packs", pack).listFiles())
      {
        // A result of 1 means the entry was found, and the found bytes must match the source file
        // exactly.
        assertEquals(file.getName(), 1, Sprite.findResource("/" + pack, file.getName()));
        assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()), Sprite.resourceData);
      }
    }
    Sprite.resourceData = null;
  }

  @Test
  public void packsTakeTheirOwnSlots()
  {
    int first = Sprite.loadPack("/db");
    int second = Sprite.loadPack("/da1");
    assertEquals(first + 1, second);
    assertEquals("/da1", Sprite.packNames[second]);
    // Loading /da1 again gives back a slot whose data has the same length, and a different pack's
    // data differs in length.
    assertEquals(Sprite.packData[second].length, Sprite.packData[Sprite.loadPack("/da1")].length);
    assertFalse(Sprite.packData[first].length == Sprite.packData[second].length);
  }

  @Test
  public void textAndImagesComeOutOfThePacks() throws Exception
  {
    DataInputStream moves = Sprite.openResourceStream("/db", "moves.txt");
    assertEquals(3, Integer.parseInt(Util.readLine(moves)));
    assertEquals(9, Util.readInts(moves, 9).length);
    Sprite.closeStream(moves);
    assertNull(Sprite.resourceData);

    // Game.loadImage strips the leading '/' before the lookup.
    Image shadow = Game.loadImage("/db", "/sombra.png");
    assertEquals(30, shadow.getWidth());
    assertEquals(6, Sprite.loadPackedImage("/da1", "ave.png").getHeight());
  }

  @Test
  public void aNameThePackLacksGivesNoData()
  {
    assertEquals(0, Sprite.findResource("/db", "missing.png"));
    // Names are matched whole: moves.tx, a prefix of moves.txt, is not found.
    assertEquals(0, Sprite.findResource("/db", "moves.tx"));
    assertNull(Sprite.resourceData);
    assertNull(Sprite.loadPackedImage("/da1", "sombra.png"));
  }
}

package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the canvas full screen and starts its loop. Also holds the keys that are held
 * and the image loading that Sprite calls.
 */
public class Game extends MIDlet
{
  public static MainCanvas canvas;
  // Held keys as bits: up 1, down 2, left 4, right 8, fire 32
  public static int keys;

  protected void startApp()
  {
    if(canvas == null)
    {
      canvas = new MainCanvas();
      canvas.setFullScreenMode(true);
      canvas.start();
    }
    Display.getDisplay(this).setCurrent(canvas);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  public static boolean keyDown(int key)
  {
    return (keys & key) != 0;
  }

  public static Image loadImage(String pack, String name)
  {
    // Names are stored in the packs without the leading '/'.
    if(name.startsWith("/"))
      name = name.substring(1);
    return Sprite.loadPackedImage(pack, name);
  }

  public static void readFully(DataInputStream stream, byte[] bytes, int offset, int length) throws IOException
  {
    stream.readFully(bytes, offset, length);
  }
}

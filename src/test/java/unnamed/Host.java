package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator's headless host, in this JVM and its class loader, so that
 * images work and Game.canvas is the running canvas.
 */
final class Host
{
  static synchronized MainCanvas start() throws InterruptedException
  {
    if(Game.canvas == null)
      new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "unnamed.Game"})).start();
    while(Game.canvas == null || Game.canvas.tick == 0)
      Thread.sleep(20);
    return Game.canvas;
  }

  // Waits until the loop has run n more ticks
  static void ticks(int n) throws InterruptedException
  {
    int end = Game.canvas.tick + n;
    while(Game.canvas.tick < end)
      Thread.sleep(10);
  }

  static Image black()
  {
    Image image = Image.createImage(176, 120);
    Graphics g = image.getGraphics();
    g.setColor(0);
    g.fillRect(0, 0, 176, 120);
    return image;
  }

  static int pixel(Image image, int x, int y)
  {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xffffff;
  }
}

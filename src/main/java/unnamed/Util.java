package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/** Reading of the packs' text entries, and small helpers that Sprite calls. */
public final class Util
{
  // The next line of a text entry, without its line end
  public static String readLine(DataInputStream stream)
  {
    StringBuffer line = new StringBuffer();
    try
    {
      int c;
      while((c = stream.read()) != -1 && c != '\n')
        if(c != '\r')
          line.append((char)c);
    }
    catch(IOException e) {}
    return line.toString();
  }

  // The next count ints, all on one line and separated by spaces
  public static int[] readInts(DataInputStream stream, int count)
  {
    int[] values = new int[count];
    String line = readLine(stream).trim();
    for(int i = 0; i < count; i++)
    {
      int end = line.indexOf(' ');
      if(end < 0)
        end = line.length();
      values[i] = Integer.parseInt(line.substring(0, end));
      line = line.substring(end).trim();
    }
    return values;
  }

  public static void resetClip(Graphics graphics)
  {
    graphics.setClip(0, 0, Game.canvas.getWidth(), Game.canvas.getHeight());
  }

  public static boolean pointInRect(int x, int y, int minX, int minY, int maxX, int maxY)
  {
    return x >= minX && x <= maxX && y >= minY && y <= maxY;
  }
}

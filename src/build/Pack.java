import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Build step: writes each folder of args[0] as a pack named after it into args[1], in the layout
 * that Sprite.loadPack and Sprite.findResource read. A little-endian u32 holds the bytes after it
 * less 4, then come a u32 directory length, 22-byte entries (16 name bytes, u16 size, u32 offset
 * from the end of the directory) and the data.
 */
public class Pack
{
  public static void main(String[] args) throws IOException
  {
    new File(args[1]).mkdirs();
    for(File folder : new File(args[0]).listFiles())
    {
      File[] files = folder.listFiles();
      Arrays.sort(files);
      ByteArrayOutputStream directory = new ByteArrayOutputStream();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      for(File file : files)
      {
        byte[] name = Arrays.copyOf(file.getName().getBytes("ISO-8859-1"), 16);
        byte[] bytes = Files.readAllBytes(file.toPath());
        if(file.getName().length() > 16 || bytes.length > 65535)
          throw new IOException(file + ": names are at most 16 bytes, entries at most 65535");
        directory.write(name);
        write(directory, bytes.length, 2);
        write(directory, data.size(), 4);
        data.write(bytes);
      }
      try(FileOutputStream out = new FileOutputStream(new File(args[1], folder.getName())))
      {
        write(out, directory.size() + data.size(), 4);
        write(out, directory.size(), 4);
        directory.writeTo(out);
        data.writeTo(out);
      }
    }
  }

  private static void write(java.io.OutputStream out, int value, int bytes) throws IOException
  {
    for(int i = 0; i < bytes; i++)
      out.write(value >> (i * 8));
  }
}

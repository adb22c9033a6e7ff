/*
 * Builds each of the four scenes from its pack number and checks its children, cached frames,
 * drawing and animation through fields and pixels. Scene 1 is also driven through the effect level
 * and through a zoom in and out with toggleStance and updateAnimation. Scene 3 is driven through
 * its moving child and an animated cloud. Each test builds its own scene, and releaseFrames drops
 * a scene's children once it is done.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest
{
  @BeforeClass
  public static void host() throws Exception
  {
    Host.start();
  }

  @Test
  public void eachSceneBuildsFromThePackAndDraws()
  {
    int[] skies = {0x78b4f0, 0xfaaa78, 0x5a6ebe, 0xc8c8dc};
    Image screen = Image.createImage(176, 176);
    for(int n = 1; n <= 4; n++)
    {
      Sprite scene = new Sprite(n);
      // Scenes 2 and 3 have four children, and scenes 1 and 4 have three.
      assertEquals(n == 2 || n == 3 ? 4 : 3, scene.children.length);
      assertEquals(64, scene.frames.length);
      assertEquals(176, scene.frames[0].getWidth());
      // band from below the top image down to 20 lines above the bottom
      assertEquals(Game.canvas.getHeight() - 50 - 20, scene.rotation);
      scene.drawScene(screen.getGraphics());
      // Each scene paints its own sky colour at the corner.
      assertEquals(skies[n - 1], Host.pixel(screen, 2, 2));
      scene.releaseFrames();
      assertNull(scene.children);
    }
  }

  @Test
  public void theThirdChildFromTheLastDrawsPartZeroAndTheEffectLevel()
  {
    Sprite scene = new Sprite(1);
    Image screen = Image.createImage(176, 176);
    scene.drawScene(screen.getGraphics());
    assertEquals(0x78b4f0, Host.pixel(screen, 134, 49));
    assertEquals(0x5aa046, Host.pixel(screen, 134, 66));
    scene.setEffectLevel(2);
    scene.drawScene(screen.getGraphics());
    // Effect level 2 repaints rows 49 and 66 at x 134 but leaves row 58 green.
    assertEquals(0xffffff, Host.pixel(screen, 134, 49));
    assertEquals(0xfff0c8, Host.pixel(screen, 134, 66));
    assertEquals(0x5aa046, Host.pixel(screen, 134, 58));
  }

  @Test
  public void zoomInShowsTheSkyAndZoomOutTheScene()
  {
    Sprite scene = new Sprite(1);
    Graphics g = Image.createImage(176, 176).getGraphics();
    assertEquals(1, scene.toggleStance());
    for(int i = 0; i < 8; i++)
      scene.updateAnimation();
    // Eight steps after the toggle reach stance 6, clipMaxX 10240 and a bufferHeight 48 below its
    // start of 75.
    assertEquals(6, scene.stance);
    assertEquals(10240, scene.clipMaxX);
    assertEquals(75 - 48, scene.bufferHeight);
    assertFalse(scene.dirty);
    scene.drawScene(g);
    assertTrue(scene.finished);

    Image sky = Image.createImage(176, 176);
    scene.drawScene(sky.getGraphics());
    assertEquals(Sprite.palette[1], Host.pixel(sky, 5, 40));
    // the streaks move left by their speed, 24 to 47
    int x = scene.scanlineBuffer[0];
    scene.drawSky(g);
    assertTrue(x - scene.scanlineBuffer[0] >= 24 && x - scene.scanlineBuffer[0] < 48);

    assertEquals(0, scene.toggleStance());
    for(int i = 0; i < 6; i++)
      scene.updateAnimation();
    assertFalse(scene.finished);
    // Six steps after toggling back are not enough to finish, but clipMaxX is back to 4096 and
    // frameBuffer[0] to 0.
    assertEquals(4096, scene.clipMaxX);
    assertEquals(0, scene.frameBuffer[0]);
  }

  @Test
  public void theMoverOfScene3CrossesTheScreenAndAnimatedChildrenStep()
  {
    Sprite scene = new Sprite(3);
    for(int i = 0; i < 22; i++)
      scene.updateAnimation();
    // The mover starts at x 176 and moves 16 left each step, so 22 steps reach 176 - 352 = -176.
    // The 23rd step puts it back at 176 and stops it.
    assertEquals(176 - 22 * 16, scene.frameBuffer[0]);
    scene.updateAnimation();
    assertEquals(176, scene.frameBuffer[0]);
    assertFalse(scene.active);

    // the cloud's frames last 8 + 1 draws each
    Sprite cloud = scene.children[3];
    Graphics g = Image.createImage(176, 176).getGraphics();
    for(int i = 0; i < 9; i++)
    {
      assertEquals(0, cloud.animFrame);
      scene.drawScene(g);
    }
    // Nine draws on frame 0 move the cloud to frame 1, and nine more bring it back to frame 0.
    assertEquals(1, cloud.animFrame);
    for(int i = 0; i < 9; i++)
      scene.drawScene(g);
    assertEquals(0, cloud.animFrame);
  }
}

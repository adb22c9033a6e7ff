package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest
{
  @Test
  public void theMidletRunsItsLoopAndTakesItsKeys() throws Exception
  {
    MainCanvas canvas = Host.start();
    Host.ticks(2);
    assertEquals(1, canvas.scene.partCount);
    assertEquals(1, canvas.fighter.characterIndex);
    assertNotNull(canvas.fighter.target.skeleton);
    assertEquals(7, canvas.font.getFontHeight());
    assertEquals(176, canvas.getWidth());

    // 3 picks the character, # the next scene, arrows and fire work on the fighter
    Sprite old = canvas.fighter;
    canvas.keyPressed(Canvas.KEY_NUM3);
    Host.ticks(2);
    assertEquals(3, canvas.fighter.characterIndex);
    assertNull(old.children);

    canvas.keyPressed(Canvas.KEY_POUND);
    Host.ticks(2);
    assertEquals(2, canvas.scene.partCount);
    assertEquals(3, canvas.fighter.characterIndex);
    assertSame(canvas.scene, canvas.fighter.world);

    // an arrow held moves the active arm's hand
    int handX = canvas.fighter.getBody(0, 2).rotation;
    canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
    Host.ticks(3);
    canvas.keyReleased(canvas.getKeyCode(Canvas.RIGHT));
    assertFalse(Game.keyDown(8));
    assertTrue(canvas.fighter.getBody(0, 2).rotation > handX);

    // fire, once the new fighter's rope has settled, runs states 1 to 4; fire again runs state 5,
    // back to 0, and the scene zooms
    canvas.keyPressed(Canvas.KEY_NUM1);
    Host.ticks(40);
    int toggle = canvas.scene.toggle;
    fire(canvas, 4);
    // state 3 hands the rope to the back hand at half its length
    assertEquals(26214, canvas.fighter.target.skeleton.children[0].scale);
    fire(canvas, 0);
    assertEquals(1 - toggle, canvas.scene.toggle);
    assertEquals(52428, canvas.fighter.target.skeleton.children[0].scale);
  }

  // Fire for two ticks, then waits up to 20 s for the fighter's state
  private static void fire(MainCanvas canvas, int state) throws InterruptedException
  {
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    Host.ticks(2);
    canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
    for(int i = 0; i < 400 && canvas.fighter.state != state; i++)
      Host.ticks(1);
    assertEquals(state, canvas.fighter.state);
  }
}

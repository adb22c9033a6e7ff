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

    // fire leaves state 0
    canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
    Host.ticks(2);
    canvas.keyReleased(canvas.getKeyCode(Canvas.FIRE));
    assertTrue(canvas.fighter.state > 0);
  }
}

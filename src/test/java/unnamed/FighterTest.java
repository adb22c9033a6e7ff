/*
 * Builds fighters the way MainCanvas does, on scene 1 and with a rope at the front hand, inside
 * the headless host that Host starts, then checks them through their fields and drawn pixels. One
 * test walks the four character types through building, drawing and disposeWorld. The others drive
 * character 1 through moveBody and drawFighter, through setLimit, and through stepKeyframe with
 * the charge and fight-state setters. Each test makes its own fighter, so only the scene is
 * shared.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FighterTest
{
  private static Sprite scene;

  @BeforeClass
  public static void host() throws Exception
  {
    Host.start();
    scene = new Sprite(1);
  }

  // A fighter with its rope at the front hand, as the game builds it
  private static Sprite fighter(int type)
  {
    // The arguments follow MainCanvas.newFighter's order, with 75 and 82 in the slots where it
    // passes the scene's bufferHeight and y1Back.
    Sprite fighter = new Sprite(type, 75, 82, scene, Game.loadImage("/db", "arma.png"), 0);
    Sprite hand = fighter.getBody(0, 2);
    fighter.target = new Sprite(hand.rotation, hand.x1, 0);
    return fighter;
  }

  @Test
  public void eachCharacterBuildsItsBodyArmsAndHandsAndDraws()
  {
    for(int type = 1; type <= 4; type++)
    {
      Sprite fighter = fighter(type);
      assertEquals(36, fighter.skeleton.partCount);
      Sprite front = fighter.children[0];
      Sprite back = fighter.children[1];
      assertNotNull(front.joints[4]);
      assertNull(back.joints[3]);
      assertNotNull(front.shadowImage);
      assertNull(back.shadowImage);
      // the front arm starts on the weapon hand, the back arm on hand 0
      assertEquals(1, front.clipMaxX);
      assertEquals(0, back.clipMaxX);
      // Types 1 and 2 give 3 here, and types 3 and 4 give 4.
      assertEquals(type <= 2 ? 3 : 4, fighter.boneLengths[3]);
      assertEquals(3, front.world.y1Back);
      assertEquals(2, front.world.x2Back);

      Image screen = Image.createImage(176, 220);
      fighter.drawFighter(screen.getGraphics());
      assertEquals(0x282828, Host.pixel(screen, 88, 121));
      // Index 0 is never read because type runs from 1; each character draws its own colour at
      // 80,90.
      assertEquals(new int[] {0, 0xc8283c, 0xf09614, 0x283ca0, 0x5a8c3c}[type], Host.pixel(screen, 80, 90));

      // After disposeWorld the fighter no longer holds its arms, and the front arm no longer holds
      // its joints.
      fighter.disposeWorld();
      assertNull(fighter.children);
      assertNull(front.joints);
    }
  }

  @Test
  public void arrowsPickThePoseAndTheBlinkFlipsEveryFourDraws()
  {
    Sprite fighter = fighter(1);
    // Eight right steps of 1310, the game's 0.02 hand step per tick, leave partCount at 2.
    for(int i = 0; i < 8; i++)
      fighter.moveBody(0, 1310, 0, true);
    assertEquals(2, fighter.partCount);
    fighter.moveBody(0, 1310, 0, true);
    // Right with up keeps stance 0, up alone gives 1, and two downs bring it back to 0.
    fighter.moveBody(0, 1310, -1310, true);
    assertEquals(0, fighter.stance);
    fighter.moveBody(0, 0, -1310, true);
    assertEquals(1, fighter.stance);
    fighter.moveBody(0, 0, 1310, true);
    fighter.moveBody(0, 0, 1310, true);
    assertEquals(0, fighter.stance);

    Image screen = Image.createImage(176, 220);
    // toggle reads 0 before each of the four draws and 1 after the fourth, while poseIndex ends at
    // 6.
    for(int i = 0; i < 4; i++)
    {
      assertEquals(0, fighter.toggle);
      fighter.drawFighter(screen.getGraphics());
    }
    assertEquals(6, fighter.poseIndex);
    assertEquals(1, fighter.toggle);
  }

  @Test
  public void accessoryModesDrawTheirParts()
  {
    Sprite fighter = fighter(1);
    int[] mode = new int[3];
    for(int m = 0; m < 3; m++)
    {
      fighter.setLimit(m);
      Image screen = Image.createImage(176, 220);
      fighter.drawFighter(screen.getGraphics());
      // part 35 sits over the head and parts 31 to 34 beside it
      mode[m] = (Host.pixel(screen, 75, 45) == 0xffff78 ? 1 : 0) + (Host.pixel(screen, 62, 51) == 0xffff78 ? 2 : 0);
    }
    // Bit 1 is the head part's colour at 75,45 and bit 2 the side parts' colour at 62,51, so {0,
    // 1, 2} means mode 0 draws neither, mode 1 only the head part and mode 2 only the side parts.
    assertArrayEquals(new int[] {0, 1, 2}, mode);
  }

  @Test
  public void movesStepThroughMovesTxtOnTheWeaponHand()
  {
    Sprite fighter = fighter(1);
    Sprite hand = fighter.getBody(0, 2);
    int x = hand.rotation;
    int calls = 0;
    while(fighter.stepKeyframe(0))
    {
      assertEquals(1, fighter.children[0].clipMaxX);
      // 1966 is about 0.03 in 16.16, so four moving calls carry the hand 7864 to the right.
      if(++calls == 4)
        assertEquals(x + 4 * 1966, hand.rotation);
    }
    // 4 + 2 + 4 moving calls, and one to step on to each next triple
    assertEquals(12, calls);
    // Once the moves run out, the front arm's clipMaxX drops from 1 to 0.
    assertEquals(0, fighter.children[0].clipMaxX);

    fighter.setBodyCharge(0, 2);
    fighter.setBodyCharge(1, 2);
    // Charging arm 0 to 2 shows in the front arm's clipMaxX, while charging arm 1 leaves the back
    // arm's clipMaxX at 0.
    assertEquals(2, fighter.children[0].clipMaxX);
    assertEquals(0, fighter.children[1].clipMaxX);
    fighter.setStateFight();
    assertEquals(5, fighter.state);
  }
}

/*
 * Builds ropes as MainCanvas does, anchored at a hand's x and y in 16.16 (0 and 30146 here), and
 * settles them with 30 updateRope steps. It then checks positions, link length and flags. Rope
 * quantities sit in Sprite's shared fields: rotation is an x, x1 is a y, and the child link's
 * scale is the link length, 52428 (0.8) at rest. rope.world is the end, and skeleton.getChild(0)
 * is the anchor body.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RopeTest
{
  @BeforeClass
  public static void host() throws Exception
  {
    Host.start();
  }

  private static Sprite settled()
  {
    // at the front hand's rest position, as the game makes it
    Sprite rope = new Sprite(0, 30146, 0);
    for(int i = 0; i < 30; i++)
      rope.updateRope();
    return rope;
  }

  @Test
  public void gravityHangsTheEndOnItsLinkBelowTheAnchor()
  {
    Sprite rope = settled();
    assertEquals(2, rope.skeleton.y1Back);
    assertEquals(0, rope.skeleton.getChild(0).rotation, 10);
    // 0.8 below, stretched a little under the heavier end
    assertEquals(30146 + 52428, rope.world.x1, 2000);
    assertEquals(0, rope.world.rotation);
    assertTrue(rope.finished);
    assertEquals(rope.world.x1Back, rope.y1Back);
  }

  @Test
  public void pullShortenScaleLimitAndMoveAnchor()
  {
    Sprite rope = settled();
    rope.pull(200000, 0);
    rope.updateRope();
    assertTrue(rope.world.rotation > 0);

    Sprite link = rope.skeleton.children[0];
    assertFalse(rope.shorten(10000));
    // Cutting 10000 takes the link from 52428 to 42428 and returns false. A cut of 50000, more
    // than the link has left, changes nothing and returns true.
    assertEquals(42428, link.scale);
    assertTrue(rope.shorten(50000));
    assertEquals(42428, link.scale);

    rope.scaleLimit(0, 32768);
    // 32768 is 0.5 in 16.16, so it halves 42428 to 21214.
    assertEquals(21214, link.scale);

    rope.moveAnchorTo(5000, 6000);
    assertEquals(4990, rope.target.scale);
    assertEquals(6010, rope.target.y1Back);
    for(int i = 0; i < 5; i++)
      rope.updateRope();
    // After five steps the anchor body's x has moved to 5000.
    assertEquals(5000, rope.skeleton.getChild(0).rotation, 10);
  }

  @Test
  public void theEndInTheBoxMovingRightIsInBounds()
  {
    Sprite rope = settled();
    rope.dirty = false;
    Sprite end = rope.world;
    end.x1 = 75000;
    end.rotation = 1000;
    end.y2Back = 655;
    rope.updateRope();
    // At x1 75000, a y2Back of 655 is the least value that counts as in bounds. At x1 90000 the
    // end is outside even with that value.
    assertTrue(rope.inBounds);
    end.y2Back = 654;
    rope.updateRope();
    assertFalse(rope.inBounds);
    end.y2Back = 655;
    end.x1 = 90000;
    rope.updateRope();
    assertFalse(rope.inBounds);
  }

  @Test
  public void aLooseRopeSlidesThenSnapsBackAndIsRebuiltAs16Bodies()
  {
    Sprite rope = settled();
    rope.sleeping = true;
    int ticks = 0;
    while(rope.sleeping)
    {
      rope.updateRope();
      ticks++;
    }
    assertTrue(ticks > 1);
    assertEquals(16, rope.skeleton.y1Back);
    assertEquals(15, rope.skeleton.x2Back);
    assertFalse(rope.active);
    assertTrue(rope.grounded);
    assertNull(rope.target);

    // the end lands 0.8 from the start, then moves on by the 819 nudge
    Sprite start = rope.skeleton.getChild(0);
    int length = Sprite.distance(rope.world.rotation - start.rotation, rope.world.x1 - start.x1);
    // distance takes the dx and dy between end and start, here the x difference first and then the
    // y difference.
    assertEquals(52428 + 819, length, 700);
    // each new body is held on the ground box
    assertEquals(rope.bounds.y1Back, Sprite.getLimit(rope.world, 0).y1Back);
  }
}

package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas: a scene, a fighter with its rope on it and the font, moved by one loop at
 * frameTime. Keys 1-4 pick the character and # the next scene.
 */
public class MainCanvas extends Canvas implements Runnable
{
  // A frame in the physics' time unit: simulate steps 327 (0.005 s in 16.16), so 3276 is 50 ms.
  public int frameTime = 3276;
  public int tick;
  public Sprite scene;
  public Sprite fighter;
  public Sprite font;
  // A 1-4 or # press, taken by the loop so that nothing is rebuilt while it runs
  private int choice;

  // Game.keys bits by game action: UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8
  private static final int[] keyBits = {0, 1, 4, 0, 0, 8, 2, 0, 32, 0, 0, 0, 0};
  // Hand movement per tick while an arrow is held: 0.02 in 16.16
  private static final int step = 1310;

  public void start()
  {
    font = new Sprite("/font.fnt");
    scene = new Sprite(1);
    newFighter(1);
    new Thread(this).start();
  }

  private void newFighter(int type)
  {
    if(fighter != null)
      fighter.disposeWorld();
    fighter = new Sprite(type, scene.bufferHeight, scene.y1Back, scene, Game.loadImage("/db", "arma.png"), 0);
    newRope();
  }

  // A rope from the fighter's front hand, whose end has not yet dropped out of the back arm's reach
  private void newRope()
  {
    Sprite hand = fighter.getBody(0, 2);
    fighter.target = new Sprite(hand.rotation, hand.x1, 0);
  }

  private void update()
  {
    int key = choice;
    choice = 0;
    if(key == KEY_POUND)
    {
      scene.releaseFrames();
      scene = new Sprite(scene.partCount % 4 + 1);
      newFighter(fighter.characterIndex);
    }
    else if(key != 0)
      newFighter(key - KEY_NUM0);

    int dx = (Game.keyDown(8) ? step : 0) - (Game.keyDown(4) ? step : 0);
    int dy = (Game.keyDown(2) ? step : 0) - (Game.keyDown(1) ? step : 0);
    fighter.moveBody(fighter.activeArm, dx, dy, true);
    if(Game.keyDown(32) && fighter.state == 0)
    {
      newRope();
      fighter.sleeping = true;
    }
    fighter.updateState();
    fighter.target.updateRope();
    scene.updateAnimation();
    tick++;
  }

  public void run()
  {
    while(true)
    {
      update();
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(frameTime * 1000 >> 16);
      }
      catch(InterruptedException e) {}
    }
  }

  protected void paint(Graphics g)
  {
    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    scene.drawScene(g);
    try
    {
      fighter.drawFighter(g);
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      // MicroEmulator's drawRGB throws for pixels off the screen, where a phone clips them. The
      // fighter leaves the screen while the scene zooms into the sky.
    }
    // 0x11 centres the name in the 20 lines below the scene.
    font.drawString(g, Sprite.characterNames[fighter.characterIndex], getWidth() >> 1, getHeight() - 10, 0x11);
  }

  protected void keyPressed(int keyCode)
  {
    if(keyCode >= KEY_NUM1 && keyCode <= KEY_NUM4 || keyCode == KEY_POUND)
      choice = keyCode;
    else
      Game.keys |= keyBits[getGameAction(keyCode)];
  }

  // MicroEmulator misses the release of a shifted key such as # typed on the computer's keyboard,
  // and reports its next presses as repeats.
  protected void keyRepeated(int keyCode)
  {
    if(keyCode == KEY_POUND)
      choice = keyCode;
  }

  protected void keyReleased(int keyCode)
  {
    Game.keys &= ~keyBits[getGameAction(keyCode)];
  }
}

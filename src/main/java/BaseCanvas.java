/*
 * Runs a fixed-rate game loop on its own thread: each pass updates the current Scene one or more
 * times, then repaints once and waits out the rest of the frame time. Painting draws the scene
 * into a 128×128 area centred on the screen, with bars filling the margins. Key presses go to the
 * active scene. hideNotify pauses the loop and the scene, and showNotify queues the resume so it
 * runs on the loop thread. paint, update and key handling all index scenes with sceneIndex, so a
 * subclass must set both before start2 shows the canvas.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class BaseCanvas extends CanvasPlus implements Runnable
{

  protected byte sceneIndex;
  protected Scene[] scenes;
  private Graphics2 renderer;
  private static Random random;
  /**
   * Milliseconds per rendered frame when there are no extra updates.
   */
  private int frameDelay = 100;
  private MIDlet midlet;
  protected volatile boolean stopRequested;
  protected volatile boolean paused;
  protected boolean resumePending;
  private boolean fullScreen = true;
  /**
   * Extra logic steps per render; the frame time scales with it, so one extra step gives 100×2=200
   * ms per pass.
   */
  private int extraUpdates;
  protected static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private int offsetX;
  private int offsetY;
  private int borderSize;

  public BaseCanvas(MIDlet midlet, short rendererId, short loaderId)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    this.renderer = new Graphics2(rendererId); // create Graphics2 instance

    new ResourceLoader2(loaderId, Display.getDisplay(midlet));
  }

  public final void start2()
  {
    new Thread(this).start(); // start the game loop
    Display.getDisplay(this.midlet).setCurrent(this); // show this canvas
  }

  protected final synchronized void pauseScene()
  {
    this.scenes[this.sceneIndex].pauseScene();
  }

  protected final synchronized void resumeScene()
  {
    this.scenes[this.sceneIndex].resumeScene();
  }

  /**
   * The origin is reset and shifted by the centring offsets, so the scene draws in 0..127. The
   * margins are then filled: top and bottom bars of height offsetY, and side bars of width
   * offsetX.
   */
  protected synchronized void paint(Graphics graphics)
  {
    graphics.setFont(font);
    this.renderer.attach(graphics);
    this.renderer.originX = 0;
    this.renderer.originY = 0;
    this.renderer.translate(this.offsetX, this.offsetY);
    this.scenes[this.sceneIndex].render(this.renderer);

    if (this.offsetY > 0 || this.offsetX > 0)
    {
      this.renderer.translate(-this.offsetX, -this.offsetY);
      this.renderer.clipTo(0, 0, getWidth(), getHeight());
      this.renderer.setBorder(this.borderSize);
    }

    if (this.offsetY > 0)
    {
      this.renderer.fillRect(0, 0, getWidth(), this.offsetY);
      this.renderer.fillRect(0, 128 + this.offsetY, getWidth(), this.offsetY + 1);
    }

    if (this.offsetX > 0)
    {
      this.renderer.fillRect(0, this.offsetY, this.offsetX, 128);
      this.renderer.fillRect(this.offsetX + 128, this.offsetY, this.offsetX + 1, 128);
    }
  }

  protected synchronized void keyReleasee(int key)
  {
  }

  protected synchronized void keyPressee(int key) // this is the base event handler
  {
    this.scenes[this.sceneIndex].keyPressed(key); // forward the key press to the current scene
  }

  protected final synchronized void updateScene()
  {
    this.scenes[this.sceneIndex].update();
  }

  public void run()
  {
    while (!this.stopRequested) // this is where the game loop runs
    {
      // Calculate the desired wait time using the instance variable
      int delay = this.frameDelay * (this.extraUpdates + 1);
      long current = System.currentTimeMillis();

      if (!this.paused)
      {
        if (this.resumePending)
        {
          resumeScene();
          this.resumePending = false;
        }

        // Logic steps based on updates per frame
        // We process logic X times, then render once.
        for (int step = 0; step <= this.extraUpdates; step++)
        {
          updateScene();
        }

        repaint();
        serviceRepaints();
      }

      // Sync to FPS
      long elapsed;
      // Only the remainder of the frame time is slept; a pass that overran starts the next one at
      // once.
      if ((elapsed = System.currentTimeMillis() - current) < delay)
      {
        try
        {
          // Wait for the difference (delay - elapsed)
          Thread.sleep(delay - elapsed);
        }
        catch (Exception e)
        {
        }
      }
    }
    // Reached only after stop() sets stopRequested, which ends the MIDlet.
    this.midlet.notifyDestroyed();
  }

  public final Graphics2 getRenderer()
  {
    return this.renderer;
  }

  public final int getSceneIndex()
  {
    return this.sceneIndex;
  }

  /**
   * Zero results are rejected and one is subtracted, so the result is 0 to range-1; range 2 gives
   * 0 or 1. The generator is created lazily and seeded with the clock.
   */
  public static int randomRange(int range)
  {
    if (random == null)
    {
      random = new Random(System.currentTimeMillis());
    }

    int i;
    while ((i = Math.abs(random.nextInt()) % (range + 1)) == 0)
    {
    }
    return i - 1;
  }

  public final void stop()
  {
    this.stopRequested = true;
  }

  protected void hideNotify()
  {
    this.paused = true;
    pauseScene();
  }

  protected void showNotify()
  {
    if (this.paused)
    {
      this.paused = false;
      // The scene's resume is deferred to the loop thread through resumePending.
      this.resumePending = true;
    }
    else
    {
      layoutCanvas(this.fullScreen, this.borderSize);
    }
  }

  public final void layoutCanvas(boolean fullScreen, int borderSize)
  {
    this.fullScreen = fullScreen;
    if (this.fullScreen)
    {
      // Subtraction binds tighter than the shift, so this is (width-128)/2; a 176×208 screen gives
      // offsets 24 and 40.
      this.offsetX = getWidth() - 128 >> 1;
      this.offsetY = getHeight() - 128 >> 1;
      this.borderSize = borderSize;
    }
    else
    {
      this.offsetX = 0;
      this.offsetY = 0;
    }
  }

  public final String readAppProperty(String key)
  {
    try
    {
      return this.midlet.getAppProperty(key);
    }
    catch (Exception e)
    {
      // A failed lookup is reported as null, the same as a missing key.
      return null;
    }
  }
}

/*
 * MIDlet lifecycle entry that records itself as the shared instance on first start, lazily creates
 * one GameScreen on this display and shows its canvas on each start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftRATS extends MIDlet
{
  public static int startCount = 0;

  public final void startApp()
  {
    // Only the first start records the instance; later starts go straight to startGame.
    if (startCount == 0) {
      initInstance(); resume();
      startCount += 1;
    }
    else {
      startGame();
    }
  }

  public final void pauseApp() { GameView.pauseLoop();
  }

  public final void destroyApp(boolean unconditional)
  {
    if (game != null)
      GameView.stopLoop();
  }

  public static GloftRATS instance;
  private static GameScreen game;

  public void setInstance() {
    instance = this;
  }

  public void startGame()
  {
    // The screen and its loop are built once; later calls only reshow the canvas.
    if (game == null) {
      game = new GameScreen(this, Display.getDisplay(this));
      game.startLoop();
    }
    game.showCanvas();
  }

  public void initInstance() {
    setInstance();
  }

  public void resume()
  {
    startGame();
  }
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftRATS extends MIDlet
{
  public static int startCount = 0;

  public final void startApp()
  {
    // Only the first startApp call takes this path; later calls, as after a pause, go to
    // startGame.
    if (startCount == 0) {
      new j(this, 0, 0)._e();
      startCount += 1;
    }
    else {
      startGame();
    }
  }

  public final void pauseApp() { j.e();
  }

  public final void destroyApp(boolean z)
  {
    if (game != null)
      j.f();
  }

  public static GloftRATS instance;
  private static j game;

  public void setInstance() {
    instance = this;
  }

  public void startGame()
  {
    // Created once, then reused on every later start.
    if (game == null) {
      game = new j(this, Display.getDisplay(this));
      game.d_2();
    }
    game.c_2();
  }

  public void initInstance() {
    setInstance();
  }

  public void resume()
  {
    startGame();
  }
}

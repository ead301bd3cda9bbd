/*
 * Checks the MIDlet lifecycle against GameScreen.stateFrames, which rises while the game's frame
 * loop runs. The count holding still over five frames shows the loop has stopped.
 */
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * pauseApp stops the frame loop and a later startApp restarts it; destroyApp stops it.
 */
public class PauseTest {
   @Test
   public void pauseResumeAndDestroy() throws Exception {
      Play.toMainMenu();
      MIDletAccess midlet = MIDletBridge.getMIDletAccess();
      midlet.pauseApp();
      // The two frames let a frame already under way finish before the count is taken.
      Play.frames(2);
      int frames = GameScreen.stateFrames;
      Play.frames(5);
      assertEquals("paused", frames, GameScreen.stateFrames);

      midlet.startApp();
      Play.frames(5);
      assertTrue("running again", GameScreen.stateFrames > frames);
      assertEquals(6, GameScreen.gameState);

      midlet.destroyApp(true);
      Play.frames(2);
      frames = GameScreen.stateFrames;
      Play.frames(5);
      assertEquals("stopped", frames, GameScreen.stateFrames);
   }
}

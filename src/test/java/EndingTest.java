import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The skip code, then the end of the game: world 6 level 16 done, the ending turns its pages by
 * itself, then the More games prompt, the stand-in page and back to the main menu.
 */
public class EndingTest {
   @Test
   public void theSkipCodeAndTheEnding() {
      Play.toMainMenu();
      Play.unlockAll();
      Play.openLevel(5, 15);
      Play.until("play", () -> Play.inPhase(2));
      // 1 3 7 9 with cheats on: straight to scoring.
      Play.press('1', '3', '7', '9');
      Play.until("scoring", () -> Play.inPhase(4));
      assertTrue(GameScreen.keepPlaying);
      Play.until("the result", () -> Play.inPhase(5));
      assertTrue(GameScreen.gameCompleted);

      Play.press(Play.FIRE);
      Play.until("the ending", () -> Play.inState(16));
      assertTrue(GameScreen.showEnding);
      assertEquals(0, GameScreen.stepIndex);
      Play.until("the pages turn by themselves", () -> GameScreen.stepIndex >= GameScreen.pageCount);
      assertEquals(GameView.getString(79), GameScreen.text);
      Play.press(Play.FIRE);
      Play.until("the stand-in page", () -> Play.inState(22));
      Play.press(Play.RIGHT_SOFT);
      Play.until("the main menu", () -> Play.inState(6));
   }
}

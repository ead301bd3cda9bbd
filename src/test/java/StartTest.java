import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * From the start to the main menu: splash, boot loading, the sound question, menu loading, the
 * title screen, the main menu with its entries readable, and its Play.
 */
public class StartTest {
   static final int TEXT = 0x301808;
   static final int HIGHLIGHT = 0xd02010;

   @Test
   public void startReachesTheMainMenu() {
      long launched = System.currentTimeMillis();
      Play.launch(true);
      Play.until("the splash", () -> Play.inState(2));
      Play.until("the boot loading", () -> Play.inState(4));
      assertTrue("the splash shows for about 3 s", System.currentTimeMillis() - launched >= 3000);
      assertSame(GameScreen.bootSteps, GameScreen.loadSteps);

      Play.until("the sound question", () -> Play.inState(3) && GameScreen.dialogActive);
      assertEquals(29, GameScreen.dialogTextId);
      assertEquals("yes is chosen first", 1, GameScreen.dialogChoice);
      Play.press(Play.DOWN);
      assertEquals(0, GameScreen.dialogChoice);
      Play.press(Play.UP, Play.DOWN);
      assertEquals(0, GameScreen.dialogChoice);
      Play.press(Play.FIRE);
      Play.until("the menu loading", () -> GameScreen.loadSteps == GameScreen.menuSteps);
      assertFalse(GameScreen.soundEnabled);
      assertEquals("the answer is saved", 0, GameView.loadRecord("PiRats_v041")[3]);

      Play.until("the title screen", () -> Play.inState(5));
      Play.frames(20);
      assertTrue("the prompt is drawn", Play.count(TEXT, 0, 137, 128, 7) > 0);
      Play.press(Play.FIRE);
      Play.until("the main menu", () -> Play.inState(6));
      Play.frames(5);
      assertEquals("Play", GameView.getString(GameScreen.menuItems[0]));
      // Five rows 17 px apart, centred on y 106: each holds the glyphs of its entry, More games
      // (row 3) in the highlight colour.
      for(int row = 0; row < 5; ++row) {
         assertTrue("row " + row + " has text", Play.count(row == 3 ? HIGHLIGHT : TEXT, 20, 70 + 17 * row, 88, 9) > 20);
      }

      // Play starts world 1 level 1, without the tutorial topics.
      Play.press(Play.FIRE);
      Play.until("the level", () -> Play.inState(15) && Play.inPhase(1));
      assertEquals("Bilge Bay  1", GameScreen.levelTitle);
      Play.until("play", () -> Play.inPhase(2));
      assertEquals(-1, GameScreen.tutorialIndex);
   }
}

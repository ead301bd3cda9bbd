/*
 * Checks the main menu's cursor, its flagged More games entry and the Exit dialog, all on one game
 * in name order. Each case starts where the last one left the cursor. So c reaches Exit with a
 * single UP from row 0, and d's first FIRE opens the dialog again on row 7.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The main menu's cursor, its More games entry, and Exit. The cases run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
   }

   @Test
   public void a_cursorMovesAndWraps() {
      assertEquals(0, GameScreen.listCursor);
      Play.press(Play.DOWN);
      assertEquals(1, GameScreen.listCursor);
      Play.press(Play.UP, Play.UP);
      // Wrapping to row 7 scrolls the list so that listTop becomes 3; wrapping back to row 0
      // returns it to 0.
      assertEquals("up from the first entry wraps to the last", 7, GameScreen.listCursor);
      assertEquals(3, GameScreen.listTop);
      Play.press(Play.DOWN);
      assertEquals("down from the last entry wraps to the first", 0, GameScreen.listCursor);
      assertEquals(0, GameScreen.listTop);
   }

   @Test
   public void b_moreGamesIsHighlightedWithItsTicker() {
      // Row 3 holds text 66 with the 0x40000000 bit set. While that row is shown, the ticker runs
      // its text.
      assertEquals(66 | 0x40000000, GameScreen.menuItems[3]);
      assertTrue(GameScreen.tickerActive);
      assertEquals("MORE GAMES", GameScreen.tickerText);
      int offset = GameScreen.tickerOffset;
      Play.frames(3);
      assertTrue("the ticker scrolls", GameScreen.tickerOffset != offset);
   }

   @Test
   public void c_exitAsksAndNoReturns() {
      Play.press(Play.UP, Play.FIRE);
      assertTrue(GameScreen.dialogActive);
      assertEquals(40, GameScreen.dialogTextId);
      // FIRE on the dialog's first answer closes it without exiting, so state 6 and the MIDlet
      // remain.
      Play.press(Play.FIRE);
      assertFalse(GameScreen.dialogActive);
      Play.frames(3);
      assertEquals(6, GameScreen.gameState);
      assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GloftRATS);
   }

   @Test
   public void d_exitYesEndsTheMidlet() {
      // FIRE reopens the dialog, DOWN moves to the other answer, and FIRE there ends the MIDlet.
      Play.press(Play.FIRE, Play.DOWN, Play.FIRE);
      Play.until("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftRATS));
      // If stateFrames stays the same over four frames, no frame loop is running any more.
      int frames = GameScreen.stateFrames;
      Play.frames(4);
      assertEquals("the frame loop stopped", frames, GameScreen.stateFrames);
   }
}

/*
 * Drives one game through the pause menu, and JUnit runs the tests in name order, so each test
 * starts where the last one left the game. The setup reaches a level with aim control and fires
 * one shot, so the next flier waits on the launcher. Each step presses keys through Play and then
 * waits on GameScreen's statics for a state number: 12 is the pause menu, 15 play, 9 options, 20
 * help, 4 loading and 6 the main menu.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The pause menu in play, in name order on one game. Rows: 0 Resume, 1 Restart, 2 Options, 3 Help,
 * 4 Main menu, 5 Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {
   @BeforeClass
   public static void openLevel() {
      Play.toMainMenu();
      Play.useAimControl();
      Play.openLevel(0, 0);
      // One shot is fired first, so queueIndex is 1 and the waiting flier is queue[1] when the
      // first test reads it.
      Play.shoot(196608, -98304);
      Play.until("the next shot", Play::aiming);
   }

   static void pause() {
      Play.press(Play.LEFT_SOFT);
      Play.until("the pause menu", () -> Play.inState(12));
   }

   @Test
   public void a_resumeReturnsToTheRoundAsItWas() {
      // Keeps the waiting flier and its x, so the test can show that Resume leaves the queue and
      // its position as they were.
      Actor next = GameScreen.queue[1];
      int x = next.x;
      pause();
      Play.press(Play.FIRE);
      Play.until("play", () -> Play.inState(15));
      Play.frames(3);
      assertEquals(2, GameScreen.phase);
      assertEquals(1, GameScreen.queueIndex);
      assertSame(next, GameScreen.queue[GameScreen.queueIndex]);
      assertEquals(x, next.x);
   }

   @Test
   public void b_anInterruptionPauses() throws Exception {
      // Calls the lifecycle as the platform would on an interruption, and the wait shows the game
      // comes back in the pause menu rather than in play.
      MIDletBridge.getMIDletAccess().pauseApp();
      Play.frames(2);
      MIDletBridge.getMIDletAccess().startApp();
      Play.until("the pause menu", () -> Play.inState(12));
   }

   @Test
   public void c_helpAndOptionsReturnToThePauseMenu() {
      Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
      Play.until("the options", () -> Play.inState(9));
      // Options opened from the pause menu lists 2 entries, while the main menu's Options in f
      // lists 3.
      assertEquals("no erase entry here", 2, GameScreen.listLength);
      Play.press(Play.RIGHT_SOFT);
      Play.until("the pause menu", () -> Play.inState(12));
      // The cursor is back on row 0 here, so three downs reach Help.
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE);
      Play.until("the help", () -> Play.inState(20));
      Play.press(Play.RIGHT_SOFT);
      Play.until("the pause menu", () -> Play.inState(12));
   }

   @Test
   public void d_restartAsksAndReloads() {
      // One down from Resume reaches Restart, whose dialog shows text 92; down then fire picks its
      // second choice, which reloads the level.
      Play.press(Play.DOWN, Play.FIRE);
      assertEquals(92, GameScreen.dialogTextId);
      Play.press(Play.DOWN, Play.FIRE);
      Play.until("the loading", () -> Play.inState(4));
      Play.until("the level again", () -> Play.inState(15) && Play.aiming());
      // Index 0 shows the level starts over from its first flier, not from the shot fired in
      // setup.
      assertEquals(0, GameScreen.queueIndex);
   }

   @Test
   public void e_mainMenuAsksAndReloadsTheMenu() {
      pause();
      // Two ups from row 0 wrap round through row 5 to row 4, Main menu.
      Play.press(Play.UP, Play.UP, Play.FIRE);
      assertEquals(93, GameScreen.dialogTextId);
      Play.press(Play.FIRE);
      assertEquals("no keeps the pause menu", 12, GameScreen.gameState);
      // Fire reopens the dialog, down moves to its second choice and fire confirms.
      Play.press(Play.FIRE, Play.DOWN, Play.FIRE);
      Play.until("the menu loading", () -> Play.inState(4));
      Play.until("the main menu", () -> Play.inState(6));
      assertEquals("Continue", 89, GameScreen.menuItems[0]);
   }

   @Test
   public void f_eraseProgressAsksErasesAndSaysSo() {
      // Options from the main menu, now that a game was started.
      Play.open(2, 9);
      // Here the list has 3 entries, one more than from the pause menu, and the third opens the
      // erase dialog with text 83.
      assertEquals(3, GameScreen.listLength);
      Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
      assertEquals(83, GameScreen.dialogTextId);
      Play.press(Play.DOWN, Play.FIRE);
      Play.until("the message", () -> GameScreen.dialogActive && GameScreen.dialogType == 0);
      assertEquals(GameView.getString(84), GameScreen.dialogText);
      assertEquals(0, GameScreen.progressFlag);
      // Erasing clears progressFlag and also writes byte 2 of the saved record as 0.
      assertEquals("the record is fresh", 0, GameView.loadRecord("PiRats_v041")[2]);
      assertEquals("the entry goes", 2, GameScreen.listLength);
      Play.press(Play.FIRE, Play.RIGHT_SOFT);
      Play.until("the main menu", () -> Play.inState(6));
      // With the progress erased, the first entry reads Play, id 117, where e saw Continue, id 89.
      assertEquals("Play", 117, GameScreen.menuItems[0]);
   }

   @Test
   public void g_exitAsksAndEndsTheMidlet() {
      // f ended on the main menu, so openLevel goes through the map and the grid to world 1 level
      // 1.
      Play.openLevel(0, 0);
      pause();
      // One up from row 0 wraps to row 5, Exit.
      Play.press(Play.UP, Play.FIRE);
      assertEquals(40, GameScreen.dialogTextId);
      Play.press(Play.DOWN, Play.FIRE);
      Play.until("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GloftRATS));
   }
}

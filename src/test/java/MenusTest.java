/*
 * Opens each main menu entry and returns through back(), in name order on one game. Play.open is
 * given the menu row and the state it should reach. Some cases write GameScreen fields directly
 * before opening a screen, such as levelGrid and achievements, so that the screen reads them. The
 * checks cover both GameScreen fields and pixel counts from Play.count. The cheat codes come last,
 * since they unlock every world.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Every entry of the main menu, each case from the main menu and back, in name order on one game.
 * Main menu rows: 0 Play, 1 Select level, 2 Options, 3 More games, 4 Help, 5 Achievements, 6 About,
 * 7 Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
   /**
    * The grey of the lock drawn on a locked map node or grid cell.
    */
   static final int LOCK = 0x909090;

   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
   }

   /**
    * The right soft key returns to state 6. Three more frames let the menu draw before the next
    * case opens anything.
    */
   static void back() {
      Play.press(Play.RIGHT_SOFT);
      Play.until("the main menu", () -> Play.inState(6));
      Play.frames(3);
   }

   @Test
   public void a_selectLevelShowsTheMapAndTheGrid() {
      Play.open(1, 7);
      assertEquals(0, GameScreen.listCursor);
      for(int world = 1; world < 6; ++world) {
         // A locked world's menuItems entry is negative.
         assertTrue("world " + (world + 1) + " is locked", GameScreen.menuItems[world] < 0);
      }

      // The lock of world 4 at its PointTable point, the only locked node inside the screen.
      assertTrue(Play.count(LOCK, PointTable.points[3][0] - 6, PointTable.points[3][1] - 6, 12, 12) > 100);
      // UP from world 1 would land on a locked world, so the cursor stays on 0.
      Play.press(Play.UP);
      assertEquals("locked worlds are skipped", 0, GameScreen.listCursor);

      // Levels 1..5 of world 1 finished with gold, silver, bronze, gold, silver; 6 open; the rest locked.
      int[] medals = {0x80000000, 0x40000000, 0x20000000, 0x80000000, 0x40000000, 0};
      // The grid is written before FIRE opens it. Slots start at index 2: six levels get a medal
      // bit OR 1000, and the rest get 0x10000000.
      for(int level = 0; level < 16; ++level) {
         GameScreen.levelGrid[2 + level] = level < 6 ? medals[level] | 1000 : 0x10000000;
      }

      Play.press(Play.FIRE);
      Play.until("the level grid", () -> Play.inState(8));
      Play.frames(3);
      assertEquals(0, GameScreen.selectedWorld);
      // Slot 5 is the first open level without a medal.
      assertEquals("the next level to play", 5, GameScreen.nextLevelSlot);
      assertTrue("a locked cell shows its lock", Play.count(LOCK, 108 - 6, 124 - 6, 12, 12) > 100);
      assertTrue("the first cell shows gold", Play.count(0xf0c020, 15, 31, 12, 12) > 50);
      assertTrue("the second cell shows silver", Play.count(0xc0c0c8, 44, 31, 12, 12) > 50);
      // Cells sit in rows of four: RIGHT moves 0 to 1, and DOWN moves 1 to 5. The next DOWN would
      // reach locked 9, so it wraps to 1. LEFT twice goes 1, 0, then wraps to 3 at the row's end.
      Play.press(Play.RIGHT);
      assertEquals(1, GameScreen.listCursor);
      Play.press(Play.DOWN);
      assertEquals(5, GameScreen.listCursor);
      Play.press(Play.DOWN);
      assertEquals("locked rows are skipped, the column wraps", 1, GameScreen.listCursor);
      Play.press(Play.LEFT, Play.LEFT);
      assertEquals("the row wraps", 3, GameScreen.listCursor);
      Play.press(Play.RIGHT_SOFT);
      Play.until("the map", () -> Play.inState(7));
      back();
   }

   @Test
   public void b_optionsToggleSoundAndControls() {
      Play.open(2, 9);
      // The erase entry is left out until a game has started, so only two rows show.
      assertEquals("no game started: no erase entry", 2, GameScreen.listLength);
      boolean sound = GameScreen.soundEnabled;
      Play.press(Play.FIRE);
      assertEquals(!sound, GameScreen.soundEnabled);
      // Both toggles are read back from the saved record at once: index 3 holds sound and index 6
      // holds controls, each as 0 or 1.
      assertEquals(sound ? 0 : 1, GameView.loadRecord("PiRats_v041")[3]);
      boolean charge = GameScreen.chargeControl;
      Play.press(Play.DOWN, Play.FIRE);
      assertEquals(!charge, GameScreen.chargeControl);
      assertEquals(charge ? 0 : 1, GameView.loadRecord("PiRats_v041")[6]);
      back();
   }

   @Test
   public void c_helpTurnsPages() {
      Play.open(4, 20);
      // Help topics are string ids two apart: 122 + 2 × 9 = 140, which gives ten pages. LEFT from
      // page 1 wraps to 140, page 10.
      assertEquals(10, GameScreen.totalPages);
      assertEquals(122, GameScreen.topicIndex);
      Play.press(Play.RIGHT);
      assertEquals(124, GameScreen.topicIndex);
      assertEquals(2, GameScreen.globalPage);
      Play.press(Play.LEFT, Play.LEFT);
      assertEquals("left from the first page wraps to the last topic", 140, GameScreen.topicIndex);
      assertEquals(10, GameScreen.globalPage);
      assertTrue("the body is drawn", Play.count(StartTest.TEXT, 0, 35, 128, 60) > 50);
      back();
   }

   @Test
   public void d_achievementsShowHowToEarnOrEarned() {
      // Achievement 1 is marked earned before opening. Its text then comes from column 2 of
      // textIds, while unearned achievement 0 uses column 1.
      GameScreen.achievements[1] = 1;
      Play.open(5, 21);
      assertEquals(GameView.getString(Achievements.textIds[0][1]), GameScreen.text);
      Play.press(Play.RIGHT);
      assertEquals(1, GameScreen.topicIndex);
      assertEquals(GameView.getString(Achievements.textIds[1][2]), GameScreen.text);
      Play.press(Play.LEFT, Play.LEFT);
      // LEFT twice from 1 goes to 0 and then wraps to 17, the last of 18 topics.
      assertEquals(17, GameScreen.topicIndex);
      back();
   }

   @Test
   public void e_aboutShowsTheCreditsWithTheVersion() {
      Play.open(6, 16);
      assertTrue(GameScreen.text.indexOf("0.4.1") > 0);
      // About has two pages, so a second RIGHT wraps stepIndex back to 0.
      assertEquals(2, GameScreen.pageCount);
      Play.press(Play.RIGHT);
      assertEquals(1, GameScreen.stepIndex);
      Play.press(Play.RIGHT);
      assertEquals(0, GameScreen.stepIndex);
      back();
   }

   @Test
   public void f_moreGamesOpensTheStandInPage() {
      Play.open(3, 22);
      // The menu sprites are released while this page is open, and back() loads them again.
      assertEquals(null, GameScreen.uiSprites[0]);
      back();
      assertNotNull("the menu sprites are loaded again", GameScreen.uiSprites[0]);
   }

   @Test
   public void g_cheatCodes() {
      // Digit keys by character code.
      Play.press('2', '8', '7', '8', '1', '1');
      // The code 2 8 7 8 1 1 turns cheats on and opens a dialog, which FIRE must close before the
      // next code.
      assertTrue(GameScreen.cheatsEnabled);
      assertEquals("CHEAT!!", GameScreen.dialogText);
      Play.press(Play.FIRE);
      // The code 2 8 7 8 3 3 unlocks every level.
      Play.press('2', '8', '7', '8', '3', '3');
      assertEquals("all level unlock!!", GameScreen.dialogText);
      Play.press(Play.FIRE);
      assertFalse(GameScreen.fixedMusic);
      // The code 1 3 7 9 1 sets fixedMusic.
      Play.press('1', '3', '7', '9', '1');
      assertTrue(GameScreen.fixedMusic);
      Play.press(Play.FIRE);
      // Select level again: every world entry is now non-negative.
      Play.open(1, 7);
      for(int world = 0; world < 6; ++world) {
         assertTrue("world " + (world + 1) + " is open", GameScreen.menuItems[world] >= 0);
      }

      // Once mapAnimStep is back to 0, the path has run and the cursor rests on world 6, row 5.
      Play.until("the path to world 6", () -> GameScreen.mapAnimStep == 0);
      assertEquals(5, GameScreen.listCursor);
   }
}

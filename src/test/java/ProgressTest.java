/*
 * Plays world 1 level 1 several times and reads each result from GameScreen.levelGrid. Each slot
 * holds the best score in its low bits and a medal flag in its high bits, and a high byte of zero
 * marks the level open. The tests depend on name order: b starts on the result screen that a left,
 * and c restarts the MIDlet on the progress b saved. After the restart the game's classes come
 * from a new class loader, so c reads them through Play.get.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A finished level's best score and medal, the result screen's keys, and the progress after a
 * restart, in name order on one game (world 1 level 1: 5000 for its target, 10000 for each flier
 * left; silver 15000, gold 25000).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
   /**
    * The levelGrid slots of world 1's levels 1 and 2; world 1's levels start at index 2.
    */
   static final int LEVEL_1 = 2;
   static final int LEVEL_2 = 3;
   /**
    * Launch speeds for Play.shoot: WIN with WIN_Y as a shot clears the level, while WIN with
    * -98304 misses.
    */
   static final int WIN = 196608;
   static final int WIN_Y = 294912;

   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
      Play.useAimControl();
   }

   /**
    * A miss first, then the win: silver.
    */
   static void winWithSilver() {
      // The miss uses up one flier, so the win leaves only one: 5000 for the target plus 10000
      // gives 15000, silver.
      Play.shoot(WIN, -98304);
      Play.shoot(WIN, WIN_Y);
      Play.until("the result", () -> Play.inPhase(5));
   }

   @Test
   public void a_theBestResultIsKept() {
      Play.openLevel(0, 0);
      winWithSilver();
      assertEquals(15000 | 0x40000000, GameScreen.levelGrid[LEVEL_1]);
      assertEquals("the next level is open", 0, GameScreen.levelGrid[LEVEL_2] & 0xff000000);

      Play.press(Play.LEFT_SOFT);
      Play.until("the same level", () -> Play.inState(15) && Play.inPhase(2));
      Play.shoot(WIN, WIN_Y);
      Play.until("the result", () -> Play.inPhase(5));
      // A first-shot win leaves two fliers: 5000 + 2 × 10000 = 25000, gold, with the flag
      // 0x80000000.
      assertEquals("a better result raises it", 25000 | 0x80000000, GameScreen.levelGrid[LEVEL_1]);

      Play.press(Play.LEFT_SOFT);
      Play.until("the same level", () -> Play.inState(15) && Play.inPhase(2));
      winWithSilver();
      // Silver at 15000 after gold at 25000 leaves the slot as it was, so the better result is
      // kept.
      assertEquals("a worse one keeps it", 25000 | 0x80000000, GameScreen.levelGrid[LEVEL_1]);
   }

   @Test
   public void b_theResultScreensKeys() {
      // Right soft on the result screen goes to the level grid of that level's world.
      Play.press(Play.RIGHT_SOFT);
      Play.until("the level grid", () -> Play.inState(8));
      assertEquals(0, GameScreen.selectedWorld);
      assertEquals("the finished level's medal", 25000 | 0x80000000, GameScreen.levelGrid[LEVEL_1]);
      Play.press(Play.FIRE);
      Play.until("the level", () -> Play.inState(15) && GameScreen.phase >= 1);
      Play.until("play", () -> Play.inPhase(2));
      Play.shoot(WIN, WIN_Y);
      Play.until("the result", () -> Play.inPhase(5));
      // Fire on the result screen goes on to level index 1 of the same world.
      Play.press(Play.FIRE);
      Play.until("the next level", () -> Play.inState(15) && Play.inPhase(1));
      assertEquals(1, GameScreen.level);
      assertEquals("Bilge Bay  2", GameScreen.levelTitle);
   }

   @Test
   public void c_theProgressHoldsAfterARestart() throws Exception {
      // The copy is taken before the restart, because afterwards the running game no longer uses
      // this class's array.
      int[] grid = GameScreen.levelGrid.clone();
      Play.restart();
      Play.until("the sound question", () -> Integer.valueOf(3).equals(Play.get("GameScreen", "gameState")));
      assertArrayEquals(grid, (int[])Play.get("GameScreen", "levelGrid"));
      Play.press(Play.FIRE);
      Play.until("the title", () -> Integer.valueOf(5).equals(Play.get("GameScreen", "gameState")));
      Play.press(Play.FIRE);
      Play.until("the main menu", () -> Integer.valueOf(6).equals(Play.get("GameScreen", "gameState")));
      assertEquals("Continue", 89, ((int[])Play.get("GameScreen", "menuItems"))[0]);
      // Continue opens world 1 level 2, the level that b opened last.
      Play.press(Play.FIRE);
      Play.until("the level", () -> Integer.valueOf(15).equals(Play.get("GameScreen", "gameState")));
      assertEquals("world 1 level 2", 1, Play.get("GameScreen", "level"));
      assertEquals(0, Play.get("GameScreen", "world"));
   }
}

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * World 1's level 16 cleared at gold, with levels 1..15 already at gold: the next world opens with
 * its path on the map, and the achievements for the world, its gold and the first total score are
 * earned, on the result screen and in the Achievements screen. In name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldClearedTest {
   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
      Play.useAimControl();
      // Levels 1..15 of world 1 as finished at gold, level 16 open.
      for(int level = 0; level < 16; ++level) {
         GameScreen.levelGrid[2 + level] = level < 15 ? 0x80000000 | 40000 : 0;
      }
   }

   @Test
   public void a_clearingLevel16EarnsItsAchievements() {
      Play.openLevel(0, 15);
      Play.shoot(196608, 294912);
      Play.shoot(294912, 294912);
      Play.until("the result", () -> Play.inPhase(5));
      assertTrue(GameScreen.score >= GameScreen.goldScore);
      assertEquals("world 1 cleared", 1, GameScreen.achievements[0]);
      assertEquals("world 1 all gold", 1, GameScreen.achievements[6]);
      assertEquals("20000 in total", 1, GameScreen.achievements[12]);
      assertEquals(0, GameScreen.achievements[13]);
      assertTrue(GameScreen.achievementUnlocked);
      Play.frames(10);
      assertTrue("its message is drawn", Play.count(StartTest.HIGHLIGHT, 0, 4, 128, 7) > 20);
      assertEquals("world 2 level 1 is open", 0, GameScreen.levelGrid[2 + 18] & 0xff000000);
   }

   @Test
   public void b_theMapPlaysThePathToTheNextWorld() {
      Play.press(Play.RIGHT_SOFT);
      Play.until("the level grid", () -> Play.inState(8));
      Play.press(Play.RIGHT_SOFT);
      Play.until("the map", () -> Play.inState(7));
      assertTrue(GameScreen.menuItems[1] >= 0);
      assertEquals("the path plays", 1, GameScreen.mapAnimStep);
      Play.until("the path's end", () -> GameScreen.mapAnimStep == 0);
      assertEquals(1, GameScreen.listCursor);
      assertEquals(1, GameView.loadRecord("PiRats_v041")[41]);
      Play.press(Play.RIGHT_SOFT);
      Play.until("the main menu", () -> Play.inState(6));
   }

   @Test
   public void c_theAchievementsScreenShowsThemEarned() {
      Play.open(5, 21);
      assertEquals(GameView.getString(Achievements.textIds[0][2]), GameScreen.text);
      for(int i = 0; i < 6; ++i) {
         Play.press(Play.RIGHT);
      }

      assertEquals(GameView.getString(Achievements.textIds[6][2]), GameScreen.text);
      Play.press(Play.RIGHT);
      assertEquals(GameView.getString(Achievements.textIds[7][1]), GameScreen.text);
   }
}

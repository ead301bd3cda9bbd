import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What shots do to the things of a level, on levels that hold each of them, in name order on one
 * game with every level opened by the cheat codes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HitsTest {
   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
      Play.useAimControl();
      Play.unlockAll();
   }

   /**
    * The level's actor of the record type made n-th among its kind.
    */
   static Actor find(int type, int n) {
      for(Actor actor = Actor.layerLists[1]; actor != null; actor = actor.next) {
         if(actor.type == type && n-- == 0) {
            return actor;
         }
      }

      return null;
   }

   @Test
   public void a_blocksShowDamageThenBreakAndTheTargetFalls() {
      // World 1 level 3: two blocks and a target in a stack.
      Play.openLevel(0, 2);
      Actor bottom = find(2, 0);
      Actor target = find(3, 0);
      int column = bottom.frame;
      Play.shoot(196608, 262144);
      Play.until("the next shot", Play::aiming);
      assertEquals("damaged", column + 1, bottom.frame);
      assertTrue(bottom.solid);
      assertEquals(100, GameScreen.score);
      Play.shoot(196608, 262144);
      Play.until("scoring", () -> Play.inPhase(4));
      assertTrue("broken", !bottom.solid);
      assertTrue("the target broke in its fall", target.mode >= 2);
      assertEquals(100 + 500 + 5000, GameScreen.score);
   }

   @Test
   public void b_theBonusShowsItsMessage() {
      // World 1 level 10: the bonus item floats before the first stack.
      Play.openLevel(0, 9);
      int total = GameScreen.totalScore;
      Play.shoot(229376, 294912);
      Play.until("the bonus message", () -> Play.inPhase(9));
      assertNotNull(GameScreen.bonusActor);
      Play.frames(3);
      assertTrue("the message box is drawn", Play.count(0xccaa66, 0, 60, 128, 40) > 2000);
      Play.until("play again", () -> Play.inPhase(2));
      assertTrue(GameScreen.score >= 10000);
      assertEquals(GameScreen.score, GameScreen.totalScore - total);
   }

   @Test
   public void c_heavyBlocksStay() {
      // World 2 level 2: a target on a heavy block.
      Play.openLevel(1, 1);
      Actor heavy = find(7, 0);
      int frame = heavy.frame;
      Play.shoot(196608, 262144);
      Play.until("the next shot", Play::aiming);
      assertEquals(1, GameScreen.queueIndex);
      assertTrue(heavy.solid);
      assertEquals(frame, heavy.frame);
      assertEquals(0, GameScreen.score);
   }

   @Test
   public void d_theExplosiveClearsWhatIsNearIt() {
      // World 2 level 3: an explosive beside a block with a target on it.
      Play.openLevel(1, 2);
      Actor explosive = find(15, 0);
      Actor block = find(2, 0);
      Actor target = find(3, 0);
      Play.shoot(196608, 294912);
      Play.until("scoring", () -> Play.inPhase(4));
      assertTrue(!explosive.solid && !block.solid && !target.solid);
      assertEquals(500 + 5000, GameScreen.score);
   }

   @Test
   public void e_theSpringBouncesTheFlier() {
      // World 3 level 2: a spring on the ground before the stack; without it this shot lands at
      // x 94.
      Play.openLevel(2, 1);
      Actor spring = find(14, 0);
      Actor flier = GameScreen.queue[0];
      Play.shoot(196608, 131072);
      Play.until("the flight's end", () -> flier.motionState != 9);
      assertEquals(1, spring.animation.current);
      assertTrue(flier.x > GameView.toFixed(150));
   }
}

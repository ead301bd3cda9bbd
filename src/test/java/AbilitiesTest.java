import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Fire in flight triggers the flier's ability once, on world 6 level 1, whose fliers are of the
 * kinds 0, 1, 2, 3 and 4 in that order.
 */
public class AbilitiesTest {
   /**
    * A long high shot; fire once the flier has flown the frames.
    */
   static Actor launchAndFire(int frames) {
      Play.shoot(393216, 294912);
      Actor flier = GameScreen.flyingActor;
      Play.until("the flier in the air", () -> flier.abilityReady && flier.modeTime >= frames);
      Play.press(Play.FIRE);
      return flier;
   }

   @Test
   public void fireInFlightTriggersEachKindsAbility() {
      Play.toMainMenu();
      Play.useAimControl();
      Play.unlockAll();
      Play.openLevel(5, 0);

      Actor plain = launchAndFire(2);
      assertEquals(0, plain.kind);
      assertTrue("kind 0 has none", !plain.abilityUsed);

      Actor diver = launchAndFire(2);
      assertTrue(diver.abilityUsed);
      Play.until("the hover, then the dive", () -> diver.timer >= 10 && GameScreen.aimVelX == 0 && GameScreen.aimVelY < -49152);

      // Up high before the dash, to fly over the stack.
      Actor dasher = launchAndFire(16);
      Play.until("the brake, then the dash", () -> dasher.timer >= 10 && GameScreen.aimVelX > 393216);

      Actor dropper = launchAndFire(2);
      Play.until("the stop and drop", () -> dropper.mode == 6);

      Actor booster = launchAndFire(2);
      Play.until("the hover, then the boost", () -> booster.timer >= 10 && GameScreen.aimVelY > 294912);
      int timer = booster.timer;
      Play.press(Play.FIRE);
      assertTrue("once only: a second press does not start it again", booster.timer > timer || booster.motionState != 9);
   }
}

/*
 * Drives one game through world 1 level 1 with the Play helper, which presses keys and then waits
 * on GameScreen's public fields until a condition holds. JUnit runs the cases in name order and
 * none restarts from scratch, so each begins where the last one stopped. Case a leaves the level
 * in play, b and c leave it aiming with the second flier, and d wins it. Cases e and f restart it
 * with the left soft key, and g fails it. Controls go from Charge to Aim in a, then back to Charge
 * in f, where they stay for g.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A level from the grid, played through: its start, aiming, free look, a win, a loss and charge
 * control, in name order on one game (world 1 level 1: one target on the ground, three fliers).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
   /**
    * The sky colour; Play.count finds it in a screen region to show that the level's background
    * was drawn.
    */
   static final int SKY = 0xa8d8f8;

   /**
    * Runs once before every case, so all of them share this one game and its saved settings.
    */
   @BeforeClass
   public static void openMenu() {
      Play.toMainMenu();
   }

   @Test
   public void a_startingALevelShowsItAndPansBack() {
      // Options: Controls from Charge (a fresh game's) to Aim.
      Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
      // State 9 is the options screen, reached through main menu row 2 by the two DOWN presses.
      Play.until("the options", () -> Play.inState(9));
      // DOWN reaches the Controls row and FIRE flips it. The right soft key goes back to state 6,
      // the main menu, and chargeControl false means Aim.
      Play.press(Play.DOWN, Play.FIRE, Play.RIGHT_SOFT);
      Play.until("the main menu", () -> Play.inState(6));
      assertTrue(!GameScreen.chargeControl);

      // The cursor is still on Options, row 2, so UP selects row 1, Select level. FIRE then opens
      // the map (state 7) and then the grid (state 8), and FIRE on the grid starts the level under
      // its cursor.
      Play.press(Play.UP, Play.FIRE);
      Play.until("the map", () -> Play.inState(7));
      Play.press(Play.FIRE);
      Play.until("the level grid", () -> Play.inState(8));
      Play.press(Play.FIRE);
      // State 15 is the level, and phase 1 is its opening, before the player can aim.
      Play.until("the level", () -> Play.inState(15) && Play.inPhase(1));
      assertEquals("Bilge Bay  1", GameScreen.levelTitle);
      // The loading text must equal one of strings 142 to 150; the loop ORs a match against each
      // of them.
      boolean tip = false;
      for(int id = 142; id < 151; ++id) {
         tip |= GameView.getString(id).equals(GameScreen.text);
      }

      assertTrue("a loading tip", tip);
      // The view opens at cameraMaxX and holds there before panning to cameraMinX. The 1500 ms
      // bound below leaves slack under the 2 s hold for frame timing.
      assertEquals("the view starts at the right end", GameScreen.cameraMaxX, GameScreen.cameraX);
      assertTrue(GameScreen.cameraMaxX > 0);
      long start = System.currentTimeMillis();
      Play.until("the pan back", () -> GameScreen.cameraX < GameScreen.cameraMaxX);
      assertTrue("it holds 2 s", System.currentTimeMillis() - start > 1500);
      Play.until("the left end", () -> GameScreen.cameraX == GameScreen.cameraMinX);

      assertNotNull(GameScreen.launcherActor);
      assertEquals(3, GameScreen.queueLength);
      assertEquals(1, GameScreen.targetCount);
      // The first flier is placed a fixed 344064 to the right of the launcher actor.
      assertEquals("the first flier stands at the launch point", GameScreen.launcherActor.x + 344064, GameScreen.queue[0].x);
      // More than 2000 sky pixels in the 128 by 60 band from y 20 means the tiles were drawn.
      assertTrue("the ground and sky tiles are drawn", Play.count(SKY, 0, 20, 128, 60) > 2000);

      // The two control topics of a plain flier, closed by fire.
      Play.until("the first topic", () -> GameScreen.tutorialIndex == 0);
      // A plain flier has two control topics, and each FIRE moves tutorialIndex on by one.
      assertEquals(2, GameScreen.tutorialCount);
      Play.press(Play.FIRE);
      Play.until("the second topic", () -> GameScreen.tutorialIndex == 1);
      Play.press(Play.FIRE);
      Play.until("play", () -> Play.inPhase(2));
      // tutorialSeen marks each topic as shown, so it should not open again on the next start.
      assertEquals(1, GameScreen.tutorialSeen[0]);
      assertEquals(1, GameScreen.tutorialSeen[1]);
   }

   @Test
   public void b_aimingLaunchesAndTheNextFlierStepsUp() {
      // Eight presses of each key are more than enough to push both speeds to their limits. The
      // asserts below show that they clamp at 393216 and -98304 instead of going further.
      Play.until("the first shot", Play::aiming);
      for(int i = 0; i < 8; ++i) {
         Play.press(Play.RIGHT, Play.DOWN);
      }

      assertEquals("speed x at its top", 393216, GameScreen.aimVelX);
      assertEquals("speed y at its bottom", -98304, GameScreen.aimVelY);
      // The guide holds ten points stored as x, y pairs, so index 18 is the x of the tenth point.
      // That x lies nine steps of aimVelX past the flier.
      assertEquals(10, Actor.trajectoryGuide.pointCount);
      assertEquals("the guide starts at the flier", GameScreen.queue[0].x, Actor.trajectoryGuide.points[0]);
      assertEquals(GameScreen.queue[0].x + 9 * 393216, Actor.trajectoryGuide.points[18]);

      // Down into the ground, a miss.
      Actor flier = GameScreen.queue[0];
      // In Aim control FIRE launches at once. The flier becomes flyingActor and the state changes
      // to 3 while the camera follows it.
      Play.press(Play.FIRE);
      assertSame(flier, GameScreen.flyingActor);
      assertEquals("the camera follows", 3, GameScreen.state);
      // motionState leaves 9 when the flight ends; this flight ends in the ground, with no target
      // hit.
      Play.until("the flight's end", () -> flier.motionState != 9);
      Play.until("the next shot", Play::aiming);
      // queueIndex counts the fliers used, and the second flier takes the launch point while the
      // aim speeds are kept.
      assertEquals(1, GameScreen.queueIndex);
      assertEquals("the next flier stands at the launch point", Actor.launchX, GameScreen.queue[1].x);
      assertEquals("the aim is kept", 393216, GameScreen.aimVelX);
   }

   @Test
   public void c_freeLookScrollsWithinTheLevel() {
      Play.until("the next shot", Play::aiming);
      // The '0' key toggles free look while aiming.
      Play.press('0');
      assertTrue(GameScreen.freeLook);
      // Six seconds of RIGHT is enough to reach the end; cameraX must then stop at cameraMaxX and
      // not pass it.
      Play.hold(Play.RIGHT, 6000);
      assertEquals("it stops at the level's right end", GameScreen.cameraMaxX, GameScreen.cameraX);
      // LEFT is held without a release for three frames so that leftArrowColor can be read while
      // lit. It is released before '0' turns free look off.
      Play.display().keyPressed(Play.LEFT);
      Play.frames(3);
      assertEquals("the arrow lights", 16776960, GameScreen.leftArrowColor);
      Play.display().keyReleased(Play.LEFT);
      Play.press('0');
      assertTrue(!GameScreen.freeLook);
   }

   @Test
   public void d_levelCompleteCountsTheFliersLeft() {
      // This shot hits the single target, which is worth 5000 points.
      Play.shoot(196608, 294912);
      Play.until("scoring", () -> Play.inPhase(4));
      assertEquals(5000, GameScreen.score);
      // queue[2] is the third flier, still unused. Once it reaches mode 5 in the score box, it
      // adds 10000 points: 5000 + 10000 = 15000.
      Actor spare = GameScreen.queue[2];
      Play.until("the spare flier in the score box", () -> spare.mode == 5 && spare.modeTime > 20);
      assertEquals(15000, GameScreen.score);
      Play.until("the result", () -> Play.inPhase(5));
      assertEquals("silver", 15000, GameScreen.silverScore);
      // 0xc0c0c8 is the colour that MenusTest reads as a silver medal.
      assertTrue(Play.count(0xc0c0c8, 58, 31, 12, 12) > 50);
   }

   @Test
   public void e_levelFailedAfterTheLastFlier() {
      // The left soft key on the result restarts the same level, so level stays 0.
      Play.press(Play.LEFT_SOFT);
      Play.until("the level again", () -> Play.inState(15) && Play.inPhase(2));
      assertEquals(0, GameScreen.level);
      for(int i = 0; i < 3; ++i) {
         // A vertical speed of -98304 sends each shot into the ground, as in b. Three misses use
         // up every flier.
         Play.shoot(196608, -98304);
      }

      Play.until("the last flier's end", () -> Play.inPhase(6));
      long start = System.currentTimeMillis();
      // Phase 6 must last over 1.5 s before phase 7, the failed screen, shows.
      Play.until("the failed screen", () -> Play.inPhase(7));
      assertTrue(System.currentTimeMillis() - start > 1500);
      assertTrue(GameScreen.keepPlaying);
   }

   @Test
   public void f_chargeControlFillsTheMeterAndLaunchesOnLettingGo() {
      Play.press(Play.LEFT_SOFT);
      Play.until("the level again", () -> Play.inState(15) && Play.aiming());
      // Pause menu, Options, Controls to Charge, back, Resume.
      Play.press(Play.LEFT_SOFT);
      Play.until("the pause menu", () -> Play.inState(12));
      Play.press(Play.DOWN, Play.DOWN, Play.FIRE);
      Play.until("the options", () -> Play.inState(9));
      Play.press(Play.DOWN, Play.FIRE, Play.RIGHT_SOFT);
      Play.until("the pause menu", () -> Play.inState(12));
      // The pause menu's cursor is back on row 0, Resume, so FIRE resumes the level.
      assertEquals(0, GameScreen.listCursor);
      Play.press(Play.FIRE);
      Play.until("play", () -> Play.inState(15) && Play.aiming());
      assertTrue(GameScreen.chargeControl);
      // Two UP presses leave aimVelY at 65536, and the launch must keep that as launchSpeedY.
      Play.press(Play.UP, Play.UP);
      assertEquals(65536, GameScreen.aimVelY);
      // Holding FIRE starts the charge, and aimVelX grows while it lasts. Nothing launches until
      // the key is released.
      Play.display().keyPressed(Play.FIRE);
      Play.until("the charge", () -> GameScreen.charging && GameScreen.aimVelX > 262144);
      assertEquals("held, not launched", 0, GameScreen.queueIndex);
      Play.display().keyReleased(Play.FIRE);
      Play.until("the launch", () -> GameScreen.queueIndex == 1);
      assertTrue(Actor.launchSpeedX > 262144);
      assertEquals(65536, Actor.launchSpeedY);
   }

   @Test
   public void g_fireAfterTheLastFlightBeforeTheWorldSettles() {
      // Charge control, the last two fliers down into the ground, then fire again while it settles.
      Play.until("the next shot", Play::aiming);
      // Six DOWN presses turn the aim down into the ground for the last two shots.
      Play.press(Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN);
      for(int shot = 2; shot <= 3; ++shot) {
         Play.until("the next shot", Play::aiming);
         Play.press(Play.FIRE);
         // The lambda below needs an effectively final copy of shot.
         int launched = shot;
         Play.until("the launch", () -> GameScreen.queueIndex == launched);
      }

      // No flyingActor and state 0 mark the end of the last flight while worldSettled is still
      // false.
      Play.until("the last flight's end", () -> GameScreen.flyingActor == null && GameScreen.state == 0);
      assertTrue("not settled yet", !GameScreen.worldSettled);
      // System.err is captured so that a stack trace printed from GameScreen.updatePhase fails the
      // case. The finally block puts the stream back for later tests.
      java.io.PrintStream err = System.err;
      java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
      System.setErr(new java.io.PrintStream(printed, true));
      try {
         Play.press(Play.FIRE);
         Play.until("the failed screen", () -> Play.inPhase(7));
      } finally {
         System.setErr(err);
      }

      assertTrue(printed.toString(), !printed.toString().contains("at GameScreen.updatePhase"));
   }
}

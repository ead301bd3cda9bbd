import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Runs the real MIDlet headless in the test's JVM (each test class gets a JVM of its own) and
 * plays it through its keys, as a user would.
 */
final class Play {
   static final int UP = -1;
   static final int DOWN = -2;
   static final int LEFT = -3;
   static final int RIGHT = -4;
   static final int FIRE = -5;
   static final int LEFT_SOFT = -6;
   static final int RIGHT_SOFT = -7;

   /**
    * With the system class loader the test reads GameScreen's statics directly; without it, each
    * start loads the game's classes afresh (see restart) and get() reads them.
    */
   static void launch(boolean systemLoader) {
      String[] args = systemLoader
            ? new String[]{"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "128", "160", "--propertiesjad", "GloftRATS.jad", "GloftRATS"}
            : new String[]{"--rms", "memory", "--resizableDevice", "128", "160", "--propertiesjad", "GloftRATS.jad", "GloftRATS"};
      Thread host = new Thread(() -> Headless.main(args));
      host.setDaemon(true);
      host.start();
   }

   /**
    * Starts the game and waits for the sound question.
    */
   static void start() {
      launch(true);
      until("the sound question", () -> inState(3) && GameScreen.dialogActive);
   }

   /**
    * Starts the game, answers the sound question with its default (yes) and opens the main menu.
    */
   static void toMainMenu() {
      start();
      press(FIRE);
      until("the title screen", () -> inState(5));
      press(FIRE);
      until("the main menu", () -> inState(6));
      frames(3);
   }

   /**
    * The cheat codes of the main menu: cheats on, then every level open.
    */
   static void unlockAll() {
      press('2', '8', '7', '8', '1', '1', FIRE);
      press('2', '8', '7', '8', '3', '3', FIRE);
   }

   /**
    * Moves a menu's cursor down to the row and opens it.
    */
   static void open(int row, int state) {
      while(GameScreen.listCursor != row) {
         press(DOWN);
      }

      press(FIRE);
      until("state " + state, () -> inState(state));
      frames(3);
   }

   /**
    * From the main menu, a result screen, the map or a grid: goes to the world's grid, opens the
    * level and closes its tutorial topics.
    */
   static void openLevel(int world, int level) {
      if(GameScreen.gameState == 15) {
         until("a shot or a result", () -> inPhase(5) || inPhase(7) || aiming());
         if(GameScreen.phase == 2) {
            // The pause menu's Main menu, and yes.
            press(LEFT_SOFT, UP, UP, FIRE, DOWN, FIRE);
            until("the main menu", () -> inState(6));
         } else {
            press(RIGHT_SOFT);
            until("the level grid", () -> inState(8));
         }
      }

      if(GameScreen.gameState == 8 && GameScreen.selectedWorld != world) {
         press(RIGHT_SOFT);
      }

      if(GameScreen.gameState == 6) {
         while(GameScreen.listCursor != 1) {
            press(DOWN);
         }

         press(FIRE);
      }

      if(GameScreen.gameState != 8) {
         until("the map", () -> inState(7) && GameScreen.mapAnimStep == 0);
         while(GameScreen.listCursor != world) {
            press(GameScreen.listCursor < world ? UP : DOWN);
            until("the path", () -> GameScreen.mapAnimStep == 0);
         }

         press(FIRE);
         until("the level grid", () -> inState(8));
      }

      for(int i = 0; i < level % 4; ++i) {
         press(RIGHT);
      }

      for(int i = 0; i < level / 4; ++i) {
         press(DOWN);
      }

      press(FIRE);
      until("the level", () -> inState(15) && inPhase(1));
      while(GameScreen.phase == 1) {
         if(GameScreen.tutorialIndex >= 0 && !GameScreen.tutorialDone) {
            press(FIRE);
         }

         frames(1);
      }
   }

   /**
    * In the game state, past the frame that entered it.
    */
   static boolean inState(int state) {
      return GameScreen.gameState == state && GameScreen.stateFrames > 0 && !GameScreen.gameStateChanging;
   }

   /**
    * In the play phase, past the frame that entered it.
    */
   static boolean inPhase(int phase) {
      return GameScreen.phase == phase && GameScreen.phaseFrames > 0 && !GameScreen.phaseChangePending;
   }

   /**
    * True while the next flier waits on the launcher for a shot.
    */
   static boolean aiming() {
      return GameScreen.gameState == 15 && GameScreen.phase == 2 && !GameScreen.phaseChangePending && GameScreen.worldSettled && GameScreen.flyingActor == null
            && GameScreen.state == 0 && !GameScreen.stateChanged && !GameScreen.cameraReturnPending && GameScreen.queueIndex < GameScreen.queueLength
            && GameScreen.queue[GameScreen.queueIndex].leader == null;
   }

   /**
    * Direct control: sets the launch speed by arrow taps (each one step of half a pixel a frame)
    * and fires.
    */
   static void shoot(int speedX, int speedY) {
      until("the next shot", Play::aiming);
      for(int i = 0; i < 16 && GameScreen.aimVelX != speedX; ++i) {
         press(GameScreen.aimVelX < speedX ? RIGHT : LEFT);
      }

      for(int i = 0; i < 16 && GameScreen.aimVelY != speedY; ++i) {
         press(GameScreen.aimVelY < speedY ? UP : DOWN);
      }

      int shot = GameScreen.queueIndex;
      press(FIRE);
      until("the launch", () -> GameScreen.queueIndex > shot);
   }

   /**
    * From the main menu: Options, Controls from Charge (a fresh game's) to Aim, and back.
    */
   static void useAimControl() {
      press(DOWN, DOWN, FIRE, DOWN, FIRE, RIGHT_SOFT);
      until("the main menu", () -> inState(6) && !GameScreen.chargeControl);
   }

   /**
    * Ends the running MIDlet through the game's own exit and starts it again, with fresh classes
    * (read them with get) and the same record store.
    */
   static void restart() throws Exception {
      Object old = MIDletBridge.getCurrentMIDlet();
      old.getClass().getClassLoader().loadClass("GameView").getMethod("exitApp").invoke(null);
      until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != old);
      // A game started on the system class loader starts again on a MIDlet class loader of its own.
      java.lang.reflect.Field config = Common.class.getDeclaredField("mIDletClassLoaderConfig");
      config.setAccessible(true);
      ((org.microemu.app.classloader.MIDletClassLoaderConfig)config.get(MIDletBridge.getMicroEmulator())).setDelegationType("relaxed");
      ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
      until("the new MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GloftRATS"));
   }

   /**
    * A static field of the running game's class, through the class loader that loaded it.
    */
   static Object get(String className, String field) {
      try {
         java.lang.reflect.Field found = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass(className).getDeclaredField(field);
         found.setAccessible(true);
         return found.get(null);
      } catch (Exception e) {
         return null;
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess();
   }

   /**
    * Whole key presses, down and up, each followed by a few frames for the game to take it. A key
    * waits (up to a second) while a menu's slide holds back the dialog or state that an action
    * opens, since until then the key would go to the menu under it.
    */
   static void press(int... keyCodes) {
      for(int keyCode : keyCodes) {
         long end = System.currentTimeMillis() + 1000;
         while(MIDletBridge.getCurrentMIDlet() instanceof GloftRATS && GameScreen.pendingAction != 0 && GameScreen.transitionDir > 0
               && System.currentTimeMillis() < end) {
            sleep(10);
         }

         display().keyPressed(keyCode);
         display().keyReleased(keyCode);
         frames(3);
      }
   }

   static void hold(int keyCode, int ms) {
      display().keyPressed(keyCode);
      sleep(ms);
      display().keyReleased(keyCode);
      frames(3);
   }

   static void frames(int count) {
      sleep(70 * count);
   }

   /**
    * How many pixels of the screen's rectangle have the colour, the most of three reads a frame
    * apart, since a read can come while the game thread is painting over the last frame.
    */
   static int count(int color, int x, int y, int w, int h) {
      int[] pixels = new int[w * h];
      int most = 0;
      for(int read = 0; read < 3; ++read) {
         GameView.buffer.getRGB(pixels, 0, w, x, y, w, h);
         int found = 0;
         for(int pixel : pixels) {
            if((pixel & 0xffffff) == color) {
               found++;
            }
         }

         most = Math.max(most, found);
         frames(1);
      }

      return most;
   }

   static void until(String what, BooleanSupplier done) {
      long end = System.currentTimeMillis() + 30000;
      while(!done.getAsBoolean()) {
         if(System.currentTimeMillis() > end) {
            fail("timed out waiting for " + what);
         }

         sleep(10);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }
   }
}

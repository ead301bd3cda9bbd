import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The first start writes PiRats_v041 with fresh progress; the next start reads it back. Each start
 * loads the game's classes afresh, so the test reads them through Play.get.
 */
public class SavedProgressTest {
   @Test
   public void theNextStartReadsTheSavedProgress() throws Exception {
      Play.launch(false);
      Play.until("the sound question", () -> Integer.valueOf(3).equals(Play.get("GameScreen", "gameState")));
      byte[] saved = record();
      assertNotNull("the first start writes the record", saved);
      assertEquals(474, saved.length);
      assertEquals(1, saved[0]);
      int[] grid = (int[])Play.get("GameScreen", "levelGrid");
      assertEquals("world 1 level 1 is open", 0, grid[2] & 0xff000000);
      for(int slot = 3; slot < 108; ++slot) {
         if(slot % 18 > 1) {
            assertEquals("slot " + slot + " is locked", 0x10000000, grid[slot] & 0xff000000);
         }
      }

      // Yes to sound, which a fresh start does not have.
      Play.press(Play.FIRE);
      Play.until("the title screen", () -> Integer.valueOf(5).equals(Play.get("GameScreen", "gameState")));
      assertEquals(1, record()[3]);

      Play.restart();
      Play.until("the sound question", () -> Integer.valueOf(3).equals(Play.get("GameScreen", "gameState")));
      assertEquals("the setting is read back", Boolean.TRUE, Play.get("GameScreen", "soundEnabled"));
      assertArrayEquals(grid, (int[])Play.get("GameScreen", "levelGrid"));
   }

   static byte[] record() throws Exception {
      return (byte[])MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameView").getMethod("loadRecord", String.class).invoke(null, "PiRats_v041");
   }
}

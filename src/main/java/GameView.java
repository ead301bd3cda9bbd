import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The frame engine under GameScreen: the frame loop, keys, packs, strings, the record store and
 * the drawing helpers. Everything the game draws goes to an off-screen image, which the canvas
 * shows, so what a frame does not repaint stays on screen.
 */
public abstract class GameView extends Canvas implements Runnable {
   /**
    * Frame period in ms, about 16 frames a second.
    */
   private static final int FRAME_MS = 60;
   /**
    * Game key codes: 1 up, 2 down, 3 left, 4 right, 5 fire, 6 '0', 7..15 '1'..'9', 16 '*', 17 '#',
    * 18 left softkey, 19 right softkey. Keys are latched at the start of each frame.
    */
   private static final int KEY_COUNT = 20;
   public static MIDlet midlet;
   public static Display display;
   public static Graphics graphics;
   public static int frameTime;
   public static boolean wasInterrupted;
   public static int progressState;
   public static byte[] soundPack;
   static GameView instance;
   private static Thread loop;
   private static boolean running;
   private static boolean paused;
   private static boolean interruptPending;
   static Image buffer;
   private static int[] boundCodes = new int[0];
   private static int[] boundKeys = new int[0];
   private static int heldKeys;
   private static int pressedKeys;
   private static int releasedKeys;
   private static int lastKey = -1;
   private static int latchedPressed;
   private static int latchedReleased;
   private static int latchedLast = -1;
   private static final Random rng = new Random();
   private static final Object keyLock = new Object();
   private static byte[] pack;
   private static String encoding = "UTF-8";
   private static byte[] stringData;
   private static int[] stringOffsets;

   GameView(Object midlet, Object display) {
      GameView.midlet = (MIDlet)midlet;
      GameView.display = (Display)display;
      instance = this;
      setFullScreenMode(true);
   }

   abstract void onPaint() throws Exception;

   /**
    * Starts the frame loop on its own thread.
    */
   public final void startLoop() {
      running = true;
      loop = new Thread(this);
      loop.start();
   }

   /**
    * Shows the canvas and resumes a paused loop. A resume counts as an interruption. Setting the
    * canvas again while it is shown would hide it after showing it, so that is skipped.
    */
   public final void showCanvas() {
      if(display.getCurrent() != this) {
         display.setCurrent(this);
      }

      if(paused) {
         paused = false;
         interruptPending = true;
         onRefresh();
      }
   }

   public static void pauseLoop() {
      paused = true;
   }

   public static void stopLoop() {
      running = false;
   }

   public final void run() {
      while(running) {
         long start = System.currentTimeMillis();
         if(!paused) {
            latchKeys();
            wasInterrupted = interruptPending;
            interruptPending = false;
            try {
               ((GameListener)this).onUpdate();
               if(buffer == null) {
                  buffer = Image.createImage(getWidth(), getHeight());
               }

               graphics = buffer.getGraphics();
               onPaint();
            } catch (Exception e) {
               e.printStackTrace();
            }

            repaint();
            serviceRepaints();
         }

         long spent = System.currentTimeMillis() - start;
         try {
            Thread.sleep(spent < FRAME_MS ? FRAME_MS - spent : 1);
         } catch (InterruptedException e) {
            return;
         }

         frameTime = (int)(System.currentTimeMillis() - start);
      }
   }

   protected void paint(Graphics g) {
      if(buffer != null) {
         g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   public void onRefresh() {
      repaint();
   }

   public void hideNotify() {
      paused = true;
   }

   public void showNotify() {
      paused = false;
      interruptPending = true;
      onRefresh();
   }

   public static void exitApp() {
      stopLoop();
      midlet.notifyDestroyed();
   }

   public static void setProgressState(int value) {
      progressState = value;
   }

   // Keys

   /**
    * Maps a raw key code to a game key; a binding made here wins over the built-in table.
    */
   public static void bindKey(boolean unbind, int keyCode, int gameKey) {
      int n = boundCodes.length;
      int[] codes = new int[n + 1];
      int[] keys = new int[n + 1];
      System.arraycopy(boundCodes, 0, codes, 0, n);
      System.arraycopy(boundKeys, 0, keys, 0, n);
      codes[n] = keyCode;
      keys[n] = unbind ? -1 : gameKey;
      boundCodes = codes;
      boundKeys = keys;
   }

   private int toGameKey(int keyCode) {
      for(int i = boundCodes.length - 1; i >= 0; --i) {
         if(boundCodes[i] == keyCode) {
            return boundKeys[i];
         }
      }

      if(keyCode == 48) {
         return 6;
      }

      if(keyCode >= 49 && keyCode <= 57) {
         return keyCode - 49 + 7;
      }

      if(keyCode == 42) {
         return 16;
      }

      if(keyCode == 35) {
         return 17;
      }

      if(keyCode == -6) {
         return 18;
      }

      if(keyCode == -7) {
         return 19;
      }

      switch(getGameAction(keyCode)) {
      case UP:
         return 1;
      case DOWN:
         return 2;
      case LEFT:
         return 3;
      case RIGHT:
         return 4;
      case FIRE:
         return 5;
      default:
         return -1;
      }
   }

   protected void keyPressed(int keyCode) {
      int key = toGameKey(keyCode);
      if(key >= 0 && key < KEY_COUNT) {
         synchronized(keyLock) {
            heldKeys |= 1 << key;
            pressedKeys |= 1 << key;
            lastKey = key;
         }
      }
   }

   protected void keyReleased(int keyCode) {
      int key = toGameKey(keyCode);
      if(key >= 0 && key < KEY_COUNT) {
         synchronized(keyLock) {
            heldKeys &= ~(1 << key);
            releasedKeys |= 1 << key;
         }
      }
   }

   private static void latchKeys() {
      synchronized(keyLock) {
         latchedPressed = pressedKeys;
         latchedReleased = releasedKeys;
         latchedLast = lastKey;
         pressedKeys = 0;
         releasedKeys = 0;
         lastKey = -1;
      }
   }

   /**
    * The game key pressed since the last frame, -1 if none.
    */
   public static int getKeyPressed() {
      return latchedLast;
   }

   public static int getLastKey() {
      return latchedLast;
   }

   /**
    * True when a press of the key ended since the last frame: fire launches on letting go, which
    * the charge control needs (holding fire fills the meter).
    */
   public static boolean isKeyPressed(int key) {
      return (latchedReleased & 1 << key) != 0;
   }

   /**
    * True while the key is down, or when it went down since the last frame.
    */
   public static boolean isKeyHeld(int key) {
      return ((heldKeys | latchedPressed) & 1 << key) != 0;
   }

   public static void clearKeys() {
      synchronized(keyLock) {
         heldKeys = 0;
         pressedKeys = 0;
         releasedKeys = 0;
         lastKey = -1;
         latchedPressed = 0;
         latchedReleased = 0;
         latchedLast = -1;
      }
   }

   // Drawing

   public static int screenWidth() {
      return instance.getWidth();
   }

   public static int screenHeight() {
      return instance.getHeight();
   }

   public static void setClip(int x, int y, int w, int h) {
      graphics.setClip(x, y, w, h);
   }

   /**
    * 0xRRGGBB; the alpha byte of ARGB values is ignored.
    */
   public static void setColor(int color) {
      graphics.setColor(color & 0xffffff);
   }

   public static void fillRect(int x, int y, int w, int h) {
      graphics.fillRect(x, y, w, h);
   }

   public static void drawRect(int x, int y, int w, int h) {
      graphics.drawRect(x, y, w, h);
   }

   public static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
   }

   /**
    * min <= n < max.
    */
   public static int random(int min, int max) {
      return min + (rng.nextInt() & 0x7fffffff) % (max - min);
   }

   // 16.16 fixed point

   public static int toFixed(int n) {
      return n << 16;
   }

   public static int fromFixed(int v) {
      return v >> 16;
   }

   public static int fixedMul(int a, int b) {
      return (int)((long)a * b >> 16);
   }

   public static int fixedDiv(int a, int b) {
      return (int)(((long)a << 16) / b);
   }

   // Packs: big-endian int n, n + 1 offsets from the end of that table, then the data.

   public static byte[] readResource(String path) {
      try {
         InputStream in = instance.getClass().getResourceAsStream(path);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] chunk = new byte[4096];
         int n;
         while((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
         }

         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         throw new RuntimeException("resource " + path + ": " + e);
      }
   }

   public static byte[] packEntry(byte[] data, int index) {
      int table = 4 + 4 * (readInt(data, 0) + 1);
      int start = readInt(data, 4 + 4 * index);
      int end = readInt(data, 8 + 4 * index);
      byte[] entry = new byte[end - start];
      System.arraycopy(data, table + start, entry, 0, entry.length);
      return entry;
   }

   public static void openPack(String path) {
      pack = readResource(path);
   }

   public static void openSoundPack(String path) {
      soundPack = readResource(path);
   }

   public static void closePack() {
      pack = null;
   }

   public static byte[] readPackEntry(int index) {
      return packEntry(pack, index);
   }

   /**
    * An int-array entry: int length, then the ints.
    */
   public static Object readPackObject(int index) {
      byte[] data = readPackEntry(index);
      int[] values = new int[readInt(data, 0)];
      for(int i = 0; i < values.length; ++i) {
         values[i] = readInt(data, 4 + 4 * i);
      }

      return values;
   }

   public static int readByte(byte[] data, int pos) {
      return data[pos];
   }

   public static short readShort(byte[] data, int pos) {
      return (short)((data[pos] & 255) << 8 | data[pos + 1] & 255);
   }

   public static int readInt(byte[] data, int pos) {
      return (data[pos] & 255) << 24 | (data[pos + 1] & 255) << 16 | (data[pos + 2] & 255) << 8 | data[pos + 3] & 255;
   }

   // Strings: the text bytes in one entry, their offsets (an int array) in another.

   public static void setEncoding(String name) {
      encoding = name;
   }

   public static void loadStrings(String path, int index) {
      stringData = packEntry(readResource(path), index);
   }

   public static void loadStringOffsets(String path, int index) {
      byte[] data = packEntry(readResource(path), index);
      stringOffsets = new int[readInt(data, 0)];
      for(int i = 0; i < stringOffsets.length; ++i) {
         stringOffsets[i] = readInt(data, 4 + 4 * i);
      }
   }

   public static String getString(int id) {
      if(id < 0 || id + 1 >= stringOffsets.length) {
         return "";
      }

      try {
         return new String(stringData, stringOffsets[id], stringOffsets[id + 1] - stringOffsets[id], encoding);
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * Puts value where text has %0.
    */
   public static String formatText(String text, String value) {
      int at = text.indexOf("%0");
      return at < 0 ? text : text.substring(0, at) + value + text.substring(at + 2);
   }

   // Records: one record store a name, holding one record.

   public static void saveRecord(String name, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static byte[] loadRecord(String name) {
      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}

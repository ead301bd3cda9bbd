import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the in-game promotion ("More games") service, an ad service that is not rebuilt
 * here. It is always enabled, and its page only says that no offers are available.
 */
public final class Ui {
   private static int width;
   private static int height;
   private static String title = "";

   public static void init(Object midlet, Object display, int w, int h) {
      width = w;
      height = h;
   }

   public static boolean isEnabled() {
      return true;
   }

   public static void open(String pageTitle, int page) {
      title = pageTitle;
   }

   public static void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(0xffffff);
      g.drawString(title, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
      g.drawString("No offers available.", width / 2, height / 2, Graphics.TOP | Graphics.HCENTER);
   }

   /**
    * 25 is select and 26 back: either leaves the page.
    */
   public static boolean handleKey(int key) {
      return key == 25 || key == 26;
   }

   public static boolean paintIcon(Graphics g, Image icon, int x, int y, int anchor) {
      g.drawImage(icon, x, y, anchor);
      return false;
   }

   /**
    * The page has nothing running that a pause would stop.
    */
   public static void setPaused(boolean value) {
   }
}

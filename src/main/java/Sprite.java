import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite entry: palettes of ARGB colours, an image of palette indices, frames (rectangles of the
 * image with an anchor) and animations. Frames are drawn from Images built for each palette. With a
 * character map the sprite is a font whose frames are the glyphs.
 */
class Sprite {
   /** textMetrics[0] is the number of lines the last splitLines found. */
   static int[] textMetrics = new int[1];
   private static int stringWidth;
   // Scratch pixels for building frame Images.
   private static int[] sharedBuffer;
   // Graphics transforms for flags 0..3: none, mirror, flip, both (game.Sprite TRANS_NONE,
   // TRANS_MIRROR, TRANS_MIRROR_ROT180, TRANS_ROT180).
   private static final int[] TRANSFORMS = new int[]{0, 2, 1, 3};

   /** 6 shorts a frame: x, y, w, h of its rectangle in the image, then its anchor ox, oy. */
   short[] frames;
   int frameCount;
   /** Per animation the pairs frame, ms. */
   short[][] animations;
   int activePalette;
   /** The character map (char code -> glyph frame, -1 none); null unless the sprite is a font. */
   int[] fontData;
   int lineHeight;
   int lineSpacing;
   private int[][] palettes;
   private int width;
   private byte[] pixels;
   private boolean keepData;
   private Image[][] cache;
   private int palette;
   private int[][][] mmaps;

   void load(byte[] data, int offset) {
      int count = GameView.readShort(data, offset);
      int colours = GameView.readShort(data, offset + 2);
      int pos = offset + 4;
      palettes = new int[count][colours];

      for(int p = 0; p < count; ++p) {
         for(int c = 0; c < colours; ++c) {
            palettes[p][c] = GameView.readInt(data, pos);
            pos += 4;
         }
      }

      cache = new Image[count][];
      width = GameView.readShort(data, pos);
      int size = width * GameView.readShort(data, pos + 2);
      pos += 4;
      pixels = new byte[size];
      System.arraycopy(data, pos, pixels, 0, size);
      pos += size;
      frameCount = GameView.readShort(data, pos);
      pos += 2;
      frames = new short[frameCount * 6];

      for(int i = 0; i < frames.length; ++i) {
         frames[i] = GameView.readShort(data, pos);
         pos += 2;
      }

      animations = new short[GameView.readShort(data, pos)][];
      pos += 2;

      for(int a = 0; a < animations.length; ++a) {
         animations[a] = new short[GameView.readShort(data, pos) * 2];
         pos += 2;

         for(int i = 0; i < animations[a].length; ++i) {
            animations[a][i] = GameView.readShort(data, pos);
            pos += 2;
         }
      }
   }

   void setKeepData(boolean keep) {
      keepData = keep;
   }

   /** Drops the pixel data unless setKeepData(true) asked to keep it. */
   void freeData() {
      if(!keepData) {
         pixels = null;
      }
   }

   void release() {
      pixels = null;
      cache = new Image[palettes.length][];
      mmaps = null;
   }

   /** Builds the Images of frames first..last (last -1 = all) in palette p. */
   void buildFrameCache(int p, int first, int last, int unused) {
      if(pixels == null || p < 0 || p >= palettes.length || palettes[p] == null) {
         return;
      }

      if(last < 0 || last >= frameCount) {
         last = frameCount - 1;
      }

      if(cache[p] == null) {
         cache[p] = new Image[frameCount];
      }

      for(int f = first; f <= last; ++f) {
         int x = frames[f * 6];
         int y = frames[f * 6 + 1];
         int w = frames[f * 6 + 2];
         int h = frames[f * 6 + 3];
         if(w > 0 && h > 0 && cache[p][f] == null) {
            if(sharedBuffer == null || sharedBuffer.length < w * h) {
               sharedBuffer = new int[w * h];
            }

            for(int row = 0; row < h; ++row) {
               for(int col = 0; col < w; ++col) {
                  sharedBuffer[row * w + col] = palettes[p][pixels[(y + row) * width + x + col] & 255];
               }
            }

            cache[p][f] = Image.createRGBImage(sharedBuffer, w, h, true);
         }
      }
   }

   /** Caching is over: the scratch pixels go. */
   void finalizeCache() {
      sharedBuffer = null;
   }

   /** Whether palette p has Images built. */
   boolean hasPalette(int p) {
      return p < cache.length && cache[p] != null;
   }

   /** Whether palette p can still be built from pixel data that is held. */
   boolean hasCachedPalette(int p) {
      return pixels != null && p < palettes.length && palettes[p] != null;
   }

   /** Drops palette p's Images: one frame, or all with -1. */
   void releasePalette(int p, int frame) {
      if(p < cache.length && cache[p] != null) {
         if(frame < 0) {
            cache[p] = null;
         } else {
            cache[p][frame] = null;
         }
      }
   }

   /** Palette p becomes a copy of palette source. */
   void remapPalette(int p, int source) {
      if(p >= palettes.length) {
         int[][] grownPalettes = new int[p + 1][];
         Image[][] grownCache = new Image[p + 1][];
         System.arraycopy(palettes, 0, grownPalettes, 0, palettes.length);
         System.arraycopy(cache, 0, grownCache, 0, cache.length);
         palettes = grownPalettes;
         cache = grownCache;
      }

      int[] colours = new int[palettes[source].length];
      System.arraycopy(palettes[source], 0, colours, 0, colours.length);
      palettes[p] = colours;
      cache[p] = null;
   }

   /** Palette p becomes a copy of palette 0. */
   void createPalette(int p) {
      remapPalette(p, 0);
   }

   /** Palette p's map: two int arrays (int length, then the ints) back to back. */
   void loadMmap(int p, byte[] data) {
      if(mmaps == null || p >= mmaps.length) {
         int[][][] grown = new int[p + 1][][];
         if(mmaps != null) {
            System.arraycopy(mmaps, 0, grown, 0, mmaps.length);
         }

         mmaps = grown;
      }

      mmaps[p] = new int[2][];
      int pos = 0;

      for(int part = 0; part < 2; ++part) {
         mmaps[p][part] = new int[GameView.readInt(data, pos)];
         pos += 4;

         for(int i = 0; i < mmaps[p][part].length; ++i) {
            mmaps[p][part][i] = GameView.readInt(data, pos);
            pos += 4;
         }
      }
   }

   /** Part 0 or 1 of activePalette's map (null if it has none). */
   int[] getMmap(int part, int unused) {
      if(mmaps == null || activePalette >= mmaps.length || mmaps[activePalette] == null) {
         return null;
      }

      return mmaps[activePalette][part];
   }

   void setPalette(int p) {
      palette = p;
   }

   /**
    * Draws the frame's rectangle with its top-left at (x - ox, y - oy) in the current palette,
    * flags 1 mirrored, 2 flipped. A frame not cached is built if the pixel data is still held.
    */
   void paintFrame(Graphics g, int frame, int x, int y, int flags) {
      if(frame < 0 || frame >= frameCount || palette >= cache.length) {
         return;
      }

      if(cache[palette] == null || cache[palette][frame] == null) {
         buildFrameCache(palette, frame, frame, -1);
         if(cache[palette] == null || cache[palette][frame] == null) {
            return;
         }
      }

      int f = frame * 6;
      g.drawRegion(cache[palette][frame], 0, 0, frames[f + 2], frames[f + 3], TRANSFORMS[flags & 3], x - frames[f + 4], y - frames[f + 5], 20);
   }

   void setCharMap(int[] map) {
      fontData = map;
      lineHeight = 0;

      for(int f = 0; f < frameCount; ++f) {
         lineHeight = Math.max(lineHeight, frames[f * 6 + 3]);
      }
   }

   /** Draws s like drawWrapped: a '\n' starts a new line. */
   void drawString(Graphics g, String s, int x, int y, int anchor) {
      drawWrapped(g, s, x, y, anchor);
   }

   /** Sets lastStringWidth() to the width of the widest line of s. */
   void measure(String s) {
      short[] lines = breakLines(s, Integer.MAX_VALUE, 0);
      stringWidth = 0;

      for(int i = 0; i < lines.length; i += 2) {
         stringWidth = Math.max(stringWidth, lineWidth(s, lines[i], lines[i + 1]));
      }
   }

   /** s with line breaks at word boundaries, so that no line is wider than width. */
   String wrap(String s, int width) {
      short[] lines = breakLines(s, width, 0);
      StringBuffer wrapped = new StringBuffer();

      for(int i = 0; i < lines.length; i += 2) {
         if(i > 0) {
            wrapped.append('\n');
         }

         wrapped.append(s.substring(lines[i], lines[i + 1]));
      }

      return wrapped.toString();
   }

   /** Draws the lines of s (split at '\n') as a block anchored at x, y. */
   void drawWrapped(Graphics g, String s, int x, int y, int anchor) {
      short[] lines = breakLines(s, Integer.MAX_VALUE, 0);
      drawLines(g, s, lines, x, y, 0, lines.length / 2, anchor);
   }

   /**
    * The lines of s from index start, as start, end pairs: a line ends at '\n' or at the last word
    * that fits width. textMetrics[0] becomes the number of lines.
    */
   short[] splitLines(String s, int width, int start) {
      short[] lines = breakLines(s, width, start);
      textMetrics[0] = lines.length / 2;
      return lines;
   }

   /**
    * Draws lines firstLine..firstLine + lineCount - 1 of those there are, each aligned by the
    * horizontal anchor, the block by the vertical one (top, middle or bottom at y).
    */
   void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
      int last = Math.min(firstLine + lineCount, lines.length / 2);
      firstLine = Math.max(firstLine, 0);
      if(firstLine >= last) {
         return;
      }

      int height = (last - firstLine) * (lineHeight + lineSpacing) - lineSpacing;
      if((anchor & Graphics.VCENTER) != 0) {
         y -= height / 2;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }

      for(int line = firstLine; line < last; ++line) {
         int start = lines[line * 2];
         int end = lines[line * 2 + 1];
         int left = x;
         if((anchor & Graphics.HCENTER) != 0) {
            left -= lineWidth(s, start, end) / 2;
         } else if((anchor & Graphics.RIGHT) != 0) {
            left -= lineWidth(s, start, end);
         }

         for(int i = start; i < end; ++i) {
            int glyph = glyph(s.charAt(i));
            if(glyph >= 0) {
               paintFrame(g, glyph, left, y, 0);
            }

            left += advance(s.charAt(i));
         }

         y += lineHeight + lineSpacing;
      }
   }

   // The glyph frame of c, -1 if there is none.
   private int glyph(char c) {
      return c < fontData.length && fontData[c] < frameCount ? fontData[c] : -1;
   }

   // A glyph advances its width plus 1; a character without one advances 2.
   private int advance(char c) {
      int glyph = glyph(c);
      return glyph < 0 ? 2 : frames[glyph * 6 + 2] + 1;
   }

   private int lineWidth(String s, int start, int end) {
      int w = 0;

      for(int i = start; i < end; ++i) {
         w += advance(s.charAt(i));
      }

      return w;
   }

   private short[] breakLines(String s, int width, int start) {
      short[] lines = new short[16];
      int count = 0;
      int lineStart = start;
      int lineW = 0;
      int space = -1;
      int i = start;

      while(true) {
         int end = -1;
         int next = -1;
         if(i == s.length() || s.charAt(i) == '\n') {
            end = i;
            next = i + 1;
         } else {
            char c = s.charAt(i);
            if(c == ' ') {
               space = i;
            }

            lineW += advance(c);
            // The line is full: it ends at its last space, or before this character in a word
            // longer than a line.
            if(lineW > width && i > lineStart) {
               end = space > lineStart ? space : i;
               next = space > lineStart ? space + 1 : i;
            }
         }

         if(end < 0) {
            ++i;
         } else {
            if(count * 2 == lines.length) {
               short[] grown = new short[lines.length * 2];
               System.arraycopy(lines, 0, grown, 0, lines.length);
               lines = grown;
            }

            lines[count * 2] = (short)lineStart;
            lines[count * 2 + 1] = (short)end;
            ++count;
            if(end == s.length()) {
               break;
            }

            lineStart = next;
            i = next;
            lineW = 0;
            space = -1;
         }
      }

      short[] result = new short[count * 2];
      System.arraycopy(lines, 0, result, 0, result.length);
      return result;
   }

   static long currentTime() {
      return System.currentTimeMillis();
   }

   /** The width measure() found. */
   static int lastStringWidth() {
      return stringWidth;
   }

   /** The scratch pixels for building frame Images (null lets them go). */
   static void setSharedBuffer(int[] buffer) {
      sharedBuffer = buffer;
   }

   static boolean shouldSkipHelp() {
      return false;
   }

   static boolean shouldSkipPauseMenu() {
      return false;
   }
}

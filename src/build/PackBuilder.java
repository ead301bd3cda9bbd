/*
 * Turns the plain text sources under the source directory into binary packs. Each builder parses
 * its own source file or makes its data, then files entries into the shared packs map through put,
 * by pack name and entry index. main runs every builder before any pack is written, then writes
 * each pack with writePack. The levels builder reads the /7 frame sizes from sprites.txt a second
 * time so it can stack the things of a column.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's packs from the plain sources in src/main/packs. Run by the build:
 * java src/build/PackBuilder.java src/main/packs target/classes
 *
 * A pack is big-endian: int n, then n + 1 offsets counted from the end of that table, then the
 * data; entry i is the bytes [off[i], off[i + 1]).
 */
public class PackBuilder {
   /**
    * Set by main from its arguments before any builder runs: lines reads below src, and writePack
    * writes into out.
    */
   static File src;
   static File out;
   /**
    * Entries of every pack being built, by pack name ("/7"), then by entry index.
    */
   static final Map<String, TreeMap<Integer, byte[]>> packs = new TreeMap<>();

   public static void main(String[] args) throws IOException {
      src = new File(args[0]);
      out = new File(args[1]);
      // mkdirs also creates missing parent directories, which matters because writePack opens its
      // files directly in out.
      out.mkdirs();
      strings();
      font();
      sprites();
      sounds();
      icon();
      levels();
      for(Map.Entry<String, TreeMap<Integer, byte[]>> pack : packs.entrySet()) {
         writePack(pack.getKey(), pack.getValue());
      }
   }

   /**
    * A second put with the same pack and index replaces the first entry.
    */
   static void put(String pack, int index, byte[] data) {
      packs.computeIfAbsent(pack, k -> new TreeMap<>()).put(index, data);
   }

   static void writePack(String name, TreeMap<Integer, byte[]> entries) throws IOException {
      // n is one past the highest index, so gaps become empty entries. For example, entries {0, 2}
      // give n = 3, and entry 1 has off[1] == off[2].
      int n = entries.isEmpty() ? 0 : entries.lastKey() + 1;
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // Dropping the leading slash turns pack "/7" into a file named "7" in out.
      DataOutputStream table = new DataOutputStream(new FileOutputStream(new File(out, name.substring(1))));
      table.writeInt(n);
      for(int i = 0; i < n; ++i) {
         // Each offset is taken before the entry is appended, so it is where the entry starts,
         // counted from the end of the table.
         table.writeInt(body.size());
         byte[] data = entries.get(i);
         if(data != null) {
            body.write(data);
         }
      }

      // The closing offset, the end of the last entry, makes n + 1 offsets in all.
      table.writeInt(body.size());
      body.writeTo(table);
      table.close();
   }

   static List<String> lines(String file) throws IOException {
      List<String> result = new ArrayList<>();
      for(String line : Files.readAllLines(new File(src, file).toPath(), StandardCharsets.UTF_8)) {
         // Blank or whitespace-only lines are skipped, as are lines whose first character is '#'.
         // An indented '#' line is kept.
         if(!line.trim().isEmpty() && !line.startsWith("#")) {
            result.add(line);
         }
      }

      return result;
   }

   /**
    * A count followed by each value, all as big-endian ints. For example, {7, 9} becomes the 12
    * bytes 2, 7, 9.
    */
   static byte[] intArray(int[] values) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeInt(values.length);
      for(int value : values) {
         data.writeInt(value);
      }

      return bytes.toByteArray();
   }

   /**
    * /RU: entry 0 the UTF-8 text of every id in a row, entry 1 the offsets (one more than ids).
    */
   static void strings() throws IOException {
      TreeMap<Integer, String> texts = new TreeMap<>();
      for(String line : lines("strings.txt")) {
         // Each line needs a tab. The id comes before the first tab and the text after it, and a
         // literal backslash-n becomes a newline.
         int tab = line.indexOf('\t');
         // If an id appears twice, the later line wins.
         texts.put(Integer.parseInt(line.substring(0, tab)), line.substring(tab + 1).replace("\\n", "\n"));
      }

      ByteArrayOutputStream text = new ByteArrayOutputStream();
      // There is one slot for each id from 0 to lastKey, plus the closing offset. For example, ids
      // 0 and 3 give 5 offsets.
      int[] offsets = new int[texts.lastKey() + 2];
      for(int id = 0; id <= texts.lastKey(); ++id) {
         offsets[id] = text.size();
         // Missing ids get empty text, so offsets[id] == offsets[id + 1]. Offsets count UTF-8
         // bytes, not characters.
         text.write(texts.getOrDefault(id, "").getBytes(StandardCharsets.UTF_8));
      }

      offsets[offsets.length - 1] = text.size();
      put("/RU", 0, text.toByteArray());
      put("/RU", 1, intArray(offsets));
   }

   /**
    * A sprite entry: palettes, an image of palette indexes, frames (x, y, w, h, ox, oy) and
    * animations (frame, ms pairs).
    */
   static byte[] sprite(int[][] palettes, int width, int height, byte[] pixels, List<short[]> frames, List<short[]> animations) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(bytes);
      data.writeShort(palettes.length);
      // The colour count comes from the first palette, so every palette must be that long.
      data.writeShort(palettes[0].length);
      for(int[] palette : palettes) {
         for(int color : palette) {
            data.writeInt(color);
         }
      }

      data.writeShort(width);
      data.writeShort(height);
      // One byte per pixel, row by row, width * height bytes, written with no length of its own.
      data.write(pixels);
      data.writeShort(frames.size());
      for(short[] frame : frames) {
         for(short value : frame) {
            data.writeShort(value);
         }
      }

      data.writeShort(animations.size());
      for(short[] animation : animations) {
         // The pair count comes first, then each frame index and ms value.
         data.writeShort(animation.length / 2);
         for(short value : animation) {
            data.writeShort(value);
         }
      }

      return bytes.toByteArray();
   }

   /**
    * /2: entry 0 the big font (palette 0 dark, 1 highlight), entry 1 the small font, entry 2 the
    * character map. Glyphs lie side by side in one row; lower case maps to upper case.
    */
   static void font() throws IOException {
      List<String> rows = lines("font.txt");
      List<Character> chars = new ArrayList<>();
      List<List<String>> glyphs = new ArrayList<>();
      for(String row : rows) {
         // A "= X" row starts a glyph for character X, and "= space" stands for the space.
         if(row.startsWith("= ")) {
            String name = row.substring(2);
            chars.add(name.equals("space") ? ' ' : name.charAt(0));
            glyphs.add(new ArrayList<>());
         } else {
            // Rows are trimmed, so leading spaces are lost. Only '#' marks an ink pixel.
            glyphs.get(glyphs.size() - 1).add(row.trim());
         }
      }

      // The height comes from the first glyph, and each glyph's width from its own first row.
      // Every glyph needs at least that many rows, each at least that long.
      int height = glyphs.get(0).size();
      int width = 0;
      for(List<String> glyph : glyphs) {
         // Glyphs sit side by side in one strip. Glyphs 5 and 3 wide give a strip 8 wide.
         width += glyph.get(0).length();
      }

      byte[] pixels = new byte[width * height];
      List<short[]> frames = new ArrayList<>();
      int[] charMap = new int[256];
      java.util.Arrays.fill(charMap, -1);
      int x = 0;
      for(int i = 0; i < glyphs.size(); ++i) {
         List<String> glyph = glyphs.get(i);
         int w = glyph.get(0).length();
         for(int row = 0; row < height; ++row) {
            for(int col = 0; col < w; ++col) {
               if(glyph.get(row).charAt(col) == '#') {
                  // x is the glyph's left edge in the strip. The value 1 selects palette colour 1;
                  // colour 0 has alpha 0, so it is transparent.
                  pixels[row * width + x + col] = 1;
               }
            }
         }

         // Each frame is the glyph's box, anchored at its top-left.
         frames.add(new short[]{(short)x, 0, (short)w, (short)height, 0, 0});
         char c = chars.get(i);
         // The character must be below 256. Characters with no glyph keep -1.
         charMap[c] = i;
         if(c >= 'A' && c <= 'Z') {
            // A lower-case letter uses the same glyph as its capital.
            charMap[Character.toLowerCase(c)] = i;
         }

         x += w;
      }

      List<short[]> none = new ArrayList<>();
      // Both fonts share the same pixels and frames. The big one adds a second palette whose ink
      // is another colour.
      put("/2", 0, sprite(new int[][]{{0, 0xff301808}, {0, 0xffd02010}}, width, height, pixels, frames, none));
      put("/2", 1, sprite(new int[][]{{0, 0xff301808}}, width, height, pixels, frames, none));
      put("/2", 2, intArray(charMap));
   }

   /**
    * sprites.txt: "sprite pack entry", then its frames "f w h anchor colour [count]" and
    * animations "a frame:ms ...". Each frame is a flat box of its colour; equal boxes share
    * their place in the image.
    */
   static void sprites() throws IOException {
      List<String> rows = lines("sprites.txt");
      // This sentinel flushes the last real sprite. The loop then ends, so "end" is never stored.
      rows.add("sprite end 0");
      String pack = null;
      int entry = 0;
      List<String> frameRows = new ArrayList<>();
      List<short[]> animations = new ArrayList<>();
      for(String row : rows) {
         String[] words = row.trim().split("\\s+");
         if(words[0].equals("sprite")) {
            if(pack != null) {
               // Each sprite row stores the sprite collected before it, then starts a new one.
               put(pack, entry, boxSprite(frameRows, animations));
            }

            pack = words[1];
            entry = Integer.parseInt(words[2]);
            frameRows = new ArrayList<>();
            animations = new ArrayList<>();
         } else if(words[0].equals("f")) {
            // An optional sixth word repeats the frame, so "f 8 8 c ff0000 3" adds three identical
            // frames.
            int count = words.length > 5 ? Integer.parseInt(words[5]) : 1;
            for(int i = 0; i < count; ++i) {
               frameRows.add(row.trim());
            }
         } else if(words[0].equals("a")) {
            // For example, "a 0:100 1:100" becomes {0, 100, 1, 100}.
            short[] animation = new short[2 * (words.length - 1)];
            for(int i = 1; i < words.length; ++i) {
               String[] pair = words[i].split(":");
               animation[2 * i - 2] = Short.parseShort(pair[0]);
               animation[2 * i - 1] = Short.parseShort(pair[1]);
            }

            animations.add(animation);
         } else {
            throw new IOException("sprites.txt: " + row);
         }
      }
   }

   static byte[] boxSprite(List<String> frameRows, List<short[]> animations) throws IOException {
      List<Integer> colors = new ArrayList<>();
      // Palette index 0 is transparent: ARGB 0 has alpha 0.
      colors.add(0);
      Map<String, short[]> boxes = new TreeMap<>();
      List<short[]> frames = new ArrayList<>();
      int width = 0;
      // height starts at 1 so the image has at least one row even with no frames.
      int height = 1;
      for(String row : frameRows) {
         String[] words = row.split("\\s+");
         short w = Short.parseShort(words[1]);
         short h = Short.parseShort(words[2]);
         // The anchor is not part of the key, so frames of equal size and colour share one place
         // whatever their anchors.
         String box = w + "x" + h + " " + words[4];
         if(!boxes.containsKey(box)) {
            // New boxes go left to right along the top row. For example, 8x8 then 4x6 land at x 0
            // and x 8, giving an image 12 wide and 8 high.
            boxes.put(box, new short[]{(short)width, 0, w, h});
            width += w;
            height = Math.max(height, h);
         }

         short[] place = boxes.get(box);
         short ox;
         short oy;
         // c anchors at the centre, t at the top-left, b at the bottom middle; anything else is an
         // explicit "ox,oy".
         if(words[3].equals("c")) {
            ox = (short)(w / 2);
            oy = (short)(h / 2);
         } else if(words[3].equals("t")) {
            ox = 0;
            oy = 0;
         } else if(words[3].equals("b")) {
            ox = (short)(w / 2);
            oy = h;
         } else {
            String[] anchor = words[3].split(",");
            ox = Short.parseShort(anchor[0]);
            oy = Short.parseShort(anchor[1]);
         }

         frames.add(new short[]{place[0], place[1], w, h, ox, oy});
      }

      // Math.max(width, 1) gives a sprite with no frames a 1-pixel-wide image.
      byte[] pixels = new byte[Math.max(width, 1) * height];
      for(Map.Entry<String, short[]> box : boxes.entrySet()) {
         String color = box.getKey().split(" ")[1];
         // A "-" colour leaves its box at index 0, the transparent colour.
         if(color.equals("-")) {
            continue;
         }

         // Colours are hex RGB, and alpha is forced fully opaque.
         int argb = 0xff000000 | Integer.parseInt(color, 16);
         if(!colors.contains(argb)) {
            colors.add(argb);
         }

         short[] place = box.getValue();
         for(int y = 0; y < place[3]; ++y) {
            for(int x = 0; x < place[2]; ++x) {
               // Boxes are visited in key order, so palette order follows the sorted keys rather
               // than the frame order. Each colour gets one index.
               pixels[y * Math.max(width, 1) + place[0] + x] = (byte)colors.indexOf(argb);
            }
         }
      }

      int[] palette = new int[colors.size()];
      for(int i = 0; i < palette.length; ++i) {
         palette[i] = colors.get(i);
      }

      // Both palettes hold the same colours.
      return sprite(new int[][]{palette, palette}, Math.max(width, 1), height, pixels, frames, animations);
   }

   /**
    * /0: a short silent WAV for each of the 19 sound ids; /3: their MIME types.
    */
   static void sounds() throws IOException {
      // 800 samples at 8000 Hz make 0.1 s for each of the 19 ids.
      for(int id = 0; id < 19; ++id) {
         int samples = 800;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(bytes);
         // WAV fields are little-endian while DataOutputStream writes big-endian, hence each
         // reverseBytes. 36 + samples is the file length minus the first 8 bytes.
         data.writeBytes("RIFF");
         data.writeInt(Integer.reverseBytes(36 + samples));
         data.writeBytes("WAVEfmt ");
         data.writeInt(Integer.reverseBytes(16));
         // Format 1 (PCM), one channel.
         data.writeShort(Short.reverseBytes((short)1));
         data.writeShort(Short.reverseBytes((short)1));
         // Sample rate 8000, and byte rate 8000, since each sample is one byte on one channel.
         data.writeInt(Integer.reverseBytes(8000));
         data.writeInt(Integer.reverseBytes(8000));
         // Block align 1, 8 bits per sample.
         data.writeShort(Short.reverseBytes((short)1));
         data.writeShort(Short.reverseBytes((short)8));
         data.writeBytes("data");
         data.writeInt(Integer.reverseBytes(samples));
         for(int i = 0; i < samples; ++i) {
            // 128 is the midpoint of unsigned 8-bit PCM, which is silence.
            data.writeByte(128);
         }

         put("/0", id, bytes.toByteArray());
         put("/3", id, "audio/x-wav".getBytes(StandardCharsets.UTF_8));
      }
   }

   /**
    * /6: the icon painted beside the highlighted "More games" entry, a small PNG.
    */
   static void icon() throws IOException {
      BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
      for(int y = 0; y < 8; ++y) {
         for(int x = 0; x < 8; ++x) {
            // One opaque colour over all 64 pixels.
            image.setRGB(x, y, 0xffe02020);
         }
      }

      ByteArrayOutputStream png = new ByteArrayOutputStream();
      ImageIO.write(image, "png", png);
      put("/6", 0, png.toByteArray());
   }

   /**
    * The levels of the six worlds (/10 .. /20, entry 0) and their maps (/9 .. /19, entries 0..2),
    * from levels.txt (its header gives the format).
    */
   static void levels() throws IOException {
      // Frame sizes let column stack things on top of each other.
      Map<Integer, List<short[]>> sizes = frameSizes();
      int[] mapWidths = new int[6];
      int[] levelCounts = new int[6];
      ByteArrayOutputStream[] worlds = new ByteArrayOutputStream[6];
      for(String row : lines("levels.txt")) {
         String[] words = row.trim().split("\\s+");
         int world = Integer.parseInt(words[1]);
         if(words[0].equals("map")) {
            // Map widths are stored in px, 16 px per tile. A world's map line must come before its
            // levels, or they see width 0.
            mapWidths[world] = 16 * Integer.parseInt(words[2]);
            map(world, words);
         } else {
            if(worlds[world] == null) {
               worlds[world] = new ByteArrayOutputStream();
            }

            // Levels of a world are numbered from 0 in file order and appended to one stream.
            level(new DataOutputStream(worlds[world]), levelCounts[world]++, mapWidths[world], words, sizes);
         }
      }

      for(int world = 0; world < 6; ++world) {
         // Worlds 0..5 go to packs /10, /12, ... /20. Each world needs at least one level line.
         put("/" + (10 + 2 * world), 0, worlds[world].toByteArray());
      }
   }

   /**
    * The ground's top and the launcher's place, in world px.
    */
   static final int GROUND = 224;
   static final int LAUNCHER_X = 40;

   /**
    * map world widthTiles tile"x"rows ...: entry 0 the size, 1 the tiles, 2 the flags (none).
    */
   private static void map(int world, String[] words) {
      int width = Integer.parseInt(words[2]);
      ByteArrayOutputStream tiles = new ByteArrayOutputStream();
      for(int i = 3; i < words.length; ++i) {
         // A band "tile x rows": "3x4" fills 4 whole rows with tile 3. write keeps only the low
         // byte.
         String[] band = words[i].split("x");
         for(int n = width * Integer.parseInt(band[1]); n > 0; --n) {
            tiles.write(Integer.parseInt(band[0]));
         }
      }

      // For example, width 10 with bands 1x2 and 2x3 gives 50 tiles, so height 5.
      int height = tiles.size() / width;
      String pack = "/" + (9 + 2 * world);
      // Width and height are each stored as two big-endian bytes.
      put(pack, 0, new byte[]{(byte)(width >> 8), (byte)width, (byte)(height >> 8), (byte)height});
      put(pack, 1, tiles.toByteArray());
      // The flags are all zero, one byte per tile.
      put(pack, 2, new byte[width * height]);
   }

   /**
    * One level: its header, the ground, the bounds, the columns' things (scenery first, so it is
    * painted behind), the launcher and its fliers.
    */
   private static void level(DataOutputStream out, int levelId, int mapWidth, String[] words, Map<Integer, List<short[]>> sizes) throws IOException {
      String kinds = words[2];
      // -1 means no "s" word was given; shots then defaults to the target count.
      int shots = -1;
      int launcher = 0;
      List<int[]> things = new ArrayList<>();
      for(int i = 3; i < words.length; ++i) {
         if(words[i].startsWith("s")) {
            shots = Integer.parseInt(words[i].substring(1));
         } else if(words[i].startsWith("L")) {
            launcher = Integer.parseInt(words[i].substring(1));
         } else {
            column(words[i], things, sizes);
         }
      }

      // The comparator puts type 11 first, and List.sort is stable, so other things keep their
      // column order.
      things.sort((a, b) -> (b[0] == 11 ? 1 : 0) - (a[0] == 11 ? 1 : 0));
      int targets = 0;
      for(int[] thing : things) {
         // Type 3 things are the targets.
         targets += thing[0] == 3 ? 1 : 0;
      }

      // Each digit of kinds is one flier's variant.
      int fliers = kinds.length();
      shots = shots < 0 ? targets : shots;
      out.writeByte(1);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(0);
      out.writeShort(8);
      out.writeShort(0);
      out.writeShort(levelId);
      // Silver and gold, from the game's scores: 5000 a target, 10000 a flier left unlaunched.
      out.writeInt(5000 * targets + 10000 * Math.max(fliers - shots - 1, 0));
      // For example, 3 targets, 4 fliers and 2 shots give silver 15000 + 10000 = 25000 and gold
      // 15000 + 20000 = 35000.
      out.writeInt(5000 * targets + 10000 * (fliers - shots));
      out.writeShort(0);
      out.writeShort(4 * (mapWidth - 128) + 128);
      out.writeShort(0);
      out.writeShort(605);
      // Record ids start at 1 and rise in write order.
      int id = 1;
      // The ground is 16 px thick with its top at GROUND, and 128 px wider than the map.
      record(out, id++, new int[]{5, mapWidth / 2, GROUND + 8, mapWidth + 128, 16});
      // The bounds are centred at -80 and 640 high, so they span -400 to 240.
      record(out, id++, new int[]{6, mapWidth / 2, -80, mapWidth, 640});
      for(int[] thing : things) {
         record(out, id++, thing);
      }

      // Type 8 at the launcher, its variant, then eight flier-id slots with -1 for empty ones, so
      // a level holds at most 8 fliers.
      int[] queue = new int[]{8, LAUNCHER_X, GROUND, launcher, -1, -1, -1, -1, -1, -1, -1, -1};
      for(int i = 0; i < fliers; ++i) {
         // The queue takes id and the fliers follow it. After 5 things, id is 8, so the queue is 8
         // and two fliers are 9 and 10.
         queue[4 + i] = id + 1 + i;
      }

      record(out, id++, queue);
      for(int i = 0; i < fliers; ++i) {
         // The first on the launcher, the others in a line behind it on the ground.
         record(out, id++, new int[]{9, LAUNCHER_X + 5 - 10 * i, i == 0 ? GROUND - 11 : GROUND - 3, kinds.charAt(i) - '0'});
      }
   }

   /**
    * x[@h]:item/item/...: things stacked from h px above the ground, centred on x, as records
    * {type, x, y, params...}. y is the centre, the base for scenery.
    */
   private static void column(String word, List<int[]> things, Map<Integer, List<short[]>> sizes) {
      String[] parts = word.split(":");
      String[] place = parts[0].split("@");
      int x = Integer.parseInt(place[0]);
      // bottom is the base y of the next item to stack.
      int bottom = GROUND - (place.length > 1 ? Integer.parseInt(place[1]) : 0);
      for(String item : parts[1].split("/")) {
         char letter = item.charAt(0);
         // A trailing r lays a block on its side. It is stripped before the numbers are read.
         boolean turned = item.endsWith("r");
         String[] numbers = item.substring(1, turned ? item.length() - 1 : item.length()).split("\\.");
         // An empty variant counts as 0, so "t" alone is variant 0.
         int variant = numbers[0].isEmpty() ? 0 : Integer.parseInt(numbers[0]);
         int shape = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
         // The letter's index picks from the sprite and type tables. A letter outside "bthesng"
         // gives -1, which makes the table lookup throw.
         int kind = "bthesng".indexOf(letter);
         // Heavy variant 1 is drawn with variant 0's sprite, as the game does.
         int sprite = new int[]{7, 42, 54, 23, 62, 26, 75}[kind] + (letter == 'h' && variant == 1 ? 0 : variant);
         // Blocks use the same frame Actor.create picks: 2 * shape, plus 6 when turned except for
         // sprites 12..14. Heavy blocks use shape, g uses 21 and the rest use 0.
         int frame = letter == 'b' ? 2 * shape + (turned && (sprite < 12 || sprite > 14) ? 6 : 0) : letter == 'h' ? shape : letter == 'g' ? 21 : 0;
         short[] size = sizes.get(sprite).get(frame);
         // Scenery (n) keeps its base at bottom; everything else is centred half its height above
         // bottom.
         int y = letter == 'n' ? bottom : bottom - size[1] / 2;
         if(letter == 'b') {
            // An angle of 90 is what Actor.create reads as lying on its side.
            things.add(new int[]{2, x, y, variant, shape, turned ? 90 : 0});
         } else if(letter == 'h') {
            things.add(new int[]{7, x, y, variant, shape});
         } else {
            // t, e, s, n and g become types 3, 15, 14, 11 and 18.
            things.add(new int[]{new int[]{2, 3, 7, 15, 14, 11, 18}[kind], x, y, variant});
         }

         // The next item sits on top of this one.
         bottom -= size[1];
      }
   }

   private static void record(DataOutputStream out, int id, int[] values) throws IOException {
      // Type byte, id, x, y, the parameter count, then the parameters, all as shorts. For example,
      // {3, 100, 200, 0} takes 11 bytes.
      out.writeByte(values[0]);
      out.writeShort(id);
      out.writeShort(values[1]);
      out.writeShort(values[2]);
      out.writeShort(values.length - 3);
      for(int i = 3; i < values.length; ++i) {
         out.writeShort(values[i]);
      }
   }

   /**
    * The frame sizes {w, h} of the /7 sprites in sprites.txt, by entry.
    */
   private static Map<Integer, List<short[]>> frameSizes() throws IOException {
      Map<Integer, List<short[]>> sizes = new TreeMap<>();
      List<short[]> frames = null;
      for(String row : lines("sprites.txt")) {
         String[] words = row.trim().split("\\s+");
         if(words[0].equals("sprite")) {
            // Only /7 sprites are collected. Any other sprite sets frames to null, so its f rows
            // are ignored.
            frames = words[1].equals("/7") ? new ArrayList<>() : null;
            if(frames != null) {
               sizes.put(Integer.parseInt(words[2]), frames);
            }
         } else if(words[0].equals("f") && frames != null) {
            // Repeat counts are honoured as in sprites(), so frame indexes match the built sprite.
            for(int i = words.length > 5 ? Integer.parseInt(words[5]) : 1; i > 0; --i) {
               frames.add(new short[]{Short.parseShort(words[1]), Short.parseShort(words[2])});
            }
         }
      }

      return sizes;
   }
}

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * An instance plays one sprite animation. The statics hold the tile layers and the sound channels.
 */
public final class Scene {
   private static final int LAYERS = 4;
   private static final int CHANNELS = 4;
   static int viewWidth;
   static int viewHeight;
   static byte[][] layerTiles = new byte[LAYERS][];
   static byte[][] layerFlags = new byte[LAYERS][];
   static Sprite[] layerTilesets = new Sprite[LAYERS];
   static int[] layerWidths = new int[LAYERS];
   static int[] layerHeights = new int[LAYERS];
   static int[] layerTileSizes = new int[LAYERS];
   static int[] layerOriginsX = new int[LAYERS];
   static int[] layerOriginsY = new int[LAYERS];
   /**
    * setView sets the wanted view; updateLayer makes it the one paintLayer draws.
    */
   static int[] wantedViewsX = new int[LAYERS];
   static int[] wantedViewsY = new int[LAYERS];
   static int[] viewsX = new int[LAYERS];
   static int[] viewsY = new int[LAYERS];
   /**
    * Master volume, 0..100; scales the volume each playSound asks for.
    */
   public static int volume = 100;
   static Player[] players;
   static boolean[] loaded;
   static int[] channelSounds = new int[]{-1, -1, -1, -1};
   static int[] channelPriorities = new int[CHANNELS];
   static int[] channelVolumes = new int[CHANNELS];
   /**
    * Ends still to come before the channel is free; 0 plays until stopped or replaced.
    */
   static int[] channelEnds = new int[CHANNELS];
   static boolean[] channelDone = new boolean[CHANNELS];
   static Player[] channelPlayers = new Player[CHANNELS];
   private static final PlayerListener listener = new PlayerListener() {
      public void playerUpdate(Player player, String event, Object data) {
         for(int c = 0; c < CHANNELS; ++c) {
            if(channelPlayers[c] == player) {
               if(PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event)) {
                  channelDone[c] = true;
               } else if(PlayerListener.END_OF_MEDIA.equals(event) && channelEnds[c] > 0 && --channelEnds[c] == 0) {
                  channelDone[c] = true;
               }
            }
         }
      }
   };
   Sprite sprite;
   /**
    * The animation playing, -1 before the first setAnimation.
    */
   public int current = -1;
   int loops;
   int pos;
   int time;
   boolean finished;
   int x;
   int y;

   public void setSprite(SpriteSet sprite) {
      this.sprite = sprite;
   }

   /**
    * loops -1 (or 0) plays forever. Without restart, the same animation keeps its place.
    */
   public void setAnimation(int anim, int loops, boolean restart) {
      if(restart || anim != current) {
         current = anim;
         pos = 0;
         time = 0;
         finished = false;
      }

      this.loops = loops;
   }

   public void play(int anim, int loops) {
      setAnimation(anim, loops, true);
   }

   public void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   private short[] frames() {
      if(sprite == null || sprite.animations == null || current < 0 || current >= sprite.animations.length) {
         return null;
      }

      short[] anim = sprite.animations[current];
      return anim != null && anim.length >= 2 ? anim : null;
   }

   /**
    * A frame of 0 ms is held.
    */
   public void update(int ms) {
      short[] anim = frames();
      if(anim == null || finished) {
         return;
      }

      time += ms;

      while(anim[pos + 1] > 0 && time >= anim[pos + 1]) {
         time -= anim[pos + 1];
         pos += 2;
         if(pos >= anim.length) {
            if(loops > 0 && --loops == 0) {
               pos -= 2;
               time = 0;
               finished = true;
               return;
            }

            pos = 0;
         }
      }
   }

   public boolean isFinished() {
      return finished || frames() == null;
   }

   /**
    * The sprite frame now shown, -1 if none.
    */
   public int frame() {
      short[] anim = frames();
      return anim == null ? -1 : anim[pos];
   }

   public void paint() {
      int frame = frame();
      if(frame >= 0) {
         sprite.paintFrame(GameView.graphics, frame, x, y, 0);
      }
   }

   /**
    * The view is viewW x viewH px drawn at the screen's top-left.
    */
   public static void initLayers(int viewW, int viewH, int bufferTilesW, int bufferTilesH) {
      // No buffer: paintLayer draws the visible tiles straight from the map, which needs no redraw bookkeeping.
      viewWidth = viewW;
      viewHeight = viewH;
   }

   /**
    * size holds short widthTiles, short heightTiles; tiles one byte a cell (the tileset frame, 255
    * empty) and flags one byte a cell (1 mirror, 2 flip), row by row. The map's top-left sits at
    * world px (originX, originY).
    */
   public static void loadLayer(int layer, byte[] size, byte[] tiles, byte[] flags, SpriteSet tileset, boolean buffered, int tileSize, int originX, int originY) {
      layerWidths[layer] = GameView.readShort(size, 0);
      layerHeights[layer] = GameView.readShort(size, 2);
      layerTiles[layer] = tiles;
      layerFlags[layer] = flags;
      layerTilesets[layer] = tileset;
      layerTileSizes[layer] = tileSize;
      layerOriginsX[layer] = originX;
      layerOriginsY[layer] = originY;
   }

   public static void setView(int layer, int left, int top) {
      wantedViewsX[layer] = left;
      wantedViewsY[layer] = top;
   }

   public static void updateLayer(int layer) {
      viewsX[layer] = wantedViewsX[layer];
      viewsY[layer] = wantedViewsY[layer];
   }

   public static void releaseLayer(int layer) {
      layerTiles[layer] = null;
      layerFlags[layer] = null;
      layerTilesets[layer] = null;
   }

   public static void paintLayer(int layer) {
      byte[] tiles = layerTiles[layer];
      Sprite tileset = layerTilesets[layer];
      if(tiles == null || tileset == null) {
         return;
      }

      Graphics g = GameView.graphics;
      int size = layerTileSizes[layer];
      int w = layerWidths[layer];
      int left = viewsX[layer] - layerOriginsX[layer];
      int top = viewsY[layer] - layerOriginsY[layer];
      int col0 = left < 0 ? 0 : left / size;
      int row0 = top < 0 ? 0 : top / size;
      int col1 = Math.min(w, (left + viewWidth + size - 1) / size);
      int row1 = Math.min(layerHeights[layer], (top + viewHeight + size - 1) / size);

      for(int row = row0; row < row1; ++row) {
         for(int col = col0; col < col1; ++col) {
            int tile = tiles[row * w + col] & 255;
            if(tile != 255) {
               tileset.paintFrame(g, tile, col * size - left, row * size - top, layerFlags[layer][row * w + col]);
            }
         }
      }
   }

   public static void initSounds(int count) {
      players = new Player[count];
      loaded = new boolean[count];
   }

   /**
    * Never throws: a sound whose Player can't be made or prefetched counts as loaded and stays
    * silent, so the load queue moves on.
    */
   public static void loadSound(String typePackPath, int id) {
      loaded[id] = true;

      try {
         String type = new String(GameView.packEntry(GameView.readResource(typePackPath), id), "UTF-8");
         Player player = Manager.createPlayer(new ByteArrayInputStream(GameView.packEntry(GameView.soundPack, id)), type);
         if(player != null) {
            player.addPlayerListener(listener);
            players[id] = player;
            player.realize();
            player.prefetch();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static boolean isSoundLoaded(int id) {
      return loaded != null && loaded[id];
   }

   public static void unloadSound(int id) {
      for(int c = 0; c < CHANNELS; ++c) {
         if(channelSounds[c] == id) {
            stopChannel(c);
         }
      }

      if(players[id] != null) {
         players[id].close();
         players[id] = null;
      }

      loaded[id] = false;
   }

   /**
    * loops 0 plays forever. A lower or equal priority number replaces the sound playing (music 1
    * over effects 2), so effects wait for music unless stopMusic comes first, as GameScreen does.
    */
   public static void playSound(int channel, int id, int loops, int vol, int priority) {
      if(channelSounds[channel] != -1 && priority > channelPriorities[channel]) {
         return;
      }

      stopChannel(channel);
      // The id is kept even when the device can't play: only the player's ends free the channel,
      // so without audio a sound holds it until it is stopped or replaced.
      channelSounds[channel] = id;
      channelPriorities[channel] = priority;
      channelVolumes[channel] = vol;
      channelEnds[channel] = loops;
      channelDone[channel] = false;
      Player player = players == null ? null : players[id];
      channelPlayers[channel] = player;
      if(player == null) {
         return;
      }

      try {
         player.setMediaTime(0L);
         if(loops != 1) {
            player.setLoopCount(loops == 0 ? -1 : loops);
         }

         applyVolume(channel);
         player.start();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public static int getChannelSound(int channel) {
      return channelSounds[channel];
   }

   public static void stopChannel(int channel) {
      Player player = channelPlayers[channel];
      channelPlayers[channel] = null;
      channelSounds[channel] = -1;
      if(player != null) {
         try {
            player.stop();
         } catch (Exception e) {
         }
      }
   }

   public static void updateSound() {
      for(int c = 0; c < CHANNELS; ++c) {
         if(channelDone[c]) {
            channelDone[c] = false;
            channelPlayers[c] = null;
            channelSounds[c] = -1;
         }
      }
   }

   public static void setVolume(int v) {
      volume = v;

      for(int c = 0; c < CHANNELS; ++c) {
         applyVolume(c);
      }
   }

   /**
    * A channel without a player is skipped; a closed player's error is ignored.
    */
   private static void applyVolume(int channel) {
      Player player = channelPlayers[channel];
      if(player == null) {
         return;
      }

      try {
         VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
         if(control != null) {
            control.setLevel(channelVolumes[channel] * volume / 100);
         }
      } catch (Exception e) {
      }
   }
}

/**
 * A thing of the level: what a level record makes (blocks, targets, fliers, the launcher...) or an
 * effect (-3) holding a list of points. x and y are fixed-point world pixels, the centre of the
 * body (the base for the launcher and scenery). Actors of a layer are linked through next, in the
 * order they were made, which is the order they are painted in.
 */
final class Actor {
   static final int TARGET_SCORE = 5000;
   static final int BREAK_SCORE = 500;
   static final int DAMAGE_SCORE = 100;
   static final int BONUS_SCORE = 10000;
   /**
    * Added for each flier still unlaunched when the level is won (phase 4).
    */
   static final int FLIER_SCORE = 10000;
   static Actor[] layerLists = new Actor[6];
   static int[] layerOffsetsX;
   static int[] layerOffsetsY;
   static Actor trailEffect;
   static Actor trajectoryGuide;
   static int effectId = -1;
   static int launchX;
   static int launchY;
   static int launchSpeedX;
   static int launchSpeedY;
   static int frameCollisions;
   Actor next;
   int type;
   int id;
   int index;
   int layer;
   int variant;
   int kind;
   int x;
   int y;
   /**
    * 0 idle (a waiting flier walks to its place), 1 flight (set at launch), 2 breaking (its last
    * animation plays), 3 gone, 5 flying to the score box (set in phase 4), 6 the kind-3 drop.
    */
   int mode;
   int lastMode;
   int modeTime;
   /**
    * A flier's: 9 in flight, 1 falling after its first hit, 0 at rest.
    */
   int motionState;
   int timer;
   boolean abilityUsed;
   boolean abilityReady;
   boolean solid;
   Scene animation = new Scene();
   Scene effect = new Scene();
   SpriteSet sprite;
   /**
    * The sprite frame drawn for blocks (their column, +1 once damaged) and heavy blocks; -1 draws
    * the animation.
    */
   int frame = -1;
   int hp;
   int dropSpeed;
   int screenX;
   int screenY;
   int stepX;
   int stepY;
   int messageTime;
   Actor leader;
   Launcher body;
   int[] points;
   int pointCount;

   static Actor create(int type, int layer, int[] params, int index) {
      Actor actor = new Actor();
      actor.type = type;
      actor.layer = layer;
      actor.index = index;
      if(type == -3) {
         actor.id = index;
         actor.points = new int[128];
         return actor;
      }

      actor.id = params[0];
      actor.x = GameView.toFixed(params[1]);
      actor.y = GameView.toFixed(params[2]);
      int variant = actor.variant = params[3];
      int spriteId = -1;
      int group = 2;
      switch(type) {
      case 2:
         spriteId = 7 + variant;
         // The column scanLevel marks: shape pairs 0-1, 2-3, 4-5, plus 6 on its side, except
         // sprites 12..14.
         actor.frame = 2 * params[4];
         if((params[5] == 90 || params[5] == 270) && (spriteId < 12 || spriteId > 14)) {
            actor.frame += 6;
         }

         actor.hp = 2;
         break;
      case 3:
         spriteId = 42 + variant;
         break;
      case 5:
      case 6:
         actor.attachBody(type == 5 ? 0 : 4, params[3], params[4]);
         break;
      case 7:
         spriteId = 54 + variant;
         actor.frame = params[4];
         break;
      case 8:
         spriteId = 65 + variant;
         group = -1;
         break;
      case 9:
         spriteId = 47 + variant;
         actor.kind = variant;
         group = -1;
         break;
      case 11:
         spriteId = 26 + variant;
         group = -1;
         break;
      case 14:
         spriteId = 62 + variant;
         group = 0;
         break;
      case 15:
         spriteId = 23 + variant;
         break;
      case 18:
         spriteId = 75;
         group = 3;
         break;
      default:
         break;
      }

      if(spriteId >= 0) {
         actor.sprite = GameScreen.sprites[spriteId];
         actor.animation.setSprite(actor.sprite);
         if(actor.frame < 0) {
            actor.animation.play(0, -1);
         }

         // The body is the size of the frame first shown.
         if(group >= 0) {
            int f = 6 * (actor.frame >= 0 ? actor.frame : actor.animation.frame());
            actor.attachBody(group, actor.sprite.frames[f + 2], actor.sprite.frames[f + 3]);
         }
      }

      if(layerLists[layer] == null) {
         layerLists[layer] = actor;
      } else {
         Actor last = layerLists[layer];
         while(last.next != null) {
            last = last.next;
         }

         last.next = actor;
      }

      return actor;
   }

   private void attachBody(int group, int w, int h) {
      Launcher launcher = new Launcher();
      launcher.attach(0, group, w, h, this);
      Launcher.add(launcher);
   }

   static void updateAll() {
      boolean targetLeft = false;

      for(int l = 0; l < layerLists.length; ++l) {
         for(Actor actor = layerLists[l]; actor != null; actor = actor.next) {
            actor.update();
            if(actor.type == 3 && actor.mode < 2) {
               targetLeft = true;
            }
         }
      }

      GameScreen.keepPlaying = targetLeft;
      // The guide waits for the next flier to stand on the launcher: its first point is there.
      if(GameScreen.aimChanged && GameScreen.flyingActor == null && GameScreen.queueIndex < GameScreen.queueLength && GameScreen.queue[GameScreen.queueIndex].leader == null) {
         GameScreen.updateTrackPoints();
         GameScreen.aimChanged = false;
      }
   }

   private void update() {
      if(mode != lastMode) {
         lastMode = mode;
         modeTime = 0;
         if(mode == 1) {
            motionState = 9;
            abilityUsed = false;
            abilityReady = false;
            timer = 0;
         }

         dropSpeed = 0;
      } else {
         modeTime++;
      }

      switch(mode) {
      case 0:
         if(leader != null) {
            walk();
         }
         break;
      case 1:
      case 6:
         if(motionState == 9) {
            if(mode == 6) {
               // Stop and drop: straight down, twice gravity, at most 8 px a frame.
               dropSpeed = Math.min(dropSpeed + 32768, 524288);
               y += dropSpeed;
            } else if(GameScreen.flyingActor == this) {
               GameScreen.updateActorMotion();
               abilityReady = modeTime >= 2;
            }

            if(GameScreen.trailActive && (modeTime & 1) == 0 && trailEffect.pointCount < 64) {
               trailEffect.points[2 * trailEffect.pointCount] = x;
               trailEffect.points[2 * trailEffect.pointCount + 1] = y;
               trailEffect.pointCount++;
            }
         }
         break;
      case 2:
         if(animation.isFinished()) {
            mode = 3;
         }
         break;
      case 5:
         // GameScreen set the screen position and a step that reaches the score box in 20 frames.
         if(modeTime < 20) {
            screenX += stepX;
            screenY += stepY;
         } else if(modeTime == 20) {
            addBonus(FLIER_SCORE);
         }
         break;
      default:
         break;
      }

      animation.update(GameView.frameTime);
      effect.update(GameView.frameTime);
   }

   /**
    * A waiting flier stands 10 px behind the one ahead, on the ground by the launcher; once that
    * one is launched it moves up to the launch point and is next.
    */
   private void walk() {
      int targetX = launchX;
      int targetY = launchY;
      if(leader.mode == 0) {
         targetX = leader.x - GameView.toFixed(10);
         targetY = GameScreen.launcherActor.y - GameView.toFixed(3);
      }

      x += Math.max(-98304, Math.min(98304, targetX - x));
      y += Math.max(-98304, Math.min(98304, targetY - y));
      if(leader.mode != 0 && x == targetX && y == targetY) {
         leader = null;
         animation.play(1, kind == 4 ? 1 : -1);
         GameScreen.aimChanged = true;
      }
   }

   void follow(Actor other) {
      leader = other;
   }

   void placeAt(int px, int py) {
      x = px;
      y = py;
   }

   /**
    * The flight is over: state 1 falls from here, state 0 (out of bounds) is gone. The player's
    * aim comes back for the next shot.
    */
   void endFlight(int state) {
      motionState = state;
      abilityReady = false;
      GameScreen.aimVelX = launchSpeedX;
      GameScreen.aimVelY = launchSpeedY;
      GameScreen.aimChanged = true;
      GameScreen.trailActive = false;
      if(state == 0) {
         mode = 3;
         solid = false;
      } else {
         animation.play(3, -1);
      }
   }

   /**
    * A hit of the given power: a block loses that much (2 at first), a target breaks, an explosive
    * goes off. Other things take no harm.
    */
   void hit(int power) {
      if(!solid) {
         return;
      }

      switch(type) {
      case 2:
         hp -= power;
         if(hp > 0) {
            frame++;
            addScore(DAMAGE_SCORE);
         } else {
            solid = false;
            mode = 3;
            addScore(BREAK_SCORE);
         }
         break;
      case 3:
      case 15:
         solid = false;
         mode = 2;
         animation.play(1, 1);
         if(type == 3) {
            addScore(TARGET_SCORE);
         } else {
            GameScreen.playSound(14, 2);
            explode(24 + 8 * variant);
         }
         break;
      default:
         break;
      }
   }

   /**
    * Breaks the blocks and targets, and sets off the explosives, whose centres lie within radius
    * px.
    */
   private void explode(int radius) {
      for(Actor other = layerLists[layer]; other != null; other = other.next) {
         int dx = GameView.fromFixed(other.x - x);
         int dy = GameView.fromFixed(other.y - y);
         if(other.solid && (other.type == 2 || other.type == 3 || other.type == 15) && dx * dx + dy * dy <= radius * radius) {
            other.hit(other.type == 2 ? other.hp : 1);
         }
      }
   }

   /**
    * A landing at the given speed, on this or by this: targets and explosives give at 1.5 px a
    * frame, blocks take damage at 3.
    */
   void landed(int speed) {
      if(speed >= (type == 2 ? 196608 : 98304)) {
         hit(1);
      }
   }

   /**
    * A flier took the bonus item: its score, the message and phase 9.
    */
   void take() {
      solid = false;
      mode = 3;
      addBonus(BONUS_SCORE);
      GameScreen.bonusActor = this;
      messageTime = 1500;
      GameScreen.pendingPhase = 9;
      GameScreen.phaseChangePending = true;
   }

   private static void addScore(int amount) {
      GameScreen.addScoreValue(amount);
      GameScreen.totalScore += amount;
   }

   private static void addBonus(int amount) {
      GameScreen.addBonus(amount);
      GameScreen.totalScore += amount;
   }

   static void paintAll() {
      Scene.paintLayer(0);

      for(int l = 0; l < layerLists.length; ++l) {
         for(Actor actor = layerLists[l]; actor != null; actor = actor.next) {
            actor.paint();
         }
      }

      trailEffect.paintPoints(1);
      if(GameScreen.phase == 2 && GameScreen.flyingActor == null && !GameScreen.freeLook && GameScreen.queueIndex < GameScreen.queueLength) {
         trajectoryGuide.paintPoints(2);
      }
   }

   private void paint() {
      if(sprite == null || mode == 3 || mode == 5 && modeTime >= 20) {
         return;
      }

      int sx = screenX;
      int sy = screenY;
      if(mode != 5) {
         sx = GameView.fromFixed(x) - layerOffsetsX[layer];
         sy = GameView.fromFixed(y) - 240 + layerOffsetsY[layer];
      }

      if(frame >= 0) {
         sprite.paintFrame(GameView.graphics, frame, sx, sy, 0);
      } else {
         animation.setPosition(sx, sy);
         animation.paint();
      }

      if(!effect.isFinished()) {
         effect.setPosition(sx, sy);
         effect.paint();
      }
   }

   private void paintPoints(int spriteId) {
      for(int i = 0; i < pointCount; ++i) {
         GameScreen.sprites[spriteId].paintFrame(GameView.graphics, 0, GameView.fromFixed(points[2 * i]) - layerOffsetsX[layer], GameView.fromFixed(points[2 * i + 1]) - 240 + layerOffsetsY[layer], 0);
      }
   }

   static void setCamera(int cameraX, int cameraY) {
      for(int i = 0; i < layerOffsetsX.length; ++i) {
         layerOffsetsX[i] = GameView.fromFixed(cameraX);
         layerOffsetsY[i] = -GameView.fromFixed(cameraY);
      }
   }

   static void releaseAll() {
      for(int i = 0; i < layerLists.length; ++i) {
         layerLists[i] = null;
      }

      trailEffect = null;
      trajectoryGuide = null;
   }
}

/**
 * A body of the physics world: an axis-aligned box around its actor's x, y. The statics are the
 * world. Groups: 0 fixed (ground, walls, springs), 1 the flier, 2 falling things (blocks, heavy
 * blocks, targets, explosives), 3 taken on touch (the bonus), 4 the level's bounds. Blocks only
 * fall straight down; a flier's flight is moved by GameScreen and swept here against the rest.
 */
final class Launcher {
   static final int GRAVITY = 16384;
   static final int MAX_FALL = 6 << 16;
   /**
    * The longest move tested at once: half the flier, less than any body.
    */
   static final int STEP = 3 << 16;
   static Launcher[] bodies = new Launcher[32];
   static int bodyCount;
   /**
    * Contacts found by stepPhysics for resolveCollisions: power above 0 is a flier's hit, 0 a touch
    * (bonus, spring), below 0 a landing at that speed.
    */
   static Launcher[] contactsA = new Launcher[64];
   static Launcher[] contactsB = new Launcher[64];
   static int[] contactPowers = new int[64];
   static int contactCount;
   static boolean checkSettled;
   static boolean aimActive;
   static int quietFrames;
   static boolean moved;
   Actor actor;
   int group;
   int halfW;
   int halfH;
   int velY;
   int lastX;
   int lastY;

   /**
    * Gives the actor a w x h px body. Every shape is a box.
    */
   void attach(int shape, int group, int w, int h, Actor actor) {
      this.group = group;
      this.actor = actor;
      halfW = GameView.toFixed(w) / 2;
      halfH = GameView.toFixed(h) / 2;
      lastX = actor.x;
      lastY = actor.y;
      actor.body = this;
      actor.solid = true;
   }

   static void add(Launcher body) {
      if(bodyCount == bodies.length) {
         Launcher[] grown = new Launcher[2 * bodyCount];
         System.arraycopy(bodies, 0, grown, 0, bodyCount);
         bodies = grown;
      }

      bodies[bodyCount++] = body;
   }

   static void init() {
      bodies = new Launcher[32];
      bodyCount = 0;
      contactCount = 0;
      quietFrames = 0;
   }

   /**
    * A shot or a new level: watch the world until it settles.
    */
   static void reset() {
      checkSettled = true;
      aimActive = true;
      quietFrames = 0;
   }

   /**
    * True once nothing has moved for 3 frames and no flier is in flight or falling.
    */
   static boolean isSettled() {
      if(quietFrames < 3) {
         return false;
      }

      for(int i = 0; i < bodyCount; ++i) {
         if(bodies[i].group == 1 && bodies[i].actor.motionState != 0) {
            return false;
         }
      }

      checkSettled = false;
      return true;
   }

   static void stepPhysics() {
      moved = false;

      // Lowest first, so a stack falls together.
      for(int i = 1; i < bodyCount; ++i) {
         Launcher body = bodies[i];
         int j = i;
         for(; j > 0 && bodies[j - 1].bottom() < body.bottom(); --j) {
            bodies[j] = bodies[j - 1];
         }

         bodies[j] = body;
      }

      for(int i = 0; i < bodyCount; ++i) {
         Launcher body = bodies[i];
         if(body.actor.solid) {
            if(body.group == 1 && body.actor.motionState == 9) {
               body.sweep();
            } else if(body.group == 2 || body.group == 1 && body.actor.motionState == 1) {
               body.fall();
            }

            body.lastX = body.actor.x;
            body.lastY = body.actor.y;
         }
      }

      quietFrames = moved ? 0 : quietFrames + 1;
   }

   private int bottom() {
      return actor.y + halfH;
   }

   private boolean overlaps(Launcher other) {
      return Math.abs(actor.x - other.actor.x) < halfW + other.halfW && Math.abs(actor.y - other.actor.y) < halfH + other.halfH;
   }

   /**
    * The flier moved from its last place to where it is now: goes over the way in steps, and
    * stops before the first thing it hits. Leaving the bounds ends the flight; a spring sends it
    * up while it still moves forward.
    */
   private void sweep() {
      int startX = lastX;
      int startY = lastY;
      int dx = actor.x - startX;
      int dy = actor.y - startY;
      int distance = Math.max(Math.abs(dx), Math.abs(dy));
      int steps = 1 + distance / STEP;
      int power = actor.mode == 6 || distance >= 8 << 16 ? 2 : 1;
      moved = true;

      for(int i = 1; i <= steps; ++i) {
         actor.x = startX + (int)((long)dx * i / steps);
         actor.y = startY + (int)((long)dy * i / steps);

         for(int j = 0; j < bodyCount; ++j) {
            Launcher other = bodies[j];
            if(other == this || !other.actor.solid || other.group == 1) {
               continue;
            }

            if(other.group == 4) {
               if(Math.abs(actor.x - other.actor.x) > other.halfW || Math.abs(actor.y - other.actor.y) > other.halfH) {
                  actor.endFlight(0);
                  return;
               }
            } else if(overlaps(other)) {
               if(other.group == 3) {
                  addContact(this, other, 0);
               } else if(other.actor.type == 14 && actor.mode == 1 && GameScreen.aimVelX > 0) {
                  actor.y = other.actor.y - other.halfH - halfH;
                  GameScreen.aimVelY = GameView.toFixed(4 + other.actor.variant);
                  addContact(this, other, 0);
                  return;
               } else {
                  actor.x = startX + (int)((long)dx * (i - 1) / steps);
                  actor.y = startY + (int)((long)dy * (i - 1) / steps);
                  addContact(this, other, power);
                  actor.endFlight(1);
                  return;
               }
            }
         }
      }
   }

   /**
    * Falls under gravity onto the highest thing below (fliers are not in the way of others).
    */
   private void fall() {
      int startY = actor.y;
      velY = Math.min(velY + GRAVITY, MAX_FALL);
      int steps = 1 + velY / STEP;

      for(int i = 1; i <= steps && velY > 0; ++i) {
         int oldBottom = bottom();
         actor.y = startY + velY * i / steps;
         int top = Integer.MAX_VALUE;
         Launcher below = null;

         for(int j = 0; j < bodyCount; ++j) {
            Launcher other = bodies[j];
            if(other != this && other.actor.solid && (other.group == 0 || other.group == 2) && overlaps(other)) {
               int otherTop = other.actor.y - other.halfH;
               if(oldBottom <= otherTop && otherTop < top) {
                  top = otherTop;
                  below = other;
               }
            }
         }

         if(below != null) {
            actor.y = top - halfH;
            if(velY >= 65536) {
               addContact(this, below, -velY);
            }

            velY = 0;
         }
      }

      if(actor.y != startY) {
         moved = true;
      }

      if(group == 1 && velY == 0) {
         actor.motionState = 0;
      }
   }

   private static void addContact(Launcher a, Launcher b, int power) {
      for(int i = 0; i < contactCount; ++i) {
         if(contactsA[i] == a && contactsB[i] == b) {
            return;
         }
      }

      if(contactCount < contactsA.length) {
         contactsA[contactCount] = a;
         contactsB[contactCount] = b;
         contactPowers[contactCount] = power;
         contactCount++;
      }
   }

   static void resolveCollisions() {
      for(int i = 0; i < contactCount; ++i) {
         Actor a = contactsA[i].actor;
         Actor b = contactsB[i].actor;
         int power = contactPowers[i];
         Actor.frameCollisions++;
         if(i == 0) {
            GameScreen.playSound(power > 0 ? 12 : 13, 2);
         }

         if(power > 0) {
            b.hit(power);
         } else if(power < 0) {
            a.landed(-power);
            b.landed(-power);
         } else if(b.type == 18) {
            b.take();
         } else {
            b.animation.play(1, 1);
         }

         contactsA[i] = null;
         contactsB[i] = null;
      }

      contactCount = 0;
   }

   /**
    * Outlines the bodies: fixed ones green, fliers red, falling ones yellow, the rest blue.
    */
   static void paintDebug() {
      for(int i = 0; i < bodyCount; ++i) {
         Launcher body = bodies[i];
         Actor actor = body.actor;
         if(actor.solid) {
            GameView.setColor(body.group == 0 ? 0x00ff00 : body.group == 1 ? 0xff0000 : body.group == 2 ? 0xffff00 : 0x0000ff);
            GameView.drawRect(GameView.fromFixed(actor.x - body.halfW) - Actor.layerOffsetsX[actor.layer], GameView.fromFixed(actor.y - body.halfH) - 240 + Actor.layerOffsetsY[actor.layer], GameView.fromFixed(2 * body.halfW), GameView.fromFixed(2 * body.halfH));
         }
      }
   }
}

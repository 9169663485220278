/**
 * Simulates and draws one fighter in a two-fighter battle. The constructor caches per-character
 * data tables in static arrays that every fighter of the same type shares. Each tick, update()
 * runs countdowns, commits the state queued by setState and integrates velocity. It then lets the
 * per-type step method pick a frame and fire effects, moves the fighter, pushes against the
 * opponent in BattleGame.players and rebuilds the attack and body boxes. Input arrives through
 * handleKey and handleMoveInput, a computer fighter drives the same paths from think(), and hits
 * land through takeHit. draw() queues the shadow, body pieces and bursts to SpriteManager by draw
 * priority.
 */
public class Actor {
   public static final byte STATE_NEW = 0;
   public static final byte STATE_1 = 1;
   public static final byte STATE_2 = 2;
   public static final byte STATE_4 = 4;
   public static final byte STATE_5 = 5;
   public static final byte STATE_6 = 6;
   public static final byte STATE_7 = 7;
   public static final byte STATE_8 = 8;
   public static final byte STATE_9 = 9;
   public static final byte STATE_10 = 10;
   public static final byte STATE_11 = 11;
   public static final byte STATE_12 = 12;
   public static final byte STATE_13 = 13;
   public static final byte STATE_14 = 14;
   public static final byte STATE_15 = 15;
   public static final byte STATE_16 = 16;
   public static final byte STATE_17 = 17;
   public static final byte STATE_18 = 18;
   public static final byte STATE_19 = 19;
   public static final byte STATE_20 = 20;
   public static final byte STATE_21 = 21;
   public static final byte STATE_23 = 23;
   public static final byte STATE_24 = 24;
   public static final byte STATE_25 = 25;
   public static final byte STATE_26 = 26;
   public static final byte STATE_27 = 27;
   public static final byte STATE_28 = 28;
   public static final byte DIR_0 = 0;
   public static final byte DIR_1 = 1;
   public static final byte PLAYER_0 = 0;
   public static final byte PLAYER_1 = 1;
   public static final byte PLAYER_2 = 2;
   public static final byte PLAYER_3 = 3;
   public static final byte PLAYER_4 = 4;
   /**
    * Owning game. It supplies the table readers used by the constructor, and the step methods and
    * finishAttack call its advanceStage and showDialog.
    */
   BattleGame game;
   /**
    * Image passed to SpriteManager.addImageRegion for every body piece queued by drawFrame,
    * drawFrameBlink and drawFrameAlt.
    */
   byte imageIndex;
   byte mode;
   /**
    * Picks the step method in update and refreshState (0 to 4) and the row of every static table.
    * A value outside 0 to 4 runs no step method and keeps zero width and height.
    */
   int characterType;
   /**
    * Spawn side. Side 0 starts left of centre unflipped and side 1 starts right and flipped. The
    * opponent is looked up as players[side == 0 ? 1 : 0].
    */
   int side;
   /**
    * World position of the body rectangle. x is its left edge, and moveAndCollide keeps y at or
    * above the floor line screenHeight - 30. Together with width and height it forms the rectangle
    * passed to rectsOverlap.
    */
   int x;
   int y;
   /**
    * Sprite anchor, rebuilt after each move as x minus offsetLeft (offsetRight when flipped) and y
    * plus offsetBottom. Burst and effect positions in the step methods are measured from here.
    */
   int screenX;
   int screenY;
   int delay;
   int speedCap;
   /**
    * Per-frame drawing offsets, copied from spriteInfo by loadFrameData at the start of each move.
    */
   public int offsetLeft;
   public int offsetRight;
   public int sizeExtra;
   public int offsetBottom;
   /**
    * Sequence for the current state. Each step method rebuilds it on every tick and reads the
    * entry at frameIndex into frame.
    */
   public byte[] frames;
   /**
    * State changes happen in two phases. setState writes only nextState, and update or
    * refreshState later copies it into state and zeroes frameIndex. Code that reads state right
    * after calling setState therefore still sees the old value.
    */
   public byte state;
   public byte nextState;
   /**
    * frameIndex counts the ticks spent in the current state and indexes frames. frame is the
    * drawing frame number that loadFrameData, drawFrame and the box lookups use.
    */
   public int frameIndex;
   public int frame;
   public String label;
   /**
    * Mirrors the drawing and every box. An offset dx of width w becomes x + width - dx - w, so
    * unflipped boxes reach toward +x.
    */
   public boolean flipped;
   /**
    * Body size, set per character in the constructor; for example, type 0 is 37 by 50.
    */
   int width;
   int height;
   int hold;
   int bonus;
   int tick;
   int pad;
   /**
    * State 27 ends by removing strength * 8 health. Every type gets 2 here, so that is 16.
    */
   int strength;
   int spawnDelay;
   /**
    * Base horizontal speed, 8 from the constructor. Walking uses it directly, dashes and rushes
    * use two or three times it, and launches use half.
    */
   int speed;
   /**
    * Damage in takeHit, state 24 and flinch clamps health at 0. spawn refills it to maxHealth
    * (200).
    */
   int health;
   /**
    * powerProgress fills toward powerThreshold (100) in addPower and converts into powerStock,
    * which the specials spend.
    */
   int powerProgress;
   int maxHealth;
   int powerThreshold;
   int aimDir;
   /**
    * Velocity in pixels per tick. stepVelocity adds accelX and accelY once per update, and update
    * turns gravity off (accelY 0) only in state 27.
    */
   int velocityX;
   int velocityY;
   int prevX;
   int prevY;
   /**
    * Constant acceleration: none horizontally and 6 per tick downward. update rewrites accelY on
    * every tick.
    */
   int accelX = 0;
   int accelY = 6;
   /**
    * Despite the names, these hold this tick's displacement, not a screen position.
    * updateDrawPosition derives them and update passes them to moveAndCollide.
    */
   int drawX;
   int drawY;
   /**
    * World rectangles {x, y, w, h}, rebuilt after each move and by refreshState. A zero-width
    * attackBox means the frame has no active hit, which think checks before flinching.
    */
   short[] attackBox;
   short[] bodyBox;
   /**
    * Consecutive hits taken. takeHit adds one, and the count clears when recoveryTimer runs out or
    * while a state-5 fall rests on the floor.
    */
   int hitCount;
   int maxCombo;
   int spare;
   /**
    * Ticks before hitCount resets; each hit sets it to 20.
    */
   int recoveryTimer;
   /**
    * Spendable special charges. The fighter starts with 3, and addPower never raises it above 3.
    * In handleKey, keys 0, 7 and 9 spend one and key 8 spends two.
    */
   int powerStock;
   /**
    * Set to 5 when a special starts and counted down once per update.
    */
   int cooldown;
   /**
    * Set to 100 by the KEY_0 power-up and to 0 by the KEY_8 special.
    */
   int bonusTimer;
   int invincibleTimer;
   int roundWins;
   /**
    * Free dodges left. Each hit taken while dodging spends one. When none remain, that hit does
    * damage and the count refills to 10; spawn also sets it to 10.
    */
   int dodgesLeft;
   /**
    * When either fighter has this set, moveAndCollide skips both the push-apart and the
    * screen-edge clamp. setState clears it.
    */
   boolean ignoreCollision;
   /**
    * State 24 sets this as it ends, so the launch into state 15 pushes by facing rather than by
    * movingLeft. update clears it after use, and setState clears it too.
    */
   boolean turnedAround;
   int reserved;
   /**
    * Priority for body pieces. setState restores 200, a hit sets 199, and drawFrameAlt sets 201 or
    * 199. Several effects are queued at this value plus 1 or 2 so they sit above the body.
    */
   int drawPriority = 200;
   /**
    * Slot count for the per-character static tables below. The constructor fills them lazily, and
    * every Actor of the same type shares them.
    */
   public static final byte FRAME_SLOTS = 6;
   /**
    * frameTable lists the 5-byte pieces of each drawing frame. regionTable, spriteInfo and
    * hitboxTable rows are read at indices 0 to 3, and shadowTable rows at 0 and 1.
    */
   static byte[][][] frameTable = new byte[6][][];
   static byte[][][] spriteInfo = new byte[6][][];
   static byte[][][] regionTable = new byte[6][][];
   static byte[][][] hitboxTable = new byte[6][][];
   static byte[][][] shadowTable = new byte[6][][];
   static final byte SLOT_0 = 0;
   static final byte SLOT_1 = 1;
   static final byte SLOT_2 = 2;
   static final byte SLOT_3 = 3;
   /**
    * AI reach boxes, four per character, each {dx, dy, w, h} from (x, y). collideBoxes mirrors
    * them when flipped. Index i is the choice that applyAi acts on: 0 is the basic attack, and 1
    * to 3 count only while powerStock is above 0.
    */
   static short[][][] collisionBoxes = new short[][][]{{{24, -32, 30, 15}, {0, 0, 80, 50}, {0, 0, 200, 50}, {0, 0, 100, 50}}, {{20, -29, 40, 11}, {0, 0, 80, 50}, {0, 0, 100, 50}, {0, 0, 100, 50}}, {{28, -12, 32, 41}, {0, 0, 200, 50}, {0, 0, 150, 50}, {0, 0, 100, 60}}, {{24, -10, 31, 40}, {0, 0, 200, 50}, {0, 0, 150, 50}, {-88, 0, 200, 100}}, {{24, -18, 50, 9}, {0, 0, 200, 50}, {0, 0, 150, 50}, {0, 0, 100, 100}}, {{24, -13, 50, 11}, {0, 0, 200, 50}, {0, 0, 150, 50}, {-88, 0, 200, 100}}};
   /**
    * Afterimage ring of four {x, y, frame, facing} entries, with the head at index 0. Facing is
    * stored as 0 when flipped and 1 otherwise.
    */
   short[][] trail = new short[4][4];
   boolean trailActive;
   boolean trailReset;
   /**
    * Horizontal offsets (left or right by facing) and the vertical offset for trail positions.
    * setAnimation takes them from spriteInfo when it starts a trail.
    */
   byte leftEdgeOffset;
   byte rightEdgeOffset;
   byte trailYOffset;
   /**
    * Guards the once-only landing work of a state-5 fall in handleGroundHit. It is cleared when
    * the bounce begins and set at the first rest.
    */
   boolean attackSoundPlayed;
   /**
    * Rows queued through SpriteManager.addImageFromShorts by drawBurst. Variant 0 stacks rows 0 to
    * 2, variants 1 and 3 use row 3, and variant 2 uses row 2.
    */
   static short[][] fxTable = new short[][]{{0, 0, 51, 3}, {10, 4, 33, 3}, {9, 7, 36, 20}, {15, 29, 24, 15}};
   public int blockTime;
   static byte[][] pushTable = new byte[][]{{-24, 69, 10, -15}, {-16, 76, 4, 9}, {-20, 72, -21, 9}, {-29, 82, 12, 3}};
   static short[][] hurtTable = new short[][]{{0, 0, 83, 43}, {0, 43, 98, 61}, {0, 104, 90, 36}, {0, 140, 91, 63}};
   int spare3;
   int spare4;
   /**
    * Limits air attacks. A jump clears it and the first fire press while airborne sets it, so only
    * one state-12 attack happens per jump.
    */
   boolean isBlocking;
   /**
    * Double-tap window. The first tap in a direction sets it to 5 ticks, and when it runs out both
    * tap counts clear.
    */
   byte comboTimer;
   /**
    * Taps per direction, counted in handleKey and capped at 2. A count of 2 triggers a dash and
    * stops handleMoveInput from walking that way until it clears.
    */
   byte leftTaps;
   byte rightTaps;
   /**
    * Position in the three-hit chain of states 7, 16 and 17. nextAttack advances it modulo 3, and
    * it returns to 0 on a hit or when resetTimer expires.
    */
   byte attackIndex;
   /**
    * Set when a chain attack finishes (5, 7 or 2 ticks for type 0). When it reaches zero,
    * attackIndex resets, so the next hit must start within that window.
    */
   byte resetTimer;
   /**
    * Rows read by spawnEffect, in order 0 to 4, and by spawnEffects.
    */
   static short[][] effectTable = new short[][]{{0, 0, 24, 28}, {24, 0, 17, 25}, {41, 0, 24, 24}, {0, 28, 37, 38}, {37, 28, 45, 47}};
   static byte[][] tintTable = new byte[][]{{10, 11, 10, 11}, {21, 19, 26, 22}, {23, 23, 25, 25}, {26, 27, 28, 27}};
   /**
    * Number of spawnEffect calls since finishAttack last reset it. Only the first five draw
    * anything.
    */
   int effectIndex;
   byte idleTimer;
   boolean idleEnded;
   byte[][] armorTable = new byte[][]{{0, 13, 26, 25}, {0, 38, 45, 40}, {45, 44, 39, 34}, {36, 0, 48, 38}};
   byte[][] powerTable = new byte[][]{{24, 1, 40, -15}, {41, 42, 54, -12}, {49, 48, 69, -14}, {49, 30, 54, -14}, {34, 29, 54, -14}, {16, 23, 49, -15}};
   static byte[][] speedTable = new byte[][]{{0, 0, 44, 7}, {0, 8, 44, 13}, {0, 22, 44, 3}};
   /**
    * Direction read by knockback pushes, launch direction, the dodge test and AI movement.
    */
   boolean movingLeft;
   static final byte LEVEL_0 = 0;
   static final byte LEVEL_1 = 1;
   static final byte LEVEL_2 = 2;
   static final byte LEVEL_3 = 3;
   /**
    * Percent chances, with the row chosen by BattleGame.difficulty. Column 0 is an air attack when
    * in reach, 1 is ignoring reachable options in favour of idle movement, 2 is using a power
    * option, and 3 is flinching away from a threatening attack. Row 2, for example, flinches 80
    * percent of the time and ignores options only 20 percent.
    */
   static byte[][] aiChanceTable = new byte[][]{{20, 80, 20, 30}, {50, 50, 50, 50}, {80, 20, 80, 80}};
   /**
    * Ticks for which think() does nothing. aiIdle sets it to 5 after each idle decision.
    */
   public int aiDelay = 0;

   /**
    * Loads this character's tables on first use and sets size and base stats. Position and health
    * wait for spawn(). Each file name is a prefix, the type and .dat, for example r2.dat and
    * sh2.dat for type 2.
    */
   public Actor(BattleGame game, int charType, int side) {
      this.game = game;
      this.characterType = charType;
      this.side = side;
      // Each null check makes loading happen once per type for the life of the static arrays.
      // Later fighters of the same type reuse the same arrays.
      if (regionTable[charType] == null) {
         regionTable[charType] = this.game.readRectTable(new StringBuffer().append("r").append(charType).append(".dat").toString());
      }

      if (frameTable[charType] == null) {
         frameTable[charType] = this.game.readPackedTable(new StringBuffer().append("f").append(charType).append(".dat").toString());
      }

      if (spriteInfo[charType] == null) {
         spriteInfo[charType] = this.game.readRectTable(new StringBuffer().append("s").append(charType).append(".dat").toString());
      }

      if (hitboxTable[charType] == null) {
         hitboxTable[charType] = this.game.readRectTable(new StringBuffer().append("h").append(charType).append(".dat").toString());
      }

      if (shadowTable[charType] == null) {
         shadowTable[charType] = this.game.readPairTable(new StringBuffer().append("sh").append(charType).append(".dat").toString());
      }
      // Only the body size differs by type; strength is 2 for all five.
      switch (charType) {
         case 0:
            this.width = 37;
            this.height = 50;
            this.strength = 2;
            break;
         case 1:
            this.width = 30;
            this.height = 49;
            this.strength = 2;
            break;
         case 2:
            this.width = 31;
            this.height = 49;
            this.strength = 2;
            break;
         case 3:
            this.width = 23;
            this.height = 51;
            this.strength = 2;
            break;
         case 4:
            this.width = 24;
            this.height = 53;
            this.strength = 2;
            break;
         default:
            break;
      }

      // Stock starts full at the cap that addPower enforces (3). Health is set later by spawn from
      // maxHealth.
      this.speed = 8;
      this.spawnDelay = 0;
      this.powerStock = 3;
      this.maxHealth = 200;
      this.powerThreshold = 100;
      this.cooldown = 0;
      this.roundWins = 0;
   }

   /**
    * Places the fighter by side, stands it idle on the floor, and refills health and dodges. state
    * and nextState are both set to 0, so update sees no pending change.
    */
   public void spawn() {
      switch (this.side) {
         case 0:
            // The left fighter's right edge sits 88 px left of map centre and the right fighter's
            // left edge 88 px right of it. That leaves a 176 px gap whatever the widths.
            this.x = BattleView.mapWidth / 2 - 88 - this.width;
            this.flipped = false;
            break;
         case 1:
            this.x = BattleView.mapWidth / 2 + 88;
            this.flipped = true;
            break;
         default:
            break;
      }

      // Same floor line that moveAndCollide clamps to.
      this.y = BattleView.screenHeight - 30;
      this.state = 0;
      this.nextState = this.state;
      this.health = this.maxHealth;
      this.dodgesLeft = 10;
      this.reserved = 0;
   }

   /**
    * update calls this before the step method, so a velocity the step method sets first takes
    * effect on the next tick.
    */
   public void stepVelocity() {
      this.velocityX += this.accelX;
      this.velocityY += this.accelY;
   }

   /**
    * Midpoint step: the displacement is the new velocity minus half the acceleration, which is the
    * average of the old and new velocity. A jump at velocityY -30 becomes -24 and moves -27, then
    * -21, -15, -9 and -3, so it peaks 75 px up.
    */
   public void updateDrawPosition() {
      this.drawX = this.velocityX - this.accelX / 2;
      this.drawY = this.velocityY - this.accelY / 2;
   }

   /**
    * Starts an afterimage trail of frame anim and gives every slot that frame. trailReset makes
    * the next advanceTrail seed all four slots at the current position, so no streak comes from
    * stale positions.
    */
   public void setAnimation(int anim) {
      this.trailActive = true;
      this.trailReset = true;
      this.leftEdgeOffset = spriteInfo[this.characterType][anim][0];
      this.rightEdgeOffset = spriteInfo[this.characterType][anim][1];
      this.trailYOffset = spriteInfo[this.characterType][anim][3];

      for(int i = 0; i < this.trail.length; ++i) {
         this.trail[i][2] = (short)anim;
      }

   }

   /**
    * Changes only the head's frame. advanceTrail copies it back one slot per call, so it reaches
    * the tail after three more advances.
    */
   public void setTrailHead(int anim) {
      this.trail[0][2] = (short)anim;
   }

   /**
    * Hides the trail; takeHit calls this. The slots keep their values and are reseeded only after
    * the next setAnimation.
    */
   public void stopTrail() {
      this.trailActive = false;
   }

   /**
    * update calls this after the move, so the head holds this tick's final position.
    */
   public void advanceTrail() {
      if (this.trailActive) {
         int i;
         if (this.trailReset) {
            for(i = 0; i < this.trail.length; ++i) {
               this.trail[i][0] = (short)(this.x - (this.flipped ? this.rightEdgeOffset : this.leftEdgeOffset));
               this.trail[i][1] = (short)(this.y + this.trailYOffset);
               this.trail[i][3] = (short)(this.flipped ? 0 : 1);
            }

            this.trailReset = false;
         }

         // shift the trail back one slot and put the current position at the head
         for(i = this.trail.length - 1; i >= 0; --i) {
            // Walking from the tail down means each slot copies its neighbour before that
            // neighbour is overwritten. An ascending loop would smear the head into every slot.
            if (i == 0) {
               this.trail[i][0] = (short)(this.x - (this.flipped ? this.rightEdgeOffset : this.leftEdgeOffset));
               this.trail[i][1] = (short)(this.y + this.trailYOffset);
               this.trail[i][3] = (short)(this.flipped ? 0 : 1);
            } else {
               this.trail[i][0] = this.trail[i - 1][0];
               this.trail[i][1] = this.trail[i - 1][1];
               this.trail[i][2] = this.trail[i - 1][2];
               this.trail[i][3] = this.trail[i - 1][3];
            }
         }

      }
   }

   /**
    * Queues the oldest slot first and the head last, each at its stored facing, at the body's
    * drawPriority.
    */
   public void drawTrail() {
      if (this.trailActive) {
         for(int i = this.trail.length - 1; i >= 0; --i) {
            this.drawFrame(this.trail[i][0], this.trail[i][1], this.trail[i][2], this.trail[i][3] == 0);
         }

      }
   }

   /**
    * Type-0 animation and move script, run by update and refreshState with the state already
    * committed. Each case sets frame from frameIndex and fires effects on chosen ticks. When a
    * one-shot sequence runs out it queues the follow-up with setState, which begins on the next
    * commit with frameIndex 0. Idle and walk instead wrap frameIndex themselves.
    */
   public void stepKnight() {
      switch (this.state) {
         case 0:
            // Idle and walk build short loops. frameIndex wraps to 0, so the cycle repeats without
            // a state change.
            this.frames = new byte[]{0, 0, 1, 1};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 1:
            this.frames = new byte[]{1, 2, 3, 4};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            this.frame = this.velocityY >= 0 ? 15 : 15;
            break;
         // Hit stun: frame 6 for 7 ticks, then idle. moveAndCollide turns it into a launch (15) if
         // the fighter is off the floor.
         case 4:
            this.frame = 6;
            ++this.frameIndex;
            if (this.frameIndex >= 7) {
               this.setState((byte)0);
            }
            break;
         // Lying after a fall, for 10 ticks. When health is 0, handleGroundHit queues state 6
         // instead, and state 6 has no exit here.
         case 5:
            this.frame = 8;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.setState((byte)0);
            }
            break;
         case 6:
            this.frame = 8;
            break;
         // First chain hit. Ending arms resetTimer with 5 ticks; when that expires, attackIndex
         // returns to 0 and the chain restarts.
         case 7:
            this.frames = new byte[]{5, 18, 19};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 5;
               this.velocityX = 0;
            }
            break;
         // Special bought with one stock through KEY_7. Index 0 spawns sprite 7 near the anchor
         // and index 6 shakes the view for 20 ticks. update calls finishAttack once, right after
         // this step moves frameIndex to 1.
         case 8:
            this.frames = new byte[]{31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 16 : 32), this.screenY - 37, 7, 0);
                  break;
               case 6:
                  BattleView.shakeFrames = 20;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
            }
            break;
         // Rush. From index 1 it moves at twice speed (16 px per tick) in the facing direction for
         // the rest of its 9 ticks. In the showcase screen it chains into the state-26 finisher
         // instead of idling.
         case 9:
            this.frames = new byte[]{1, 9, 9, 9, 9, 9, 9, 9, 9};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 29 : 13), this.screenY - 30, 7, 0);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               if (GameScreen.currentState == GameScreen.STATE_SHOWCASE) {
                  this.setState((byte)26);
               } else {
                  this.setState((byte)0);
               }
            }
            break;
         // Two-stock special: two sprites at index 0 (the second with last argument 1), then the
         // same 16 px rush.
         case 10:
            this.frames = new byte[]{11, 9, 9, 9, 9, 9, 9, 9, 9};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 41 : -4), this.screenY - 30, 7, 0);
                  BattleGame.addSprite(this.screenX + (this.flipped ? 7 : 30), this.screenY - 30, 7, 1);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         // Dodge, entered from takeHit or flinch. After 5 ticks it resumes walking if a direction
         // is held, with left winning over right; otherwise it idles.
         case 11:
            this.frame = 5;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                  if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                     this.setState((byte)1);
                     this.velocityX = this.speed;
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)1);
                  this.velocityX = -this.speed;
               }
            }
            break;
         // Air attack: three frames, then back to airborne state 2. handleGroundHit lands either 2
         // or 12 into idle.
         case 12:
            this.frames = new byte[]{16, 17, 17};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)2);
            }
            break;
         // Dashes: 13 runs 3 ticks and 14 runs 4. Ending clears both tap counts, so the double tap
         // that started the dash cannot retrigger it.
         case 13:
            this.frame = 9;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 14:
            this.frame = 10;
            ++this.frameIndex;
            if (this.frameIndex >= 4) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         // Launched. The frame follows the vertical direction, and the state ends only when
         // handleGroundHit sees the floor and bounces it into 5.
         case 15:
            this.frame = this.velocityY >= 0 ? 7 : 6;
            ++this.frameIndex;
            break;
         // Second chain hit. It lunges at three times speed (24 px) on indices 2 and 3 except in
         // scene 0, then gives 7 ticks for the next hit.
         case 16:
            this.frames = new byte[]{20, 21, 22, 23};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 2:
               case 3:
                  if (BattleGame.scene != 0) {
                     this.velocityX = this.flipped ? -this.speed * 3 : this.speed * 3;
                  }
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
               this.velocityX = 0;
            }
            break;
         // Third chain hit, also reachable directly from KEY_POUND. It shakes the view at index 3
         // outside scene 0 and leaves only 2 ticks before the chain resets.
         case 17:
            this.frames = new byte[]{0, 24, 25, 26, 27, 28, 29, 30, 30, 30};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 3) {
               if (BattleGame.scene != 0) {
                  BattleView.shakeFrames = 20;
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 2;
               this.velocityX = 0;
            }
            break;
         // Two one-shot poses that settle into the holding states 19 and 21. Only the first calls
         // advanceStage as it ends.
         case 18:
            this.frames = new byte[]{12, 12, 13, 13, 13, 13};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)19);
               this.game.advanceStage();
            }
            break;
         case 19:
            this.frame = 13;
            break;
         case 20:
            this.frames = new byte[]{14, 14, 14, 14};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)21);
            }
            break;
         case 21:
            this.frame = 14;
            break;
         // Damage-over-time hit from knockback kind 5. It removes 5 health per tick with a spark
         // each tick for 8 ticks, up to 40 in total, then launches.
         case 24:
            this.frame = 6;
            this.health -= 5;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            }

            BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
               // turnedAround must be set after setState, which clears it. update then launches by
               // facing rather than by movingLeft.
               this.setState((byte)15);
               this.turnedAround = true;
            }
            break;
         // Power-up from KEY_0. Sprites 5 and 6 appear 10 px inside each edge on index 2.
         case 25:
            this.frames = new byte[]{12, 12, 11, 11, 11, 11};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 2) {
               BattleGame.addSprite(this.x + 10, this.y, 5, 0);
               BattleGame.addSprite(this.x + this.width - 10, this.y, 6, 1);
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         // Showcase finisher after the state-9 rush. It stops, arms attackTimer for 5 ticks, plays
         // six frames and advances the stage.
         case 26:
            this.velocityX = 0;
            this.frames = new byte[]{49, 50, 51, 52, 53, 54};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 15 : 22), this.screenY - 48, 7, 0);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.game.advanceStage();
            }
            break;
         // Held hit from knockback kind 10. update zeroes gravity in this state, so the fighter
         // hangs for 10 ticks, then loses strength * 8 (16) health and launches.
         case 27:
            this.frame = 6;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.health -= this.strength * 8;
               this.setState((byte)15);
            }
            break;
         // 25-tick scripted sequence. It stops and fires at index 0, shakes at 11 and hops at 21.
         // The end queues rush state 9 and advances the stage.
         case 28:
            this.frames = new byte[]{20, 21, 22, 22, 23, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 10, 10, 10, 10};
            switch(this.frameIndex) {
               case 0:
                  this.velocityX = 0;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 12 : 25), this.screenY - 25, 7, 0);
                  break;
               case 11:
                  BattleView.shakeFrames = 20;
                  break;
               case 21:
                  // 2 * (flipped ? speed : -speed) has the opposite sign to the rush direction, so
                  // this 16 px hop, with -12 vertical, moves away from facing.
                  this.velocityX = 2 * (this.flipped ? this.speed : -this.speed);
                  this.velocityY = -12;
                  break;
               default:
                  break;
            }

            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)9);
               this.game.advanceStage();
               this.velocityX = 0;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Type-1 script on the same state machine as stepKnight. Sequences, effect ticks, lunges and
    * timers differ: its chain hits do not move it, and its third hit leaves a 5-tick window.
    */
   public void stepArcher() {
      switch (this.state) {
         case 0:
            this.frames = new byte[]{0, 0, 1, 1};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 1:
            this.frames = new byte[]{1, 2, 3, 4};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            this.frame = Math.abs(this.velocityY) < 5 ? 15 : 15;
            break;
         case 4:
            this.frame = 6;
            ++this.frameIndex;
            if (this.frameIndex >= 7) {
               this.setState((byte)0);
            }
            break;
         case 5:
            this.frame = 8;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.setState((byte)0);
            }
            break;
         case 6:
            this.frame = 8;
            break;
         case 7:
            this.frames = new byte[]{18, 19, 20};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 5;
            }
            break;
         // Special. It shakes the view at index 1 and again at 5, and the last entry returns to
         // frame 1 before idle.
         case 8:
            this.frames = new byte[]{34, 35, 36, 37, 38, 39, 40, 1};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 5) {
               BattleView.shakeFrames = 20;
            }

            switch (this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 26 : 4), this.screenY - 27, 7, 0);
                  break;
               case 1:
                  BattleView.shakeFrames = 20;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         // Rush at plain speed from index 3, with a shake at index 6, over 14 ticks.
         case 9:
            this.frames = new byte[]{33, 18, 46, 47, 48, 49, 50, 51, 46, 47, 48, 49, 50, 51};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 6) {
               BattleView.shakeFrames = 20;
            }

            switch (this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 10 : 20), this.screenY - 33, 7, 0);
                  break;
               case 3:
                  this.velocityX = this.flipped ? -this.speed : this.speed;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
            }
            break;
         case 10:
            this.frames = new byte[]{11, 9, 9, 9, 9, 9, 9, 9, 9};
            this.frame = this.frames[this.frameIndex];
            switch (this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 34 : -4), this.screenY - 30, 7, 0);
                  BattleGame.addSprite(this.x + (this.flipped ? 0 : 30), this.screenY - 30, 7, 1);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         case 11:
            this.frame = 5;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                  if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                     this.setState((byte)1);
                     this.velocityX = this.speed;
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)1);
                  this.velocityX = -this.speed;
               }
            }
            break;
         case 12:
            this.frames = new byte[]{16, 17, 17};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)2);
            }
            break;
         case 13:
            this.frame = 9;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 14:
            this.frame = 10;
            ++this.frameIndex;
            if (this.frameIndex >= 4) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 15:
            this.frame = this.velocityY >= 0 ? 7 : 6;
            ++this.frameIndex;
            break;
         case 16:
            this.frames = new byte[]{18, 21, 22, 23};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
            }
            break;
         // The third chain hit here lasts 14 ticks and leaves a 5-tick chain window.
         case 17:
            this.frames = new byte[]{18, 21, 24, 25, 26, 27, 28, 29, 30, 31, 32, 1, 1, 1};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 3) {
               if (BattleGame.scene != 0) {
                  BattleView.shakeFrames = 20;
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 5;
            }
            break;
         case 18:
            this.frames = new byte[]{12, 12, 13, 13, 13, 13};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)19);
               this.game.advanceStage();
            }
            break;
         case 19:
            this.frame = 13;
            break;
         case 20:
            // The second pose starts with two frames of 33 before holding frame 14.
            this.frames = new byte[]{33, 33, 14, 14, 14, 14};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)21);
            }
            break;
         case 21:
            this.frame = 14;
            break;
         case 24:
            this.frame = 6;
            this.health -= 5;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            }

            BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
               this.setState((byte)15);
               this.turnedAround = true;
            }
            break;
         case 25:
            this.frames = new byte[]{13, 13, 11, 11, 11, 11};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 2) {
               BattleGame.addSprite(this.x + 10, this.y, 5, 0);
               BattleGame.addSprite(this.x + this.width - 10, this.y, 6, 1);
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 27:
            this.frame = 6;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.health -= this.strength * 8;
               this.setState((byte)15);
            }
            break;
         // 30-tick sequence. It stops and fires at index 0 and again at 23, shakes at 2, 16 and
         // 24, then idles and advances the stage. Unlike type 0, it does not end in the rush
         // state.
         case 28:
            this.frames = new byte[]{34, 18, 46, 47, 48, 49, 50, 51, 46, 47, 48, 49, 50, 51, 24, 25, 26, 27, 28, 29, 30, 31, 32, 34, 35, 36, 37, 38, 39, 40};
            switch (this.frameIndex) {
               case 0:
                  this.velocityX = 0;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 34 : 24), this.screenY - 27, 7, 0);
                  break;
               case 2:
               case 16:
               case 24:
                  BattleView.shakeFrames = 20;
                  break;
               case 23:
                  this.velocityX = 0;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 90 : 8), this.screenY - 27, 7, 0);
                  break;
               default:
                  break;
            }

            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.game.advanceStage();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Type-2 script on the same state machine. Its specials 8 and 9 never move it, its stun lasts 5
    * ticks, both dashes last 3, and the launched state uses a single frame.
    */
   public void stepMage() {
      switch (this.state) {
         case 0:
            this.frames = new byte[]{0, 0, 1, 1};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 1:
            this.frames = new byte[]{1, 2, 3, 2};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            this.frame = this.velocityY >= 0 ? 12 : 11;
            break;
         case 4:
            this.frame = 5;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               this.setState((byte)0);
            }
            break;
         case 5:
            this.frame = 7;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.setState((byte)0);
            }
            break;
         case 6:
            this.frame = 7;
            break;
         case 7:
            this.frames = new byte[]{15, 18, 19, 20, 18};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 5;
            }
            break;
         // Special 8: 23 frames with one sprite at index 0 and no shake.
         case 8:
            this.frames = new byte[]{15, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 46, 15};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 21 : 10), this.screenY - 43, 7, 0);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
            }
            break;
         // Special 9 stays in place, playing two passes of frames 34 to 41 after a wind-up frame.
         case 9:
            this.frames = new byte[]{15, 34, 35, 36, 37, 38, 39, 40, 41, 34, 35, 36, 37, 38, 39, 40, 41, 42};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 21 : 10), this.screenY - 43, 7, 0);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
            }
            break;
         case 10:
            this.frames = new byte[]{10, 9, 9, 9, 9, 9, 9, 9, 9};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 33 : -2), this.screenY - 33, 7, 0);
                  BattleGame.addSprite(this.screenX + (this.flipped ? 0 : 31), this.screenY - 33, 7, 1);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         case 11:
            this.frame = 4;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                  if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                     this.setState((byte)1);
                     this.velocityX = this.speed;
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)1);
                  this.velocityX = -this.speed;
               }
            }
            break;
         case 12:
            this.frames = new byte[]{13, 14, 14, 14};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)2);
            }
            break;
         case 13:
            this.frame = 9;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 14:
            this.frame = 8;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 15:
            this.frame = 6;
            ++this.frameIndex;
            break;
         case 16:
            this.frames = new byte[]{15, 21, 22, 23, 24};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
            }
            break;
         case 17:
            this.frames = new byte[]{15, 25, 26, 27, 28, 29, 30, 31, 32, 33};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 4;
            }
            break;
         case 18:
            this.frames = new byte[]{15, 15, 16, 16, 16, 16};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)19);
               this.game.advanceStage();
            }
            break;
         case 19:
            this.frame = 16;
            break;
         case 20:
            this.frames = new byte[]{15, 15, 17, 17, 17, 17};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)21);
            }
            break;
         case 21:
            this.frame = 17;
            break;
         case 24:
            this.frame = 5;
            this.health -= 5;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            }

            BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
               this.setState((byte)15);
               this.turnedAround = true;
            }
            break;
         case 25:
            this.frames = new byte[]{4, 4, 10, 10, 10, 10};
            this.frame = this.frames[this.frameIndex];
            // Here the side sprites appear on index 0, 10 px outside each body edge.
            if (this.frameIndex == 0) {
               BattleGame.addSprite(this.x - 10, this.y, 5, 0);
               BattleGame.addSprite(this.x + this.width + 10, this.y, 6, 1);
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 27:
            this.frame = 5;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.health -= this.strength * 8;
               this.setState((byte)15);
            }
            break;
         // 50-tick sequence. It stops and fires at indices 0 and 21, lunges at 20 px with a shake
         // at 4, and shakes again at 29, 35 and 41.
         case 28:
            this.frames = new byte[]{15, 43, 44, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 46, 15, 21, 22, 23, 24, 16, 16, 16, 34, 35, 36, 37, 38, 39, 34, 35, 36, 37, 38, 39, 34, 35, 36, 37, 38, 39, 40, 41, 42};
            switch (this.frameIndex) {
               case 0:
               case 21:
                  this.velocityX = 0;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 21 : 10), this.screenY - 43, 7, 0);
                  break;
               case 4:
                  this.velocityX = this.flipped ? -20 : 20;
                  BattleView.shakeFrames = 20;
                  break;
               case 29:
               case 35:
               case 41:
                  BattleView.shakeFrames = 20;
                  if (this.frameIndex == 30) {
                     BattleGame.view.attackTimer = 5;
                     BattleGame.addSprite(this.screenX + (this.flipped ? 33 : -2), this.screenY - 33, 7, 0);
                     BattleGame.addSprite(this.screenX + (this.flipped ? 0 : 31), this.screenY - 33, 7, 1);
                  }
                  break;
               default:
                  break;
            }

            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.game.advanceStage();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Type-3 script. Besides setting frame, several states queue extra body frames directly through
    * drawFrameBlink and drawFrameAlt. Those overlays are therefore added during update, at the
    * screenX and screenY left by the previous move, rather than from draw().
    */
   public void stepRogue() {
      switch (this.state) {
         case 0:
            // Idle alternates with frame 46. loadFrameData gives that frame fixed offsets instead
            // of reading spriteInfo.
            this.frames = new byte[]{0, 0, 46, 46};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 1:
            this.frames = new byte[]{15, 16, 17, 18};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            this.frame = this.velocityY >= 0 ? 10 : 11;
            break;
         case 4:
            this.frame = 7;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               this.setState((byte)0);
            }
            break;
         case 5:
            this.frame = 9;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.setState((byte)0);
            }
            break;
         case 6:
            this.frame = 9;
            break;
         // Chain hit 1 adds a blink overlay of frames 38, 40, 39 and 41 on indices 1 to 4, one
         // priority step above the body.
         case 7:
            this.frames = new byte[]{19, 20, 21, 21, 21, 21};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 1:
                  this.drawFrameBlink(this.screenX + (this.flipped ? 27 : 21), this.screenY - 39, 38, this.flipped);
                  break;
               case 2:
                  this.drawFrameBlink(this.screenX + (this.flipped ? 6 : 42), this.screenY - 30, 40, this.flipped);
                  break;
               case 3:
                  this.drawFrameBlink(this.screenX + (this.flipped ? -3 : 42), this.screenY - 30, 39, this.flipped);
                  break;
               case 4:
                  this.drawFrameBlink(this.screenX + (this.flipped ? -3 : 42), this.screenY - 30, 41, this.flipped);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
            }
            break;
         // Special. From index 2 a ground piece alternates between 44 and 45 by parity. From index
         // 3, rows of pieces climb 20 px per tick using screenY + 38 - frameIndex * 20: at index 3
         // the first row is 22 px above screenY, and at 13 it is 222 px up.
         case 8:
            this.frames = new byte[]{24, 25, 27, 26, 27, 26, 27, 26, 27, 26, 27, 26, 27, 26};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 2) {
               BattleView.shakeFrames = 12;
            }

            if (this.frameIndex > 1) {
               if (this.frameIndex % 2 == 0) {
                  this.drawFrameAlt(this.screenX + (this.flipped ? 0 : 16), this.screenY - 0, 44, this.flipped);
               } else {
                  this.drawFrameAlt(this.screenX + (this.flipped ? 0 : 0), this.screenY - 0, 45, this.flipped);
               }
            }

            if (this.frameIndex > 2) {
               if (this.frameIndex % 2 == 0) {
                  this.drawFrameAlt(this.screenX + (this.flipped ? -16 : 32), this.screenY + 38 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 7 : 55), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 10 : 58), this.screenY + 35 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 13 : 61), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -7 : 41), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -10 : 38), this.screenY + 35 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -13 : 35), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -32 : 48), this.screenY + 58 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -9 : 71), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -6 : 74), this.screenY + 55 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -3 : 77), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -23 : 57), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -26 : 54), this.screenY + 55 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -29 : 51), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
               } else {
                  this.drawFrameAlt(this.screenX + (this.flipped ? -16 : 16), this.screenY + 38 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 7 : 39), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 10 : 42), this.screenY + 35 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 13 : 45), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -7 : 25), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -10 : 22), this.screenY + 35 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -13 : 19), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -32 : 32), this.screenY + 58 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -9 : 55), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -6 : 58), this.screenY + 55 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -3 : 61), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -23 : 41), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -26 : 38), this.screenY + 55 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -29 : 35), this.screenY + 58 - this.frameIndex * 20, 42, this.flipped);
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
            }
            break;
         // Rush at twice speed from index 0. It slows to plain speed at 3 and stops at 11, over 24
         // ticks.
         case 9:
            this.frames = new byte[]{10, 4, 4, 23, 22, 20, 28, 29, 30, 31, 32, 33, 28, 29, 30, 31, 32, 33, 28, 29, 30, 31, 32, 33};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex > 24) {
               if (this.frameIndex % 2 == 0) {
                  for(int i = 0; i < 10; ++i) {
                     this.drawFrameAlt(this.screenX + (this.flipped ? -26 : 46), this.screenY + 7 - i * 27, 36, this.flipped);
                  }

                  this.drawFrameAlt(this.screenX + (this.flipped ? -36 : 36), this.screenY - 0, 44, this.flipped);
               } else {
                  for(int i = 0; i < 10; ++i) {
                     this.drawFrameAlt(this.screenX + (this.flipped ? -26 : 46), this.screenY + 7 - i * 27, 37, this.flipped);
                  }

                  this.drawFrameAlt(this.screenX + (this.flipped ? -36 : 36), this.screenY - 0, 45, this.flipped);
               }
            }

            switch(this.frameIndex) {
               case 0:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  break;
               case 3:
                  this.velocityX = this.flipped ? -this.speed * 1 : this.speed * 1;
                  break;
               case 11:
                  this.velocityX = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 10:
            this.frames = new byte[]{5, 4, 4, 4, 4, 4, 4, 4, 4};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 43 : -6), this.screenY - 36, 7, 0);
                  BattleGame.addSprite(this.screenX + (this.flipped ? 15 : 22), this.screenY - 33, 7, 1);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         case 11:
            this.frame = 2;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                  if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                     this.setState((byte)1);
                     this.velocityX = this.speed;
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)1);
                  this.velocityX = -this.speed;
               }
            }
            break;
         case 12:
            this.frames = new byte[]{11, 12, 11};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)2);
            }
            break;
         case 13:
            this.frame = 4;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 14:
            this.frame = 3;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 15:
            this.frame = 8;
            ++this.frameIndex;
            break;
         // Chain hit 2 uses the same blink overlay pattern as state 7 at shifted positions, with a
         // 9-tick window.
         case 16:
            this.frames = new byte[]{22, 23, 21, 21, 21, 21};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 1:
                  this.drawFrameBlink(this.screenX + (this.flipped ? 25 : 26), this.screenY - 36, 38, this.flipped);
                  break;
               case 2:
                  this.drawFrameBlink(this.screenX + (this.flipped ? 4 : 47), this.screenY - 29, 40, this.flipped);
                  break;
               case 3:
                  this.drawFrameBlink(this.screenX + (this.flipped ? -8 : 47), this.screenY - 29, 39, this.flipped);
                  break;
               case 4:
                  this.drawFrameBlink(this.screenX + (this.flipped ? -8 : 47), this.screenY - 29, 41, this.flipped);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 9;
            }
            break;
         // Chain hit 3 reuses the first column of special 8's climbing rows.
         case 17:
            this.frames = new byte[]{24, 25, 27, 26, 27, 26, 27, 26, 27, 26};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex > 1) {
               if (this.frameIndex % 2 == 0) {
                  this.drawFrameAlt(this.screenX + (this.flipped ? 0 : 16), this.screenY - 0, 44, this.flipped);
               } else {
                  this.drawFrameAlt(this.screenX + (this.flipped ? 0 : 0), this.screenY - 0, 45, this.flipped);
               }
            }

            if (this.frameIndex > 2) {
               if (this.frameIndex % 2 == 0) {
                  this.drawFrameAlt(this.screenX + (this.flipped ? -16 : 32), this.screenY + 38 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 7 : 55), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 10 : 58), this.screenY + 35 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 13 : 61), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -7 : 41), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -10 : 38), this.screenY + 35 - this.frameIndex * 20, 43, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -13 : 35), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
               } else {
                  this.drawFrameAlt(this.screenX + (this.flipped ? -16 : 16), this.screenY + 38 - this.frameIndex * 20, 34, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 7 : 39), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 10 : 42), this.screenY + 35 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? 13 : 45), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -7 : 25), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -10 : 22), this.screenY + 35 - this.frameIndex * 20, 42, this.flipped);
                  this.drawFrameAlt(this.screenX + (this.flipped ? -13 : 19), this.screenY + 38 - this.frameIndex * 20, 42, this.flipped);
               }
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
            }
            break;
         case 18:
            this.frames = new byte[]{13, 14};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)19);
               this.game.advanceStage();
            }
            break;
         case 19:
            this.frame = 14;
            break;
         case 20:
            this.frames = new byte[]{5, 6};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)21);
            }
            break;
         case 21:
            this.frame = 6;
            break;
         // Only types 3 and 4 have a state 23. This one flickers between frames 26 and 27 and
         // leaves a 4-tick window.
         case 23:
            this.frames = new byte[]{24, 25, 26, 27, 26, 27, 26, 27, 26, 27, 26, 27, 26, 27, 26, 27, 26, 27};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 4;
            }
            break;
         case 24:
            this.frame = 7;
            this.health -= 5;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            }

            BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
               this.setState((byte)15);
               this.turnedAround = true;
            }
            break;
         case 25:
            this.frames = new byte[]{0, 5, 5, 5, 5, 5};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 0) {
               BattleGame.addSprite(this.x - 10, this.y, 5, 0);
               BattleGame.addSprite(this.x + this.width + 10, this.y, 6, 1);
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 27:
            this.frame = 7;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.health -= this.strength * 8;
               this.setState((byte)15);
            }
            break;
         // 42-tick sequence. It fires at index 0, walks at plain speed from 1 to 9 and shakes for
         // 8 ticks at 22. pieces holds five four-byte entries passed to
         // SpriteManager.addImageFromBytes.
         case 28:
            this.frames = new byte[]{10, 23, 22, 20, 28, 29, 30, 31, 32, 33, 28, 29, 30, 31, 32, 33, 28, 29, 30, 31, 32, 33, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14, 13, 14};
            this.frame = this.frames[this.frameIndex];
            byte[][] pieces = new byte[][]{{0, 27, 17, 15}, {39, 23, 20, 20}, {17, 23, 22, 22}, {0, 1, 24, 22}, {29, 0, 24, 23}};
            if (this.frameIndex > 22) {
               // From index 23, six copies rise 10 px per tick and cycle through pieces using
               // (frameIndex - 23) % 5. At index 27 that gives entry 4, 40 px up, with the upper
               // three a further 100 px higher.
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? -36 : 36), this.screenY - 36 - (this.frameIndex - 23) * 10, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? -16 : 56), this.screenY - 72 - (this.frameIndex - 23) * 10, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? 0 : 72), this.screenY - 64 - (this.frameIndex - 23) * 10, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? -46 : 46), this.screenY - 36 - (this.frameIndex - 23) * 10 - 100, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? -36 : 56), this.screenY - 72 - (this.frameIndex - 23) * 10 - 100, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               SpriteManager.addImageFromBytes(0, this.screenX + (this.flipped ? -26 : 66), this.screenY - 64 - (this.frameIndex - 23) * 10 - 100, pieces[(this.frameIndex - 23) % 5], 3, (byte)0, 201);
               if (this.frameIndex % 2 == 0) {
                  for(int i = 0; i < 10; ++i) {
                     this.drawFrameAlt(this.screenX + (this.flipped ? -36 : 46), this.screenY + 7 - i * 27, 36, this.flipped);
                  }

                  this.drawFrameAlt(this.screenX + (this.flipped ? -46 : 36), this.screenY - 0, 44, this.flipped);
               } else {
                  for(int i = 0; i < 10; ++i) {
                     this.drawFrameAlt(this.screenX + (this.flipped ? -36 : 46), this.screenY + 7 - i * 27, 37, this.flipped);
                  }

                  this.drawFrameAlt(this.screenX + (this.flipped ? -46 : 36), this.screenY - 0, 45, this.flipped);
               }
            }

            switch (this.frameIndex) {
               case 0:
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 3 : 41), this.screenY - 49, 7, 0);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 1 : this.speed * 1;
                  break;
               case 9:
                  this.velocityX = 0;
                  break;
               case 22:
                  BattleView.shakeFrames = 8;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.game.advanceStage();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Type-4 script on the same state machine. Idle alternates with frame 43, which draw() takes
    * from a separate image and loadFrameData sizes from spriteInfo row 0.
    */
   public void stepBoss() {
      switch (this.state) {
         case 0:
            this.frames = new byte[]{0, 43, 0, 43};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 1:
            this.frames = new byte[]{0, 1, 2, 3};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.frameIndex = 0;
            }
            break;
         case 2:
            this.frame = this.velocityY >= 0 ? 12 : 13;
            break;
         case 4:
            this.frame = 4;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               this.setState((byte)0);
            }
            break;
         case 5:
            this.frame = 6;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.setState((byte)0);
            }
            break;
         case 6:
            this.frame = 6;
            break;
         case 7:
            this.frames = new byte[]{22, 23, 24};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 6;
            }
            break;
         // Special 8 builds a burst from the eleven byte entries in pieces and queues them
         // directly on indices 1 to 8 at drawPriority + 1 or + 2, above the body. When flipped,
         // each call swaps its fifth argument (36 with 40, 20 with 24) and its byte flag, so the
         // burst mirrors with the fighter. getAttackBox gives frames 31 and 38 a hit area only on
         // these same ticks.
         case 8:
            this.frames = new byte[]{30, 31, 38, 31, 38, 31, 38, 31, 38, 31, 38, 31, 38};
            this.frame = this.frames[this.frameIndex];
            byte[][] pieces = new byte[][]{{0, 0, 13, 19}, {0, 20, 13, 19}, {13, 0, 8, 8}, {15, 9, 3, 4}, {21, 0, 36, 29}, {57, 0, 26, 20}, {78, 20, 22, 16}, {86, 0, 14, 14}, {35, 30, 13, 15}, {49, 30, 8, 12}, {58, 20, 17, 17}};
            switch (this.frameIndex) {
               case 1:
                  BattleView.shakeFrames = 15;
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 32, pieces[4], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 32, pieces[5], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  break;
               case 2:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -24 : 63), this.screenY - 32, pieces[4], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -24 : 63), this.screenY - 32, pieces[5], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  break;
               case 3:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -26 : 67), this.screenY - 45 - 4, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -26 : 67), this.screenY - 45 + 4, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -34 : 75), this.screenY - 45 - 4, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -34 : 75), this.screenY - 45 + 4, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 25, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 25 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  break;
               case 4:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -20 : 59), this.screenY - 45 - 7, pieces[6], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -59 : 98), this.screenY - 45 + 23, pieces[7], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -44 : 83), this.screenY - 45 - 7, pieces[6], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -24 : 63), this.screenY - 45 - 8, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -24 : 63), this.screenY - 45 + 8, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -40 : 79), this.screenY - 45 - 8, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -40 : 79), this.screenY - 45 + 8, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 45 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -55 : 94), this.screenY - 40, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -55 : 94), this.screenY - 40, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -55 : 94), this.screenY - 40, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -55 : 94), this.screenY - 40, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  break;
               case 5:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 45 - 20, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 45 + 20, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -50 : 91), this.screenY - 45 - 20, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -50 : 91), this.screenY - 45 + 20, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45, pieces[10], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -41 : 82), this.screenY - 40 - 7, pieces[6], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -80 : 121), this.screenY - 40 + 23, pieces[7], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -65 : 106), this.screenY - 40 - 7, pieces[6], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -45 : 86), this.screenY - 40 - 8, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -45 : 86), this.screenY - 40 + 8, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -61 : 102), this.screenY - 40 - 8, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -61 : 102), this.screenY - 40 + 8, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -53 : 94), this.screenY - 40, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -53 : 94), this.screenY - 40 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  break;
               case 6:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -35 : 74), this.screenY - 40 - 20, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -35 : 74), this.screenY - 40 + 20, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -75 : 114), this.screenY - 40 - 20, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -75 : 114), this.screenY - 40 + 20, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -55 : 94), this.screenY - 40, pieces[10], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -12 : 51), this.screenY - 38, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -12 : 51), this.screenY - 38, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -12 : 51), this.screenY - 38, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -12 : 51), this.screenY - 38, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  break;
               case 7:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? 0 : 39), this.screenY - 38 - 7, pieces[6], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -39 : 78), this.screenY - 38 + 23, pieces[7], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -24 : 63), this.screenY - 38 - 7, pieces[6], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -4 : 43), this.screenY - 38 - 8, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -4 : 43), this.screenY - 38 + 8, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -20 : 59), this.screenY - 38 - 8, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -20 : 59), this.screenY - 38 + 8, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 38, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -10 : 51), this.screenY - 38 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45, pieces[8], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -30 : 71), this.screenY - 45 + 15, pieces[9], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  break;
               case 8:
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? 8 : 31), this.screenY - 38 - 20, pieces[0], this.flipped ? 36 : 40, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? 8 : 31), this.screenY - 38 + 20, pieces[1], this.flipped ? 20 : 24, this.flipped ? (byte)1 : 0, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 38 - 20, pieces[0], this.flipped ? 40 : 36, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -32 : 71), this.screenY - 38 + 20, pieces[1], this.flipped ? 24 : 20, this.flipped ? (byte)0 : 1, this.drawPriority + 1);
                  SpriteManager.addImageFromBytes(34, this.screenX + (this.flipped ? -12 : 51), this.screenY - 38, pieces[10], 3, this.flipped ? (byte)1 : 0, this.drawPriority + 2);
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         // Rush at twice speed from index 1, stopping at 20, over 25 ticks.
         case 9:
            this.frames = new byte[]{16, 17, 18, 19, 20, 21, 17, 18, 19, 20, 21, 17, 18, 19, 20, 21, 17, 18, 19, 20, 21, 16, 16, 16, 16};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  break;
               case 20:
                  this.velocityX = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 10:
            this.frames = new byte[]{7, 9, 9, 9, 9, 9, 9, 9, 9};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 0:
                  BattleGame.addSprite(this.screenX + (this.flipped ? 28 : -4), this.screenY - 36, 7, 0);
                  BattleGame.addSprite(this.screenX + (this.flipped ? -8 : 32), this.screenY - 38, 7, 1);
                  break;
               case 1:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  this.velocityY = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.velocityX = 0;
            }
            break;
         case 11:
            this.frame = 11;
            ++this.frameIndex;
            if (this.frameIndex >= 5) {
               if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                  if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                     this.setState((byte)1);
                     this.velocityX = this.speed;
                  } else {
                     this.setState((byte)0);
                  }
               } else {
                  this.setState((byte)1);
                  this.velocityX = -this.speed;
               }
            }
            break;
         case 12:
            this.frames = new byte[]{14, 15, 14};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)2);
            }
            break;
         case 13:
            this.frame = 9;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 14:
            this.frame = 10;
            ++this.frameIndex;
            if (this.frameIndex >= 3) {
               this.setState((byte)0);
               this.velocityX = 0;
               this.leftTaps = this.rightTaps = 0;
            }
            break;
         case 15:
            this.frame = 5;
            ++this.frameIndex;
            break;
         case 16:
            this.frames = new byte[]{25, 26, 27, 28, 29};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 7;
            }
            break;
         case 17:
            this.frames = new byte[]{11, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
               this.resetTimer = 4;
            }
            break;
         case 18:
            this.frames = new byte[]{41, 42, 41, 42};
            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)19);
               this.game.advanceStage();
            }
            break;
         case 19:
            this.frame = 41;
            break;
         // The second pose is time-based here: frame 7 for 2 ticks, then frame 8 held in state 21.
         case 20:
            this.frame = 7;
            ++this.frameIndex;
            if (this.frameIndex >= 2) {
               this.setState((byte)21);
            }
            break;
         case 21:
            this.frame = 8;
            break;
         // Lunge at twice speed from index 2 until index 5 stops it, ending with a 4-tick chain
         // window.
         case 23:
            this.frames = new byte[]{17, 25, 26, 27, 28, 29, 25};
            this.frame = this.frames[this.frameIndex];
            switch(this.frameIndex) {
               case 2:
                  this.velocityX = this.flipped ? -this.speed * 2 : this.speed * 2;
                  break;
               case 5:
                  this.velocityX = 0;
                  break;
               default:
                  break;
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.velocityX = 0;
               this.setState((byte)0);
               this.resetTimer = 4;
            }
            break;
         case 24:
            this.frame = 4;
            this.health -= 5;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            }

            BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
            ++this.frameIndex;
            if (this.frameIndex >= 8) {
               this.setState((byte)15);
               this.turnedAround = true;
            }
            break;
         case 25:
            this.frames = new byte[]{0, 7, 7, 7, 7, 7};
            this.frame = this.frames[this.frameIndex];
            if (this.frameIndex == 0) {
               BattleGame.addSprite(this.x - 10, this.y, 5, 0);
               BattleGame.addSprite(this.x + this.width + 10, this.y, 6, 1);
            }

            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)0);
            }
            break;
         case 27:
            this.frame = 4;
            ++this.frameIndex;
            if (this.frameIndex >= 10) {
               this.health -= this.strength * 8;
               this.setState((byte)15);
            }
            break;
         // 26-tick sequence. It lunges at 20 px from index 2 to 13, then fires again at 15 with a
         // 10-tick shake. The end queues rush state 9 and advances the stage.
         case 28:
            this.frames = new byte[]{22, 23, 24, 25, 26, 27, 28, 29, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40};
            switch (this.frameIndex) {
               case 0:
                  this.velocityX = 0;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 15 : 32), this.screenY - 53, 7, 0);
                  break;
               case 2:
                  this.velocityX = this.flipped ? -20 : 20;
                  break;
               case 14:
                  this.velocityX = 0;
                  break;
               case 15:
                  BattleView.shakeFrames = 10;
                  BattleGame.view.attackTimer = 5;
                  BattleGame.addSprite(this.screenX + (this.flipped ? 29 : 10), this.screenY - 50, 7, 0);
                  break;
               default:
                  break;
            }

            this.frame = this.frames[this.frameIndex];
            ++this.frameIndex;
            if (this.frameIndex >= this.frames.length) {
               this.setState((byte)9);
               this.game.advanceStage();
            }
            break;
         default:
            break;
      }

   }

   /**
    * Applies this tick's displacement. It moves vertically first, with the floor clamp and landing
    * rules, then horizontally, with the push against the opponent and the screen clamp. Finally it
    * rebuilds both boxes. loadFrameData runs first so the offsets match the frame the step method
    * just chose.
    */
   public void moveAndCollide(int deltaX, int deltaY) {
      Actor opponent = BattleGame.players[this.side == 0 ? 1 : 0];
      this.loadFrameData(this.frame);
      this.y += deltaY;
      // Reaching or passing the floor snaps the fighter back to it, and the landing rules run on
      // every tick spent there.
      if (this.y >= BattleView.screenHeight - 30) {
         this.y = BattleView.screenHeight - 30;
         this.handleGroundHit();
      } else if (this.state == 4) {
         // A stun in the air turns into a launch, so an airborne hit does not freeze in mid-air.
         this.setState((byte)15);
      }

      // Outside the showcase screen, the two fighters block each other.
      if (GameScreen.currentState != GameScreen.STATE_SHOWCASE) {
         this.x += deltaX;
         if (!this.ignoreCollision && !opponent.ignoreCollision) {
            if (SpriteManager.rectsOverlap(this.x, this.y, this.width, this.height, opponent.x, opponent.y, opponent.width, opponent.height)) {
               // split the overlap: push the opponent half way and stand against it
               boolean leftOfOpponent = this.x + this.width / 2 < opponent.x + opponent.width / 2;
               // Worked case: this fighter at x 100 and the opponent at 120, both 30 wide. Centres
               // at 115 and 135 put this one on the left. The overlap is 30 + 30 - (150 - 100) =
               // 10, so the opponent is nudged 5 to 125 and this one stands at 125 - 30 = 95, each
               // giving up 5.
               opponent.nudgeX((leftOfOpponent ? 1 : -1) * (opponent.width + this.width - (leftOfOpponent ? opponent.x + opponent.width - this.x : this.x + this.width - opponent.x)) / 2);
               this.x = leftOfOpponent ? opponent.x - this.width : opponent.x + opponent.width;
            }

            // This clamp sits inside the collision branch. A fighter with ignoreCollision set, or
            // facing one that has it, is not held on screen here.
            this.x = Math.max(BattleView.scrollX, this.x);
            this.x = Math.min(this.x, BattleView.scrollX + BattleView.screenWidth - this.width);
         }
      } else {
         this.x += deltaX;
         // In the showcase, only subStep 1 keeps the fighter 40 px inside each screen edge.
         if (this.game.subStep == 1) {
            this.x = Math.max(BattleView.scrollX + 40, this.x);
            this.x = Math.min(this.x, BattleView.scrollX + BattleView.screenWidth - this.width - 40);
         }
      }

      // Both boxes are recomputed on every move, so think and the hit checks see this tick's frame
      // and position.
      this.attackBox = this.getAttackBox(this.characterType, this.frame);
      this.bodyBox = this.getBodyBox(this.characterType, this.frame);
   }

   /**
    * Moves by delta and clamps to the visible span [scrollX, scrollX + screenWidth - width].
    * knockBack reads the clamped result to learn how much of the push was absorbed.
    */
   public void nudgeX(int delta) {
      this.x += delta;
      this.x = Math.max(BattleView.scrollX, this.x);
      this.x = Math.min(this.x, BattleView.scrollX + BattleView.screenWidth - this.width);
   }

   /**
    * Runs on every tick the fighter is on the floor but acts only in landing states. A jump or air
    * attack lands into idle with dust sprite kind 1 centred under the body, for example at x + 15
    * - 22 for a 30-wide fighter.
    */
   private void handleGroundHit() {
      if (this.state == 2 || this.state == 12) {
         this.setState((byte)0);
         this.velocityX = 0;
         this.velocityY = 0;
         BattleGame.addSprite(this.x + this.width / 2 - 22, this.y, 1, 0);
      } else if (this.state == 15) {
         // A launch lands into the lying state with a small bounce: half the sideways speed and
         // -10 upward. The once-only guard is rearmed.
         this.setState((byte)5);
         this.velocityX /= 2;
         this.velocityY = -10;
         BattleGame.addSprite(this.x + this.width / 2 - 22, this.y, 1, 0);
         this.attackSoundPlayed = false;
      } else if (this.state == 5) {
         // Second contact in state 5. The fighter stops, and hitCount clears on every such tick.
         // Only once per fall does it spawn dust and, with no health left, queue the state-6 pose.
         this.velocityX = 0;
         this.velocityY = 0;
         this.hitCount = 0;
         if (!this.attackSoundPlayed) {
            this.attackSoundPlayed = true;
            BattleGame.addSprite(this.x + this.width / 2 - 22, this.y, 1, 0);
            if (this.health <= 0) {
               this.setState((byte)6);
            }
         }
      }

   }

   /**
    * Polled from held keys. It acts only while idle or walking with nothing else queued and KEY_8
    * not held. Fire or 5 starts the current chain hit. Left wins over right, and a direction whose
    * tap count reached 2 is skipped so walking does not overwrite a dash.
    */
   public void handleMoveInput() {
      if ((this.state == 0 || this.state == 1) && (this.nextState == 0 || this.nextState == 1) && !GameScreen.isKeyHeld(GameScreen.KEY_8)) {
         if (!GameScreen.isKeyHeld(GameScreen.KEY_5) && !GameScreen.isKeyHeld(GameScreen.KEY_FIRE)) {
            if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
               if ((GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) && this.rightTaps != 2) {
                  this.setState((byte)1);
                  this.velocityX = this.speed;
               }
            } else if (this.leftTaps != 2) {
               this.setState((byte)1);
               this.velocityX = -this.speed;
            }
         } else {
            // queueAttack picks the chain state from attackIndex.
            this.queueAttack();
         }
      }

   }

   /**
    * One simulation tick. The order matters: countdowns, then committing the queued state and
    * setting gravity. Next it integrates velocity, runs the type's step, and moves by the
    * displacement computed before that step. Last it rebuilds the anchor, advances the trail and,
    * in specials, fires finishAttack.
    */
   public void update() {
      if (this.cooldown > 0) {
         --this.cooldown;
      }

      // Each hit sets this to 20 ticks, and reaching 0 ends the hit streak.
      if (this.recoveryTimer > 0) {
         --this.recoveryTimer;
         if (this.recoveryTimer == 0) {
            this.hitCount = 0;
         }
      }

      if (this.resetTimer > 0) {
         --this.resetTimer;
         if (this.resetTimer == 0) {
            // The chain has expired, so the next basic attack starts again from the first hit.
            this.attackIndex = 0;
         }
      }

      if (this.comboTimer > 0) {
         --this.comboTimer;
         if (this.comboTimer == 0) {
            // The window closed without a second tap, so both directions start counting over.
            this.leftTaps = this.rightTaps = 0;
         }
      }

      // Committing here rather than in setState means several setState calls in one tick resolve
      // to the last one. It also restarts the new sequence at index 0.
      if (this.state != this.nextState) {
         this.state = this.nextState;
         this.frameIndex = 0;
         // Entering a launch kicks upward at -16 and sideways at half speed (4 px). The sideways
         // direction follows facing when state 24 set turnedAround, and movingLeft otherwise.
         if (this.state == 15) {
            this.velocityY = -16;
            if (this.turnedAround) {
               this.velocityX = (this.flipped ? this.speed : -this.speed) / 2;
               this.turnedAround = false;
            } else {
               this.velocityX = (this.movingLeft ? -this.speed : this.speed) / 2;
            }
         }
      }

      // State 27 suspends gravity; every other state restores 6.
      if (this.state == 27) {
         this.accelY = 0;
      } else {
         this.accelY = 6;
      }

      // drawX and drawY are computed before the step method runs. Velocity the step sets, such as
      // a rush starting at index 1, first moves the fighter on the following tick.
      this.stepVelocity();
      this.updateDrawPosition();
      switch (this.characterType) {
         case 0:
            this.stepKnight();
            break;
         case 1:
            this.stepArcher();
            break;
         case 2:
            this.stepMage();
            break;
         case 3:
            this.stepRogue();
            break;
         case 4:
            this.stepBoss();
            break;
         default:
            break;
      }

      this.moveAndCollide(this.drawX, this.drawY);
      // The anchor uses the offsets that loadFrameData loaded in moveAndCollide for the current
      // frame.
      this.screenX = this.x - (this.flipped ? this.offsetRight : this.offsetLeft);
      this.screenY = this.y + this.offsetBottom;
      // The trail advances after the move, so its head records this tick's final position.
      this.advanceTrail();
      if (this.state == 8 || this.state == 9 || this.state == 10) {
         // Every type uses 1, so finishAttack fires on the first tick of states 8, 9 and 10, right
         // after the step moved frameIndex from 0 to 1. frameIndex never returns to 1 within those
         // states, so it fires once per entry.
         byte[] finishFrames = new byte[]{1, 1, 1, 1, 1};
         if (this.frameIndex == finishFrames[this.characterType]) {
            this.finishAttack();
         }
      }

   }

   /**
    * Queues a flash built from fxTable rows at (x, y) on the given layer. Variants 0 and 1 mirror
    * with the fighter, while 2 and 3 mirror the opposite way.
    */
   public void drawBurst(int x, int y, int variant, int layer) {
      switch(variant) {
         case 0:
            SpriteManager.addImageFromShorts(39, x + (this.flipped ? -19 : 4), y - 34, fxTable[0], 36, (byte)(this.flipped ? 1 : 0), layer);
            SpriteManager.addImageFromShorts(39, x + (this.flipped ? -5 : 8), y - 14, fxTable[1], 36, (byte)(this.flipped ? 1 : 0), layer);
            SpriteManager.addImageFromShorts(39, x, y, fxTable[2], 36, (byte)(this.flipped ? 1 : 0), layer);
            break;
         case 1:
            SpriteManager.addImageFromShorts(39, x, y, fxTable[3], 36, (byte)(this.flipped ? 1 : 0), layer);
            break;
         case 2:
            SpriteManager.addImageFromShorts(39, x, y, fxTable[2], 36, (byte)(!this.flipped ? 1 : 0), layer);
            break;
         case 3:
            SpriteManager.addImageFromShorts(39, x, y, fxTable[3], 36, (byte)(!this.flipped ? 1 : 0), layer);
            break;
         default:
            break;
      }

   }

   /**
    * Queues this tick's picture. It draws a shadow on the floor, then the body (or, for frame 43
    * of type 4, a separate image). Last come bursts and effects, chosen by frame number and, where
    * a frame is shared, by state.
    */
   public void draw() {
      byte shadowWidth = shadowTable[this.characterType][this.frame][1];
      // Shadow centre comes from the frame's shadow entry {offset, width}. Unflipped, x 100 with
      // {6, 20} gives 100 - 6 + 10 = 104. Flipped with width 30, it mirrors to 100 + 30 + 6 - 20 +
      // 10 = 126.
      int shadowX = (this.flipped ? this.x + this.width + shadowTable[this.characterType][this.frame][0] - shadowWidth : this.x - shadowTable[this.characterType][this.frame][0]) + shadowWidth / 2;
      // The shadow stays 2 px above the floor line even during jumps. It is 4 px wider than the
      // entry and 10 high.
      drawShadow(shadowX, BattleView.scrollY + BattleView.screenHeight - 30 - 2, shadowWidth + 4, 10, 200);
      if (this.characterType == 4 && this.frame == 43) {
         SpriteManager.addImageSprite(50, this.screenX, this.screenY, 36, this.flipped ? (byte)1 : 0, this.drawPriority);
      } else {
         this.drawFrame(this.screenX, this.screenY, this.frame, this.flipped);
      }

      // The frame numbers checked here are the frames each type shows in dash states 13 and 14.
      // The parity of frameIndex alternates the burst variant, so it flickers.
      switch(this.characterType) {
         case 0:
            switch (this.frame) {
               case 9:
                  if (this.frameIndex % 2 == 0) {
                     this.drawBurst(this.screenX + (this.flipped ? 49 : -18), this.y, 0, 1000);
                  } else {
                     this.drawBurst(this.screenX + (this.flipped ? 55 : -12), this.y, 1, 1000);
                  }
                  break;
               case 10:
                  // Type 0 also shows frame 10 in state 28, so this check gives the burst only to
                  // the backward dash.
                  if (this.state == 14) {
                     if (this.frameIndex % 2 == 0) {
                        this.drawBurst(this.screenX + (this.flipped ? -18 : 23), this.y, 2, 1000);
                     } else {
                        this.drawBurst(this.screenX + (this.flipped ? -12 : 29), this.y, 3, 1000);
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (this.frame) {
               case 9:
                  if (this.frameIndex % 2 == 0) {
                     this.drawBurst(this.screenX + (this.flipped ? 49 : -18), this.y, 0, 1000);
                  } else {
                     this.drawBurst(this.screenX + (this.flipped ? 55 : -12), this.y, 1, 1000);
                  }
                  break;
               case 10:
                  if (this.state == 14) {
                     if (this.frameIndex % 2 == 0) {
                        this.drawBurst(this.screenX + (this.flipped ? -18 : 23), this.y, 2, 1000);
                     } else {
                        this.drawBurst(this.screenX + (this.flipped ? -12 : 29), this.y, 3, 1000);
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (this.frame) {
               case 8:
                  if (this.state == 14) {
                     if (this.frameIndex % 2 == 0) {
                        this.drawBurst(this.screenX + (this.flipped ? -18 : 23), this.y, 2, 1000);
                     } else {
                        this.drawBurst(this.screenX + (this.flipped ? -12 : 29), this.y, 3, 1000);
                     }
                  }
                  break;
               case 9:
                  if (this.frameIndex % 2 == 0) {
                     this.drawBurst(this.screenX + (this.flipped ? 49 : -18), this.y, 0, 1000);
                  } else {
                     this.drawBurst(this.screenX + (this.flipped ? 55 : -12), this.y, 1, 1000);
                  }
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch (this.frame) {
               case 3:
                  if (this.state == 14) {
                     if (this.frameIndex % 2 == 0) {
                        this.drawBurst(this.screenX + (this.flipped ? -18 : 23), this.y, 2, 1000);
                     } else {
                        this.drawBurst(this.screenX + (this.flipped ? -12 : 29), this.y, 3, 1000);
                     }
                  }
                  break;
               case 4:
                  if (this.frameIndex % 2 == 0) {
                     this.drawBurst(this.screenX + (this.flipped ? 49 : -18), this.y, 0, 1000);
                  } else {
                     this.drawBurst(this.screenX + (this.flipped ? 55 : -12), this.y, 1, 1000);
                  }
                  break;
               case 10:
                  // Type 3 frames 10 and 24 also appear in other states. The state checks limit
                  // spawnEffect to special 9 and special 8.
                  if (this.state == 9) {
                     this.spawnEffect(this.screenX + (this.flipped ? 3 : 41), this.screenY - 49, 201);
                  }
                  break;
               case 24:
                  if (this.state == 8) {
                     this.spawnEffect(this.screenX + (this.flipped ? 3 : 29), this.screenY - 68, 201);
                  }
                  break;
               default:
                  break;
            }
            break;
         case 4:
            switch (this.frame) {
               case 9:
                  if (this.frameIndex % 2 == 0) {
                     this.drawBurst(this.screenX + (this.flipped ? 49 : -18), this.y, 0, 1000);
                  } else {
                     this.drawBurst(this.screenX + (this.flipped ? 55 : -12), this.y, 1, 1000);
                  }
                  break;
               case 10:
                  if (this.state == 14) {
                     if (this.frameIndex % 2 == 0) {
                        this.drawBurst(this.screenX + (this.flipped ? -18 : 23), this.y, 2, 1000);
                     } else {
                        this.drawBurst(this.screenX + (this.flipped ? -12 : 29), this.y, 3, 1000);
                     }
                  }
                  break;
               // Frame 16 opens and closes the type-4 rush. Two effects are queued per drawn tick
               // until spawnEffect's five are used up.
               case 16:
                  if (this.state == 9) {
                     this.spawnEffect(this.screenX + (this.flipped ? 46 : 3), this.screenY - 60, 201);
                     this.spawnEffect(this.screenX + (this.flipped ? 4 : 45), this.screenY - 47, 201);
                  }
                  break;
               case 30:
                  if (this.state == 8) {
                     this.spawnEffect(this.screenX + (this.flipped ? 32 : 0), this.screenY - 49, 201);
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

   }

   /**
    * Handles a key press by state. On the ground it counts double taps, jumps and, only while
    * standing, spends power stock on specials. In the air it allows one attack. The AI uses this
    * same path.
    */
   public void handleKey(int keyCode) {
      switch (this.state) {
         case 0:
         case 1:
            switch (keyCode) {
               case GameScreen.KEY_RIGHT:
               case GameScreen.KEY_6:
                  // The first tap opens a 5-tick window, and a second tap within it dashes. Taps
                  // stop at 2 so the byte cannot keep climbing.
                  ++this.rightTaps;
                  if (this.rightTaps == 1) {
                     this.comboTimer = 5;
                  }

                  this.rightTaps = (byte)Math.min(this.rightTaps, 2);
                  if (this.rightTaps == 2) {
                     // Right while unflipped points toward the facing side, so 13 is the forward
                     // dash and 14 the backward one. Velocity is +16 in both cases.
                     this.setState(!this.flipped ? (byte)13 : (byte)14);
                     this.velocityX = this.speed * 2;
                  }
                  break;
               case GameScreen.KEY_LEFT:
               case GameScreen.KEY_4:
                  ++this.leftTaps;
                  if (this.leftTaps == 1) {
                     this.comboTimer = 5;
                  }

                  this.leftTaps = (byte)Math.min(this.leftTaps, 2);
                  if (this.leftTaps == 2) {
                     this.setState(this.flipped ? (byte)13 : (byte)14);
                     this.velocityX = -this.speed * 2;
                  }
                  break;
               // Jumps set velocityY to -30, and a held direction (left first) adds drift at
               // walking speed. isBlocking clears so one air attack is allowed.
               case GameScreen.KEY_UP:
               case GameScreen.KEY_2:
                  this.isBlocking = false;
                  this.setState((byte)2);
                  if (!GameScreen.isKeyHeld(GameScreen.KEY_4) && !GameScreen.isKeyHeld(GameScreen.KEY_LEFT)) {
                     if (GameScreen.isKeyHeld(GameScreen.KEY_6) || GameScreen.isKeyHeld(GameScreen.KEY_RIGHT)) {
                        this.velocityX = this.speed;
                     }
                  } else {
                     this.velocityX = -this.speed;
                  }

                  this.velocityY = -30;
                  break;
               case GameScreen.KEY_POUND:
                  this.setState((byte)17);
                  break;
               case GameScreen.KEY_1:
                  this.isBlocking = false;
                  this.setState((byte)2);
                  this.velocityX = -this.speed;
                  this.velocityY = -30;
                  break;
               case GameScreen.KEY_3:
                  this.isBlocking = false;
                  this.setState((byte)2);
                  this.velocityX = this.speed;
                  this.velocityY = -30;
                  break;
               default:
                  break;
            }

            // state still holds its value from before this key, because setState only queued.
            // These specials therefore need the fighter standing idle, not walking.
            if (this.state == 0) {
               switch(keyCode) {
                  case GameScreen.KEY_0:
                     if (this.powerStock > 0) {
                        --this.powerStock;
                        this.setState((byte)25);
                        this.bonusTimer = 100;
                     }
                     break;
                  case GameScreen.KEY_7:
                     if (this.powerStock > 0) {
                        --this.powerStock;
                        this.setState((byte)8);
                        this.cooldown = 5;
                     }
                     break;
                  case GameScreen.KEY_8:
                     // With only one stock left, the two-stock special is refused and nothing else
                     // happens.
                     if (this.powerStock >= 2) {
                        this.powerStock -= 2;
                        this.bonusTimer = 0;
                        this.setState((byte)10);
                        this.cooldown = 5;
                     }
                     break;
                  case GameScreen.KEY_9:
                     if (this.powerStock > 0) {
                        --this.powerStock;
                        this.setState((byte)9);
                        this.cooldown = 5;
                     }
                     break;
                  default:
                     break;
               }
            }
            break;
         // Airborne: only the first fire press of each jump becomes an air attack.
         case 2:
            switch(keyCode) {
               case GameScreen.KEY_FIRE:
               case GameScreen.KEY_5:
                  if (!this.isBlocking) {
                     this.setState((byte)12);
                     this.isBlocking = true;
                  }
                  return;
               default:
                  return;
            }
         default:
            break;
      }

   }

   /**
    * Maps the chain position to its state: 0 to 7, 1 to 16, 2 to 17.
    */
   public void queueAttack() {
      switch (this.attackIndex) {
         case 0:
            this.setState((byte)7);
            break;
         case 1:
            this.setState((byte)16);
            break;
         case 2:
            this.setState((byte)17);
            break;
         default:
            break;
      }

   }

   /**
    * Same mapping as queueAttack; applyAi calls this one.
    */
   public void startAttack() {
      switch (this.attackIndex) {
         case 0:
            this.setState((byte)7);
            break;
         case 1:
            this.setState((byte)16);
            break;
         case 2:
            this.setState((byte)17);
            break;
         default:
            break;
      }

   }

   /**
    * Advances the chain 0, 1, 2, 0. It also cancels any pending reset, so the new index holds
    * until the finishing attack rearms resetTimer.
    */
   public void nextAttack() {
      this.resetTimer = 0;
      this.attackIndex = (byte)((this.attackIndex + 1) % 3);
   }

   /**
    * True when already dodging, or when walking in the movingLeft direction (negative velocity
    * when movingLeft), and a dodge remains. takeHit uses the same test without the count to choose
    * its dodge branch.
    */
   public boolean canDodge() {
      return (this.state == 11 || this.state == 1 && (this.movingLeft && this.velocityX < 0 || !this.movingLeft && this.velocityX > 0)) && this.dodgesLeft > 0;
   }

   /**
    * Applies a hit with a damage amount and a knockback kind. Unless the fighter is dodging or
    * walking in its movingLeft direction, health drops and the kind picks stun, launch or a
    * special state. Otherwise a dodge is spent, or, with none left, the damage lands without a
    * state change. It ends with refreshState so the frame and boxes show the hit this tick.
    */
   public void takeHit(int damage, int knockbackType) {
      this.stopTrail();
      this.attackIndex = 0;
      // Position before any push. knockBack compares against it to share the displacement with the
      // attacker.
      int savedX = this.x;
      if (this.state != 11 && (this.state != 1 || (!this.movingLeft || this.velocityX >= 0) && (this.movingLeft || this.velocityX <= 0))) {
         this.health -= damage;
         if (this.health <= 0) {
            this.health = 0;
            this.setState((byte)15);
         } else {
            switch (knockbackType) {
               case 0:
                  // Kind 0: a fighter already lying or launched is relaunched instead of stunned.
                  if (this.state != 5 && this.state != 15) {
                     this.velocityX = 0;
                     this.velocityY = 0;
                     this.setState((byte)4);
                     // frameIndex is zeroed by hand because refreshState resets it only on a state
                     // change. A second stun while already stunned therefore restarts the stun
                     // count.
                     this.frameIndex = 0;
                  } else {
                     this.setState((byte)15);
                  }

                  this.knockBack(savedX);
                  break;
               case 1:
                  this.setState((byte)15);
                  this.knockBack(savedX);
                  break;
               // Kinds 2, 3, 7, 8 and 11 are stuns with vertical kicks of -16, -5, -40, +6 and
               // -60. moveAndCollide turns a stun that leaves the floor into a launch.
               case 2:
                  this.velocityX = 0;
                  this.velocityY = -16;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               case 3:
                  this.velocityX = 0;
                  this.velocityY = -5;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               case 4:
                  this.velocityX = 0;
                  this.velocityY = 0;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               // Kind 5 enters the per-tick damage state 24, and kind 10 enters the gravity-free
               // state 27.
               case 5:
                  this.velocityX = 0;
                  this.velocityY = 0;
                  this.setState((byte)24);
                  this.frameIndex = 0;
                  break;
               case 6:
                  this.setState((byte)15);
                  break;
               case 7:
                  this.velocityX = 0;
                  this.velocityY = -40;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               case 8:
                  this.velocityX = 0;
                  this.velocityY = 6;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               case 9:
                  this.velocityX = 0;
                  this.velocityY = -5;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  this.knockBack(savedX);
                  break;
               case 10:
                  this.velocityX = 0;
                  this.velocityY = 0;
                  this.setState((byte)27);
                  this.frameIndex = 0;
                  break;
               case 11:
                  this.velocityX = 0;
                  this.velocityY = -60;
                  this.setState((byte)4);
                  this.frameIndex = 0;
                  break;
               default:
                  break;
            }
         }

         // Spark sprite kind 2 at a random point in the upper body, shifted 36 px left when
         // movingLeft is false.
         BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - (this.movingLeft ? 0 : 36), this.y - randomInt(this.height / 4) - this.height / 4, 2, this.movingLeft ? 1 : 0);
         this.recoveryTimer = 20;
         ++this.hitCount;
         // This is set after setState, which restores 200. The hit fighter stays queued one step
         // lower for the rest of this state.
         this.drawPriority = 199;
      } else {
         // Dodge branch: spends a dodge and cancels horizontal speed. With none left, the damage
         // lands, dodges refill to 10 and the state is left unchanged.
         if (this.dodgesLeft > 0) {
            --this.dodgesLeft;
            this.setState((byte)11);
            this.frameIndex = 0;
            this.velocityX = 0;
         } else {
            this.health -= damage;
            if (this.health <= 0) {
               this.health = 0;
               this.setState((byte)15);
            } else {
               BattleGame.view.hitTimer = 2;
               this.dodgesLeft = 10;
               this.velocityX = 0;
               this.velocityY = 0;
               this.frameIndex = 0;
            }
         }

         this.knockBack(savedX);
      }

      // Commits and steps immediately, so frameIndex advances once here as well as in the next
      // update.
      this.refreshState();
      // Hit flash sprite kind 0, added for dodges too.
      BattleGame.addSprite(this.x + this.width / 4 + randomInt(this.width / 2) - 12, this.y - randomInt(this.height / 2) - this.height / 4, 0, 0);
   }

   /**
    * Pushes this fighter speed px along movingLeft, then moves the opponent by whatever part of
    * that push the screen clamp swallowed. From savedX 100 with push 8, free movement to 108 moves
    * the opponent 0. A clamp at 105 moves it 105 - 100 - 8 = -3.
    */
   public void knockBack(int savedX) {
      int push = this.movingLeft ? -this.speed : this.speed;
      this.nudgeX(push);
      BattleGame.players[this.side == 0 ? 1 : 0].nudgeX(this.x - savedX - push);
   }

   /**
    * Example: progress 90 plus 25 gives 115, so stock rises by one and 15 carries over. With stock
    * already at 3, progress pins at 99. One large add still converts only one stock per call,
    * carrying the rest.
    */
   public void addPower(int amount) {
      this.powerProgress += amount;
      if (this.powerProgress >= this.powerThreshold) {
         if (this.powerStock < 3) {
            ++this.powerStock;
            this.powerProgress -= this.powerThreshold;
         } else {
            this.powerProgress = this.powerThreshold - 1;
         }
      }

   }

   /**
    * Takes a whole stock first. Only when there is no stock does partial progress reset.
    */
   public void decayPower() {
      if (this.powerStock > 0) {
         --this.powerStock;
      } else {
         this.powerProgress = 0;
      }

   }

   /**
    * Commit and step without physics. The commit matches update's, except a launch always follows
    * movingLeft. It then runs the step and refreshes frame offsets, boxes and anchor, without
    * integrating velocity or moving.
    */
   public void refreshState() {
      if (this.state != this.nextState) {
         this.state = this.nextState;
         this.frameIndex = 0;
         if (this.state == 15) {
            this.velocityY = -16;
            this.velocityX = (this.movingLeft ? -this.speed : this.speed) / 2;
         }
      }

      switch (this.characterType) {
         case 0:
            this.stepKnight();
            break;
         case 1:
            this.stepArcher();
            break;
         case 2:
            this.stepMage();
            break;
         case 3:
            this.stepRogue();
            break;
         case 4:
            this.stepBoss();
            break;
         default:
            break;
      }

      this.loadFrameData(this.frame);
      this.attackBox = this.getAttackBox(this.characterType, this.frame);
      this.bodyBox = this.getBodyBox(this.characterType, this.frame);
      this.screenX = this.x - (this.flipped ? this.offsetRight : this.offsetLeft);
      this.screenY = this.y + this.offsetBottom;
   }

   /**
    * Always stops horizontal motion. The switch to idle happens only when idle or walking with
    * nothing else queued, so an attack in progress keeps its state.
    */
   public void resetMovement() {
      this.velocityX = 0;
      if ((this.state == 0 || this.state == 1) && (this.nextState == 0 || this.nextState == 1)) {
         this.setState((byte)0);
         this.velocityX = 0;
      }

   }

   /**
    * Copies the frame's four offsets from spriteInfo. Type 4 frame 43 reuses row 0 and type 3
    * frame 46 uses fixed values, matching the idle loops and the special case in draw.
    */
   public void loadFrameData(int frame) {
      if (this.characterType == 4 && frame == 43) {
         this.offsetLeft = spriteInfo[this.characterType][0][0];
         this.offsetRight = spriteInfo[this.characterType][0][1];
         this.sizeExtra = spriteInfo[this.characterType][0][2];
         this.offsetBottom = spriteInfo[this.characterType][0][3];
      } else if (this.characterType == 3 && frame == 46) {
         this.offsetLeft = 4;
         this.offsetRight = 8;
         this.sizeExtra = -1;
         this.offsetBottom = 0;
      } else {
         this.offsetLeft = spriteInfo[this.characterType][frame][0];
         this.offsetRight = spriteInfo[this.characterType][frame][1];
         this.sizeExtra = spriteInfo[this.characterType][frame][2];
         this.offsetBottom = spriteInfo[this.characterType][frame][3];
      }

   }

   /**
    * Queues one drawing frame as pieces cut from regionTable at (x, y). A negative frame draws
    * nothing.
    */
   public void drawFrame(int x, int y, int frameIndex, boolean flip) {
      if (frameIndex >= 0) {
         int piece = 0;

         // each piece is 5 bytes: region, x, y, mirrored x, draw mode
         while(piece < frameTable[this.characterType][frameIndex].length) {
            // Flipping uses the piece's mirrored x and toggles bit 0 of its mode byte, so 0
            // becomes 1 and 1 becomes 0. Unflipped, the byte passes through as stored.
            byte drawMode = (byte)(frameTable[this.characterType][frameIndex][piece + 4] ^ 1);
            // The region index is read unsigned, so entries 128 to 255 are reachable.
            int dataOffset = SpriteManager.unsignedByte(frameTable[this.characterType][frameIndex][piece]);
            SpriteManager.addImageRegion(this.imageIndex, x + frameTable[this.characterType][frameIndex][piece + (flip ? 3 : 1)], y + frameTable[this.characterType][frameIndex][piece + 2], SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][0]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][1]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][2]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][3]), 36, flip ? drawMode : frameTable[this.characterType][frameIndex][piece + 4], this.drawPriority);
            piece += 5;
         }

      }
   }

   /**
    * Same piece walk as drawFrame, but one priority step above the body. The argument that is 36
    * in drawFrame becomes 40 when flipped.
    */
   public void drawFrameBlink(int x, int y, int frameIndex, boolean flip) {
      if (frameIndex >= 0) {
         int piece = 0;

         while(piece < frameTable[this.characterType][frameIndex].length) {
            byte drawMode = (byte)(frameTable[this.characterType][frameIndex][piece + 4] ^ 1);
            int dataOffset = SpriteManager.unsignedByte(frameTable[this.characterType][frameIndex][piece]);
            SpriteManager.addImageRegion(this.imageIndex, x + frameTable[this.characterType][frameIndex][piece + (flip ? 3 : 1)], y + frameTable[this.characterType][frameIndex][piece + 2], SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][0]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][1]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][2]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][3]), flip ? 40 : 36, flip ? drawMode : frameTable[this.characterType][frameIndex][piece + 4], this.drawPriority + 1);
            piece += 5;
         }

      }
   }

   /**
    * Same piece walk with 33 in place of 36. It rewrites drawPriority itself: 199 while type 3
    * shows frame 13 or 14, otherwise 201. The new value stays until the next setState, so later
    * body draws in this state use it as well.
    */
   public void drawFrameAlt(int x, int y, int frameIndex, boolean flip) {
      if (frameIndex >= 0) {
         if (this.characterType == 3 && (this.frame == 13 || this.frame == 14)) {
            this.drawPriority = 199;
         } else {
            this.drawPriority = 201;
         }

         int piece = 0;

         while(piece < frameTable[this.characterType][frameIndex].length) {
            byte drawMode = (byte)(frameTable[this.characterType][frameIndex][piece + 4] ^ 1);
            int dataOffset = SpriteManager.unsignedByte(frameTable[this.characterType][frameIndex][piece]);
            SpriteManager.addImageRegion(this.imageIndex, x + frameTable[this.characterType][frameIndex][piece + (flip ? 3 : 1)], y + frameTable[this.characterType][frameIndex][piece + 2], SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][0]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][1]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][2]), SpriteManager.unsignedByte(regionTable[this.characterType][dataOffset][3]), 33, flip ? drawMode : frameTable[this.characterType][frameIndex][piece + 4], this.drawPriority);
            piece += 5;
         }

      }
   }

   /**
    * Queues a filled shadow through addRoundRect. On odd shadowPhase values it shrinks by 2 px in
    * width and 1 in height, so the shadow pulses as the phase advances.
    */
   public static void drawShadow(int centerX, int centerY, int width, int height, int priority) {
      int shadowWidth = width + (GameMIDlet.shadowPhase % 2 == 0 ? 0 : -2);
      int shadowHeight = height + (GameMIDlet.shadowPhase % 2 == 0 ? 0 : -1);
      SpriteManager.addRoundRect((byte)2, centerX - shadowWidth / 2, centerY + shadowHeight / 2, shadowWidth, shadowHeight, 0, 360, true, 36, 3881787, priority);
   }

   /**
    * Only queues the state; update or refreshState commits it. It also clears ignoreCollision and
    * turnedAround and restores drawPriority 200, so callers that want those set must do it after
    * this call.
    */
   public void setState(byte newState) {
      this.nextState = newState;
      this.ignoreCollision = false;
      this.turnedAround = false;
      this.drawPriority = 200;
   }

   /**
    * update calls this on the first tick of a special. It restarts the spawnEffect count, arms
    * attackTimer for 6 ticks and shows the dialog for this character type.
    */
   public void finishAttack() {
      this.effectIndex = 0;
      BattleGame.view.attackTimer = 6;
      this.game.showDialog(this.characterType);
   }

   /**
    * Draws effectTable rows 0 to 4 in order, one per call. From the sixth call on it draws nothing
    * until finishAttack resets the count.
    */
   public void spawnEffect(int x, int y, int layer) {
      byte[] effectOrder = new byte[]{0, 1, 2, 3, 4};
      if (this.effectIndex < 5) {
      }

      if (this.effectIndex < 5) {
         SpriteManager.addImageFromShorts(11, x, y, effectTable[effectOrder[this.effectIndex]], 3, (byte)0, layer);
      }

      ++this.effectIndex;

   }

   /**
    * Queues a set of effect pieces for types 0 to 4, in five-byte records. Each record gives the
    * effectTable row, x offset, y offset and, at index 4, a mirror flag. Type 2 gives row 2 at (0,
    * 0) and row 2 again 23 px right, mirrored.
    */
   public void spawnEffects(int x, int y, int type, int layer) {
      byte[] particles = null;
      switch (type) {
         case 0:
            particles = new byte[]{0, 0, 0, 0, 0};
            break;
         case 1:
            particles = new byte[]{1, 0, 0, 0, 0};
            break;
         case 2:
            particles = new byte[]{2, 0, 0, 23, 0, 2, 23, 0, 0, 1};
            break;
         case 3:
            particles = new byte[]{3, 0, 0, 25, 0, 3, 25, 0, 0, 1};
            break;
         case 4:
            particles = new byte[]{3, 0, 0, 25, 0, 3, 25, 0, 0, 1};
            break;
         default:
            break;
      }

      for(int i = 0; i < particles.length; i += 5) {
         SpriteManager.addImageFromShorts(11, x + particles[i + 1], y + particles[i + 2], effectTable[particles[i]], 36, (byte)(particles[i + 4] == 0 ? 0 : 1), layer);
      }

   }

   public void markIdle() {
      this.idleEnded = true;
      this.idleTimer = 0;
   }

   /**
    * Chooses the computer fighter's move for one tick against the player. On the ground it may
    * flinch from a threatening attack, or else pick among the options collideBoxes finds in reach,
    * filtered by difficulty chances. In the air it may use the air attack when a test box would
    * connect.
    */
   public void think(Actor player) {
      if (this.aiDelay > 0) {
         --this.aiDelay;
         return;
      }

      switch (this.state) {
         case 0:
         case 1: {
            int roll = randomInt(100);
            // A threat means the player's attack box has width and overlaps this body widened by 5
            // px on each side.
            if (roll < aiChanceTable[BattleGame.difficulty][3] && player.attackBox[2] != 0
                  && SpriteManager.rectsOverlap(this.bodyBox[0] - 5, this.bodyBox[1], this.bodyBox[2] + 10, this.bodyBox[3], player.attackBox[0], player.attackBox[1], player.attackBox[2], player.attackBox[3])) {
               // When not ahead on health, with BattleGame.timer at 30 or less, it stands its
               // ground rather than pay flinch's health.
               if (this.health <= player.health && BattleGame.timer <= 30) {
                  return;
               }

               this.flinch();
               return;
            }

            byte[] options = this.collideBoxes(player);
            if (options == null) {
               this.aiIdle(player);
               break;
            }

            // The column-1 roll can drop a reachable option in favour of idle movement.
            if (randomInt(100) < aiChanceTable[BattleGame.difficulty][1]) {
               this.aiIdle(player);
               break;
            }

            byte choice = options[randomInt(options.length)];
            // Power options (1 to 3) also need the column-2 roll, while the basic attack (0) goes
            // straight through.
            if (choice != 0) {
               if (randomInt(100) < aiChanceTable[BattleGame.difficulty][2]) {
                  this.applyAi(choice);
                  break;
               }

               this.aiIdle(player);
               break;
            }

            this.applyAi(choice);
            break;
         }
         case 2: {
            // One frame per type, indexed by characterType. Its attack box, placed at the current
            // position, is tested against the player's body.
            byte[] jumpAttackFrames = new byte[]{8, 36, 11, 11, 10};
            short[] box = this.getAttackBox(this.characterType, jumpAttackFrames[this.characterType]);
            if (SpriteManager.rectsOverlap(box[0], box[1], box[2], box[3], player.bodyBox[0], player.bodyBox[1], player.bodyBox[2], player.bodyBox[3])) {
               if (randomInt(100) < aiChanceTable[BattleGame.difficulty][0]) {
                  // Key code 53 goes through handleKey, which in state 2 acts only on KEY_FIRE and
                  // KEY_5.
                  this.handleKey(53);
               }
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Returns the indices of reach boxes that overlap the player's body, or null when none do. Box
    * 0 always counts; boxes 1 to 3 count only with stock. Flipped, x 100 with width 37 mirrors box
    * {24, -32, 30, 15} to 100 + 37 - 24 - 30 = 83; unflipped it starts at 124.
    */
   public byte[] collideBoxes(Actor player) {
      byte[] hits = new byte[4];
      int count = 0;

      for(int i = 0; i < collisionBoxes[this.characterType].length; ++i) {
         int rx = this.flipped ? this.x + this.width - collisionBoxes[this.characterType][i][0] - collisionBoxes[this.characterType][i][2] : this.x + collisionBoxes[this.characterType][i][0];
         int ry = this.y + collisionBoxes[this.characterType][i][1];
         if (SpriteManager.rectsOverlap(rx, ry, collisionBoxes[this.characterType][i][2], collisionBoxes[this.characterType][i][3], player.bodyBox[0], player.bodyBox[1], player.bodyBox[2], player.bodyBox[3]) && (i == 0 || this.powerStock > 0)) {
            hits[count] = (byte)i;
            ++count;
         }
      }

      // Copies the hits into an exact-length array, so think can pick uniformly with
      // randomInt(length).
      if (count > 0) {
         byte[] result = new byte[count];

         for(int i = 0; i < count; ++i) {
            result[i] = hits[i];
         }

         return result;
      } else {
         return null;
      }
   }

   public void resetToIdle() {
      this.setState((byte)0);
      this.velocityX = 0;
   }

   /**
    * Choice 0 starts the chain hit. Choices 1 to 3 send key codes 55, 57 and 56 through handleKey,
    * whose special branch acts only while standing idle with enough stock.
    */
   public void applyAi(int choice) {
      switch(choice) {
         case 0:
            this.startAttack();
            break;
         case 1:
            this.handleKey(55);
            break;
         case 2:
            this.handleKey(57);
            break;
         case 3:
            this.handleKey(56);
            break;
         default:
            break;
      }

   }

   /**
    * AI evasion: enters dodge state 11, stops, and costs 1 health, launching into state 15 if that
    * empties it.
    */
   public void flinch() {
      this.setState((byte)11);
      this.velocityX = 0;
      this.velocityY = 0;
      --this.health;
      if (this.health <= 0) {
         this.health = 0;
         this.setState((byte)15);
      }
   }

   /**
    * Decides a non-attack move while idle or walking. It picks key code 48 10 percent of the time
    * when the player holds stock, idle 10 percent, aiRetreat 20 percent and aiChooseAttack 60
    * percent. think then pauses for 5 ticks.
    */
   public void aiIdle(Actor player) {
      switch(this.state) {
         case 0:
         case 1:
            this.velocityX = 0;
            this.velocityY = 0;
            int roll = randomInt(100);
            if (roll < 10) {
               if (player.powerStock > 0) {
                  this.handleKey(48);
               }
            } else if (roll < 20) {
               this.resetToIdle();
            } else if (roll < 40) {
               this.aiRetreat(player);
            } else {
               this.aiChooseAttack(player);
            }

            this.aiDelay = 5;
            break;
         default:
            break;
      }
   }

   /**
    * Moves against the movingLeft direction. It walks 60 percent of the time, dashes in state 13
    * at 16 px 20 percent, and sends key code 49 or 51, chosen by movingLeft, 20 percent.
    */
   public void aiChooseAttack(Actor player) {
      int roll = randomInt(100);
      if (roll < 60) {
         this.setState((byte)1);
         this.velocityX = this.movingLeft ? this.speed : -this.speed;
      } else if (roll < 80) {
         this.setState((byte)13);
         this.velocityX = 2 * (this.movingLeft ? this.speed : -this.speed);
      } else {
         this.handleKey(!this.movingLeft ? 49 : 51);
      }

   }

   /**
    * Mirror of aiChooseAttack along movingLeft. It walks, hops in a state-14 dash with -12
    * vertical, or sends the other of the two key codes.
    */
   public void aiRetreat(Actor player) {
      int roll = randomInt(100);
      if (roll < 60) {
         this.setState((byte)1);
         this.velocityX = this.movingLeft ? -this.speed : this.speed;
      } else if (roll < 80) {
         this.setState((byte)14);
         this.velocityX = 2 * (this.movingLeft ? -this.speed : this.speed);
         this.velocityY = -12;
      } else {
         this.handleKey(this.movingLeft ? 49 : 51);
      }

   }

   /**
    * >>> 1 clears the sign bit, so the remainder runs from 0 to bound - 1. bound must be positive,
    * because 0 throws ArithmeticException.
    */
   public static int randomInt(int bound) {
      return (BattleGame.random.nextInt() >>> 1) % bound;
   }

   /**
    * Looks up a frame's active hit area as {dx, dy, w, h} from (x, y), defaulting to all zeros (no
    * hit). It returns the area in world space, mirrored the same way as the body box. Some frames
    * count only in certain states or on certain ticks.
    */
   public short[] getAttackBox(int charType, int frame) {
      short[] rect = new short[]{0, 0, 0, 0};
      switch (charType) {
         case 0:
            switch (frame) {
               case 9:
                  // Frame 9 also appears in forward dash 13, where it must not hit.
                  if (this.state != 13) {
                     rect = new short[]{37, 0, 16, 39};
                  }
                  break;
               case 17:
                  rect = new short[]{20, -26, 31, 20};
                  break;
               case 18:
                  rect = new short[]{25, -26, 26, 20};
                  break;
               case 22:
                  rect = new short[]{8, 0, 46, 50};
                  break;
               case 27:
                  rect = new short[]{15, -35, 49, 10};
                  break;
               case 28:
                  rect = new short[]{37, -30, 49, 18};
                  break;
               case 29:
                  rect = new short[]{49, -30, 36, 19};
                  break;
               case 30:
                  rect = new short[]{68, -27, 32, 28};
                  break;
               case 38:
                  rect = new short[]{23, -38, 51, 9};
                  break;
               case 39:
                  rect = new short[]{23, -29, 51, 31};
                  break;
               case 40:
                  rect = new short[]{26, -34, 66, 19};
                  break;
               case 41:
                  rect = new short[]{37, -21, 56, 28};
                  break;
               case 42:
                  rect = new short[]{41, -19, 61, 31};
                  break;
               case 43:
                  rect = new short[]{60, -24, 56, 32};
                  break;
               case 44:
                  rect = new short[]{82, -27, 51, 30};
                  break;
               case 45:
                  rect = new short[]{87, -26, 43, 36};
                  break;
               case 46:
                  rect = new short[]{93, -28, 39, 36};
                  break;
               case 47:
                  rect = new short[]{94, -18, 34, 35};
                  break;
               case 48:
                  rect = new short[]{116, -5, 25, 45};
                  break;
               default:
                  break;
            }
            break;
         case 1:
            switch (frame) {
               case 9:
                  if (this.state != 13) {
                     rect = new short[]{30, 0, 23, 40};
                  }
                  break;
               case 17:
                  rect = new short[]{0, 0, 50, 18};
                  break;
               case 19:
                  rect = new short[]{26, -24, 27, 8};
                  break;
               case 22:
                  rect = new short[]{26, -32, 27, 7};
                  break;
               case 25:
                  rect = new short[]{30, -21, 23, 10};
                  break;
               case 27:
                  rect = new short[]{35, 0, 18, 6};
                  break;
               case 28:
                  rect = new short[]{36, 0, 19, 43};
                  break;
               case 29:
                  rect = new short[]{34, 0, 47, 28};
                  break;
               case 30:
                  rect = new short[]{86, 0, 19, 41};
                  break;
               case 31:
                  rect = new short[]{62, 0, 19, 29};
                  break;
               case 35:
                  rect = new short[]{23, -20, 44, 27};
                  break;
               case 36:
                  rect = new short[]{23, -19, 52, 25};
                  break;
               case 37:
                  rect = new short[]{30, -20, 56, 25};
                  break;
               case 38:
                  rect = new short[]{61, -19, 39, 25};
                  break;
               case 39:
                  rect = new short[]{53, -17, 47, 25};
                  break;
               case 40:
                  rect = new short[]{74, -18, 45, 25};
                  break;
               case 41:
                  rect = new short[]{109, -18, 40, 25};
                  break;
               case 42:
                  rect = new short[]{109, -18, 40, 25};
                  break;
               case 43:
                  rect = new short[]{124, -19, 30, 25};
                  break;
               case 44:
                  rect = new short[]{136, -21, 18, 22};
                  break;
               case 46:
                  rect = new short[]{27, -17, 28, 30};
                  break;
               case 47:
                  rect = new short[]{15, -24, 32, 32};
                  break;
               case 48:
                  rect = new short[]{21, -20, 41, 22};
                  break;
               case 49:
                  rect = new short[]{26, -5, 32, 31};
                  break;
               case 50:
                  rect = new short[]{27, -19, 34, 30};
                  break;
               case 51:
                  rect = new short[]{26, -13, 35, 23};
                  break;
               default:
                  break;
            }
            break;
         case 2:
            switch (frame) {
               case 9:
                  if (this.state != 13) {
                     rect = new short[]{19, 0, 39, 40};
                  }
                  break;
               case 14:
                  rect = new short[]{16, 0, 29, 20};
                  break;
               case 19:
                  rect = new short[]{26, -12, 26, 18};
                  break;
               case 22:
                  // Frame 22 reaches twice as far during the state-28 sequence.
                  if (this.state == 28) {
                     rect = new short[]{22, -21, 60, 32};
                  } else {
                     rect = new short[]{22, -21, 30, 32};
                  }
                  break;
               case 26:
                  rect = new short[]{16, -10, 38, 45};
                  break;
               case 27:
                  rect = new short[]{35, -10, 30, 41};
                  break;
               case 28:
                  rect = new short[]{42, -6, 36, 44};
                  break;
               case 29:
                  rect = new short[]{47, -2, 41, 46};
                  break;
               case 30:
                  rect = new short[]{56, -4, 43, 40};
                  break;
               case 31:
                  rect = new short[]{67, -3, 33, 48};
                  break;
               case 32:
                  rect = new short[]{81, -5, 23, 32};
                  break;
               case 33:
                  rect = new short[]{82, -8, 22, 43};
                  break;
               case 34:
                  rect = new short[]{-4, 0, 38, 48};
                  break;
               case 35:
                  rect = new short[]{-9, 0, 50, 54};
                  break;
               case 36:
                  rect = new short[]{-16, 0, 62, 67};
                  break;
               case 37:
                  rect = new short[]{-23, 0, 66, 66};
                  break;
               case 38:
                  rect = new short[]{-4, 0, 38, 49};
                  break;
               case 39:
                  rect = new short[]{-9, 0, 50, 54};
                  break;
               case 40:
                  rect = new short[]{-16, 0, 62, 66};
                  break;
               case 41:
                  rect = new short[]{-23, 0, 66, 66};
                  break;
               case 47:
                  rect = new short[]{2, -30, 63, 6};
                  break;
               case 48:
                  rect = new short[]{5, -24, 73, 17};
                  break;
               case 49:
                  rect = new short[]{12, -22, 77, 16};
                  break;
               case 50:
                  rect = new short[]{-1, -18, 76, 17};
                  break;
               case 51:
                  rect = new short[]{12, -11, 99, 15};
                  break;
               case 52:
                  rect = new short[]{37, -18, 79, 19};
                  break;
               case 53:
                  rect = new short[]{38, -29, 78, 6};
                  break;
               case 54:
                  rect = new short[]{38, -18, 81, 16};
                  break;
               case 55:
                  rect = new short[]{35, -21, 74, 14};
                  break;
               case 56:
                  rect = new short[]{39, -24, 71, 11};
                  break;
               case 57:
                  rect = new short[]{32, -24, 75, 10};
                  break;
               case 58:
                  rect = new short[]{38, -7, 64, 27};
                  break;
               case 59:
                  rect = new short[]{27, -16, 78, 18};
                  break;
               case 60:
                  rect = new short[]{36, -17, 74, 18};
                  break;
               case 61:
                  rect = new short[]{41, -25, 85, 9};
                  break;
               case 62:
                  rect = new short[]{6, -24, 84, 10};
                  break;
               default:
                  break;
            }
            break;
         case 3:
            switch (frame) {
               case 4:
                  if (this.state != 13) {
                     rect = new short[]{0, 0, 32, 48};
                  }
                  break;
               case 12:
                  rect = new short[]{-5, 0, 48, 17};
                  break;
               case 13:
               case 14:
                  // The 200-high column exists only in rush 9 and sequence 28, matching the rising
                  // overlays drawn there.
                  if (this.state == 9 || this.state == 28) {
                     rect = new short[]{23, 0, 46, 200};
                  }
                  break;
               case 20:
                  rect = new short[]{20, -37, 19, 11};
                  break;
               case 23:
                  rect = new short[]{20, -32, 22, 14};
                  break;
               case 26:
               case 27:
                  if (this.state == 17) {
                     rect = new short[]{0, 0, 63, 100};
                  }

                  if (this.state == 8) {
                     rect = new short[]{0, 0, 79, 200};
                  }
                  break;
               case 30:
                  rect = new short[]{21, -28, 29, 12};
                  break;
               case 32:
                  rect = new short[]{7, -31, 34, 22};
                  break;
               case 34:
                  rect = new short[]{-20, 0, 63, 65};
                  break;
               case 36:
               case 37:
                  rect = new short[]{-11, 0, 46, 41};
                  break;
               default:
                  break;
            }
            break;
         case 4:
            switch (frame) {
               case 9:
                  if (this.state != 13) {
                     rect = new short[]{0, 0, 36, 53};
                  }
                  break;
               case 15:
                  rect = new short[]{-4, -23, 43, 19};
                  break;
               case 17:
                  rect = new short[]{-23, -27, 73, 8};
                  break;
               case 18:
                  rect = new short[]{-20, -26, 56, 7};
                  break;
               case 19:
                  rect = new short[]{-22, -28, 54, 9};
                  break;
               case 20:
                  rect = new short[]{-17, -31, 68, 10};
                  break;
               case 21:
                  rect = new short[]{4, -36, 44, 8};
                  break;
               case 23:
                  rect = new short[]{24, -5, 20, 25};
                  break;
               case 28:
                  rect = new short[]{24, -25, 23, 16};
                  break;
               case 31:
                  // The step has already advanced frameIndex when moveAndCollide calls this, so
                  // case 2 is the tick that showed index 1. Frames 31 and 38 hit only on indices 1
                  // to 8 of special 8.
                  if (this.state == 8) {
                     switch (this.frameIndex) {
                        case 2:
                           rect = new short[]{4, -6, 47, 51};
                           break;
                        case 4:
                           rect = new short[]{22, -55, 35, 46};
                           break;
                        case 6:
                           rect = new short[]{35, -6, 83, 77};
                           break;
                        case 8:
                           rect = new short[]{33, -18, 35, 45};
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               case 32:
                  rect = new short[]{22, -21, 31, 52};
                  break;
               case 33:
                  rect = new short[]{13, 5, 44, 59};
                  break;
               case 34:
                  rect = new short[]{-13, 2, 82, 85};
                  break;
               case 35:
                  rect = new short[]{-14, -8, 82, 62};
                  break;
               case 38:
                  if (this.state == 8) {
                     switch (this.frameIndex) {
                        case 3:
                           rect = new short[]{0, -7, 84, 59};
                           break;
                        case 5:
                           rect = new short[]{48, -16, 59, 59};
                           break;
                        case 7:
                           rect = new short[]{39, 0, 98, 89};
                           break;
                        case 9:
                           rect = new short[]{29, 0, 54, 78};
                           break;
                        default:
                           break;
                     }
                  }
                  break;
               default:
                  break;
            }
            break;
         default:
            break;
      }

      // Mirrored example for type 0 frame 9 at x 100 with width 37: flipped gives 100 + 37 - 37 -
      // 16 = 84, unflipped gives 137.
      return new short[]{(short)(this.flipped ? this.x + this.width - rect[0] - rect[2] : this.x + rect[0]), (short)(this.y + rect[1]), rect[2], rect[3]};
   }

   /**
    * Same conversion for the frame's body area from hitboxTable. The bytes widen to short with
    * their sign, so negative offsets survive.
    */
   public short[] getBodyBox(int charType, int frame) {
      byte[] rect = hitboxTable[charType][frame];
      return new short[]{(short)(this.flipped ? this.x + this.width - rect[0] - rect[2] : this.x + rect[0]), (short)(this.y + rect[1]), (short)rect[2], (short)rect[3]};
   }
}
